package bytes;

public class Sink {
}
