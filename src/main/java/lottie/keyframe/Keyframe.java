/*
 * Describes one animation segment from startValue at startFrame to endValue at endFrame, with an
 * optional interpolator. Progress getters map frames to fractions of the composition by
 * subtracting its start frame and dividing by its duration in frames; these and the unboxed value
 * getters compute on first request and cache into public fields. endValue and endFrame stay
 * writable, but a change made after caching is not reflected.
 */
package lottie.keyframe;

import android.graphics.PointF;
import android.view.animation.Interpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class Keyframe {
    public final com.airbnb.lottie.LottieComposition composition;
    public final Object startValue;
    public Object endValue;
    @Nullable
    public final Interpolator interpolator;
    public final float startFrame;
    @Nullable
    public Float endFrame;
    /**
     * These four start at sentinel values that the getters read as not yet cached; the first
     * getter call unboxes startValue or endValue and stores it here.
     */
    public float startValueFloat = -3987645.8f;
    public float endValueFloat = -3987645.8f;
    public int startValueInt = 784923401;
    public int endValueInt = 784923401;
    /**
     * Float.MIN_VALUE marks a progress not yet computed; it is the smallest positive float, not a
     * negative number.
     */
    public float startProgress = Float.MIN_VALUE;
    public float endProgress = Float.MIN_VALUE;
    @Nullable
    public PointF startPoint = null;
    @Nullable
    public PointF endPoint = null;

    /**
     * With no composition both progress getters return the fixed range 0 to 1, and with no
     * interpolator isHold is true.
     */
    public Keyframe(Object startValue) {
        this.composition = null;
        this.startValue = startValue;
        endValue = startValue;
        this.interpolator = null;
        this.startFrame = Float.MIN_VALUE;
        this.endFrame = Float.MAX_VALUE;
    }

    public Keyframe(com.airbnb.lottie.LottieComposition composition, Object startValue, Object endValue, Interpolator interpolator, float startFrame, Float endFrame) {
        this.composition = composition;
        this.startValue = startValue;
        this.endValue = endValue;
        this.interpolator = interpolator;
        this.startFrame = startFrame;
        this.endFrame = endFrame;
    }

    public boolean containsProgress(float progress) {
        // The range is half-open, so a progress equal to the end progress lies outside this
        // keyframe.
        return progress >= getStartProgress() && progress < getEndProgress();
    }

    public float getEndProgress() {
        if (composition == null) {
            return 1f;
        } else if (endProgress == Float.MIN_VALUE) {
            if (endFrame == null) {
                endProgress = 1f;
            } else {
                float startProgress = getStartProgress();
                // Example: composition start frame 0 and duration 100, startFrame 10 and endFrame
                // 30 give start progress 0.1 and end progress 0.1 + 20/100 = 0.3.
                float endValueNonNull = ((endFrame - startFrame) / composition.getDurationFrames());
                endProgress = startProgress + endValueNonNull;
            }
        }
        return endProgress;
    }

    public float getEndValueFloat() {
        if (endValueFloat == -3987645.8f) {
            endValueFloat = (Float) endValue;
        }
        return endValueFloat;
    }

    public int getEndValueInt() {
        if (endValueInt == 784923401) {
            endValueInt = (Integer) endValue;
        }
        return endValueInt;
    }

    public float getStartProgress() {
        if (composition == null) {
            return 0f;
        } else if (startProgress == Float.MIN_VALUE) {
            startProgress = (startFrame - composition.getStartFrame()) / composition.getDurationFrames();
        }
        return startProgress;
    }

    public float getStartValueFloat() {
        if (startValueFloat == -3987645.8f) {
            startValueFloat = (Float) startValue;
        }
        return startValueFloat;
    }

    public int getStartValueInt() {
        if (startValueInt == 784923401) {
            startValueInt = (Integer) startValue;
        }
        return startValueInt;
    }

    public boolean isHold() {
        return interpolator == null;
    }

    @NonNull
    @Override
    public String toString() {
        return "Keyframe{" +
                "startValue=" + startValue +
                ", endValue=" + endValue +
                ", startFrame=" + startFrame +
                ", endFrame=" + endFrame +
                ", interpolator=" + interpolator +
                '}';
    }
}
