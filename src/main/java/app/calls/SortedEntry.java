/*
 * Sortable holder ordered descending by sortKey alone; order, payload and priority play no part in
 * comparison.
 */
package app.calls;

import java.io.Serializable;

public class SortedEntry implements Comparable, Serializable {

	public String sortKey;
	public int order;
	public Object payload;
	public int priority;
	
	@Override
	public int compareTo(Object object) {
		return compareByKey((SortedEntry)object);
	}

	public int compareByKey(SortedEntry entry)
	{
		return entry.sortKey.compareTo(sortKey);
	}		
}
