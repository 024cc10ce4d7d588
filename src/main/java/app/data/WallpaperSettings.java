package app.data;

/**
 * A push that must open a screen once the app comes to the front: its type, the sender and its
 * metadata. The session holds the pending one until a screen acts on it.
 */
public class WallpaperSettings {
    public String msgType;
    public String kexinId;
    public String meta;
    public boolean pending;

    public WallpaperSettings(String msgType, String kexinId, String meta, boolean pending) {
        this.msgType = msgType;
        this.kexinId = kexinId;
        this.meta = meta;
        this.pending = pending;
    }
}
