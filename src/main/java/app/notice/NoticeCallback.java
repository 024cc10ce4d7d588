package app.notice;

public class NoticeCallback {
    public void onConfirm() { }
}
