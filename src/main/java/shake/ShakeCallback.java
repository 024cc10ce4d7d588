package shake;

public interface ShakeCallback {
}
