/*
 * Read-only view of a type's name, supertypes, outer class, type parameters, annotations and value
 * parameters, looked up by index.
 */
package app.reflect;

import app.collections.CollectionUtils;

import java.util.List;

/**
 * Descriptor of a type: its name, kind, indexed members and annotations.
 */
public interface ClassDescriptor {

    String getName();

    ClassDescriptor getSupertype(int index);

    TypeDescriptor getOuterClass();

    int getTypeParameterCount();

    String getTypeName(int index);

    List getAnnotations();

    List getValueParameters(int index);

    boolean isInline();

    boolean isVararg(int index);

    boolean isNullable();

    int indexOfName(String name);

    abstract class DescriptorDefaults {

        /**
         * These static helpers ignore the descriptor passed in and return fixed fallbacks: an
         * empty list from CollectionUtils, and false for nullable and inline.
         */
        public static List emptyAnnotations(ClassDescriptor descriptor) {
            return CollectionUtils.emptyList();
        }

        public static boolean isNullableDefault(ClassDescriptor descriptor) {
            return false;
        }

        public static boolean isInlineDefault(ClassDescriptor descriptor) {
            return false;
        }
    }
}
