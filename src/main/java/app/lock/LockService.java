package app.lock;

public class LockService {
}
