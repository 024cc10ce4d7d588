package ws.cysano.im.ui.facebook;

public class FacebookDialogError extends java.lang.Throwable {
}
