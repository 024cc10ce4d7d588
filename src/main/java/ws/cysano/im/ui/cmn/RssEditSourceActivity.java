/*
 * Lists the built-in RSS sources followed by the user's own sources, lets the user delete custom
 * sources by swiping, and adds new ones through RssAddSourceActivity. listItems is laid out as
 * presets at positions 0 to sourceCount-1, then a NullRssSource separator only if custom sources
 * exist, then the custom sources. Both setupSwipeMenu and onMenuItemClick rely on sourceCount as
 * that boundary. onCreate must run initViews before initData, because initData sets the adapter on
 * listView.
 */
package ws.cysano.im.ui.cmn;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.db2.RssSourceTable;

import app.rss.NullRssSource;
import app.rss.RssSource;

import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.resources.ResourceIdsGroupG;

import app.ui.adapter.RssSourceListAdapter;

import app.util.PhoneSmsUtil;

import java.util.ArrayList;
import java.util.List;

import app.rssprovider.BuiltInRssProvider;

import ws.cysano.im.ui.view.ClickAddRelativelayout;
import ws.cysano.im.ui.view.ClickRelativelayout;
import ws.cysano.im.ui.view.CmnBaseActivity;
import ws.cysano.im.ui.view.swipeListView.SwipeMenu;
import ws.cysano.im.ui.view.swipeListView.SwipeMenuCreator;
import ws.cysano.im.ui.view.swipeListView.SwipeMenuItem;
import ws.cysano.im.ui.view.swipeListView.SwipeMenuListView;

public class RssEditSourceActivity extends CmnBaseActivity implements View.OnClickListener, SwipeMenuListView.OnMenuItemClickListener{
	/**标题*/
	public ClickRelativelayout headerLayout = null;
	/**标题文字*/
    public TextView titleText = null;
	/**添加按钮*/
	public ClickAddRelativelayout addLayout = null;
	/**列表*/
	public SwipeMenuListView listView = null;
	/**数据源数量*/
	public int sourceCount = 0;
	/**列表适配器*/
	public RssSourceListAdapter adapter = null;

	/**列表数据*/
	public List listItems = null;
	/**内置源*/
	public List<RssSource> presetSources = null;
	/**已选**/
	public List<RssSource> selectedSources = null;
	/**自定义源**/
	public List<RssSource> customSources = null;
	
	/**删除按钮点击事件*/
	public class RemoveSourceClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if(id == ResourceIds2.sourceActionLabel){
				// The row position is stored as a view tag under this id (RssSourceListAdapter). The
				// button opens the swipe menu rather than deleting directly.
				int pos = (Integer)v.getTag(ResourceIds2.sourceActionLabel);
				listView.openMenu(pos);
			}
		}
	}
	
	private void initData(){
		listItems = new ArrayList();
		presetSources = new ArrayList<RssSource>();
		selectedSources = new ArrayList<RssSource>();
		customSources = new ArrayList<RssSource>();
		
		// Phone code "86" picks that preset set; any other code, including a missing one, falls
		// back to "1".
		String simMnc = PhoneSmsUtil.getSimCountry(this).phoneCode;
		String mncCode;
		if("86".equals(simMnc)){
			mncCode = "86";
		} else {
			mncCode = "1";
		}
		presetSources = BuiltInRssProvider.getSources(this, mncCode);
		sourceCount = presetSources.size();

		//加载用户自己设置的源
		loadSources();
		
		// The adapter gets sourceCount so it can tell preset rows from custom ones.
		adapter = new RssSourceListAdapter(this, listItems, new RemoveSourceClickListener(), sourceCount);
		listView.setAdapter(adapter);
		
		// Runs after sourceCount is known, so the right rows get swiping turned off.
		setupSwipeMenu();
	}
	
	private void initViews(){
		setContentView(ResourceIdsGroupG.rss_edit_source);
		
		listView = (SwipeMenuListView) findViewById(ResourceIds2.rss_source_list);
		
		//标题部分
		RelativeLayout publicLayout = (RelativeLayout) findViewById(ResourceIds2.rss_edit_header);
		headerLayout = (ClickRelativelayout) publicLayout.findViewById(ResourceIds2.header_back_layout);
		headerLayout.setBtn((Button)publicLayout.findViewById(ResourceIds2.header_back_btn));
		titleText = (TextView) publicLayout.findViewById(ResourceIds2.header_title_text);
		
		addLayout = (ClickAddRelativelayout) publicLayout.findViewById(ResourceIds2.header_right_layout);
		addLayout.setBtn((Button)publicLayout.findViewById(ResourceIds2.header_right_btn));
		titleText.setText(getString(ResourceIds3.rss_edit_source_title));
	}
	
	/**
	 * Converts dp to pixels with the display density and truncates, for example 90 dp at density
	 * 2.0 gives 180 px.
	 */
	private int dpToPx(int in){
		Resources r = getResources();  
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, in, r.getDisplayMetrics());
	}
	
	private void setupSwipeMenu(){
		SwipeMenuCreator creator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {
				SwipeMenuItem item = new SwipeMenuItem(getApplicationContext());
				item.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
				item.setWidth(dpToPx(90));
				item.setTitle(getString(ResourceIds3.delete));
				item.setTitleSize(15);
				item.setBold(true);
				item.setTitleColor(Color.WHITE);
				// Every swipeable row gets the same single red Delete item.
				menu.addMenuItem(item);
			}
		};
		listView.setMenuCreator(creator);
		
		//不能删除预制源
		for(int i=0;i<sourceCount;i++){
			listView.disableSwipe(i);
		}
	}
	
	public final void loadSources(){
		// listItems is cleared in place, not replaced, because the adapter holds this same list
		// object; the other two lists are replaced by fresh results from the table.
		selectedSources.clear();
		customSources.clear();
		listItems.clear();
		
		//拆分用户自己的和系统选择的源
		selectedSources = RssSourceTable.getSystemRssSources(this);
		customSources = RssSourceTable.getUserRssSources(this);
		mergeSources();
	}
	
	/**
	 * Resets each preset's used flag to "0" first, then marks it "1" if any saved system source
	 * has the same URL, so reloads never keep stale marks. Example: presets A and B with only B's
	 * URL saved gives A "0" and B "1".
	 */
	public final void mergeSources(){
		for(RssSource presetRss : presetSources){
			presetRss.used = "0";
			for(RssSource selectedRss : selectedSources){
				if(selectedRss.url.equals(presetRss.url)){
					presetRss.used = "1";
					break;
				}
			}
		}
		
		listItems.addAll(presetSources);
		// With custom sources present, the separator sits at sourceCount and the first custom
		// source at sourceCount + 1.
		if(customSources.size() > 0){
			NullRssSource rss = new NullRssSource();
			listItems.add(rss);
		}
		listItems.addAll(customSources);		
	}

	public final void bindListeners(){
		// the header layouts click their buttons, which carry the ids that onClick tests
		addLayout.getBtn().setOnClickListener(this);
		headerLayout.getBtn().setOnClickListener(this);
		listView.setOnMenuItemClickListener(this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initViews();
		
		initData();
		
		bindListeners();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reloads on any return from the add screen, whatever the result code, then notifies the
		// adapter, since listItems was refilled in place.
		if (65282 == requestCode) {
			loadSources();
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * View点击事件响应
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == ResourceIds2.header_back_btn){
			finish();
		} else if(id == ResourceIds2.header_right_btn){
			Intent i = new Intent(this, RssAddSourceActivity.class);
			startActivityForResult(i, 65282);
		}
	}

	/**
	 * 列表中侧滑删除事件
	 */
	@Override
	public void onMenuItemClick(int position, SwipeMenu menu, int index) {
		// Rejects preset rows and the separator. Example: with 5 presets, the separator is at 5
		// and a swipe delete at 6 removes the first custom source from both the list and the
		// table.
		if(sourceCount <= position && !(listItems.get(position) instanceof NullRssSource)){
			RssSource rss = (RssSource) listItems.remove(position);
			RssSourceTable.deleteRssSource(rss, this);
			adapter.notifyDataSetChanged();
		}
	}
}
