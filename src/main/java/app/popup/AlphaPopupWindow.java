/*
 * Shows a full-width popup inflated from a layout and fades the host activity's window to 60%
 * opacity while it is open. The window fades back to full opacity when the popup is dismissed.
 * showAsDropDown places the popup below an anchor and starts the dim, and dismiss, which the close
 * view also triggers, restores it.
 */
package app.popup;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.PopupWindow;

import app.notify3.DisplayUtils;

import app.resources.DimenRes;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsGroupG;

public class AlphaPopupWindow extends PopupWindow {
    public Context context;
    /**
     * Taken from the context, which must be an Activity; any other Context fails the cast in the
     * constructor.
     */
    public final Window window;

    public ValueAnimator animator;

    public View bodyView;
    public int popupWidth;

    public AlphaPopupWindow(Context context) {
        super(context);
        this.context = context;

        this.window = ((Activity) context).getWindow();

        LayoutInflater mInflater = LayoutInflater.from(this.context);

        View popupView = mInflater.inflate(ResourceIdsGroupG.alphaPopup, null);
        // Measured with no size limit, so popupWidth can read the content's natural width.
        popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        setContentView(popupView);

        // A background drawable together with the focus and outside-touch settings lets a tap
        // outside the popup dismiss it.
        setBackgroundDrawable(new ColorDrawable());
        setFocusable(true);
        setOutsideTouchable(true);
        setTouchable(true);

        popupWidth = popupView.getMeasuredWidth();
        initViews(popupView);

        this.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        this.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
    }

    // Fades the host window between full and 60% opacity
    public final void animateDim(final boolean dim) {
        // A fade that is still running is cancelled, so two animators never write the window alpha
        // at the same time.
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }

        // When dim is true the value runs from 1.0 to 0.6, otherwise from 0.6 to 1.0, over 200 ms
        // at a constant rate.
        animator = ValueAnimator.ofFloat(dim ? 1.0f : 0.6f, dim ? 0.6f : 1.0f);
        animator.setDuration(200);
        animator.setInterpolator(new LinearInterpolator());

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float alpha = ((Float) animation.getAnimatedValue()).floatValue();

                WindowManager.LayoutParams params = window.getAttributes();
                params.alpha = alpha;
                window.setAttributes(params);

                // This is added on every frame, but adding a flag that is already set changes
                // nothing.
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }
        });

        animator.start();
    }

    public void initViews(View contentView) {
        bodyView = contentView.findViewById(ResourceIds2.popupBody);

        View uploadView = contentView.findViewById(ResourceIds2.popupCloseView);
        uploadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    @Override
    public void dismiss() {
        // Every close path that goes through dismiss, including the close view, fades the window
        // back.
        super.dismiss();
        animateDim(false);
    }

    @Override
    public void showAsDropDown(View anchor) {
        // If anything in this block throws, the exception is dropped, and the dim never starts
        // when the failure happens before animateDim.
        try {
            int width = context.getResources().getDimensionPixelSize(DimenRes.popupOffsetY);
            // Negated so the popup moves up, not down, by the dimension's pixel size.
            int toolbarMaxHeight = -width;

            // A horizontal offset of 90 dp, converted to pixels.
            int left = DisplayUtils.dpToPx(90.0f);

            showAsDropDown(anchor, left, toolbarMaxHeight);

            animateDim(true);
        } catch (Exception e) {

        }
    }
}
