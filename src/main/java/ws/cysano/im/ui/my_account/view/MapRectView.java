/*
 * Draws a red outlined square centered in the view, with a filled red rounded tab straddling its
 * top edge that holds a centered white hint text. The square's half side is distance. For example,
 * in a 400 by 400 view with distance 75, the square runs from 125 to 275 on both axes and the tab
 * spans x 140 to 260, y 95 to 155. Callers adjust the size through setDistance.
 */
package ws.cysano.im.ui.my_account.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import resources.StringIds;

@SuppressLint("NewApi")
public class MapRectView extends View {

    public static boolean debugMode = false;
    public float zoom = 15.0f;
    public int distance = 75;
    public final int maxSpan = 15, minSpan = 5;

    public MapRectView(Context context) {
        super(context);
    }

    public MapRectView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapRectView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Clearing to transparent keeps whatever is behind the view visible inside and around the
        // square.
        canvas.drawColor(Color.TRANSPARENT);
        Paint pRect = new Paint();
        pRect.setStyle(Paint.Style.STROKE);
        pRect.setAntiAlias(true);
        pRect.setColor(Color.RED);
        float stroke = 4f;
        pRect.setStrokeWidth(stroke);
        int maxHeight = getHeight();
        int centerX = getWidth() / 2;
        int centerY = maxHeight / 2;
        float left = centerX - distance;
        float top = centerY - distance;
        float right = centerX + distance;
        float bottom = centerY + distance;
        canvas.drawRect(left, top, right, bottom, pRect);

        Paint pTips = new Paint();
        pTips.setColor(Color.RED);
        RectF oval = new RectF();
        oval.left = centerX - 60;
        oval.right = centerX + 60;
        oval.top = top - 30;
        oval.bottom = top + 30;
        canvas.drawRoundRect(oval, 10, 10, pTips);

        Paint pTxt = new Paint();
        pTxt.setTextSize(35);
        pTxt.setColor(Color.WHITE);
        pTxt.setTextAlign(Align.CENTER);
        pTxt.setStrokeWidth(3);
        // The text baseline sits 10 pixels below the square's top edge, inside the 60-pixel-tall
        // tab centered on that edge.
        canvas.drawText(getResources().getString(StringIds.map_move_cir), centerX, top + 10, pTxt);
    }

    /**
     * Takes effect on the next draw; this method does not request a redraw itself.
     */
    public void setDistance(int distance) {
        this.distance = distance;
    }

    public void setZoom(float zoom) {
        this.zoom = zoom;
    }

}
