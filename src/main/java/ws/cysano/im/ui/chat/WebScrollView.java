/*
 * ScrollView that also feeds every touch event to an outside GestureDetector. Each time it checks
 * whether to intercept a touch, it also turns off the soft keyboard on focus for the chat input.
 * The detector, text view and activity come in through setters and must be set before touches
 * arrive, since dispatchTouchEvent calls the detector without a null check.
 */
package ws.cysano.im.ui.chat;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

import app.util.SoftKeyboardUtil;

import ws.cysano.im.ui.chat.view.ChatEditText;

public class WebScrollView extends ScrollView {
    public GestureDetector gestureDetector;
    public ChatEditText messageTextView;
    public Activity activity;

    public WebScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public WebScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WebScrollView(Context context) {
        super(context);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        gestureDetector.onTouchEvent(ev);
        super.dispatchTouchEvent(ev);
        // Returning true claims each event, so this view keeps getting the rest of the gesture
        // even when the ScrollView itself would not.
        return true;
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        SoftKeyboardUtil.disableSoftInputOnFocus(activity, messageTextView);
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The detector already receives every event in dispatchTouchEvent, so only the
        // ScrollView's own handling runs here.
        return super.onTouchEvent(ev);
    }

    public void setGestureDetector(GestureDetector gestureDetector) {
        this.gestureDetector = gestureDetector;
    }

    public void setMessageTextView(ChatEditText textView) {
        this.messageTextView = textView;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }
}
