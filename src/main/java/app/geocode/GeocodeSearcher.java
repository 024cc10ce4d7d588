/*
 * Looks up addresses matching a place name through the platform Geocoder. It returns at most six
 * results, and a failed lookup yields an empty list instead of an exception.
 */
package app.geocode;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;

import app.util.CMTracer;

public class GeocodeSearcher {

    // 以给定的位置名为查询条件
    // 返回最多6个匹配查询的Address
    public ArrayList searchLocations(Context context, String query) {
        Geocoder coder = new Geocoder(context);
        ArrayList results = new ArrayList();

        List<Address> locations;
        try {
            // The second argument limits the geocoder to six results.
            locations = coder.getFromLocationName(query, 6);
            for (Address address : locations) {
                results.add(address);
            }
        } catch (Exception e) {
            CMTracer.info("GoogleSearchApi", e.getLocalizedMessage());
        }

        return results;
    }
}
