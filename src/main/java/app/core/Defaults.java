package app.core;

import kotlin.KotlinVersion;

public final class Defaults {
  public static final Defaults INSTANCE = new Defaults();

  /**
   * Returns a new KotlinVersion on every call, so callers never share one instance.
   */
  public static final KotlinVersion createVersion() {
    return new KotlinVersion(2, 0, 21);
  }
}
