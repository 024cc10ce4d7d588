/*
 * Overlay for picking a square crop area: it dims everything outside a full-width square and
 * outlines the square in yellow.
 */
package ws.cysano.im.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class ClipView extends View {
	public Paint paint = new Paint();
	public Rect visibleRect = new Rect();

	public ClipView(Context context) {
		super(context);
	}

	public ClipView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ClipView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int width = getWidth();// 控件宽度
		int height = getHeight();// 控件高度

		// 绘制矩形
		getWindowVisibleDisplayFrame(this.visibleRect);
		// Computed in integers before the float conversion; for example, height 1000, width 600
		// and visible frame top 50 give top (1000 - 600 + 50) / 2 = 225 and bottom 825.
		float top = (height - width + this.visibleRect.top) / 2;
		float left = 0;
		float right = width;
		float botton = top + width;

		// Alpha 0xAA over black leaves the content beneath visible but darkened.
		paint.setColor(0xAA000000); // 设置画笔颜色
		canvas.drawRect(left, 0, right, top, paint);// 上
		canvas.drawRect(left, top, left, botton, paint);// 左
		canvas.drawRect(right, top, right, botton, paint);// 右
		canvas.drawRect(left, botton, right, height, paint);// 下

		// 绘制边框
		paint.setColor(Color.parseColor("#FFFF00"));
		// The half-pixel offsets place the border lines along the square's edges.
		canvas.drawLine(left - 0.5f, top - 0.5f, right + 0.5f, top - 0.5f, paint);
		canvas.drawLine(left + 0.5f, top - 0.5f, left + 0.5f, botton + 0.5f, paint);
		canvas.drawLine(right - 0.5f, top - 0.5f, right - 0.5f, botton + 0.5f, paint);
		canvas.drawLine(left - 0.5f, botton + 0.5f, right + 0.5f, botton + 0.5f, paint);

		paint.setColor(0xAA000000);
	}
}
