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
	 * Posted so it runs after the pending update from notifyDataSetChanged. The adapter is checked
	 * again because it runs later.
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
						// An empty adapter gives -1.
						int i = adapter.getCount() - 1;
						listview1.setSelection(i);
					}
				}
			};
			listview.post(runnable);
		}
	}

	public ItemClickListener(MessageListAdapter messagelistadapter)
	{
		adapter = messagelistadapter;
	}

	/**
	 * A checked leaf routes using its position as the action code. Unchecked leaves do nothing.
	 */
	public void onItemClick(AdapterView adapterview, View view, int i, long l)
	{
		ListRow listrow = (ListRow) adapter.getItem(i);
		ArrayList arraylist = adapter.getItems();
		ArrayList arraylist1 = adapter.getSecondaryItems();
		String s = adapter.tag;
		if (StringHelper.isEmpty(s))
		{
			s = "";
		}
		if (!listrow.isExpandable())
		{
			if (listrow.isChecked())
			{
				new ActivityRouter().navigate(adapter.getContext(), listrow.getPosition(), s);
				return;
			}
		} else
		{
			if (listrow.isExpanded())
			{
				// Collapse: drop the following rows that sit deeper than this one
				listrow.setExpanded(false);
				ArrayList arraylist2 = new ArrayList();
				// The scan stops at the first row whose groupId is not greater, so only the
				// contiguous run after the clicked row is removed.
				for (int j = i + 1; j < arraylist.size() && listrow.getGroupId() < ((ListRow) arraylist.get(j)).getGroupId(); j++)
				{
					arraylist2.add((ListRow) arraylist.get(j));
				}
				arraylist.removeAll(arraylist2);
				adapter.notifyDataSetChanged();
				return;
			}
			// Expand: insert the child rows right after this one
			listrow.setExpanded(true);
			int k = arraylist1.size();
			int j = 0;
			int i1 = 1;
			while (j < k)
			{
				ListRow listrow1 = (ListRow) arraylist1.get(j);
				j++;
				// Children are rows of the full list whose childCount equals this row's level.
				// They are inserted in full-list order, each reset to collapsed.
				if (listrow1.getChildCount() == listrow.getLevel())
				{
					listrow1.setExpanded(false);
					arraylist.add(i + i1, listrow1);
					i1++;
				}
			}
			adapter.notifyDataSetChanged();
			// Scrolls only when exactly one row follows the clicked row.
			if (i + 1 == arraylist.size() - 1)
			{
				scrollToBottom();
			}
		}
	}

	public void setListView(ListView listview)
	{
		listView = listview;
	}

	public static ListView getListView(ItemClickListener itemclicklistener)
	{

		return itemclicklistener.listView;
	}

	public static MessageListAdapter getAdapter(ItemClickListener itemclicklistener)
	{

		return itemclicklistener.adapter;
	}

	public MessageListAdapter adapter;

	public ListView listView;
}
