/*
 * Starts and resumes continuations, and sends any Throwable raised on the way to the completion
 * continuation.
 */
package app.coroutines;

import a4.i_2;

import app.core.UnitValue;

import app.core.k_2;
import app.core.l_2;

import e3.d_2;

import f3.b_2;

import n3.p_2;

public abstract class ContinuationUtils {
   /**
    * Resumes the continuation with a value built from e, then rethrows e unchecked, so this never
    * returns normally.
    */
   public static final void resumeWithException(d_2 continuation, Throwable e) {
      k_2.a_2 companion = k_2.e;
      continuation.resumeWith(k_2.a(l_2.a(e)));
      throw sneakyThrow(e);
   }

   public static final void resumeWithUnit(d_2 continuation, d_2 completion) {
      try {
         d_2 intercepted = b_2.c(continuation);
         k_2.a_2 companion = k_2.e;
         i_2.b(intercepted, k_2.a(UnitValue.INSTANCE));
      } catch (Throwable e) {
         resumeWithException(completion, e);
      }

   }

   public static final void startCoroutine(p_2 block, Object receiver, d_2 completion) {
      try {
         d_2 intercepted = b_2.c(b_2.a(block, receiver, completion));
         k_2.a_2 companion = k_2.e;
         i_2.b(intercepted, k_2.a(UnitValue.INSTANCE));
         return;
      } catch (Throwable e) {
         resumeWithException(completion, e);
         return;
      }
   }

   // Rethrows the throwable as is, without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
