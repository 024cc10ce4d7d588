package app.resources;

/**
 * Values rise with the letter; no field holds 2132017153 or 2132017154.
 */
public abstract class ResourceIdsGroupK {
    public static int resourceIdLowerA = 2132017152;
    public static int resourceIdLowerB = 2132017155;
    public static int resourceIdLowerC = 2132017156;
}
