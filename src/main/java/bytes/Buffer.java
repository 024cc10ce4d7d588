package bytes;

public class Buffer {
}
