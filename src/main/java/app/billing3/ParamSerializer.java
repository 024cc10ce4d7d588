package app.billing3;

import java.util.Map;
import java.util.TreeMap;

/**
 * Writes order parameters as the signed text: "key=value" pairs sorted by key and joined with
 * "&", so both sides build the same bytes whatever the map's order.
 */
public abstract class ParamSerializer {
    public static String serialize(Map params) {
        StringBuilder sb = new StringBuilder();
        for (Object entry : new TreeMap(params).entrySet()) {
            Map.Entry e = (Map.Entry) entry;
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }
}
