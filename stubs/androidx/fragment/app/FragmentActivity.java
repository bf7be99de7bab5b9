/*
 * Stand-in for androidx.fragment's FragmentActivity: hosts one fragment and hands it resume,
 * pause, destroy and activity results.
 */
package androidx.fragment.app;

import android.app.Activity;
import android.content.Intent;

public class FragmentActivity extends Activity {

    private final FragmentManager fragmentManager = new FragmentManager(this);

    public FragmentManager getSupportFragmentManager() {
        return fragmentManager;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (fragmentManager.fragment != null) {
            fragmentManager.fragment.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (fragmentManager.fragment != null) {
            fragmentManager.fragment.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (fragmentManager.fragment != null) {
            fragmentManager.fragment.onDestroy();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (fragmentManager.fragment != null) {
            fragmentManager.fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
