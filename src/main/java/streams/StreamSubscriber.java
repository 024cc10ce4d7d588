package streams;

public abstract class StreamSubscriber {
}
