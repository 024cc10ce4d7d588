/*
 * Shows ListItem rows of type 2 and type 3 with a check icon, photo, name, a section title and,
 * for type 3, a letter header. getView gets a row from obtainRow, which inflates it or reuses it,
 * and then bindRow fills that row. Check state is kept in checkedPositions, keyed by item id. The
 * shared row click listener toggles it, and getSelectedItems reads it back. The constructor and
 * updateItems build alphaIndex from startIndex on, mapping each section letter to its first
 * position, and hand it to the QuickAlphabeticBar. Scroll state pauses or resumes only the type-3
 * photo loader.
 */
package app.search.model;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import app.util.ContactPhotoLoader2;
import app.util.ImageLoader;
import app.util.StringHelper;

import app.circle.Circle;
import app.contact.Contact;
import app.search.ContactSearchUtil;

import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.contacts.QuickAlphabeticBar;

import app.resources.ColorRes;
import resources.LayoutIds;
import app.resources.ResourceIds;
import resources.StringIds;
import resources.ViewIds;

public class FriendListAdapter extends BaseAdapter implements AbsListView.OnScrollListener {
	
	public Context context;
	/** 好友联系人 list */
	public ArrayList items;
	/** 图片加载器 */
	public ContactPhotoLoader2 imageLoader;
	/**
	 * Type-2 rows load photos through this loader by contactId, while type-3 rows use imageLoader
	 * with photoId.
	 */
	public ImageLoader avatarLoader;
	/** 字母索引列表第一项的  List 索引位置 */
	public int startIndex;

    /**
     * Both the key and the value are the item id that bindRow puts in the check icon's tag, not a
     * list position. Only whether the key is present matters.
     */
    public HashMap<Integer,Integer> checkedPositions = new HashMap<Integer, Integer>();
    /**
     * Maps a section letter to the first list position at or after startIndex that has that
     * letter. updateItems clears and refills it.
     */
    public HashMap<String, Integer> alphaIndex = new HashMap<String, Integer>();
    /**
     * When true, bindRow passes names through highlightMatch instead of setting plain text.
     */
    public boolean searching;
    public String searchText = "";
    /** 构造时传入的列表，用于取出选中项 */
    public ArrayList allItems;
    /** 全部显示列表项点击 **/
    public View.OnClickListener itemClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The tag is the ListItem id set in bindRow, so a click toggles the item by id,
			// whatever position the recycled row now shows.
			ImageView checkIcon = (ImageView) v.findViewById(ViewIds.moved_friend_checkbox);
			Integer index = (Integer) (checkIcon.getTag());
			//tag 为int
			boolean checked = isChecked(index); 

			// The icon is flipped first, and the map then changes the same way, so the icon and
			// checkedPositions stay in step.
			updateCheckIcon(checkIcon, !checked);
			
			if (!checked) {
				checkedPositions.put(index, index);
			} else {
				checkedPositions.remove(index);
			}
		}
	};
	
	public FriendListAdapter(Context context, ArrayList items, int startIndex, QuickAlphabeticBar alphaIndexBar) {
		this.context = context;
		this.items = items;
		imageLoader = new ContactPhotoLoader2(context, ResourceIds.default_photo);
		avatarLoader = new ImageLoader(context, ResourceIds.default_photo);
		this.startIndex = startIndex;
		this.allItems = items;
		// The index is built only when some item lies at or past startIndex; for example,
		// startIndex 5 with 5 items skips it.
		if (startIndex < items.size()) {
			buildAlphaIndex(alphaIndexBar);//构建字母索引 Map<String, Integer>
		}
	}
	
	@Override
	public int getCount() {
		ArrayList list = items;
		if (list == null) {
			return 0;
		}
		return list.size();
	}
	
	@Override
	public Object getItem(int position) {
		ArrayList list = items;
		if (list == null) {
			return null;
		}
		if (position > -1 && position < list.size()) {
			return items.get(position);
		}
		return null;
	}
	
	@Override
	public long getItemId(int position) {
		ArrayList list = items;
		if (list == null) {
			return -1L;
		}
		if (position > -1 && position < list.size()) {
			// The id comes from the ListItem itself, and -1 is returned for a null list or an
			// out-of-range position.
			return ((ListItem) items.get(position)).id;
		}
		return -1L;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		//初始化
		RowHolder holder;
		convertView = obtainRow(convertView);
		holder = (RowHolder) convertView.getTag();
		bindRow(position, convertView, holder);
		return convertView;
	}
	
	public final void bindRow(int position, View row, RowHolder holder) {
		Contact contact;
		String text;
		
		ListItem ls = (ListItem) this.getItem(position);
		
		ListItem tempListItem = null;
		//勾选框本身不响应点击，由整行处理
        holder.checkBox.setTag(ls.id);
        holder.checkBox.setClickable(false);
		boolean checked = isChecked(ls.id);
		//初始化 保留原先选中状态
		this.updateCheckIcon(holder.checkBox, checked);
		//注册 点击行 触发选中效果（行）
		row.setOnClickListener(itemClickListener);
		// The divider is shown by default, and each type case hides it when the next row is
		// missing or of another type.
		holder.divider.setVisibility(View.VISIBLE);
		switch (ls.type) {
			case 2:
				contact = ls.contact;

				text = contact.displayName;
				
				// With a limit of 0, the section title shows only when this type-2 row is at
				// position 0; type-2 rows never show a letter header.
				this.bindSectionHeader(position, 0, StringIds.top_section_title, holder);
				holder.headerLayout.setVisibility(View.GONE);

				avatarLoader.loadImage(holder.photo, contact.contactId);
				if (this.searching) {
					this.highlightMatch(holder.nameView, text);
				} else {
					holder.nameView.setText(text);
				}
				
				tempListItem = null;
				// The condition holds only when a next row exists; for 4 items it holds at
				// positions 0 to 2.
				if(position + 1 <= items.size() - 1) {//最后一项无下一项
					tempListItem = ((ListItem)this.getItem(position + 1));
				}
				//自定义Deivide
				if(tempListItem == null || (tempListItem.type != 2)) {
					holder.divider.setVisibility(View.GONE);
				}
				break;
			
			case 3:
				contact = ls.contact;
				
				tempListItem = null;
				if(position + 1 <= items.size() - 1) {//当前项非最后一项
					tempListItem = ((ListItem)this.getItem(position + 1));
				}
				if(tempListItem == null || (tempListItem.type != 3)) {
					holder.divider.setVisibility(View.GONE);
				}
				
				text = contact.displayName;
				// The alphabetic section title appears only on the row at startIndex, the first
				// type-3 row.
				this.bindSectionHeader(position, startIndex, StringIds.alpha_section_title, holder);

				this.bindSectionTitle(contact, position, holder);
				//加载图片
				imageLoader.loadImage(holder.photo, contact.photoId);
				
				// Type-3 rows always hide the badge.
				holder.badge.setVisibility(View.GONE);
				if (this.searching) {
					this.highlightMatch(holder.nameView, text);
				} else {
					holder.nameView.setText(text);
				}
				break;
			default:
				break;
		}
		
	}
	
	/**
	 * An unchecked icon is INVISIBLE rather than GONE, so the row layout does not shift when it is
	 * toggled.
	 */
	public final void updateCheckIcon(ImageView checkBox, boolean checked) {
		
		if(checked) {
			checkBox.setVisibility(View.VISIBLE);
			checkBox.setImageResource(ResourceIds.checkbox_selected);
		} else {
			checkBox.setVisibility(View.INVISIBLE);
		}
		
	}

	/**
	 * On reuse, the header is reset to hidden and the section to visible; bindRow then sets both
	 * again for the new position.
	 */
	public final View obtainRow(View convertView) {
		RowHolder holder;
		
		if(null == convertView) {
			holder = new RowHolder();
			convertView = LayoutInflater.from(context).inflate(LayoutIds.moved_friend_list_item, null);
			holder.nameView = (TextView) convertView.findViewById(ViewIds.moved_friend_name);
			holder.divider = (ImageView) convertView.findViewById(ViewIds.divider);
			holder.photo = (ImageView) convertView.findViewById(ViewIds.friend_gallery_photo_img);
			holder.badge = (ImageView) convertView.findViewById(ViewIds.badge);
			holder.checkBox = (ImageView) convertView.findViewById(ViewIds.moved_friend_checkbox);
			holder.headerLayout = (RelativeLayout) convertView.findViewById(ViewIds.moved_friend_section_fl);
			holder.letterView = (TextView) convertView.findViewById(ViewIds.moved_friend_section);
			holder.sectionLayout = (RelativeLayout) convertView.findViewById(ViewIds.section);
			holder.sectionText = (TextView) convertView.findViewById(ViewIds.section_text);
			
			convertView.setTag(holder);
		} else {
			holder = (RowHolder) convertView.getTag();
			holder.headerLayout.setVisibility(View.GONE);
			holder.sectionLayout.setVisibility(View.VISIBLE);
		}
		return convertView;
	}
	
	/**
	 * 当前悬浮头  &  无悬浮
	 */
	public final void bindSectionHeader(int position, int visibleLimit, int sectionResId, RowHolder holder) {
		// The section title shows only on the row whose position equals the limit exactly.
		if (position == visibleLimit) {
			holder.sectionLayout.setVisibility(View.VISIBLE);
			holder.sectionText.setText(sectionResId);
		} else {
			holder.sectionLayout.setVisibility(View.GONE);
		}
		
	}

	/**
	 * 绑定 字母索引条
	 */
	public final void bindSectionTitle(Contact contact, int position, RowHolder holder) {
		// The letter header is shown when this contact's section letter differs from the previous
		// row's letter. That previous row must therefore carry a contact.
		String header = ContactSearchUtil.getSectionLetter(contact.sortKey);
		String lastHeader = "";
		if (position != 0) {
			int lastPosition = position - 1;
			if (lastPosition >= 0) {
				lastHeader = ContactSearchUtil.getSectionLetter(((ListItem) this.items.get(lastPosition)).contact.sortKey);
			} else {
				lastHeader = " ";//不是"" && 不是null
			}
		}

		// For example, if the previous row is "A" and this one is "B", the header shows "B"; a
		// second "B" row hides it.
		if (!lastHeader.equals(header)) {
			holder.headerLayout.setVisibility(View.VISIBLE);
			holder.letterView.setText(header);
		} else {
			holder.headerLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 字母改变
	 * alphaMap 对字母进行 建索引
	 * 字母跳转到第一个 该字母的列表项
	 * @param alphaIndexBar
	 */
	public final void buildAlphaIndex(QuickAlphabeticBar alphaIndexBar) {
		// Without a bar, alphaIndex is left as it is.
		if(null == alphaIndexBar) {
			return;
		}
		//记录 当前section最新的第一个字母
		String lastHeader = null;
		int endCount = items.size();
		int begCount = startIndex;
		String temp;
		ListItem listItem;
		Contact contact;
		//从 startIndex 索引开始构建
		for (int i = begCount; i < endCount; i++) {
			listItem = (ListItem) items.get(i);
			// 获取联系人排序键的首字母
			contact = listItem.contact;
			temp = ContactSearchUtil.getSectionLetter(contact.sortKey);
			//第一次 lastHeader = null 必定 与lastHeader不同
			if (!temp.equals(lastHeader)) {
				lastHeader = temp;
				if (!alphaIndex.containsKey(lastHeader)) {
					//该字母第一个列表项的索引
					alphaIndex.put(lastHeader, i);
				}
			}
		}
		// The bar receives this same map object, which updateItems later clears and refills in
		// place.
		alphaIndexBar.setAlphaIndexer(alphaIndex);
	}
	
	/**
	 * 携带相关图标等信息 选中、头像、状态...
	 *
	 */
	public class RowHolder {
		public ImageView badge;
		public ImageView photo;
		public ImageView checkBox;
		
		public RelativeLayout headerLayout;
		public RelativeLayout sectionLayout;
		public ImageView divider;
		
		public TextView letterView;
		public TextView nameView;
		public TextView sectionText;
	}
	
	/**
	 * 携带 字母索引等 展示信息
	 *
	 */
	public static class ListItem {
		public int type;
		public int id;
		public Friend friend;
		public Circle extra;
		public Contact contact;
	}
	
	/**
	 * 滑动控制加载图片
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Touch scrolling leaves loading as it is; only idle resumes loading and fling pauses it.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			/* 开启图片加载功能 */
			resumeImageLoading();
		} else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
			/* 关闭图片加载功能 */
			pauseImageLoading();
		}
		
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
	}
	
	/**
	 * 获得选中的列表项
	 * @return 无选中时为 null
	 */
	public ArrayList getSelectedItems() {
        // Callers must handle null here rather than an empty list.
        if (checkedPositions.isEmpty()) return null;

        ArrayList result = new ArrayList();
        Set<Integer> keys = checkedPositions.keySet();
        // The order follows allItems, the list given to the constructor, which updateItems does not
        // replace. An item is taken when its id is among the checked keys.
        for (Object o : allItems) {
        	ListItem ls = (ListItem) o;
        	if (keys.contains(ls.id)) {
                result.add(ls);
            }
        }
        
        return result;
    }
	
	/**
	 * 获得选中的个数
	 * @return 所有选中的个数
	 */
	public int getSelectedCount() {
		// This counts checked ids, whether or not the current items list contains them.
		return checkedPositions.size();
	}
	
	/**
	 * 获得该position list item对应的check状态
	 * @param position list item对应的position
	 * @return 该position对应的item是否被checked
	 */
	public final boolean isChecked(int position) {
		// Callers pass an item id here.
		Integer value = checkedPositions.get(position);
		return value != null;
	}
	
	/**
	 * 停止图片加载
	 */
	public void stopImageLoading() {
		// The loader is shut down, unlike pauseImageLoading, which only pauses it until
		// resumeImageLoading.
		imageLoader.shutdown();//图片释放.
	}
	
	/**
	 * 回复加载图片功能
	 */
	public void resumeImageLoading() {
		imageLoader.resume();
	}
	
	/**
	 * 暂停加载图片
	 */
	public void pauseImageLoading() {
		imageLoader.pause();
	}
	
	/**
	 * 更新列表项并重建字母索引
	 * @param alphaIndexBar 字母索引条
	 */
	public void updateItems(ArrayList items, int servicedCount, QuickAlphabeticBar alphaIndexBar, boolean searching) {
		this.items = items;
		this.startIndex = servicedCount;
		this.searching = searching;
		notifyDataSetChanged();
		// The index is rebuilt from the new startIndex. If startIndex is not below the new size,
		// the loop runs zero times and an empty map is set on the bar.
		alphaIndex.clear();
		buildAlphaIndex(alphaIndexBar);
	}
	
	/**
	 * 搜索时高亮显示匹配的关键字
	 */
	public final void highlightMatch(TextView text, String mat) {
		// The match is case-insensitive and only the first occurrence is coloured. For "Anna" with
		// the keyword "nn", start is 1 and the span covers 1 to 3.
		if (searching && !StringHelper.isEmpty(searchText)) {
			String keyword = searchText.toLowerCase();
			int start = mat.toLowerCase().indexOf(keyword);
			SpannableString spannableStr = new SpannableString(mat);
	        if (-1 != start) {
	            spannableStr.setSpan( new ForegroundColorSpan( context.getResources().getColor(ColorRes.highlight_text) ), 
	                    start, start + searchText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	        }
	        text.setText(spannableStr);
		}
	}

	/**
	 * The keyword takes effect the next time rows are bound; no refresh is triggered here.
	 */
	public void setSearchKeyword(String searchText) {
		
		this.searchText = searchText;
		
		
	}
	
	
}
