/*
 * Keeps one list's first visible index and top offset in static fields shared by the whole
 * process; saveScroll stores both and resetScroll zeroes them.
 */
package app.friends;

public abstract class ListScrollState {

    public static int scrollOffset = 0;
    public static int scrollPosition = 0;

    public static void saveScroll(int index, int top) {
        scrollPosition = index;
        scrollOffset = top;
    }

    public static void resetScroll() {
        scrollPosition = 0;
        scrollOffset = 0;
    }
}
