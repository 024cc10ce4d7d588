package ws.cysano.im.ui.view;

/**
 * The items of a WheelView, as text.
 */
public interface WheelAdapter {
    int getItemsCount();

    String getItem(int index);

    /** The length of the longest item, in characters. */
    int getMaximumLength();
}
