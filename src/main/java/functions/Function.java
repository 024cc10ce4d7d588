package functions;

public class Function {
    public Object apply(Object arg) { return null; }
}
