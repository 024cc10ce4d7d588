package app.core.common.feature.album;

public class AlbumCleaner {
    public static void clear(int arg) { }
}
