/*
 * Serializable holder for a raw list of feed items that starts empty; setItems replaces it by
 * reference.
 */
package app.rss;

import java.io.Serializable;
import java.util.ArrayList;

public class RssItemList implements Serializable{
	
	public ArrayList items = new ArrayList();
	
	public ArrayList getItems() {
		return items;
	}

	public void setItems(ArrayList items) {
		this.items = items;
	}
}
