/*
 * Shows and edits one whitelist record that holds two exclusive settings: tipIntercept (0 or 1)
 * and whiteList (0 to 3). onCreate wires the views first, then initData loads the record and calls
 * setWhiteList, which saves the record and marks the chosen row in each group. Each row click
 * changes its field only when the value differs, then repeats that save-and-redraw step.
 */
package ws.cysano.im.ui.telvivex;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import ws.cysano.im.R;
import ws.cysano.im.dll.TelviVexTableOperation;
import ws.cysano.im.telvivex.bean.WhiteListBean;
import ws.cysano.im.ui.view.BaseActivity;

public class PrivateWhiteListActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Option rows, each needing at least two children, because child index 1 is the marker shown
	 * for the selected option.
	 */
	private RelativeLayout rlVoice, rlStop, rlAll, rlContact, rlPrivateContact,
			rlSpecifyContact;
	/**
	 * Loaded once in initData and changed in place by clicks; every change goes through
	 * setWhiteList so it is saved.
	 */
	private WhiteListBean whiteListBean;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.view_private_white_list);
		findViewById(R.id.iv_back).setOnClickListener(this);
		findViewById(R.id.rl_add_contact).setOnClickListener(this);

		// initView must run before initData, since setWhiteList reads the row fields that initView
		// assigns.
		initView();
		initData();
	}

	private void initView() {
		rlVoice = (RelativeLayout) findViewById(R.id.rl_voice);
		rlVoice.setOnClickListener(this);
		rlStop = (RelativeLayout) findViewById(R.id.rl_stop);
		rlStop.setOnClickListener(this);
		rlAll = (RelativeLayout) findViewById(R.id.rl_all);
		rlAll.setOnClickListener(this);
		rlContact = (RelativeLayout) findViewById(R.id.rl_contact);
		rlContact.setOnClickListener(this);
		rlPrivateContact = (RelativeLayout) findViewById(R.id.rl_private_contact);
		rlPrivateContact.setOnClickListener(this);
		rlSpecifyContact = (RelativeLayout) findViewById(R.id.rl_specify_contact);
		rlSpecifyContact.setOnClickListener(this);
	}

	private void initData() {
		whiteListBean = TelviVexTableOperation.queryWhiteList(
				1,
				1,
				"151");

		// Without a record there is nothing to show or save, so the screen closes at once.
		if (whiteListBean == null) {

			finish();
			return;
		}

		setWhiteList();

	}

	/**
	 * Writes the current record back under the same keys the query used, then redraws both groups;
	 * the first call, from initData, saves the record unchanged.
	 */
	private void setWhiteList() {
		TelviVexTableOperation.updateWhiteList(
				1,
				1,
				"151",
				whiteListBean);
		// Exactly one marker of the pair is shown; a value other than 0 or 1 leaves both markers
		// as the layout set them.
		switch (whiteListBean.tipIntercept) {
		case 0:
			rlVoice.getChildAt(1).setVisibility(View.VISIBLE);
			rlStop.getChildAt(1).setVisibility(View.INVISIBLE);
			break;
		case 1:
			rlVoice.getChildAt(1).setVisibility(View.INVISIBLE);
			rlStop.getChildAt(1).setVisibility(View.VISIBLE);
			break;

		default:
			break;
		}
		// Same rule for four rows: for example, whiteList 2 shows only the private-contact marker,
		// and values outside 0 to 3 change nothing.
		switch (whiteListBean.whiteList) {
		case 0:
			rlAll.getChildAt(1).setVisibility(View.VISIBLE);
			rlContact.getChildAt(1).setVisibility(View.INVISIBLE);
			rlPrivateContact.getChildAt(1).setVisibility(View.INVISIBLE);
			rlSpecifyContact.getChildAt(1).setVisibility(View.INVISIBLE);
			break;
		case 1:
			rlAll.getChildAt(1).setVisibility(View.INVISIBLE);
			rlContact.getChildAt(1).setVisibility(View.VISIBLE);
			rlPrivateContact.getChildAt(1).setVisibility(View.INVISIBLE);
			rlSpecifyContact.getChildAt(1).setVisibility(View.INVISIBLE);
			break;
		case 2:
			rlAll.getChildAt(1).setVisibility(View.INVISIBLE);
			rlContact.getChildAt(1).setVisibility(View.INVISIBLE);
			rlPrivateContact.getChildAt(1).setVisibility(View.VISIBLE);
			rlSpecifyContact.getChildAt(1).setVisibility(View.INVISIBLE);
			break;
		case 3:
			rlAll.getChildAt(1).setVisibility(View.INVISIBLE);
			rlContact.getChildAt(1).setVisibility(View.INVISIBLE);
			rlPrivateContact.getChildAt(1).setVisibility(View.INVISIBLE);
			rlSpecifyContact.getChildAt(1).setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back: // 返回
			finish();
			break;

		case R.id.rl_voice:

			// Clicking the row that is already selected skips both the save and the redraw.
			if (whiteListBean.tipIntercept != 0) {
				whiteListBean.tipIntercept = 0;
				setWhiteList();
			}
			break;
		case R.id.rl_stop:

			if (whiteListBean.tipIntercept != 1) {
				whiteListBean.tipIntercept = 1;
				setWhiteList();
			}

			break;
		case R.id.rl_all:

			if (whiteListBean.whiteList != 0) {
				whiteListBean.whiteList = 0;
				setWhiteList();
			}
			break;
		case R.id.rl_contact:

			if (whiteListBean.whiteList != 1) {
				whiteListBean.whiteList = 1;
				setWhiteList();
			}

			break;
		case R.id.rl_private_contact:

			if (whiteListBean.whiteList != 2) {
				whiteListBean.whiteList = 2;
				setWhiteList();
			}

			break;
		case R.id.rl_specify_contact:

			if (whiteListBean.whiteList != 3) {
				whiteListBean.whiteList = 3;
				setWhiteList();
			}

			break;
		case R.id.rl_add_contact:
			// 添加联系人
			addContact();
			break;
		}
	}

	private void addContact() {
	}
}
