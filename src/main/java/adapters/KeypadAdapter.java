/*
 * Supplies the twelve keys of a dial pad grid. buttonBackgrounds gives each position its drawable,
 * and the tag map gives the string that the shared click or long-click listener reads from the
 * button to tell keys apart. Positions 0–8 are the digits 1–9, 9 is "switch", 10 is "0" and 11 is
 * "delete", so the array and the map must stay in the same order.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import java.util.HashMap;
import java.util.Map;

import resources.LayoutIds;
import app.resources.ResourceIds;
import resources.ViewIds;

public class KeypadAdapter extends BaseAdapter {
    public Context context;
    /**
     * The order must match createTagMap's keys; getCount and getItem read this array.
     */
    public int[] buttonBackgrounds = {ResourceIds.keypadKey1, ResourceIds.keypadKey2, ResourceIds.keypadKey3, ResourceIds.keypadKey4,
            ResourceIds.keypadKey5, ResourceIds.keypadKey6, ResourceIds.keypadKey7, ResourceIds.keypadKey8, ResourceIds.keypadKey9, ResourceIds.keypadSwitch, ResourceIds.keypadKey0, ResourceIds.keypadDelete};

    public Map tags = null;

    public View.OnClickListener clickListener;
    public View.OnLongClickListener longClickListener;

    public KeypadAdapter(Context context, View.OnClickListener listener, View.OnLongClickListener longClickListener) {
        this.context = context;
        this.clickListener = listener;
        this.longClickListener = longClickListener;
        //init button tags
        tags = createTagMap();
    }

    /**
     * Integer keys are autoboxed, which matches getView's lookup by int position.
     */
    public final Map createTagMap() {
        Map map = new HashMap();
        map.put(0, "1");
        map.put(1, "2");
        map.put(2, "3");
        map.put(3, "4");
        map.put(4, "5");
        map.put(5, "6");
        map.put(6, "7");
        map.put(7, "8");
        map.put(8, "9");
        map.put(9, "switch");
        map.put(10, "0");
        map.put(11, "delete");
        return map;
    }

    @Override
    public int getCount() {
        return buttonBackgrounds.length;
    }

    @Override
    public Object getItem(int position) {
        return buttonBackgrounds[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        KeypadHolder holder;
        if (convertView == null) {
            holder = new KeypadHolder();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(LayoutIds.keypadItem, null);
            holder.button = (Button) convertView.findViewById(ViewIds.keypadButton);
            // Listeners are attached once per inflated button; the tag is reset on each bind, so a
            // recycled button reports its current key.
            if (clickListener != null) {
                holder.button.setOnClickListener(clickListener);
            }
            if (longClickListener != null) {
                holder.button.setOnLongClickListener(longClickListener);
            }
            convertView.setTag(holder);
        } else {
            holder = (KeypadHolder) convertView.getTag();
        }
        //set button tag
        if(tags != null){
            // For example, position 9 gets the tag "switch" and position 10 gets "0".
            holder.button.setTag(tags.get(position));
        }

        holder.button.setBackgroundResource(buttonBackgrounds[position]);

        return convertView;
    }

    public class KeypadHolder {
        public Button button;
    }

}
