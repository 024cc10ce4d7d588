package session;

/**
 * Made once at the start of the app's main process; the core itself starts through Jucore and
 * needs no set-up of its own here.
 */
public class CoreInitializer {
}
