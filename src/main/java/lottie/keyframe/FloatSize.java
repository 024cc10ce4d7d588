/*
 * A mutable width and height pair that defaults to 1 by 1; hasDimensions compares both with exact
 * float equality, and toString renders for example 2.0x3.0.
 */
package lottie.keyframe;

public class FloatSize {
    public float width;
    public float height;

    public FloatSize() {
        this(1, 1);
    }

    public FloatSize(float w, float h) {
        width = w;
        height = h;
    }

    public boolean hasDimensions(float w, float h) {
        return width == w && height == h;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public void setDimensions(float w, float h) {
        width = w;
        height = h;
    }

    @Override
    public String toString() {
        return getWidth() + "x" + getHeight();
    }
}
