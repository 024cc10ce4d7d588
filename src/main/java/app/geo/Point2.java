/*
 * Mutable 2D point that can be built from, and printed back to, the parenthesized text form
 * "(x,y)".
 */
package app.geo;

import app.util.StringHelper;

public class Point2 {

    public double x;
    public double y;

    public Point2() {
    }


    /**
     * Splits on the comma, drops the leading "(" from the first part and the trailing ")" from the
     * second, so "(1.5,2.0)" gives x=1.5, y=2.0; otherwise the point stays at (0,0).
     */
    public Point2(String pointStr) {
        if (StringHelper.isNotEmpty(pointStr)) {
            String[] strings = pointStr.split(",");
            x = Double.valueOf(strings[0].substring(1));
            String yText = strings[1];
            y = Double.valueOf(yText.substring(0, yText.length() - 1));
        } else {
            x = 0;
            y = 0;
        }
    }

    public Point2(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("(").append(x).append(",").append(y).append(")");
        return builder.toString();
    }
}
