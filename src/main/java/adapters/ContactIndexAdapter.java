/*
 * Feeds a contacts list view with one row per Contact, grouping rows under letter headers taken
 * from each contact's sortKey via ContactSearchUtil.getSectionLetter. The constructor and
 * updateContacts build alphaIndexer, which maps each letter to the position of the first contact
 * with that letter, and register it with a QuickAlphabeticBar so the bar can jump to a section.
 * getView reuses rows through ContactViewHolder. bindSectionHeader then compares the row's letter
 * with its neighbours to toggle the header and divider. selectedPositions, keyed by row position,
 * drives each checkbox image and its Boolean tag.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.util.ImageLoader;
import app.util.StringHelper;
import app.search.ContactSearchUtil;
import app.contact.Contact;
import app.contact.PhoneEntry;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsGroupG;

import ws.cysano.im.ui.contacts.QuickAlphabeticBar;

public class ContactIndexAdapter extends BaseAdapter implements AbsListView.OnScrollListener {
    public List contacts;// 组装好的联系人
	public Context context;// 上下文
	public ImageLoader imageLoader;
	/**
	 * When true, every row shows its checkbox; when false, getView hides it.
	 */
	public boolean selectable = true;
	public HashMap alphaIndexer;  // 存放存在的汉语拼音首字母和与之对应的联系人中的位置
	// 每一行联系人视图对应的初始化视图 ，相当于容器，这里可以是其他视图进行重新取值，来改变界面显示
	public class ContactViewHolder {
		public TextView nameText;// 名字
		public TextView phoneText;// 电话
		public ImageView avatar;// 头像
		public ImageView divider;// 分割线
		public ImageView callIcon; // 呼叫按钮
		
		// 段落头 A B C
		public RelativeLayout headerLayout;
		public TextView sectionLetter;
		
		// 当使用联系人列表选择联系人时需要
		public ImageView checkBox;// 多选框
	}
	
	// 界面控制器初始化
	public ContactIndexAdapter(Context c, List dataList, QuickAlphabeticBar alpha) {
		this.context = c;
		this.contacts = dataList;
		
		// The loader is built with the default contact photo resource; getView uses it only for
		// local contacts.
		this.imageLoader = new ImageLoader(c, ResourceIds.defaultContactPhoto);
		
		//初始化已选择的联系人的position,因为多选框复用,所有要保存此次点击选择的View的位置
		selectedPositions = new HashMap();
		
		//建立索引表
		alphaIndexer = new HashMap();
		// Only the first index for each letter is kept. For example, contacts whose letters are A,
		// A, B give {A=0, B=2}, so the bar jumps to the first row of each letter.
		for (int i = 0; i < dataList.size(); i++) {
			Contact contact = (Contact)dataList.get(i);
			String letter = ContactSearchUtil.getSectionLetter(contact.sortKey);
			if (!alphaIndexer.containsKey(letter)) {
				alphaIndexer.put(letter, i);
			}
		}
		
		//将索引表注册到快速滚动条
		 alpha.setAlphaIndexer(alphaIndexer);
	}
	
	/*
	 * 更新联系人以及索引
	*/
	public void updateContacts(List dataList, QuickAlphabeticBar alpha) {
		//更新索引表
		alphaIndexer = new HashMap();
		// contacts is replaced before indexing, so getCount and getView read the new list from
		// here on; selectedPositions is not cleared and stays keyed by the old positions.
		this.contacts = dataList;
		for (int i = 0; i < contacts.size(); i++) {
			Contact contact = (Contact)contacts.get(i);
			String letter = ContactSearchUtil.getSectionLetter(contact.sortKey);
			if (!alphaIndexer.containsKey(letter)) {
				alphaIndexer.put(letter, i);
			}
		}
		
		//将索引表注册到快速滚动条
		 alpha.setAlphaIndexer(alphaIndexer);
	}
	
	/*
	 * 显示letter
	 */
	public final void bindSectionHeader(Contact contact , int position, ContactViewHolder holder) {
		String currentStr = ContactSearchUtil.getSectionLetter(contact.sortKey);
		// For position 0 a single space is used as the previous letter, so the first row gets a
		// header unless its own letter is that space.
		String previousStr = (position - 1) >= 0 ? ContactSearchUtil.getSectionLetter(((Contact)contacts.get(position - 1)).sortKey) : " ";
		String nextStr = (position + 1) < getCount() ? ContactSearchUtil.getSectionLetter(((Contact)contacts.get(position + 1)).sortKey) : null;
		// A header appears only where the letter changes from the row above, so each section shows
		// its letter once, on its first row.
		if (!previousStr.equals(currentStr)) {
			holder.headerLayout.setVisibility(View.VISIBLE);
			holder.sectionLetter.setText(currentStr);
		}
		else {
			holder.headerLayout.setVisibility(View.GONE);
		}
		
		// The divider is hidden when nextStr is non-empty by StringHelper and differs from this
		// row's letter, so the last row before a new letter has no divider.
		if (!StringHelper.isEmpty(nextStr) && !currentStr.equals(nextStr)) {
			holder.divider.setVisibility(View.GONE);
		}
		else {
			holder.divider.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list view shows no rows instead of failing.
		return contacts == null ? 0 : contacts.size();
	}

	@Override
	public Object getItem(int position) {
		return contacts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	//因为多选框复用,所有要保存此次点击选择的View的位置
	public Map selectedPositions;//存放所选View的位置

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ContactViewHolder holder;
		Contact contact = (Contact) getItem(position);
		// Lookups run once per inflated row; a recycled row gets its cached holder back from the
		// view tag.
		if (convertView == null) {
			holder = new ContactViewHolder();
			convertView = LayoutInflater.from(context).inflate(ResourceIdsGroupG.contactItemLayout, null);
			holder.headerLayout = (RelativeLayout) convertView.findViewById(ResourceIds2.contactSectionHeader);
			holder.sectionLetter = (TextView)convertView.findViewById(ResourceIds2.contactSectionLetter);//段落号
			holder.checkBox = (ImageView)convertView.findViewById(ResourceIds2.contactCheckBox);//选择按钮
			holder.checkBox.setFocusable(false);
			holder.checkBox.setTag(false);//默认没有选中
			
			holder.nameText = (TextView) convertView.findViewById(ResourceIds2.contactName);
			holder.phoneText = (TextView) convertView.findViewById(ResourceIds2.contactPhone);
			holder.avatar = (ImageView) convertView.findViewById(ResourceIds2.contactAvatar);
			holder.divider = (ImageView) convertView.findViewById(ResourceIds2.contactDivider);
			holder.callIcon = (ImageView) convertView.findViewById(ResourceIds2.contactCallIcon);
			
			convertView.setTag(holder);
		} else {
			holder = (ContactViewHolder) convertView.getTag();
		}
		
		//显示段落标题
		bindSectionHeader(contact, position, holder);
		
		//多选框设定
		if (selectable)
		{
			holder.checkBox.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.checkBox.setVisibility(View.GONE);
		}
		
		//显示联系人信息
		holder.nameText.setText(contact.displayName);
		// The first stored number is shown. Rows with no numbers show empty phoneText.
		if (contact.numbers != null && contact.numbers.size() > 0) {
			holder.phoneText.setText(((PhoneEntry) contact.numbers.get(0)).number);
		} else {
			holder.phoneText.setText("");
		}
		//多选框复用所以selectedPosition不为空,则设置此View为选中
		if(selectedPositions.get(position) != null)
		{
			holder.checkBox.setTag(true);//设置为选中
			holder.checkBox.setBackgroundResource(ResourceIds.checkBoxChecked);
		}
		else//为空则设置为未选择
		{
			holder.checkBox.setTag(false);//设置为未选中
			holder.checkBox.setBackgroundResource(ResourceIds.checkBoxUnchecked);
		}
		
		//显示联系人头像
		if (contact.local)
		{ // 对于手机上的联系人需要从手机的数据库中取得头像
			// The avatar is loaded by contactId only for contacts stored on the device.
			imageLoader.loadImage(holder.avatar, contact.contactId);
		}
		return convertView;
	}

	/**
	 * Both scroll callbacks are empty, so the adapter reacts to no scroll events.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
	
}
