/* Stand-in for androidx.fragment's FragmentManager: knows the one fragment of its activity. */
package androidx.fragment.app;

public class FragmentManager {

    final FragmentActivity activity;
    Fragment fragment;

    FragmentManager(FragmentActivity activity) {
        this.activity = activity;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(this);
    }
}
