/*
 * Singleton unit marker whose string form is always "kotlin.Unit".
 */
package app.core;

public final class UnitValue {
   public static final UnitValue INSTANCE = new UnitValue();

   @Override
   public String toString() {
      return "kotlin.Unit";
   }
}
