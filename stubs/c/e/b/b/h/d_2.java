/* Stand-in for the Firebase task's failure listener, under its shrunk name. */
package c.e.b.b.h;

public interface d_2 {
    void c(Exception e);
}
