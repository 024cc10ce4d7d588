/*
 * Feeds a list view of private documents, showing folders ahead of files and tracking a checked
 * state per row. buildItems splits the source list into folder and file wrappers and joins them
 * into displayItems, which backs the count, the items and the row views. getView binds each
 * recycled row through a ViewHolder and stores the row's position on its check icon; the shared
 * click listener reads that position to toggle the entry in selections and redraw the icon.
 */
package syvevia;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import resources.DrawableIds;
import resources.LayoutIds;
import resources.StringIds;
import resources.ViewIds;
import app.util.pair.TaggedValue;

import ws.cysano.im.model.private_doc.SyveViaData;

/**
 * Wraps each SyveViaData in a TaggedValue: tag 1 for a folder, 2 for a file. Selections are
 * keyed by display position, not by document.
 */
public class SyveViaAdapter extends BaseAdapter {
	public Context context;
	/**
	 * What the list shows, in order; it changes only through buildItems, so after changing items
	 * call buildItems before notifying the list.
	 */
	public List displayItems;
	public List fileItems;
	public List folderItems;
	public List items;
	/**
	 * Maps an Integer row position to Boolean.TRUE; unselected rows have no entry. getSelections
	 * returns this same map.
	 */
	public HashMap selections;
	public class ViewHolder {
		public ImageView checkView;
		public ImageView iconView;
		public ImageView arrowView;
		public TextView nameText;
		public TextView sizeText;
		public TextView dateText;
	}

	// Folders are listed before files.
	public final void buildItems() {
		displayItems.clear();
		// A null or empty source leaves the list empty. Example: [file A, folder B, file C]
		// becomes [folder B, file A, file C], keeping the order within each group.
		if (items != null && items.size() > 0) {
			folderItems.clear();
			fileItems.clear();
			Iterator i = items.iterator();
			do {
				if (!i.hasNext())
					break;
				SyveViaData docData = (SyveViaData) i.next();
				// description must be non-null; any value other than "folder" counts as a file.
				if (docData.description.equals("folder")) {
					TaggedValue docitem = new TaggedValue();
					docitem.tag = 1;
					docitem.value = docData;
					folderItems.add(docitem);
				} else {
					TaggedValue docitem = new TaggedValue();
					docitem.tag = 2;
					docitem.value = docData;
					fileItems.add(docitem);
				}
			} while (true);
			displayItems.addAll(folderItems);
			displayItems.addAll(fileItems);
		}
	}

	public android.view.View.OnClickListener itemClickListener = new android.view.View.OnClickListener() {

		public void onClick(View v) {
			// The clicked view must contain the check icon, whose tag getView sets to the row
			// position; the icon is redrawn directly, without notifying the adapter.
			ImageView imageView = (ImageView) v
					.findViewById(ViewIds.docCheckIcon);
			Integer postion = (Integer) imageView.getTag();
			boolean selected = isSelected(postion.intValue());
			selected = !selected;

			if (selected) {
				// Only true is stored, so the null case in isSelected also covers deselected rows.
				selections.put(postion, Boolean.valueOf(selected));

			} else {
				selections.remove(postion);
			}
			updateCheckIcon(imageView, selected);

		}

	};

	public SyveViaAdapter(Context context, List items) {
		this.context = context;
		this.items = items;
		displayItems = new ArrayList();
		fileItems = new ArrayList();
		folderItems = new ArrayList();
		selections = new HashMap();
		buildItems();
	}

	public HashMap getSelections() {
		return selections;
	}

	public boolean isSelected(int postion) {
		Boolean selected = (Boolean) selections.get(Integer.valueOf(postion));
		if (selected == null)
			return false;
		else
			return selected.booleanValue();
	}

	public void updateCheckIcon(ImageView imageView, boolean selected) {
		if (selected)
			imageView.setImageResource(DrawableIds.checkSelected);
		else
			imageView.setImageResource(DrawableIds.checkUnselected);
	}

	public void setSelections(HashMap selections) {
		// The click listener reads this field on each click, so a replaced map takes effect at
		// once; its keys must be Integer row positions.
		this.selections = selections;
	}

	@Override
	public int getCount() {
		return displayItems.size();
	}

	@Override
	public Object getItem(int position) {

		return displayItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int postion, View convertView, ViewGroup parent) {
		View view;
		ViewHolder holder;
		// Rows are recycled, so each branch below resets the visibility of the views it uses;
		// otherwise a file row reused for a folder would keep its size and date.
		if (convertView == null) {
			holder = new ViewHolder();
			view = LayoutInflater.from(context).inflate(
					LayoutIds.syveViaListItem, null);
			holder.checkView = (ImageView) view
					.findViewById(ViewIds.docCheckIcon);
			holder.iconView = (ImageView) view
					.findViewById(ViewIds.docTypeIcon);
			holder.arrowView = (ImageView) view
					.findViewById(ViewIds.docArrowIcon);
			holder.nameText = (TextView) view
					.findViewById(ViewIds.docNameText);
			holder.sizeText = (TextView) view
					.findViewById(ViewIds.docSizeText);
			holder.dateText = (TextView) view
					.findViewById(ViewIds.docDateText);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}
		TaggedValue doc = (TaggedValue) getItem(postion);
		if (doc.tag == 1) {
			SyveViaData docData = (SyveViaData) doc.value;
			// A folder titled with the localized default-folder name gets its own icon and an
			// invisible check icon, which hides it but keeps its space in the row.
			if (docData.title.equals(context.getString(StringIds.docDefaultFolderName))) {
				holder.iconView
						.setBackgroundResource(DrawableIds.docDefaultFolderIcon);
				holder.checkView.setVisibility(View.INVISIBLE);
			} else {
				holder.iconView
						.setBackgroundResource(DrawableIds.docFolderIcon);
				holder.checkView.setVisibility(View.VISIBLE);
			}
			holder.arrowView.setVisibility(View.VISIBLE);
			holder.nameText.setText(docData.title);
			holder.sizeText.setVisibility(View.GONE);
			holder.dateText.setVisibility(View.GONE);
		} else if (doc.tag == 2) {
			SyveViaData docData = (SyveViaData) doc.value;
			holder.checkView.setVisibility(View.VISIBLE);
			holder.iconView
					.setBackgroundResource(DrawableIds.docFileIcon);
			holder.arrowView.setVisibility(View.GONE);
			holder.nameText.setText(docData.title);
			holder.sizeText.setVisibility(View.VISIBLE);
			// The size label is formatted from docId, which SyveViaManifestWriter also writes as
			// the "size" entry.
			holder.sizeText.setText(DocUtils.formatSize(docData.docId));
			if (docData.mimeType != null) {
				holder.dateText.setVisibility(View.VISIBLE);
				// Only the text before the first space is shown, so "X Y" displays "X".
				String dates[] = docData.mimeType.split(" ");
				holder.dateText.setText(dates[0]);
			} else {
				holder.dateText.setVisibility(View.GONE);
			}
		}
		// Reset on each bind because a recycled row may have shown another position; the icon is
		// made non-clickable so clicks reach the row.
		holder.checkView.setTag(Integer.valueOf(postion));
		holder.checkView.setClickable(false);
		boolean selected = isSelected(postion);
		updateCheckIcon(holder.checkView, selected);
		return view;
	}


}
