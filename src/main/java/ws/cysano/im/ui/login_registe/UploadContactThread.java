package ws.cysano.im.ui.login_registe;

public class UploadContactThread extends java.lang.Thread {
}
