package ws.cysano.im.telvivex.bean;

public class WhiteListBean {
    public static V_WhiteListBean tipIntercept;
    public static V_WhiteListBean whiteList;
    public static class V_WhiteListBean {}
}
