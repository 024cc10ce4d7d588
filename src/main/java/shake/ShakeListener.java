package shake;

public class ShakeListener {
    public boolean isListening;
    public void start() { }
    public void stop() { }
}
