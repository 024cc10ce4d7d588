package ws.cysano.im.model.virtual_number.pushalert;

public class Jw {
    public static class V_Jw {}
}
