/*
 * Stand-in for the app-store billing: shows the purchase prompt, and as no store can be had here,
 * every purchase answers unpaid.
 */
package com.garvatro.smartvpn.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Toast;

public class PurchasePrompt {

    /** Set while a purchase is asked for. */
    public static boolean pending;

    public static void show(Activity activity, boolean limitReached) {
        new AlertDialog.Builder(activity)
                .setMessage("The free connections are used up. Subscribe for unlimited use.")
                .setPositiveButton("Subscribe", (dialog, which) -> {
                    pending = false;
                    Toast.makeText(activity, "The purchase was not completed", Toast.LENGTH_LONG).show();
                })
                .setNegativeButton("Cancel", null)
                .show();
    }
}
