package ws.cysano.im.util;

public class FriendPhotoLoader {
    public static V_FriendPhotoLoader loadPhoto(Object... a) { return null; }
    public static class V_FriendPhotoLoader {}
}
