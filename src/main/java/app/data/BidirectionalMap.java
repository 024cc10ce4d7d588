/*
 * Keeps integer ids and string names mapped both ways, and keeps two parallel lists in insertion
 * order. Only put writes to all four collections, so the maps and the lists stay in step only when
 * callers add entries through put.
 */
package app.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BidirectionalMap {	//one to one
	public Map idToName = null;
	public Map nameToId = null;
	public List ids = null;
	public List names = null;

	/**
	 * currentKey is never read or written by the methods in this class.
	 */
	public String currentKey = null;

	public BidirectionalMap () {
		idToName = new HashMap();
		nameToId = new HashMap();

		ids = new ArrayList();
		names = new ArrayList();
	}

	public Integer getIdByName (String name) {
		return (Integer) nameToId.get(name);
	}

	public List getIds () {
		return ids;
	}

	public String getNameById (Integer id) {
		return (String) idToName.get(id);
	}

	public List getNames () {
		return names;
	}

	/**
	 * Duplicates are not rejected. Calling put(1, "a") and then put(1, "b") leaves idToName as
	 * 1→"b", while nameToId still holds both "a"→1 and "b"→1. The ids list becomes [1, 1] and the
	 * names list becomes ["a", "b"].
	 */
	public void put (Integer id, String name) {
		idToName.put(id, name);
		nameToId.put(name, id);
		ids.add(id);
		names.add(name);
	}
}
