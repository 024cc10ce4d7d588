/*
 * Serializable bean for one feed entry: title, pictures, description, link and selection flags,
 * plus a raw list of child items. Every field is public, so the getters and setters are just
 * another way to reach the same data.
 */
package app.rss;

import java.io.Serializable;
import java.util.ArrayList;

public class RssItem implements Serializable {
	public String title;
	public String image;
	public String logo;
	public String description;
	/**
	 * Starts empty rather than null; setItems replaces the list by reference.
	 */
	public ArrayList items = new ArrayList();
	public String url;
	public boolean selected = false;
	public boolean loaded = false;

	public String getUrl() {
		return url;
	}

	public String getDescription() {
		return description;
	}

	public String getLogo() {
		return logo;
	}

	public String getImage() {
		return image;
	}

	public String getTitle() {
		return title;
	}
	
	public boolean isSelected() {
		return selected;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setItems(ArrayList array) {
		this.items = array;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
