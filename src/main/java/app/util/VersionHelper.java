/*
 * prepare has an empty body, so calling it changes nothing.
 */
package app.util;

public abstract class VersionHelper
{
  public static void prepare()
  {
  }
}
