package ws.cysano.im.ui.contacts;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;

import ws.cysano.im.R;

/**
 * The letter strip beside a contact list. Touching or dragging over it picks the letter under the
 * finger, shows it in the activity's fast_position overlay and moves the list to the first row of
 * that letter, as given by the adapter through setAlphaIndexer.
 */
public class QuickAlphabeticBar extends ImageButton {
    public static final String[] LETTERS = {"#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L",
            "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

    public TextView overlay;
    public ListView listView;
    public HashMap<String, Integer> alphaIndexer;
    /** Height used to map a touch to a letter; 0 until setHight, then the view's own height is used. */
    public int barHeight;

    public QuickAlphabeticBar(Context context) {
        super(context);
    }

    public QuickAlphabeticBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QuickAlphabeticBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Finds the letter overlay in the activity's layout; the bar works without one. */
    public void init(Activity activity) {
        View v = activity.findViewById(R.id.fast_position);
        overlay = v instanceof TextView ? (TextView) v : null;
        if (overlay != null) {
            overlay.setVisibility(View.INVISIBLE);
        }
    }

    public void setListView(ListView listView) {
        this.listView = listView;
    }

    public void setAlphaIndexer(HashMap alphaIndexer) {
        this.alphaIndexer = alphaIndexer;
    }

    public void setHight(int height) {
        this.barHeight = height;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int height = barHeight > 0 ? barHeight : getHeight();
        if (height <= 0) {
            return super.onTouchEvent(event);
        }
        int index = (int) (event.getY() / height * LETTERS.length);
        index = Math.max(0, Math.min(LETTERS.length - 1, index));
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            String letter = LETTERS[index];
            if (overlay != null) {
                overlay.setText(letter);
                overlay.setVisibility(View.VISIBLE);
            }
            if (alphaIndexer != null && listView != null && alphaIndexer.containsKey(letter)) {
                listView.setSelection(alphaIndexer.get(letter));
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (overlay != null) {
                overlay.setVisibility(View.INVISIBLE);
            }
        }
        return true;
    }
}
