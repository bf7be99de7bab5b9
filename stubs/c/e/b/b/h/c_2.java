/* Stand-in for the Firebase task's completion listener, under its shrunk name. */
package c.e.b.b.h;

public interface c_2<T> {
    void b(h_2<T> task);
}
