package bytes;

public class Options {
}
