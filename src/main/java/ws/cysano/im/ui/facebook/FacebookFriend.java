package ws.cysano.im.ui.facebook;

/**
 * A Facebook friend as the friends list reads it from the Graph answer. Friends sort by last name
 * (already in pinyin for Chinese names), so those sharing an initial sit together.
 */
public class FacebookFriend implements Comparable<FacebookFriend> {
    public String id;
    public String name;
    public String firstName;
    public String lastName;
    public String pictureUtl;

    @Override
    public int compareTo(FacebookFriend other) {
        String a = lastName != null ? lastName : "";
        String b = other.lastName != null ? other.lastName : "";
        return a.compareToIgnoreCase(b);
    }
}
