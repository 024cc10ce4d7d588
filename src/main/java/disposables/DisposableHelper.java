package disposables;

import app.disposable.Disposable;
import reactive2.Timer2;

public class DisposableHelper {
    public static String DISPOSED;
    public static void dispose(Timer2.TimerSubscriber arg) { }
    public static void setOnce(Timer2.TimerSubscriber arg0, Disposable arg1) { }
}
