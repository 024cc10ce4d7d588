package app.coroutines;

public class CoroutineContext {
}
