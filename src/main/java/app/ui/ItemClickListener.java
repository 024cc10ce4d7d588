/*
 * Handles taps on a list backed by a MessageListAdapter whose ListRow items form a tree. Tapping a
 * checked row that cannot expand navigates through ActivityRouter with the row's position and the
 * adapter's tag. Tapping an expandable row collapses or expands it by editing the adapter's item
 * list directly and then calling notifyDataSetChanged. scrollToBottom only acts after setListView
 * has supplied the ListView.
 */
package app.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.data.ActivityRouter;
import app.util.StringHelper;

import ui.chat.MessageListAdapter;

import java.util.ArrayList;

public class ItemClickListener
	implements AdapterView.OnItemClickListener
{

	/**
	 * The selection is posted to the list, so it runs later on the list's thread rather than
	 * during the current click handling. It re-reads the adapter count at that time.
	 */
	public final void scrollToBottom()
	{
		if (listView != null)
		{
			ListView listview = listView;
			Runnable runnable = new Runnable() {

				public void run()
				{
					if (adapter != null)
					{
						ListView listview1 = listView;
						int i = adapter.getCount() - 1;
						listview1.setSelection(i);
					}
				}
			};
			listview.post(runnable);
		}
	}

	public ItemClickListener(MessageListAdapter adapter)
	{
		this.adapter = adapter;
	}

	public void onItemClick(AdapterView adapterview, View view, int position, long id)
	{
		ListRow row = (ListRow) adapter.getItem(position);
		ArrayList rows = adapter.getItems();
		ArrayList allRows = adapter.getSecondaryItems();
		String tag = adapter.tag;
		// A missing or empty adapter tag is passed on as "".
		if (StringHelper.isEmpty(tag))
		{
			tag = "";
		}
		// A tap on a row that neither expands nor is checked does nothing.
		if (!row.isExpandable())
		{
			if (row.isChecked())
			{
				new ActivityRouter().navigate(adapter.getContext(), row.getPosition(), tag);
				return;
			}
		} else
		{
			if (row.isExpanded())
			{
				// Collapse: drop the following rows that sit deeper than this one
				row.setExpanded(false);
				ArrayList deeperRows = new ArrayList();
				// Collapsing removes the run of rows after this one that have a larger groupId,
				// and stops at the first row that does not. Example: the row at position 2 has
				// groupId 1 and the rows after it have 2, 2, 1; positions 3 and 4 are removed.
				for (int j = position + 1; j < rows.size() && row.getGroupId() < ((ListRow) rows.get(j)).getGroupId(); j++)
				{
					deeperRows.add((ListRow) rows.get(j));
				}
				rows.removeAll(deeperRows);
				adapter.notifyDataSetChanged();
				return;
			}
			// Expand: insert the child rows right after this one
			row.setExpanded(true);
			int k = allRows.size();
			int j = 0;
			int insertOffset = 1;
			while (j < k)
			{
				ListRow candidate = (ListRow) allRows.get(j);
				j++;
				// Expanding inserts, in allRows order, each candidate whose childCount equals this
				// row's level, marking each one collapsed. Example: at position 4 with two
				// matches, they land at positions 5 and 6.
				if (candidate.getChildCount() == row.getLevel())
				{
					candidate.setExpanded(false);
					rows.add(position + insertOffset, candidate);
					insertOffset++;
				}
			}
			adapter.notifyDataSetChanged();
			// Scrolls only when exactly one row follows the tapped row. Example: position 4 with 6
			// rows.
			if (position + 1 == rows.size() - 1)
			{
				scrollToBottom();
			}
		}
	}

	public void setListView(ListView listview)
	{
		listView = listview;
	}

	public MessageListAdapter adapter;

	public ListView listView;
}
