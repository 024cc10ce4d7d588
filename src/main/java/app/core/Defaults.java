package app.core;

import app.core.d_2;

public final class Defaults {
  public static final Defaults INSTANCE = new Defaults();

  /**
   * Returns a new d_2 on every call, so callers never share one instance.
   */
  public static final d_2 createVersion() {
    return new d_2(2, 0, 21);
  }
}
