package app.core.common.model.alipay.result;

/**
 * The answer of the Alipay payment screen: resultStatus={...};memo={...};result={...}.
 * Its signature can't be checked here (there is no Alipay key), so no answer counts as verified.
 */
public class AlixResult {

    public int resultStatus;
    public String statusCode;
    public boolean verified;

    private final String raw;
    private String result;

    public AlixResult(String raw) {
        this.raw = raw == null ? "" : raw;
    }

    public void parse() {
        statusCode = part("resultStatus");
        result = part("result");
        try {
            resultStatus = Integer.parseInt(statusCode);
        } catch (NumberFormatException e) {
            resultStatus = -1;
        }
        verified = false;
    }

    /** The result part, which the receipt is made of. */
    public String getResultContent() {
        return result == null ? "" : result;
    }

    private String part(String name) {
        String start = name + "={";
        int i = raw.indexOf(start);
        if (i < 0) {
            return null;
        }
        int from = i + start.length();
        int to = raw.indexOf('}', from);
        return to < 0 ? raw.substring(from) : raw.substring(from, to);
    }
}
