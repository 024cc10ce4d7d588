package ws.cysano.im.dll;

public class PhotoTableOperation {
    public static class V_PhotoTableOperation {}
}
