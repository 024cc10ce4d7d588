/*
 * Interface joining two parent interfaces and adding one accessor that returns a Store.
 */
package app.annotation;

public interface SyncableStore extends j4.f_2, j4.d_2 {

    Store getStore();

}
