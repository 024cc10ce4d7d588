package app.dialog2;

public class MyDialogList {
}
