package ws.cysano.im.model.transfer_crypto;

public class AuthorizedKey {
    public static V_AuthorizedKey authorityId;
    public static V_AuthorizedKey keyBytes;
    public static class V_AuthorizedKey {}
}
