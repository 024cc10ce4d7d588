/*
 * Builds a map of userId (as a decimal string), productIds and trackCode under the key
 * "TrackCode", serialises it with ParamSerializer, and checks the Base64 signature over that text
 * against the key in AppRuntime.emptySuffix.
 */
package app.billing3;

import app.config.AppRuntime;

import java.util.HashMap;

/**
 * Verifies the RSA signature of an order's parameters.
 */
public abstract class OrderVerifier {

    public static boolean verifyOrder(long userId, String productIds, String trackCode, String signature) {
        HashMap map = new HashMap();
        map.put("userId",     String.valueOf(userId));
        map.put("productIds", productIds);
        map.put("TrackCode",  trackCode);
        String payload = ParamSerializer.serialize(map);
        return SignatureVerifier.verifySignature(payload, signature, AppRuntime.emptySuffix);
    }
}
