/*
 * Contract for types that expose a set of keys.
 */
package serial.meta;

import java.util.Set;

public interface ElementKeys {

    Set<?> keys();

}
