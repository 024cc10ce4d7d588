/*
 * Describes a feed source whose string flags default to "0" and whose country code defaults to
 * "1"; toString lists every field along with Object's own form.
 */
package app.rss;

public class RssSource {
	public String name = null;
	public String url = null;
	public String systemProvided = "0";
	public String used = "0";
	public String countryCode = "1";

	@Override
	public String toString() {
		return "RssSource [name=" + name + ", url=" + url
				+ ", systemProvide=" + systemProvided + ", used=" + used
				+ ", countryCode=" + countryCode + ", toString()="
				+ super.toString() + "]";
	}

}
