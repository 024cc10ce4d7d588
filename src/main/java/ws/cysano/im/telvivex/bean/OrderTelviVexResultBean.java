package ws.cysano.im.telvivex.bean;

public class OrderTelviVexResultBean {
    public static class V_OrderTelviVexResultBean {}
}
