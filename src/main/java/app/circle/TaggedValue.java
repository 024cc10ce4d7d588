/*
 * Plain pair of an integer type tag and an untyped payload.
 */
package app.circle;

public class TaggedValue {
  public int type;
  public Object payload;
}
