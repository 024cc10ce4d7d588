package ws.cysano.im.ui.chat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A seek bar that only shows progress (voice playback, backup and restore); it takes no touches,
 * so the user can't move it.
 */
public class ChatTalkSeekBar extends SeekBar {

    public ChatTalkSeekBar(Context context) {
        super(context);
    }

    public ChatTalkSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChatTalkSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
}
