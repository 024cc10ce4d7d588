package reactive;

public interface FlowableSubscriber {
}
