package app.disposable;

public class RunnableDisposable {
}
