/*
 * Supplies the twelve cells of a dial keypad grid. keyIcons gives each cell's background drawable
 * and keyValues gives the string stored as the cell icon's tag, both indexed by cell position.
 * Listeners passed to the constructor are attached to the icon when a cell is first inflated, so
 * one shared click or long-click handler can tell keys apart by reading that tag.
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

import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsGroupG;

/**
 * 该适配器提供9宫格的界面控制
 */
public class KeypadAdapter3 extends BaseAdapter
{
	public Context context;
	public View.OnClickListener clickListener;
	public View.OnLongClickListener longClickListener;
	
	/**
	 * The order must match createKeyValues. For example, index 9 is keypadKeyDown with tag "down",
	 * and index 10 is keypadKey0 with tag "0".
	 */
	public int[] keyIcons = 
	{ 
		ResourceIds.keypadKey1,
		ResourceIds.keypadKey2, 
		ResourceIds.keypadKey3,
		ResourceIds.keypadKey4, 
		ResourceIds.keypadKey5,
		ResourceIds.keypadKey6, 
		ResourceIds.keypadKey7, 
		ResourceIds.keypadKey8, 
		ResourceIds.keypadKey9, 
		ResourceIds.keypadKeyDown, 
		ResourceIds.keypadKey0, 
		ResourceIds.keypadKeyDelete

	};

	public Map keyValues = null;
	{
		// This instance initializer runs before the constructor body, so keyValues is filled for
		// every adapter.
		keyValues = createKeyValues();
	}
	
	public final Map createKeyValues() 
	{
		Map keyValues = new HashMap();
		keyValues.put( 0, "1" );
		keyValues.put( 1, "2" );
		keyValues.put( 2, "3" );
		keyValues.put( 3, "4" );
		keyValues.put( 4, "5" );
		keyValues.put( 5, "6" );
		keyValues.put( 6, "7" );
		keyValues.put( 7, "8" );
		keyValues.put( 8, "9" );
		keyValues.put( 9, "down" );
		keyValues.put( 10, "0" );
		keyValues.put( 11, "delete" );
		
		return keyValues;

	}

	public KeypadAdapter3(Context context, View.OnClickListener clickListener, View.OnLongClickListener longClickListener)
	{
		this.context = context;
		this.clickListener = clickListener;
		this.longClickListener = longClickListener;
	}

	@Override
	public int getCount()
	{
		// There is one cell per icon, so the grid has 12 cells.
		return keyIcons.length;
	}

	@Override
	public Object getItem(int index)
	{
		return keyIcons[index];
	}

	@Override
	public long getItemId(int index)
	{

		return index;
	}

	@Override
	public View getView(int index, View view, ViewGroup viewGroup)
	{
		KeyHolder holder;
		if (view == null)
		{
			holder = new KeyHolder();
			LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = li.inflate(ResourceIdsGroupG.keypadItemLayout, null);
			holder.icon = (ImageView) view.findViewById(ResourceIds2.keypadKeyImage);
			// Listeners are attached only at inflate time; a recycled cell keeps the ones it got
			// then.
			if (clickListener != null)
			{
				holder.icon.setOnClickListener(clickListener);
			}

			if(longClickListener != null)
			{
				holder.icon.setOnLongClickListener(longClickListener);
			}
			view.setTag(holder);
		}
		else
		{
			holder = (KeyHolder) view.getTag();
		}
		if(keyValues != null)
		{
		    // The tag is reset on every bind because a recycled cell may have shown a different
		    // key.
		    holder.icon.setTag(keyValues.get(index));
		}
		holder.icon.setBackgroundResource(keyIcons[index]);
		return view;
	}

	public static class KeyHolder
	{
		public ImageView icon;
	}
}
