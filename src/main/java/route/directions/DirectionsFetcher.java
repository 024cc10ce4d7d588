/*
 * Gets a route between two coordinates from the Google Maps Directions web service in XML form and
 * turns it into a list of LatLng points. fetchDirections sends the request and returns the parsed
 * DOM Document, or null on any failure, so callers must check the result before passing it to
 * parseSteps. parseSteps walks every step element and adds, in this order, its start location, the
 * points decodePolyline decodes from its encoded polyline, and its end location. findNodeIndex
 * locates named children by their position inside a node list.
 */
package route.directions;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DirectionsFetcher {

    public Document fetchDirections(LatLng origin, LatLng dest, String mode) {
        // Coordinates are concatenated with Java's default double-to-string conversion, and mode
        // is appended exactly as given; for example, a mode of walking ends the query with
        // mode=walking.
        String url = "http://maps.googleapis.com/maps/api/directions/xml?"
                + "origin=" + origin.latitude + "," + origin.longitude
                + "&destination=" + dest.latitude + "," + dest.longitude
                + "&sensor=false&units=metric&mode=" + mode;

        HttpClient client = new DefaultHttpClient();
        InputStream inputStream = null;

        try {
            HttpContext context = new BasicHttpContext();
            HttpPost httpPost = new HttpPost(url);
            HttpResponse response = client.execute(httpPost, context);
            inputStream = response.getEntity().getContent();

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Entity expansion, external entities and external DTD loading are switched off before
            // the builder is created, so the response cannot pull in outside content.
            // disableFeature skips any feature the parser does not support.
            factory.setExpandEntityReferences(false);
            disableFeature(factory, "http://xml.org/sax/features/external-general-entities");
            disableFeature(factory, "http://xml.org/sax/features/external-parameter-entities");
            disableFeature(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd");
            DocumentBuilder builder = factory.newDocumentBuilder();
            // The document is fully parsed before the finally block closes the stream and shuts
            // down the client's connection manager.
            return builder.parse(inputStream);
        }
        catch(Exception exception) {
            // Network, HTTP and parse errors are only logged, after which control falls through to
            // return null.
            exception.printStackTrace();
        }
        finally {
            if(inputStream != null) {
                try {
                    inputStream.close();
                }
                catch(IOException exception) {
                    exception.printStackTrace();
                }
            }
            client.getConnectionManager().shutdown();
        }

        return null;
    }

    /**
     * Catches only ParserConfigurationException, which setFeature throws for an unsupported
     * feature, so one missing feature does not stop the others from being set.
     */
    private static void disableFeature(DocumentBuilderFactory factory, String feature) {
        try {
            factory.setFeature(feature, false);
        }
        catch(ParserConfigurationException exception) {
            // Parser does not support this feature.
        }
    }

    public ArrayList<LatLng> parseSteps(Document document) {
        ArrayList<LatLng> path = new ArrayList<LatLng>();
        // A document with no step elements yields an empty path.
        NodeList stepList = document.getElementsByTagName("step");

        if(stepList.getLength() > 0) {
            for(int index = 0; index < stepList.getLength(); index++) {
                Node stepNode = stepList.item(index);
                NodeList stepElementsList = stepNode.getChildNodes();

                // Each step must have start_location, polyline and end_location children,
                // containing lat and lng or points. If one is missing, findNodeIndex returns -1,
                // item(-1) returns null, and the next call on it throws.
                Node startLocationNode = stepElementsList.item(findNodeIndex(stepElementsList, "start_location"));
                NodeList startLocationNodeList = startLocationNode.getChildNodes();
                double startLatitude = Double.parseDouble(startLocationNodeList.item(findNodeIndex(startLocationNodeList, "lat")).getTextContent());
                double startLongitude = Double.parseDouble(startLocationNodeList.item(findNodeIndex(startLocationNodeList, "lng")).getTextContent());
                path.add(new LatLng(startLatitude, startLongitude));

                Node polylineNode = stepElementsList.item(findNodeIndex(stepElementsList, "polyline"));
                NodeList polylineNodeList = polylineNode.getChildNodes();
                String polylineString = polylineNodeList.item(findNodeIndex(polylineNodeList, "points")).getTextContent();
                ArrayList<LatLng> polyline = decodePolyline(polylineString);

                for(int decodeIndex = 0; decodeIndex < polyline.size(); decodeIndex++) {
                    path.add(new LatLng(polyline.get(decodeIndex).latitude, polyline.get(decodeIndex).longitude));
                }

                Node endLocationNode = stepElementsList.item(findNodeIndex(stepElementsList, "end_location"));
                NodeList endLocationNodeList = endLocationNode.getChildNodes();
                double endLatitude = Double.parseDouble(endLocationNodeList.item(findNodeIndex(endLocationNodeList, "lat")).getTextContent());
                double endLongitude = Double.parseDouble(endLocationNodeList.item(findNodeIndex(endLocationNodeList, "lng")).getTextContent());
                path.add(new LatLng(endLatitude, endLongitude));
            }
        }

        return path;
    }

    // Decodes an encoded polyline: 5-bit chunks offset by 63, zig-zag signed deltas in 1e-5 degrees.
    public final ArrayList<LatLng> decodePolyline(String encodedString) {
        ArrayList<LatLng> polyline = new ArrayList<LatLng>();

        int index = 0;
        int stringLength = encodedString.length();
        int latitude = 0;
        int longitude = 0;

        while(index < stringLength) {
            int shiftBits = 0;
            int encodedValue = 0;

            // Each character minus 63 gives a value whose low five bits are data, placed at
            // increasing shifts; a value of 32 or more means another chunk follows. A string that
            // ends mid-chunk, or after a latitude with no longitude, throws from charAt.
            do {
                char encodedCharacter = encodedString.charAt(index++);
                int normalizedValue = encodedCharacter - 63;
                encodedValue |= (normalizedValue & 0x1f) << shiftBits;
                shiftBits += 5;

                if(normalizedValue < 32) {
                    break;
                }
            } while(true);

            // An odd value means a negative delta: 3 becomes ~1, which is -2, while 4 becomes 2.
            // The delta is added to the running total.
            latitude += ((encodedValue & 1) != 0 ? ~(encodedValue >> 1) : encodedValue >> 1);
            shiftBits = 0;
            encodedValue = 0;

            do {
                char encodedCharacter = encodedString.charAt(index++);
                int normalizedValue = encodedCharacter - 63;
                encodedValue |= (normalizedValue & 0x1f) << shiftBits;
                shiftBits += 5;

                if(normalizedValue < 32) {
                    break;
                }
            } while(true);

            longitude += ((encodedValue & 1) != 0 ? ~(encodedValue >> 1) : encodedValue >> 1);
            // Totals are kept in units of 1e-5 degrees, so a running latitude of 3850000 becomes
            // 38.5.
            polyline.add(new LatLng(latitude / 1E5, longitude / 1E5));
        }

        return polyline;
    }

    public final int findNodeIndex(NodeList nodeList, String nodeName) {
        for(int index = 0; index < nodeList.getLength(); index++) {
            if(nodeList.item(index).getNodeName().equals(nodeName)) {
                return index;
            }
        }

        return -1;
    }
}
