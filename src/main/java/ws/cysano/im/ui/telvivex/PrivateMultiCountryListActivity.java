/*
 * Offers a fixed list of countries for a private number and returns the chosen one to the caller.
 * ICONS, NAMES, CODES and ENABLED are parallel arrays indexed by list position. A tap packs that
 * position's entries into the result intent and finishes with RESULT_OK. The back button finishes
 * without setting a result, so the caller sees RESULT_CANCELED.
 */
package ws.cysano.im.ui.telvivex;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import app.phone.list.CountryCodeAdapter;

import ws.cysano.im.ui.view.BaseActivity;

import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.resources.ResourceIdsGroupG;

public class PrivateMultiCountryListActivity extends BaseActivity implements View.OnClickListener {

	public ListView countryList;
	public CountryCodeAdapter adapter;

	/**
	 * Each array holds nine entries in the same order, so adding or moving a country means editing
	 * all four at the same index.
	 */
	public static final int[] ICONS = { ResourceIds.flagCode1, ResourceIds.flagCode1Second, ResourceIds.flagCode86,
			ResourceIds.flagCode44, ResourceIds.flagCode52, ResourceIds.flagCode34, ResourceIds.flagCode32,
			ResourceIds.flagCode31, ResourceIds.flagCode46 };
	public static final int[] NAMES = { ResourceIds3.countryNameCode1, ResourceIds3.countryNameCode1Second,
			ResourceIds3.countryNameCode86, ResourceIds3.countryNameCode44, ResourceIds3.countryNameCode52,
			ResourceIds3.countryNameCode34, ResourceIds3.countryNameCode32, ResourceIds3.countryNameCode31,
			ResourceIds3.countryNameCode46 };
	

	/**
	 * Code 1 appears twice, at positions 0 and 1, each with its own flag and name; a caller
	 * telling them apart needs selectIndex, not code.
	 */
	public static final int[] CODES = { 1, 1, 86, 44, 52, 34, 32, 31, 46 };
	public static final boolean[] ENABLED = { true, true, true, true, true, false, false, false, false };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ResourceIdsGroupG.privateMultiCountryList);
		findViewById(ResourceIds2.multiCountryBack).setOnClickListener(this);

		initList();
	}

	private void initList() {
		countryList = (ListView) findViewById(ResourceIds2.multiCountryList);
		adapter = new CountryCodeAdapter(this);
		countryList.setAdapter(adapter);
		countryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Intent intent = new Intent();
				intent.putExtra("selectIndex", position);
				intent.putExtra("icon", ICONS[position]);
				intent.putExtra("name", NAMES[position]);
				intent.putExtra("code", CODES[position]);
				PrivateMultiCountryListActivity.this.setResult(RESULT_OK, intent);
				finish();
			}
		});
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == ResourceIds2.multiCountryBack) {
			finish();
		}
	}
}
