/*
 * Serves as the base for configuration entries that carry an id, order, name pattern, group and
 * attribute map. Subclasses read these from an XML AttributeSet or a map and make copies. The
 * conversion helpers accept either a typed value or its text form.
 */
package model.config;

import android.content.Context;
import android.util.AttributeSet;

import java.util.HashMap;
import java.util.HashSet;

public abstract class AttributeHolder {
	/**
	 * -1 marks an id or order that has not been set.
	 */
	public static int defaultValue = -1;
	public int id = defaultValue;
	public int order = defaultValue;
	public String pattern = null;
	public int group;
	public HashMap attributes;
	
	public abstract void readAttributes(Context context, AttributeSet attrs);
	public abstract void collectNames(HashSet set);
	public void applyAttributes(HashMap attributes) {}
	public abstract AttributeHolder duplicate();
	public abstract void loadFrom(HashMap map);
	
	public AttributeHolder copyFrom(AttributeHolder holder) {
		id = holder.id;
		order = holder.order;
		pattern = holder.pattern;
		group = holder.group;
		// The map reference is shared, so both holders see changes to the same attributes object.
		attributes = holder.attributes;
		return this;
	}
	
	public AttributeHolder setOrder(int order) {
		this.order = order;
		return this;
	}
	
	public boolean matchesPattern(String name) {
		// The whole name must match the regex. A null pattern or a null name yields false.
		return (pattern != null && name != null && name.matches(pattern));
	}
	
	public void setId(int pId) {
		id = pId;
	}
	
	public boolean toBoolean(Object value) {
		if (value instanceof Boolean) {
			return ((Boolean)value).booleanValue();
		} else {
			// Any text other than "true", ignoring case, yields false, and a null value throws.
			return Boolean.parseBoolean(value.toString());
		}
	}
	
	public float toFloat(Object value) {
		if (value instanceof Float) {
			return ((Float)value).floatValue();
		} else {
			// Text that does not parse throws NumberFormatException.
			return Float.parseFloat(value.toString());
		}
	}
	
	public int toInt(Object value) {
		if (value instanceof Integer) {
			return ((Integer)value).intValue();
		} else {
			return Integer.parseInt(value.toString());
		}
	}
}
