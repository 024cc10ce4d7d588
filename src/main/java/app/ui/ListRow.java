package app.ui;

public class ListRow
{
	public boolean checked;

	public int childCount;

	public int groupId;

	public boolean expandable;

	public boolean expanded;

	public int level;

	public int position;

	public String title;

	public int getChildCount()
	{
		return childCount;
	}

	public int getGroupId()
	{
		return groupId;
	}

	public int getLevel()
	{
		return level;
	}

	public int getPosition()
	{
		return position;
	}

	public String getTitle()
	{
		return title;
	}

	public boolean isChecked()
	{
		return checked;
	}

	public boolean isExpandable()
	{
		return expandable;
	}

	public boolean isExpanded()
	{
		return expanded;
	}

	public void setExpanded(boolean flag)
	{
		expanded = flag;
	}

	/**
	 * Argument order is title, groupId, level, childCount, expandable, expanded, checked,
	 * position. A null checked value throws when unboxed.
	 */
	public ListRow(String s, int i, int j, int k, boolean flag, boolean flag1, Boolean boolean1, int l)
	{
		checked = false;
		position = -1;
		title = s;
		groupId = i;
		level = j;
		childCount = k;
		expandable = flag;
		expanded = flag1;
		checked = boolean1.booleanValue();
		position = l;
	}
}
