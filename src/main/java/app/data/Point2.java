/*
 * Mutable integer x/y pair; the no-argument constructor leaves both at 0.
 */
package app.data;

public class Point2 {
	public int posX;
	public int posY;

	public Point2 () {
	}

	public Point2 (int x, int y) {
		posX = x;
		posY = y;
	}
}
