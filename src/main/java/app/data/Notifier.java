/*
 * Has one notifyChange method, which returns without doing anything.
 */
package app.data;

public class Notifier {

    public void notifyChange() {
    }
}
