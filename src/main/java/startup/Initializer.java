package startup;

public abstract class Initializer {
}
