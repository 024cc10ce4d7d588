/*
 * Feeds a twelve-key dial pad grid laid out as 1 to 9, then down, 0 and delete. Each cell shows a
 * background drawable from iconResIds. When the listener constructor is used, each key also
 * carries a string label from keyLabels as its tag, which lets shared click and long-click
 * listeners tell which key was pressed.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.Map;

import resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;

public class KeypadAdapter2 extends BaseAdapter
{
    public Context context;
    /**
     * Position order here must match buildKeyLabels, which labels the same positions, and the
     * count also sets getCount.
     */
    public int[] iconResIds = { ResourceIds.keypad1, ResourceIds.keypad2, ResourceIds.keypad3, ResourceIds.keypad4, ResourceIds.keypad5, ResourceIds.keypad6,
            ResourceIds.keypad7, ResourceIds.keypad8, ResourceIds.keypad9, ResourceIds.keypadDown, ResourceIds.keypad0, ResourceIds.keypadDelete };
    public android.view.View.OnClickListener itemClickListener;
    public android.view.View.OnLongClickListener itemLongClickListener;
    public Map keyLabels;

    /**
     * Without listeners the labels map stays null, so keys get neither handlers nor tags.
     */
    public KeypadAdapter2(Context context)
    {
        itemClickListener = null;
        itemLongClickListener = null;
        keyLabels = null;
        this.context = context;
    }

    public KeypadAdapter2(Context context, android.view.View.OnClickListener clickListener, android.view.View.OnLongClickListener l)
    {
        keyLabels = null;
        this.context = context;
        itemClickListener = clickListener;
        itemLongClickListener = l;
        keyLabels = buildKeyLabels();
    }

    /**
     * Maps grid positions to key labels: positions 0 to 8 give "1" to "9", 9 gives "down", 10
     * gives "0" and 11 gives "delete".
     */
    public final Map buildKeyLabels()
    {
        Map keys = new HashMap();
        keys.put(Integer.valueOf(0), "1");
        keys.put(Integer.valueOf(1), "2");
        keys.put(Integer.valueOf(2), "3");
        keys.put(Integer.valueOf(3), "4");
        keys.put(Integer.valueOf(4), "5");
        keys.put(Integer.valueOf(5), "6");
        keys.put(Integer.valueOf(6), "7");
        keys.put(Integer.valueOf(7), "8");
        keys.put(Integer.valueOf(8), "9");
        keys.put(Integer.valueOf(9), "down");
        keys.put(Integer.valueOf(10), "0");
        keys.put(Integer.valueOf(11), "delete");
        return keys;
    }

    public int getCount()
    {
        return iconResIds.length;
    }

    /**
     * The item is the drawable resource id for that key, boxed as an Integer.
     */
    public Object getItem(int position)
    {
        return Integer.valueOf(iconResIds[position]);
    }

    public long getItemId(int position)
    {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A fresh view is inflated on every call and convertView is ignored, so listeners and tags
        // are set again each time.
        View contentView = ((LayoutInflater) context.getSystemService("layout_inflater")).inflate(LayoutIds.keypadItem, null);
        ImageView keyIcon = (ImageView) contentView.findViewById(ResourceIds2.keypadKey);
        if (itemClickListener != null)
            keyIcon.setOnClickListener(itemClickListener);
        if (itemLongClickListener != null)
            keyIcon.setOnLongClickListener(itemLongClickListener);
        // Position 9 is tagged "down" and position 11 "delete".
        if (keyLabels != null)
            keyIcon.setTag(keyLabels.get(Integer.valueOf(position)));
        keyIcon.setBackgroundResource(iconResIds[position]);
        return contentView;
    }
}
