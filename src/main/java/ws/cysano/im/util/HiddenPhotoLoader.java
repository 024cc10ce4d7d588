package ws.cysano.im.util;

public class HiddenPhotoLoader {
    public static class V_HiddenPhotoLoader {}
}
