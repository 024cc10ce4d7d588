/*
 * A RelativeLayout used as a title bar that turns off system-window fitting and hands its setup
 * and inset handling to TitleBarHelper; each constructor runs init first.
 */
package ws.cysano.im.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.WindowInsets;
import android.widget.RelativeLayout;

import compat.WindowInsetsUtil;

import app.dialog2.TitleBarHelper;

public class CommonTitleBar extends RelativeLayout {
	public CommonTitleBar(Context context) {
		super(context);
		this.init();
	}

	public final void init() {
		setFitsSystemWindows(false);
		TitleBarHelper.prepare(this);
	}
	
	@Override
	public WindowInsets onApplyWindowInsets(WindowInsets insets) {
		TitleBarHelper.applyInsets(this, WindowInsetsUtil.toCompat(insets, this));
		// Hands back the original insets untouched, so nothing is consumed here.
		return insets;
	}

	public CommonTitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.init();
	}

	public CommonTitleBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.init();
	}
}
