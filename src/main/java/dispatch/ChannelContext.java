package dispatch;

public class ChannelContext {
}
