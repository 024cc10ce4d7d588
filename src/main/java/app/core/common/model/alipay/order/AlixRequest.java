package app.core.common.model.alipay.order;

public class AlixRequest {
    public Object getSubject(String arg) { return null; }
}
