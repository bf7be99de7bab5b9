/*
 * Stand-in for the Firebase task, under its shrunk name: runs its work on the main thread after
 * the listeners are added, then calls them.
 */
package c.e.b.b.h;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class h_2<T> {

    private final List<c_2<T>> completeListeners = new ArrayList<>();
    private final List<d_2> failureListeners = new ArrayList<>();
    private T result;
    private Exception exception;

    public h_2(Callable<T> work) {
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                result = work.call();
            } catch (Exception e) {
                exception = e;
            }
            for (c_2<T> listener : completeListeners) {
                listener.b(this);
            }
            for (int i = 0; exception != null && i < failureListeners.size(); i++) {
                failureListeners.get(i).c(exception);
            }
        });
    }

    /** Adds a listener called when the task completes, successfully or not. */
    public h_2<T> b(c_2<T> listener) {
        completeListeners.add(listener);
        return this;
    }

    /** Adds a listener called when the task fails. */
    public h_2<T> d(d_2 listener) {
        failureListeners.add(listener);
        return this;
    }

    /** Whether the task succeeded. */
    public boolean o() {
        return exception == null;
    }

    public T k() {
        return result;
    }
}
