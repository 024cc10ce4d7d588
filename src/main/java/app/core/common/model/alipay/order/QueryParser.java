package app.core.common.model.alipay.order;

/**
 * Reads one value of an order string of the form key="value"&key2="value2".
 */
public abstract class QueryParser {

    public static String getValue(String query, String key) {
        if (query == null || key == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).trim().equals(key)) {
                String value = pair.substring(eq + 1).trim();
                if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                return value;
            }
        }
        return null;
    }
}
