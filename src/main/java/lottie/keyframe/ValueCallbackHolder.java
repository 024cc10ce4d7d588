/*
 * Holds a value and an optional p1.a_2 callback, which is only stored here. computeValue passes
 * the result of calling set on its single frameInfo field, with the progress, values and frames,
 * to getValue. The base getValue ignores that argument and returns value, so a subclass overriding
 * getValue decides what computeValue returns.
 */
package lottie.keyframe;

import androidx.annotation.Nullable;

public class ValueCallbackHolder<T> {
    public final FrameInfo<T> frameInfo = new FrameInfo();
    @Nullable
    public p1.a_2 valueCallback;
    @Nullable
    public T value;

    public ValueCallbackHolder(@Nullable T value) {
        this.value = value;
    }

    public final void setValueCallback(@Nullable p1.a_2 valueCallback) {
        this.valueCallback = valueCallback;
    }

    public T getValue(FrameInfo<T> frameInfo) {
        return value;
    }

    @Nullable
    public final T computeValue(float linearKeyframeProgress, float interpolatedKeyframeProgress, T startValue, T endValue, float startFrame, float endFrame, float frame) {
        T val = getValue(frameInfo.set(linearKeyframeProgress, interpolatedKeyframeProgress, startValue, endValue, startFrame, endFrame, frame));
        return val;
    }
}
