/*
 * A ListView with a rubber-band stretch at its ends. onTouchEvent tracks the finger's direction
 * from the down point and posts numbered messages to the contact and chat handlers, depending on
 * which header row sits first. At the top or bottom of the list it calls animateBack. animateBack
 * feeds the event to the gesture detector, whose onScroll shifts the content by half the finger
 * travel and reports whether it did; animateBack then slides the view back to scroll 0. The locked
 * flag turns all of this off, along with clicks.
 */
package ws.cysano.im.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;

import app.resources.DimenRes;
import app.resources.ResourceIds2;

public class StretchListView extends ListView {
	public View listView = null;
	public Handler contactHandler = null;
	public Handler chatHandler = null;
	public Context context = null;
	public float downX;
	/**
	 * Y of the last ACTION_DOWN; movingUp is measured against it, and 0 is read as no down yet
	 * seen.
	 */
	public float lastY;
	public float startY;
	public GestureDetector gestureDetector;
	public boolean movingUp = false;
	/**
	 * When true, no stretch, no handler messages and no clicks happen.
	 */
	public boolean locked = false;
	/**
	 * True while the gesture detector consumes the events passed through animateBack, that is
	 * while onScroll is moving the content.
	 */
	public boolean dragging = false;
	public int touchSlop;
	public int lastTouchY;
	public int scrollDelta;
	public int stretchThreshold = 0;

	public StretchListView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
		listView = this;
		gestureDetector = new GestureDetector(null, new MyOnGestureListener());
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public StretchListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		listView = this;
		gestureDetector = new GestureDetector(null, new MyOnGestureListener());
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public StretchListView(Context context) {
		super(context);
		this.context = context;
		listView = this;
		gestureDetector = new GestureDetector(null, new MyOnGestureListener());
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * stretchThreshold is 0 until this runs; it is two large-logo sizes plus one search-logo size
	 * in pixels, so for example 48, 48 and 24 px give 120.
	 */
	public final void initThreshold() {
		stretchThreshold = this.getResources().getDimensionPixelSize(DimenRes.icon_size_large_logo) * 2
				+ this.getResources().getDimensionPixelSize(DimenRes.icon_size_search_logo);
	}

	public void setContactHandler(Handler contactHandler) {
		this.contactHandler = contactHandler;
	}

	public void setChatHandler(Handler chatHandler) {
		this.chatHandler = chatHandler;
		initThreshold();
	}

	/**
	 * sign is -1 when stretched at the top and 1 at the bottom. With the view fully visible,
	 * rect.top equals the scroll offset, so a scrollY of -60 at the top starts the animation 60 px
	 * down while scrollTo(0, 0) removes the offset.
	 */
	public final void animateBack(MotionEvent event, int sign) {
		int action = event.getAction();
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && dragging) {
			dragging = false;
		}

		// The detector returns true only when onScroll shifted the content, so dragging ends as
		// soon as a move no longer stretches.
		if (!gestureDetector.onTouchEvent(event)) {
			dragging = false;
		} else {
			dragging = true;
		}

		if (dragging && !locked) {

			Rect rect = new Rect();
			this.getLocalVisibleRect(rect);
			/**
			 * float fromXDelta, float toXDelta, float fromYDelta, float
			 * toYDelta
			 */
			Animation ani = new TranslateAnimation(0, 0, rect.top * sign, 0);
			ani.setDuration(300);
			this.startAnimation(ani); // 启动动画
			this.scrollTo(0, 0);
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = event.getY();
			startY = event.getY();
			downX = event.getX();

			break;
		case MotionEvent.ACTION_MOVE:
			movingUp = (event.getY() - lastY) < 0;
			break;
		}

		// Without a recorded down point the event only primes the detector and lastY.
		if (0.0f == lastY) {
			gestureDetector.onTouchEvent(event);
			lastY = event.getY();
		} else {
			int firstPos = this.getFirstVisiblePosition();
			int lastPos = this.getLastVisiblePosition();

			View firstVisibleView = getChildAt(0);

			// A header top of 0, or more than 20 px above the list, counts as the header being at
			// the top.
			if (!locked && movingUp && firstVisibleView != null && firstVisibleView.getId() == ResourceIds2.contact_list_header
					&& firstPos == 0 && (firstVisibleView.getTop() == 0 || firstVisibleView.getTop() < -20)) {
				if (contactHandler != null) {
					contactHandler.sendEmptyMessage(511);
				}
			}

			if (!locked && movingUp && firstVisibleView != null && firstVisibleView.getId() == ResourceIds2.chat_list_header
					&& firstPos == 0 && (firstVisibleView.getTop() == 0 || firstVisibleView.getTop() < -20)
					&& (event.getY() - lastY < -stretchThreshold)) {
				// hasMessages keeps a single 5 in the queue; after posting it, the early return
				// skips the stretch handling below.
				if (chatHandler != null && !chatHandler.hasMessages(5)) {
					chatHandler.sendEmptyMessage(5);
					return super.onTouchEvent(event);
				}
			}

			if (!locked && movingUp && firstVisibleView != null && firstVisibleView.getId() != ResourceIds2.chat_list_header) {
				if (chatHandler != null && !chatHandler.hasMessages(5)) {
					chatHandler.sendEmptyMessage(5);
				}
			}

			// The two cases exclude each other by direction, and together with the unprimed case
			// they are the only paths by which the detector sees events.
			if (!locked && (!movingUp) && this.getFirstVisiblePosition() == 0) {
				animateBack(event, -1);
			}

			if (!locked && movingUp && this.getLastVisiblePosition() == this.getCount() - 1) {
				animateBack(event, 1);
			}
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean performClick() {
		if (locked) {
			return true;
		}
		return super.performClick();
	}

	class MyOnGestureListener implements GestureDetector.OnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {

		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			if (null != e1 && null != e2) {
				// true when the finger moves upwards
				boolean isVerticalMove = ((e2.getY() - e1.getY() < 0) ? true : false);

				InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm.isActive()) {
					imm.hideSoftInputFromWindow(listView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
				int firstPos = StretchListView.this.getFirstVisiblePosition();
				int lastPos = StretchListView.this.getLastVisiblePosition();
				int count = StretchListView.this.getCount();
				// A stretch in progress is cancelled once neither end of the list is visible.
				if (dragging && firstPos != 0 && lastPos != (count - 1)) {
					StretchListView.this.scrollTo(0, 0);
					return false;
				}

				View firstVisibleView = getChildAt(0);
				StretchListView.this.getChildAt(lastPos);

				if (!dragging) {
					lastTouchY = (int) e1.getRawY();
				}

				if (!locked && !isVerticalMove && null != firstVisibleView
						&& (firstVisibleView.getId() == ResourceIds2.contact_list_header) && firstPos == 0
						&& firstVisibleView.getTop() == 0) {
					if (contactHandler != null) {
						contactHandler.sendEmptyMessage(767);
					}
				}

				// Pull down at the top: with lastTouchY 500 and the finger at raw Y 620,
				// scrollDelta is -120 and the content moves 60 px down; returning true keeps
				// dragging set.
				if (!locked && !isVerticalMove && null != firstVisibleView
						&& (dragging || (firstPos == 0 && (firstVisibleView.getTop() == 0) && distanceY < 0))
				) {
					scrollDelta = (int) (lastTouchY - e2.getRawY());
					StretchListView.this.scrollBy(0, scrollDelta / 2);

					if (chatHandler != null && ((int) (e1.getRawY() - e2.getRawY())) < -stretchThreshold
							&& !chatHandler.hasMessages(4)) {
						chatHandler.sendEmptyMessage(4);
					}

					return true;
				}

				// distanceY is the travel since the previous onScroll, positive when the finger
				// moves up, so this needs one single step larger than the threshold.
				if (!locked && isVerticalMove && null != firstVisibleView
						&& (firstVisibleView.getId() == ResourceIds2.chat_list_header) && firstPos == 0
						&& (firstVisibleView.getTop() == 0 || firstVisibleView.getTop() < -20)
						&& distanceY > stretchThreshold) {
					if (chatHandler != null && !chatHandler.hasMessages(5)) {
						chatHandler.sendEmptyMessage(5);
					}
				}

				if (!locked && isVerticalMove && null != firstVisibleView
						&& (firstVisibleView.getId() == ResourceIds2.contact_list_header) && firstPos == 0
						&& (firstVisibleView.getTop() == 0 || firstVisibleView.getTop() < -20) && distanceY > 10) {

					if (contactHandler != null) {
						contactHandler.sendEmptyMessage(511);
					}
				}

				// Push up at the bottom: with lastTouchY 500 and the finger at 380, scrollDelta is
				// 120 and scrollBy receives -60.
				if (!locked && isVerticalMove && (dragging || (lastPos == (count - 1)) && distanceY > 0)) {
					scrollDelta = (int) (lastTouchY - e2.getRawY());
					StretchListView.this.scrollBy(0, -(scrollDelta / 2));
					return true;
				}

			}
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {

		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}
	}
}
