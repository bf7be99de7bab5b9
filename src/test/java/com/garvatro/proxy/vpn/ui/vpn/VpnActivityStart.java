/*
 * Starts the app under Robolectric with native graphics and prints every visible text of the home
 * screen. It then draws the window into a PNG file under target, a directory that must already
 * exist.
 */
package com.garvatro.proxy.vpn.ui.vpn;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/** README's start: runs the app, prints the texts that its home screen shows and saves a PNG of it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VpnActivityStart {

    @Test
    public void start() throws Exception {
        View screen = AppHost.start().get().getWindow().getDecorView();
        print(screen);
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/vpn-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/vpn-screen.png");
    }

    private static void print(View view) {
        // A hidden view ends the walk for its whole subtree, so texts inside a gone group are
        // never printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            System.out.println("| " + ((TextView) view).getText());
        }
        // For a view that is not a ViewGroup the loop does not run; children are visited depth
        // first in their layout order.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i));
        }
    }
}
