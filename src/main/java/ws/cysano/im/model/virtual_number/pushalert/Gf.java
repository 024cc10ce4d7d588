package ws.cysano.im.model.virtual_number.pushalert;

public class Gf {
    public static class V_Gf {}
}
