package app.coroutines;

public class Continuation {
    public Object getContext() { return null; }
}
