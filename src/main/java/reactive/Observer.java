package reactive;

public class Observer {
}
