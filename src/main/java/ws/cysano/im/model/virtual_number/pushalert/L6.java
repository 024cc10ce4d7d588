package ws.cysano.im.model.virtual_number.pushalert;

public class L6 {
    public static class V_L6 {}
}
