/*
 * Stand-in for androidx.fragment's FragmentTransaction: commit attaches the fragment to the
 * activity and puts its view into the container at once.
 */
package androidx.fragment.app;

import android.view.ViewGroup;

public class FragmentTransaction {

    private final FragmentManager manager;
    private int containerViewId;
    private Fragment fragment;

    FragmentTransaction(FragmentManager manager) {
        this.manager = manager;
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment) {
        this.containerViewId = containerViewId;
        this.fragment = fragment;
        return this;
    }

    public int commit() {
        FragmentActivity activity = manager.activity;
        manager.fragment = fragment;
        fragment.activity = activity;
        ViewGroup container = activity.findViewById(containerViewId);
        container.addView(fragment.onCreateView(activity.getLayoutInflater(), container, null));
        return 0;
    }
}
