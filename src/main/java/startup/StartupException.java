package startup;

public class StartupException {
}
