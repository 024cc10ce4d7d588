/*
 * Holds one shared static suffix string, which is not final and so can be reassigned.
 */
package app.chat.support;

public abstract class FileConstants
{
    public static String MANIFEST_SUFFIX = ".manifest";
}
