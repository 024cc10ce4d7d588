package core;

/**
 * A part of the generic service; the service keeps a field for one, and nothing fills it.
 */
public class ServiceComponent {
}
