package reactive;

public abstract class Flowable {
}
