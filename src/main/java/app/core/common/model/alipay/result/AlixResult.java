package app.core.common.model.alipay.result;

public class AlixResult {
    public int resultStatus;
    public String statusCode;
    public boolean verified;
    public String getResultContent() { return null; }
    public void parse() { }
}
