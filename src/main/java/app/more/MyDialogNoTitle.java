package app.more;

public class MyDialogNoTitle {
}
