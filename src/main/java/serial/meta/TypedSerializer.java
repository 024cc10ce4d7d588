/*
 * Serializer that also reports its child serializers and its type-parameter serializers.
 */
package serial.meta;

import app.serialization.Serializer;

public interface TypedSerializer extends Serializer {

    Serializer[] childSerializers();

    Serializer[] typeParametersSerializers();

    public abstract class Defaults {

        /**
         * Ignores its argument and returns the shared empty array, for implementations that have
         * no children.
         */
        public static Serializer[] emptyChildSerializers(TypedSerializer serializer) {
            return EmptySerializers.EMPTY;
        }

    }

}
