package task;

public abstract class BackgroundTask {
}
