/*
 * Three named d0_2 sentinel objects, labelled NULL, UNINITIALIZED and DONE, shared as static
 * constants.
 */
package coroutines.flow;

import a4.d0_2;

public abstract class FlowSymbols {
    public static final d0_2 NULL = new d0_2("NULL");
    public static final d0_2 UNINITIALIZED

            = new d0_2("UNINITIALIZED");
    public static final d0_2 DONE = new d0_2("DONE");
}
