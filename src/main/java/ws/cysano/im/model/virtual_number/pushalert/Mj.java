package ws.cysano.im.model.virtual_number.pushalert;

public class Mj {
    public static class V_Mj {}
}
