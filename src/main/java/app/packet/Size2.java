/*
 * Mutable pair of integer width and height with no behavior.
 */
package app.packet;

public class Size2 {

    public int width;
    public int height;
}
