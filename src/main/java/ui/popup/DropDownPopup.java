/*
 * Full-width popup that drops below an anchor and dims the host activity's window while open. The
 * constructor inflates the layout, enables focus and outside touches and wires the dismiss area to
 * close it. showAsDropDown offsets the popup and fades the window alpha from 1.0 to 0.6 over 200
 * ms, and dismiss fades it back. The context must be an Activity, since its window is captured at
 * construction and a cast failure there throws.
 */
package ui.popup;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.PopupWindow;

import app.notify3.DisplayUtils;

import app.resources.DimenRes;
import resources.LayoutIds;
import app.resources.ResourceIds2;

public class DropDownPopup extends PopupWindow {

	public Context context;

	public View contentView;

	public int width;

	public final Window window;

	public ValueAnimator animator;

	public DropDownPopup(Context context) {
		super(context);
		this.context = context;
		window = ((Activity) this.context).getWindow();

		View view = LayoutInflater.from(this.context).inflate(
				LayoutIds.popup_drop_down, null);
		// Measuring with zero specs uses UNSPECIFIED mode, so width records the layout's natural
		// size even though the popup itself is laid out MATCH_PARENT.
		view.measure(0, 0);
		setContentView(view);

		// The empty ColorDrawable background, together with outside-touchable, lets touches
		// outside the popup dismiss it.
		setBackgroundDrawable(new ColorDrawable());
		setFocusable(true);
		setOutsideTouchable(true);
		setTouchable(true);

		width = view.getMeasuredWidth();

		initViews(view);

		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
	}

	// 显示时将窗口背景调暗，隐藏时恢复
	public final void animateAlpha(boolean isShow) {
		// A running fade is cancelled first so two animators never write alpha at once; the new
		// fade starts from its fixed endpoint, 1.0 when showing and 0.6 when hiding, not from the
		// current alpha.
		if (animator != null && animator.isRunning()) {
			animator.cancel();
		}
		animator = ValueAnimator.ofFloat(isShow ? 1.0f : 0.6f,
				!isShow ? 1.0f : 0.6f);

		animator.setDuration(200);
		animator.setInterpolator(new LinearInterpolator());

		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float alpha = (Float) animation.getAnimatedValue();
				WindowManager.LayoutParams lp = window.getAttributes();
				lp.alpha = alpha;
				window.setAttributes(lp);
				// FLAG_DIM_BEHIND is added on every frame, and nothing in this class clears it.
				window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			}
		});
		animator.start();
	}

	public void initViews(View view) {
		contentView = view.findViewById(ResourceIds2.popup_content);
		view.findViewById(ResourceIds2.popup_dismiss_area).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dismiss();
					}
				});
	}

	@Override
	public void dismiss() {
		super.dismiss();
		// The fade back to full alpha runs after the popup closes, including closes from the
		// dismiss area's click.
		animateAlpha(false);
	}

	@Override
	public void showAsDropDown(View anchor) {
		try {
			// The y offset is negated so the popup sits higher than the anchor's bottom by the
			// dimension, and x is 90 dp in pixels. The call below is the three-argument overload,
			// so there is no recursion. If showing throws, the exception is printed and the
			// dimming never starts.
			int yoff = -context.getResources().getDimensionPixelSize(DimenRes.drop_down_popup_offset);

			showAsDropDown(anchor, DisplayUtils.dpToPx(90.0f), yoff);
			animateAlpha(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
