package share;

/**
 * Turns the position a map screen returns ("longitude,latitude,zoom") into the text that an SMS
 * chat sends for it: a map link. A position that does not parse gives "", and nothing is sent.
 */
public abstract class PhoneTextExtractor {

    public static String extract(String position) {
        if (position == null) {
            return "";
        }
        String[] parts = position.split(",");
        if (parts.length < 2) {
            return "";
        }
        try {
            double longitude = Double.parseDouble(parts[0].trim());
            double latitude = Double.parseDouble(parts[1].trim());
            String zoom = parts.length > 2 ? "&z=" + Integer.parseInt(parts[2].trim()) : "";
            return "http://maps.google.com/maps?q=" + latitude + "," + longitude + zoom;
        } catch (NumberFormatException e) {
            return "";
        }
    }
}
