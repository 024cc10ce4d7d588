package app.coroutines2;

public abstract class CoroutineBase {
}
