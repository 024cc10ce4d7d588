package app.coroutines;

public class EmptyCoroutineContext {
    public static CoroutineContext INSTANCE;
}
