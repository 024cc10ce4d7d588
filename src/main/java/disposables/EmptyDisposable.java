package disposables;

public class EmptyDisposable {
    public static String INSTANCE;
}
