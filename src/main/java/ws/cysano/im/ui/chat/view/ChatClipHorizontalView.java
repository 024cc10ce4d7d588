package ws.cysano.im.ui.chat.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import app.util.CMTracer;

/**
 * Scroller for a single child that is dragged along with the finger past either edge and slides
 * back on release. childView comes from onFinishInflate, and setImageView must be called before
 * the first touch, because isNeedMove uses both arrows.
 */
public class ChatClipHorizontalView extends HorizontalScrollView {

    public static String TAG = "ChatClipHorizontalView";
	
	public float lastX;

	// bounds of the child before it was shifted; empty while not shifted
	public Rect normalBounds = new Rect();
	
    public View childView;

    public ImageView leftArrow;
    public ImageView rightArrow;
	
	public ChatClipHorizontalView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ChatClipHorizontalView(Context context) {
		super(context);
	}
	
	/**
	 * Animation effect back to the original position
	 */
	public final void animateBack() {
		Animation animation = new TranslateAnimation(childView.getLeft() - normalBounds.left, 0, 0, 0);
  		Log.i(TAG,"animation left="+childView.getLeft()+" normal left="+normalBounds.left);
		animation.setDuration(50);
		childView.setAnimation(animation);
		// The child is put back at its saved bounds before the animation plays, so the animation
		// runs relative to that restored position.
		childView.layout(normalBounds.left, normalBounds.top, normalBounds.right,
		    normalBounds.bottom);
		
		// Empty bounds mean the child is not shifted: isNeedAnimation then returns false, and the
		// next edge drag saves fresh bounds.
		normalBounds.setEmpty();
	}
	
	/*
	 * Scrolls horizontally while dragging; at an edge the child view
	 * is shifted with the finger and animated back on release.
	 */
	public final void handleTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			lastX = event.getX();
			Log.i(TAG,"ACTION_DOWN x="+lastX);
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			float nowX = event.getX();
				// Positive when the finger moves left. For example, lastX 120 and nowX 100 give
				// 20: the superclass scrolls the content 20px and, at an edge, the child shifts 20px left.
				int distanceX = (int) (lastX - nowX);
				Log.i(TAG, "ACTION_MOVE distanceX = "+distanceX+" preX="+lastX+" nowX="+nowX);
				lastX = nowX;
				
				if(this.isNeedMove()) {
					// Bounds are saved only on the first shifted move, so animateBack returns the
					// child to where it was before any shifting.
					if (normalBounds.isEmpty()) {
						Log.i(TAG, "ACTION_MOVE normal is empty ,set left="+childView.getLeft()
								+ " top=" + childView.getTop() + " right=" + childView.getRight()
								+ " bottom=" + childView.getBottom() +" distanceX="+distanceX);
						normalBounds.set(childView.getLeft(), childView.getTop(),
								childView.getRight(), childView.getBottom());
					}
					Log.i(TAG, "ACTION_MOVE linearLayout assign layout left = "+childView.getLeft()
							+ " top=" + childView.getTop() + " right=" + childView.getRight()
							+ " bottom=" + childView.getBottom() +" distanceX="+distanceX);
					childView.layout(childView.getLeft() - distanceX, childView.getTop(),
							childView.getRight() - distanceX, childView.getBottom());

				}
			break;
		}
		case MotionEvent.ACTION_UP: {
			Log.i(TAG, "ACTION_UP");
			if (this.isNeedAnimation()) {
				this.animateBack();
			}
			break;
		}
		default:
			break;
		}
	}
	
	/** 
	 * Whether the child view was shifted and has to animate back.
	 */
	public final boolean isNeedAnimation() {
		boolean ret = !normalBounds.isEmpty();
		Log.i(TAG, "isNeedAnimation = "+ret);
		return ret;
	}
	
	/**
	 * Returns true only at a scroll edge, and it also updates the arrows. With a child 800 wide in
	 * a 480 view, offset is 320, so scrollX 320 is the right edge. A narrower child gives a
	 * negative offset, and only scrollX 0 matches.
	 */
	public final boolean isNeedMove() {
		// scroll range of the content
		int offset = childView.getMeasuredWidth() - this.getWidth();
		int scrollX = this.getScrollX();
		// the child is shifted only while the scroll view sits at one of its edges
		if (scrollX == 0 || offset == scrollX) {
			Log.i(TAG, "isNeedMove return true offset="+offset+" scrollx = "+scrollX);
			if (scrollX == 0) {
			    leftArrow.setVisibility(View.GONE);
			    rightArrow.setVisibility(View.VISIBLE);
			}
			else if (offset == scrollX) {
			    leftArrow.setVisibility(View.VISIBLE);
			    rightArrow.setVisibility(View.GONE);
			}
			return true;
		}
		Log.i(TAG, "isNeedMove return false offset="+offset+" scrollx = "+scrollX);
		leftArrow.setVisibility(View.VISIBLE);
		rightArrow.setVisibility(View.VISIBLE);
		return false;
	}
	

	@Override
	public void onFinishInflate() {
		if (getChildCount() > 0) {
		  childView = this.getChildAt(0);
		}
		super.onFinishInflate();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			// record lastX
			lastX = event.getX();
            Log.i(TAG, "onInterceptTouchEvent ACTION_DOWN x="+lastX);
			break;
		}
		default:
			break;
		}
		return super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(null == event) {
			CMTracer.info(TAG,"onTouchEvent ev null");
			return super.onTouchEvent(event);
		}

		CMTracer.info(TAG,"onTouchEvent ev ="+event.getAction());
		handleTouchEvent(event);
		return super.onTouchEvent(event);
	}
	
	public void setImageView(ImageView left, ImageView right) {
	    this.leftArrow = left;
	    this.rightArrow = right;
	    // The view starts at the left edge, so only the right arrow is shown at first.
	    leftArrow.setVisibility(View.GONE);
	}
}
