package dispatch;

public class Encoder {
}
