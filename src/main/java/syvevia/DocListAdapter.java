/*
 * Feeds a list view with document and folder rows: rebuildItems splits the docs list into folder
 * entries (tag 1) and file entries (tag 2), each wrapped in a TaggedValue, and joins them into
 * allItems with folders first. getCount, getItem and getView all read allItems, so rebuildItems
 * must run after every change to docs, as the constructor and setDocs do. getView draws each row
 * from its tag, and while selectionMode is on isEnabled turns file rows off.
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
import java.util.List;

import resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.util.pair.TaggedValue;

import ws.cysano.im.model.private_doc.SyveViaData;

public class DocListAdapter extends BaseAdapter {
	/**
	 * Raw SyveViaData list as given; folders, files and allItems are all derived from it.
	 */
	public List docs;
	public List folders;
	public List files;
	public List allItems;
	public Context context;

	public boolean selectionMode = false;
	
	public DocListAdapter(Context context, List docs) {
		this.context = context;
		this.docs = docs;
		this.allItems = new ArrayList();
		this.files = new ArrayList();
		this.folders = new ArrayList();
		rebuildItems();
	}
	
	/**
	 * Order inside each group follows docs, e.g. docs [fileA, folderB, fileC] gives allItems
	 * [folderB, fileA, fileC]. When docs is null or empty, allItems stays empty. Every description
	 * must be non-null, since equals is called on it.
	 */
	public final void rebuildItems() {
		allItems.clear();
		
		if (docs != null && docs.size() > 0) {			
			folders.clear();
			files.clear();
			for (SyveViaData data : (List<SyveViaData>)docs) {
				if (data.description.equals("folder")) {
					TaggedValue p = new TaggedValue();
					p.tag = 1;
					p.value = data;
					
					folders.add(p);
				} else {
					TaggedValue p = new TaggedValue();
					p.tag = 2;
					p.value = data;
					
					files.add(p);
				}
			}
			allItems.addAll(folders);
			allItems.addAll(files);
		}
	}

	public void setDocs(List docs) {
		this.docs = docs;
		rebuildItems();
	}

	public void setSelectionMode(boolean mode) {
		this.selectionMode = mode;
	}

	@Override
	public int getCount() {
		return allItems.size();
	}

	@Override
	public Object getItem(int position) {
		return allItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// A new row is inflated and its views cached in a ViewHolder tag only when no convertView
		// is given; otherwise the cached holder is reused, which is why each branch below sets
		// every view's visibility again.
		if(convertView == null){
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					LayoutIds.docListItem, null);
			viewHolder.icon = (ImageView)convertView.findViewById(ResourceIds2.iconId);
			viewHolder.arrow = (ImageView)convertView.findViewById(ResourceIds2.arrowId);
			viewHolder.nameText = (TextView)convertView.findViewById(ResourceIds2.nameTextId);
			viewHolder.sizeText = (TextView)convertView.findViewById(ResourceIds2.sizeTextId);
			viewHolder.dateText = (TextView)convertView.findViewById(ResourceIds2.dateTextId);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder)convertView.getTag();
		}

		TaggedValue p = (TaggedValue)getItem(position);
		if (p.tag == 1) {
			// The folder whose title equals the localized My Document label, the title DocStorage
			// gives it, gets its own icon.
			SyveViaData data = (SyveViaData)p.value;
			//set icon
			if(data.title.equals(context.getString(ResourceIds3.myDocumentLabel))){
				//set icon
				viewHolder.icon.setBackgroundResource(ResourceIds.myDocumentIcon);
			} else {
				viewHolder.icon.setBackgroundResource(ResourceIds.folderIcon);
			}
			//set desc
			viewHolder.arrow.setVisibility(View.VISIBLE);
			viewHolder.nameText.setText(data.title);
			viewHolder.sizeText.setVisibility(View.GONE);
			viewHolder.dateText.setVisibility(View.GONE);
		} else if (p.tag == 2) {
			SyveViaData data = (SyveViaData)p.value;

			viewHolder.icon.setBackgroundResource(ResourceIds.fileIcon);
			//set desc
			viewHolder.arrow.setVisibility(View.GONE);
			viewHolder.nameText.setText(data.title);
			viewHolder.sizeText.setVisibility(View.VISIBLE);
			// For file entries docId holds the byte size, e.g. 1536 is shown as 1.5KB.
			String size_text = DocUtils.formatSize(data.docId);
			viewHolder.sizeText.setText(size_text);
			if (data.mimeType != null) {
				viewHolder.dateText.setVisibility(View.VISIBLE);

				// For documents mimeType carries a date-time string, so only the part before the
				// first space, the date, is shown.
				String date = data.mimeType;
				String[] date_array = date.split(" ");
				viewHolder.dateText.setText(date_array[0]);
			} else {
				viewHolder.dateText.setVisibility(View.GONE);
			}
		}
		return convertView;
	}

	@Override
	public boolean isEnabled(int position) {
		if (!selectionMode) return true;

		TaggedValue p = (TaggedValue)allItems.get(position);
		if (p.tag != 2) {
			return true;
		} else {
			return false;
		}
	}

	public class ViewHolder{
		public ImageView icon;
		public ImageView arrow;
		public TextView nameText;
		public TextView sizeText;
		public TextView dateText;
	};
}
