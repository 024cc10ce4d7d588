package app.lifecycle;

/**
 * Resource id constants.
 */
public abstract class ResourceIds {
    public static int lifecycleViewId = 2131300547;
}
