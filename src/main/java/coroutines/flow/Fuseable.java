/*
 * An y3.d_2 that can be fused with a context, a capacity and an overflow policy; DefaultImpls
 * fills in omitted arguments from a bit mask.
 */
package coroutines.flow;

public interface Fuseable extends y3.d_2 {
    y3.d_2 fuse(e3.g_2 context, int capacity, x3.a_2 onBufferOverflow);

    public static abstract class DefaultImpls {
        // each set bit of mask replaces the matching argument with its default
        public static y3.d_2 fuse(Fuseable _this, e3.g_2 context, int capacity, x3.a_2 onBufferOverflow, int mask, Object sarg) {
            if (sarg != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: fuse");
            }
            // Example: mask 3 calls fuse with e3.h_2.e and capacity -3 but keeps the caller's
            // overflow policy.
            return _this.fuse((mask & 1) != 0 ? e3.h_2.e : context, (mask & 2) != 0 ? -3 : capacity, (mask & 4) != 0 ? x3.a_2.SUSPEND : onBufferOverflow);
        }
    }
}
