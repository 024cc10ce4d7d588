/*
 * Turns raw touch events into scroll, fling and pinch-scale callbacks on one shared listener. The
 * factory builds a ScaleGestureHandler. Its onTouchEvent passes each event first to a
 * ScaleGestureDetector, then to the pointer-tracking layer, which picks the active pointer's
 * index. Last comes the single-pointer layer, which measures drag distance and velocity from that
 * pointer's coordinates. The layers share the listener, the last focus coordinates and the active
 * pointer index, so the index must be refreshed before the base layer reads the focus. Scroll and
 * fling callbacks only fire once a drag has passed the touch slop.
 */
package ws.cysano.im.ui.albums.photoview;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

public abstract class TouchGestureHandler {

  public GestureCallback listener;

  public abstract boolean isScaling();
  public abstract boolean onTouchEvent(MotionEvent event);

  /**
   * The move, up and scale paths call listener without a null check, so it must be set before any
   * event arrives; this factory assigns it right after construction.
   */
  public static TouchGestureHandler create(Context context, GestureCallback listener) {
    TouchGestureHandler handler = new ScaleGestureHandler(context);
    handler.listener = listener;
    return handler;
  }

  public static abstract class SinglePointerGestureHandler extends TouchGestureHandler {

    /**
     * Both thresholds come from ViewConfiguration, already scaled to the device's screen density,
     * so they are in pixels.
     */
    public final float touchSlop;
    public final float minFlingVelocity;

    public VelocityTracker velocityTracker;
    public boolean isDragging;

    public float lastFocusX;
    public float lastFocusY;

    public SinglePointerGestureHandler(Context context) {
      super();
      ViewConfiguration configuration = ViewConfiguration.get(context);
      minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
      touchSlop = configuration.getScaledTouchSlop();
    }

    public abstract float getFocusY(MotionEvent event);
    public abstract float getFocusX(MotionEvent event);

    @Override
    public boolean onTouchEvent(MotionEvent event) {
      // The action is not masked here, so pointer-down and pointer-up events match no case and
      // pass through untouched.
      final int action = event.getAction();
      switch (action) {
        case MotionEvent.ACTION_DOWN: {
          velocityTracker = VelocityTracker.obtain();
          velocityTracker.addMovement(event);

          lastFocusX = getFocusX(event);
          lastFocusY = getFocusY(event);
          isDragging = false;
          break;
        }
        case MotionEvent.ACTION_MOVE: {
          final float focusX = getFocusX(event);
          final float focusY = getFocusY(event);
          final float dx = focusX - lastFocusX;
          final float dy = focusY - lastFocusY;

          // Until the slop is crossed, lastFocus is not updated, so dx and dy measure the total
          // distance from the down point. With a slop of 8, a move to (3,4) gives 5 and no drag; a
          // later move to (6,8) gives 10, which starts the drag, and the first onScroll gets the
          // full (6,8).
          if (!isDragging) {
            isDragging = Math.sqrt((dx * dx) + (dy * dy)) >= touchSlop;
          }

          if (isDragging) {
            listener.onScroll(dx, dy);
            lastFocusX = focusX;
            lastFocusY = focusY;
            // After the down event, the tracker only receives moves made once dragging has begun,
            // so pre-slop jitter does not count toward fling velocity.
            if (velocityTracker != null) {
              velocityTracker.addMovement(event);
            }
          }
          break;
        }
        case MotionEvent.ACTION_CANCEL: {
          if(velocityTracker != null){
            velocityTracker.recycle();
            velocityTracker = null;
          }
          break;
        }
        case MotionEvent.ACTION_UP: {
          if (isDragging && velocityTracker != null) {
            lastFocusX = getFocusX(event);
            lastFocusY = getFocusY(event);

            // Velocity is in pixels per second. Using metrics pixels per 1000ms.
            velocityTracker.addMovement(event);
            velocityTracker.computeCurrentVelocity(1000);
            final float vX = velocityTracker.getXVelocity();
            final float vY = velocityTracker.getYVelocity();

            // If the velocity reaches minVelocity, call listener
            if (Math.max(Math.abs(vX), Math.abs(vY)) >= minFlingVelocity) {
              // Velocities are negated before the call, so a finger moving right at 1200 px/s
              // arrives as velocityX -1200.
              listener.onFling(lastFocusX, lastFocusY, -vX, -vY);
            }
          }
        }
        // ACTION_UP's block has no break, so execution reaches this release whether or not a fling
        // fired; the tracker is obtained again on the next down.
        if (velocityTracker != null) {
          // Recycle Velocity Tracker.
          velocityTracker.recycle();
          velocityTracker = null;
        }
        break;
      }
      return true;
    }

  }

  public static abstract class PointerTrackingGestureHandler extends SinglePointerGestureHandler {

    public int activePointerId = MotionEvent.INVALID_POINTER_ID;
    public int activePointerIndex = 0;

    public PointerTrackingGestureHandler(Context context) {
      super(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
      // Masking strips the pointer-index bits, so pointer-up events for any finger match the
      // ACTION_POINTER_UP case.
      switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN: {
          activePointerId = event.getPointerId(0);
          break;
        }
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
        activePointerId = MotionEvent.INVALID_POINTER_ID;
        break;
        case MotionEvent.ACTION_POINTER_UP:
        // Index of the pointer that went up
        final int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)
            >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        final int pointerId = event.getPointerId(pointerIndex);
        if (pointerId == activePointerId) {
          // When the active finger lifts, tracking moves to the other of the first two pointers.
          // The focus is reset to that finger's position so the next move delta does not jump by
          // the distance between the fingers.
          final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
          activePointerId = event.getPointerId(newPointerIndex);
          lastFocusX = event.getX(newPointerIndex);
          lastFocusY = event.getY(newPointerIndex);
        }
        break;
      }

      // After up or cancel the id is invalid, so pointer id 0 is looked up instead. The index must
      // be stored before super runs, because the base layer's focus reads depend on it.
      int pointerIndex = event.findPointerIndex(activePointerId != MotionEvent.INVALID_POINTER_ID ? activePointerId : 0);
      activePointerIndex = pointerIndex;
      return super.onTouchEvent(event);
    }

    @Override
    public float getFocusX(MotionEvent event) {
      float x;
      try {
        // If the indexed lookup throws, for example because the stored index no longer fits this
        // event, the primary pointer's coordinate is used.
        x = event.getX(activePointerIndex);
      } catch (Exception e) {
        x = event.getX();
      }
      return x;
    }

    @Override
    public float getFocusY(MotionEvent event) {
      float y;
      try {
        y = event.getY(activePointerIndex);
      } catch (Exception e) {
        y = event.getY();
      }
      return y;
    }

  }

  public static class ScaleGestureHandler extends PointerTrackingGestureHandler {

    public final ScaleGestureDetector scaleDetector;

    public final ScaleGestureDetector.OnScaleGestureListener scaleListener = new ScaleGestureDetector.OnScaleGestureListener() {
      @Override
      public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Returning true lets the detector go on to deliver onScale calls for this gesture.
        return true;
      }

      @Override
      public boolean onScale(ScaleGestureDetector detector) {
        // The scale factor is the span ratio since the previous scale event, so 1.05 means the
        // fingers are 5% farther apart than at the last callback.
        listener.onScale2(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
        return true;
      }

      @Override
      public void onScaleEnd(ScaleGestureDetector detector) {
        // Do not need to do anything
      }
    };

    public ScaleGestureHandler(Context context) {
      super(context);
      scaleDetector = new ScaleGestureDetector(context, scaleListener);
    }

    @Override
    public boolean isScaling() {
      return scaleDetector.isInProgress();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
      // The detector sees every event before the drag logic does, and its return value is ignored.
      // The base layer does not check isScaling, so a two-finger gesture can produce scroll and
      // scale callbacks together.
      scaleDetector.onTouchEvent(event);
      return super.onTouchEvent(event);
    }

  }

  public interface GestureCallback {
    void onScale2(float scaleFactor, float focusX, float focusY);
    void onScroll(float dx, float dy);
    void onFling(float startX, float startY, float velocityX, float velocityY);
  }

}
