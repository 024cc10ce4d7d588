package ws.cysano.im.model.contacts;

public class ChooseBean {
    public static V_ChooseBean bean;
    public static V_ChooseBean isCircle;
    public static class V_ChooseBean {}
}
