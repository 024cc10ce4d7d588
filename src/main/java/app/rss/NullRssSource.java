/*
 * An RssSource whose text form is prefixed with NullRssSource; it adds no other behaviour.
 */
package app.rss;

public class NullRssSource extends RssSource {

    @Override
    public String toString() {
        return "NullRssSource " + super.toString();
    }
}
