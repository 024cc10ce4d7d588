/*
 * Row model for the expandable list shown by ItemClickListener. The constructor sets every field,
 * and afterwards only the expanded flag changes, through setExpanded. groupId, level and
 * childCount are what the click handler compares to decide which rows to hide or insert.
 */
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

	public void setExpanded(boolean expanded)
	{
		this.expanded = expanded;
	}

	/**
	 * The checked Boolean is unboxed, so passing null throws a NullPointerException. The defaults
	 * of false and -1 set first are always overwritten by the arguments.
	 */
	public ListRow(String title, int groupId, int level, int childCount, boolean expandable, boolean expanded, Boolean checked, int position)
	{
		this.checked = false;
		this.position = -1;
		this.title = title;
		this.groupId = groupId;
		this.level = level;
		this.childCount = childCount;
		this.expandable = expandable;
		this.expanded = expanded;
		this.checked = checked.booleanValue();
		this.position = position;
	}
}
