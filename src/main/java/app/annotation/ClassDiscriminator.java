/*
 * Runtime-retained annotation holding one discriminator string, readable through reflection at
 * runtime.
 */
package app.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ClassDiscriminator {

    String discriminator();

}
