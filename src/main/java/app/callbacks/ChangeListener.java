package app.callbacks;

public class ChangeListener {
    public void onChange(int arg) { }
}
