package app.dialog2;

public abstract class ViewHolderAdapter {
}
