package app.reflect;

public class TypeDescriptor {
}
