package subscriber;

public class OnEvent {
}
