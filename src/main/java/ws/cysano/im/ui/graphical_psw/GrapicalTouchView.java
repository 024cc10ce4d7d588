/*
 * A nine-cell pattern-lock input view, drawn over nine ImageViews registered through addDotView.
 * Each touch event is hit-tested against rectangles copied from those views. Each newly touched
 * cell is appended to selectedIndexes and its dot is marked, and onDraw joins the cell centres and
 * the finger with lines. On ACTION_UP or ACTION_CANCEL, onTouchFinished either records and
 * confirms a new pattern (create mode) or compares it with the activity's stored value, and
 * reports through the listener. A wrong result sets resetPending, which blocks touches until
 * onDraw schedules the handler to clear the board.
 */
package ws.cysano.im.ui.graphical_psw;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

import app.util.StringHelper;

import app.resources.ResourceIds;
import resources.StringIds;

/**
 * 类 <code>GrapicalTouchView</code>
 * 图案锁输入的view
 */
public class GrapicalTouchView extends View {
    /**
     * The one stroke used by onDraw; ACTION_DOWN, showErrorColors and the handler each change its
     * colour.
     */
    public Paint paint;

    public boolean touchEnabled;

    public InputOverListen listener = null;

    public Point touchPoint = new Point();
    /**
     * Integer cell indices 0 to 8 in the order touched; onTouchEvent checks contains before
     * adding, so no index appears twice.
     */
    public ArrayList selectedIndexes = new ArrayList();

    public boolean createMode = false;

    public Context context;

    /**
     * While true, onTouchEvent ignores input, and every onDraw posts a delayed message 1 whose
     * handling clears this flag.
     */
    public boolean resetPending = false;
    public final int dotStyle = 1;

    public ArrayList dotViews = new ArrayList();
    /**
     * Built lazily on the first accepted touch, when the dot views have been laid out and have
     * real bounds.
     */
    public Rect[] cellRects = null;

    /**
     * Static, so every instance shares the count; each wrong verification lowers it by one.
     */
    public static int attemptsLeft = 5; // 剩余可尝试次数

    /**
     * Holds the first entry in create mode until a second entry confirms it; a mismatch or a
     * too-short entry clears it.
     */
    public String firstPattern = null;

    /**
     * setInputOverListener
     * 输入图案并抬起手指之后，通过该监听回传结果
     * @param listener InputOverListen
     */
    public void setInputOverListener(InputOverListen listener) {
        this.listener = listener;
    }

    public GrapicalTouchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    public GrapicalTouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public GrapicalTouchView(Context context) {
        super(context);
        initPaint();
    }

    /**
     * Runs 200 ms after a draw that saw resetPending. It clears the selection and the dot
     * backgrounds, redraws, and then lets touches through again.
     */
    public Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                paint.setColor(0xFF0000ff);
                resetDots();
                invalidate();
                resetPending = false;
            }
        }
    };

    public final void initPaint() {

        paint = new Paint(Paint.DITHER_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(15);
        paint.setColor(0xFF2B84DA);
        paint.setAntiAlias(true);
    }

    /**
     * 添加9个用来显示图案的背景ImageView
     * @param dotView ImageView
     */
    public void addDotView(ImageView dotView) {
        dotViews.add(dotView);
    }

    /**
     * Returns every registered dot to its normal background and empties the selection, so the next
     * onDraw draws no lines.
     */
    public final void resetDots() {
        int len = dotViews.size();
        for (int i = 0; i < len; i++) {
            ((ImageView) dotViews.get(i)).setBackgroundResource(ResourceIds.dotNormal);
        }
        selectedIndexes.clear();
    }

    /**
     * Each index is a single digit, so selecting 0, 4, 8 yields "048", one character per cell.
     */
    public final String getSelectedPattern() {
        StringBuilder builder = new StringBuilder();
        for (Object index : selectedIndexes) {
            builder.append((Integer) index);
        }
        return builder.toString();
    }

    public final void onTouchFinished() {
        if (createMode) {
            // Fewer than four cells is rejected, and the first entry is dropped, so the user
            // starts the two-step entry again.
            if (selectedIndexes.size() < 4) {
                listener.onInputWrong(
                        1,
                        StringIds.patternTooShort);
                firstPattern = null;
                resetPending = true;
                showErrorColors();
                return;
            }

            String curPattern = getSelectedPattern();
            // An empty firstPattern means this is the first entry. It is stored, and the listener
            // gets callback type 1 with the recorded message.
            if (StringHelper.isEmpty(firstPattern)) {
                listener.onInputRight(
                        1,
                        StringIds.patternRecorded,
                        null
                );
                firstPattern = curPattern;
            } else {
                if (!curPattern.equals(firstPattern)) {
                    firstPattern = null;
                    listener.onInputWrong(
                            1,
                            StringIds.patternMismatch
                    );
                    resetPending = true;
                    showErrorColors();
                    return;
                }
                // The second entry matched, so type 0 reports completion and passes the confirmed
                // pattern to the listener.
                listener.onInputRight(
                        0,
                        0,
                        curPattern);
            }
        } else {
            String curPattern = getSelectedPattern();
            if(context != null){
	            // context must be a DrawZaltaTorActivity, set through setContext, or this cast
	            // throws.
	            DrawZaltaTorActivity dialog = (DrawZaltaTorActivity) context;
	            // In verify mode the pattern string is compared with the value returned by this
	            // activity method.
	            String accountLocalPATTERN = dialog.getAccountId();
	
	            if (StringHelper.isEmpty(accountLocalPATTERN)
	                    || !accountLocalPATTERN.equals(curPattern)) {
	                // Example: with 5 left, a wrong pattern reports 4 with the wrong-pattern
	                // message; the fifth wrong try reaches 0 and reports the used-up message
	                // instead.
	                attemptsLeft--;
	                if (attemptsLeft != 0) {
	                    listener.onInputWrong(
	                            attemptsLeft,
	                            StringIds.patternWrong);
	                } else {
	                    listener.onInputWrong(
	                            0,
	                            StringIds.patternAttemptsUsedUp);
	                }
	                // Returning here skips resetDots, so the error dots stay visible until the
	                // delayed handler clears them.
	                resetPending = true;
	                showErrorColors();
	                return;
	            }
	
	            listener.onInputRight(0, 0,
	                    null);
            }
        }
        // Reached on success paths, and in verify mode when no context was set; the board is
        // cleared at once, without the delay.
        resetDots();
    }

    /**
     * Strict comparisons mean a point exactly on a cell edge is a miss; -1 means no cell was hit.
     */
    public final int findCellAt(int x, int y) {
        for (int i = 0; i < 9; ++i) {
            Rect r = cellRects[i];
            if (x > r.left && x < r.right && y > r.top && y < r.bottom) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Requires nine dot views to have been added, in cell order, because indices 0 to 8 are read
     * directly.
     */
    public final void initCellRects() {
        for (int i = 0; i < 9; ++i) {
            ImageView dotView = (ImageView) dotViews.get(i);
            // 用Left、Top、Right、Bottom来区分每个点，点击到某个点后某个点就会被选中
            cellRects[i] = new Rect(dotView.getLeft(), dotView.getTop(),
                    dotView.getRight(), dotView.getBottom());
        }
    }

    /**
     * Marks only the selected dots as errors; the lines keep drawing in the new paint colour until
     * the handler resets them.
     */
    public final void showErrorColors() {
        paint.setColor(0xFFff0000);
        int len = selectedIndexes.size();
        for (int i = 0; i < len; ++i) {
            ImageView dot = (ImageView) dotViews
                    .get((Integer) selectedIndexes.get(i));
            dot.setBackgroundResource(ResourceIds.dotError);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Example with cells A and B: pts is [A, A, B, B, finger] as x,y pairs. drawLines starts
        // at offset 2 and reads 8 floats, giving segments A–B and B–finger.
        int len = selectedIndexes.size();
        if (len > 0) {
            int count = len * 4;
            int size = count + 2;
            float[] pts = new float[size];
            int index = 0;
            for (int i = 0; i < len; ++i) {
                int cellIndex = (Integer) selectedIndexes.get(i);
                Rect r = cellRects[cellIndex];
                pts[index++] = r.centerX();
                pts[index++] = r.centerY();
                pts[index++] = r.centerX();
                pts[index++] = r.centerY();
            }

            pts[index++] = touchPoint.x;
            pts[index++] = touchPoint.y;
            canvas.drawLines(pts, 2, count, paint);
        }
        // Reschedules while pending; every queued message performs the same reset.
        if (resetPending) {
            handler.sendEmptyMessageDelayed(1, 200);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {

        // Returning true consumes the event, so views underneath never receive it while input is
        // disabled.
        if (!touchEnabled) {
            return true; // 禁止触摸时直接消费事件
        }

        if (resetPending == true) {
            return true;
        }

        if (cellRects == null) {
            cellRects = new Rect[9];
            initCellRects();
        }
        int x = (int) e.getX();
        int y = (int) e.getY();

        touchPoint.set(x, y);

        // Hit-testing runs on every action, including moves, so dragging across cells appends them
        // in order.
        int hitIndex = findCellAt(x, y);
        if (hitIndex != -1 && !selectedIndexes.contains(hitIndex)) {
            ImageView cellView = (ImageView) dotViews.get(hitIndex);
            cellView.setBackgroundResource(ResourceIds.dotSelected);
            selectedIndexes.add(hitIndex);
        }

        int action = e.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
            	// A new gesture starts with the normal stroke colour after any earlier error
            	// colour.
            	paint.setColor(0xFF2B84DA);
                break;
            case MotionEvent.ACTION_UP:
                // drop through
            case MotionEvent.ACTION_CANCEL:
                // A lift with no cells touched reports nothing.
                if (!selectedIndexes.isEmpty()) {
                    onTouchFinished();
                }
                break;
            default:
                break;
        }

        invalidate();

        return true;
    }

    public void setTouchEnable(boolean touchEnable) {
        this.touchEnabled = touchEnable;
    }

    public void setUsedForCreateZaltaTor(boolean createMode) {
        this.createMode = createMode;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * In this view, callbacktype is 1 for create-mode intermediate messages and 0 for completion.
     * In verify mode, onInputWrong receives the remaining attempt count instead.
     */
    public interface InputOverListen {

        void onInputRight(int callbacktype, int messageId, String pattern);

        void onInputWrong(int callbacktype, int messageId);

    }
}
