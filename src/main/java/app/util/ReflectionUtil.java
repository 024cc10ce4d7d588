package app.util;

import java.lang.reflect.Method;

/**
 * A step of a reflective call chain: a class or an object, on which a method is called, and whose
 * result is the next step. forName("a.B").invokeMethod("m").get() is B.m().
 */
public class ReflectionUtil {

    private final Class<?> type;
    private final Object target;

    private ReflectionUtil(Class<?> type, Object target) {
        this.type = type;
        this.target = target;
    }

    public static ReflectionUtil forName(String className) throws ClassNotFoundException {
        return new ReflectionUtil(Class.forName(className), null);
    }

    /** Calls the method without arguments, of the object, or of the class when there is none. */
    public ReflectionUtil invokeMethod(String name) throws ReflectiveOperationException {
        Method method = findMethod(type, name);
        method.setAccessible(true);
        Object result = method.invoke(target);
        return new ReflectionUtil(result == null ? Object.class : result.getClass(), result);
    }

    public Object get() {
        return target;
    }

    private static Method findMethod(Class<?> type, String name) throws NoSuchMethodException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredMethod(name);
            } catch (NoSuchMethodException ignored) {
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + name);
    }
}
