/*
 * Gives a chat list a stretch when it is dragged past its first or last item. dispatchTouchEvent
 * records the press position and drag direction and reports the release distance to the shared
 * ChatItemPositionTracker. While an end of the list is visible, it also hands the event to
 * handleStretch. handleStretch feeds the gesture detector, whose onScroll scrolls the list by half
 * the drag distance and whose return value sets the stretching flag; handleStretch then animates
 * and resets the scroll. Every event is still passed on to ListView.
 */
package ws.cysano.im.ui.chat.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ListView;

import app.chat2.ChatItemPositionTracker;

public class ChatStretchListView extends ListView {
    private static final String TAG = "ChatStretchListView";
    public boolean stretching = false;
    public GestureDetector gestureDetector = new GestureDetector(new GestureDetector.OnGestureListener() {

		@Override
		public void onLongPress(MotionEvent arg0) {

		}

		@Override
		public boolean onDown(MotionEvent arg0) {
			return false;
		}

		@Override
		public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2,
				float arg3) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent arg0) {

		}

		@Override
		public boolean onSingleTapUp(MotionEvent arg0) {
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent lastEvent,
				MotionEvent currentEvent, float distanceX,
				float distanceY) {
			// lastEvent is the detector's down event and currentEvent is the latest move. A true
			// return tells handleStretch that a stretch was applied.
			if (lastEvent != null && currentEvent != null) {
				boolean isDown = currentEvent.getY() - lastEvent.getY() < 0; // current point above the start point
				int firstPosition = getFirstVisiblePosition();
				int lastPosition = getLastVisiblePosition();
				int count = getCount();
				if (stretching && firstPosition != 0 && lastPosition != (count -1)) {
					// no longer at either end, reset the stretch
					scrollTo(0,0);
					return false;
				}

				View firstItem = getChildAt(0);
				View lastItem = getChildAt(lastPosition - firstPosition);

				// lastRawY is taken from the down event only while not stretching, so
				// stretchOffset stays measured from that starting point.
				if (!stretching) {
					lastRawY = (int)lastEvent.getRawY() ;
				}

				if (!isDown && firstItem != null) {
					// already stretching, or pulled down at the top of the list
					if (stretching ||
							(firstPosition == 0 && firstItem.getTop() == 0 && distanceY < 0)) {
						// Example: lastRawY 400 and a current raw Y of 500 give stretchOffset −100
						// and scrollBy(0, −50).
						stretchOffset = (int) (lastRawY - currentEvent.getRawY());
						scrollBy(0, stretchOffset/2 );
						return true;
					}
				}

				if (isDown) {
					// already stretching, or pulled up at the bottom of the list
					if (stretching || ((lastPosition == count -1 && distanceY > 0))) {
						// Here stretchOffset is positive: moving from 500 to 400 gives 100, and
						// the list scrolls by −50.
						stretchOffset = (int) (lastRawY - currentEvent.getRawY());
						scrollBy(0, -stretchOffset/2 );
						return true;
					}
				}
			}

			return false;
		}
	});

	public int stretchOffset;
	public int lastRawY;
	public float downY;
	public float upY;
	/**
	 * True while the finger is above downY. It decides which end of the list handleStretch acts
	 * on.
	 */
	public boolean scrollingDown = false;
	public Context context;
	public ChatItemPositionTracker releaseHelper;


	public ChatStretchListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		releaseHelper = ChatItemPositionTracker.getInstance();
		this.context = context;
	}

	public ChatStretchListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		releaseHelper = ChatItemPositionTracker.getInstance();
		this.context  = context;
	}

	public ChatStretchListView(Context context) {
		super(context);
		releaseHelper = ChatItemPositionTracker.getInstance();
		this.context = context;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		int action = event.getAction();
		switch(action) {
		case MotionEvent.ACTION_DOWN: {
			downY = event.getY();
			Log.i(TAG,"down Y = "+downY);
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			scrollingDown = event.getY() - downY < 0 ;
			break;
		}
		case MotionEvent.ACTION_UP: {
			upY = event.getY();
			Log.i(TAG,"up Y = "+upY);
			// The release distance is positive when the finger lifts above where it pressed. For
			// example, down at 600 and up at 450 give 150.
			releaseHelper.shiftItems(downY - upY);
			break;
		}
		default:
			break;
		}

		// A downY of 0 is treated as unset: the detector still sees the event, and downY is taken
		// from it.
		if (0 == downY) {
			gestureDetector.onTouchEvent(event);
			downY = event.getY();
		} else {
			// At most one of these branches runs per event, since scrollingDown selects the top
			// end for downward drags and the bottom end for upward ones.
			if (!scrollingDown&& getFirstVisiblePosition() == 0) {
				handleStretch(event, -1);
			}
			if (scrollingDown && getLastVisiblePosition() == getCount() -1
					) {
				handleStretch(event, 1);
			}
		}
		return super.dispatchTouchEvent(event);
	}

	/**
	 *
	 * @param event  MotionEvent
	 * @param direction sign applied to the visible top for the return animation
	 */
	public final void handleStretch(MotionEvent event, int direction) {
		int action = event.getAction();
		// Release or cancel clears the flag first, and the detector's result then sets it again.
		// With these listener callbacks, that result is true only when onScroll applied a stretch.
		if (action == MotionEvent.ACTION_UP ||
				action == MotionEvent.ACTION_CANCEL) {
			if (stretching) {
				stretching = false;
			}
		}
		if (!gestureDetector.onTouchEvent(event)) {
			stretching = false;
		} else {
			stretching = true;
		}

		if (stretching) {
			Rect rect = new Rect();
			getLocalVisibleRect(rect);
			// The list animates from rect.top·direction to 0 over 300 ms, while scrollTo(0,0)
			// removes the offset that onScroll applied.
			Animation am = new TranslateAnimation(0,0,rect.top * direction,0);
			am.setDuration(300);
			startAnimation(am);

			this.scrollTo(0,0);
		}
	}

}
