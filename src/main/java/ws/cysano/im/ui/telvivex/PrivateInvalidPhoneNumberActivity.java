/*
 * Lists the user's expired private numbers and lets the user hide them. loadInvalidNumbers takes
 * every call plan and drops those whose number is still in the valid set or already hidden; the
 * adapter shows the rest. Hiding a row rebuilds the list without it and appends its number to the
 * comma-separated "invalidNumberDeleteSet" setting, which later loads read to keep it hidden.
 * Tapping a row opens its order details.
 */
package ws.cysano.im.ui.telvivex;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import app.db2.SettingDao;

import app.locale.CallPlanManager;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import app.util.StringHelper;

import app.phone.list.CallplanAdapter;

import phone.number.PhoneNumberFormatUtil;

import app.subscription.SizedDialog;

import ws.cysano.im.JucoreAdp.Types.DataStructs.Callplan;
import ws.cysano.im.ui.view.BaseActivity;

import app.resources.ResourceIds2;
import app.resources.ResourceIdsGroupG;
import app.resources.ResourceIds3;

public class PrivateInvalidPhoneNumberActivity extends BaseActivity implements View.OnClickListener {
	public ListView numberList;
	public CallplanAdapter adapter;
	/**
	 * Holds Callplan objects; it is replaced, not mutated, when a number is hidden.
	 */
	public Vector invalidNumbers; // 过期的号码

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceIdsGroupG.privateInvalidPhoneNumber);
		findViewById(ResourceIds2.invalidNumberBack).setOnClickListener(this);
		findViewById(ResourceIds2.invalidNumberDelete).setOnClickListener(this);
		findViewById(ResourceIds2.invalidNumberItem).setOnClickListener(this);
		findViewById(ResourceIds2.invalidNumberItemDelete).setOnClickListener(this);

		bindListView();
		initList();
	}


    private void bindListView() {
        numberList = (ListView) findViewById(ResourceIds2.invalidNumberList);
	}

	private void initList() {
		adapter = new CallplanAdapter(this);
		numberList.setAdapter(adapter);
		// Must run before setItems, since it creates the invalidNumbers vector the adapter
		// receives.
		loadInvalidNumbers(); // 过滤掉过期号码里标识为已删除的号码
		adapter.setItems(invalidNumbers);
		adapter.setClickListener(this);
		
		// 无数据提示
		if (invalidNumbers != null && invalidNumbers.isEmpty()) {
			findViewById(ResourceIds2.invalidNumberEmpty).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == ResourceIds2.invalidNumberBack) {
			finish();
		} else if (id == ResourceIds2.invalidNumberDelete) {
			showDeleteConfirmDialog();
		} else if (id == ResourceIds2.invalidNumberItem) {
			// The row's Callplan is stored as a tag keyed by the clicked view's own id.
			Callplan callplan = (Callplan) v.getTag(v.getId());
			openOrderInfo(callplan);
		} else if (id == ResourceIds2.invalidNumberItemDelete) { // 删除号码
			Callplan callplan = (Callplan) v.getTag(v.getId());
			removeInvalidNumber(callplan);
		}
	}

	/*** 删除过期号码 **/
	public final void removeInvalidNumber(Callplan callplan) {
		// Every entry with the same phoneNum is dropped, not just the first; a null callplan
		// leaves both the list and the setting untouched.
		Vector newVector = new Vector();
		if (callplan != null) {
			Iterator iter = invalidNumbers.iterator();
			while (iter.hasNext()) {
				Callplan cp = (Callplan) iter.next();
				if (cp.phoneNum.equals(callplan.phoneNum)) {
				} else {
					newVector.add(cp);
				}
			}

			saveDeletedNumber(callplan.phoneNum); // 保存要删除的号码
			invalidNumbers = newVector;
			adapter.setItems(newVector);
		}
	}

	/*** 已有过期的号码 **/
	public final void loadInvalidNumbers() {
		Vector planVector = CallPlanManager.getInstance().getPlans();
		invalidNumbers = new Vector();

		boolean isExist = false; // 是否已删除或仍有效
		String[] tempDeleteNumbers = null;

		HashSet phoneNumbers = CallPlanManager.getInstance().getPhoneNumbers(); // 有效的号码列表

		String tempDeletes = SettingDao.getStringSetting("invalidNumberDeleteSet", this);
		if (!StringHelper.isNullOrEmpty(tempDeletes)) {
			// Numbers are matched by exact string equality against these split pieces, so the
			// stored form must equal Callplan.phoneNum.
			tempDeleteNumbers = tempDeletes.split(",");
		}

		// Example: plans A, B and C, setting "A", valid set {B}: A is skipped as hidden, B as
		// still valid, and only C is kept.
		Iterator iter = planVector.iterator();
		while (iter.hasNext()) {
			Callplan cp = (Callplan) iter.next();
			isExist = false;
			if (tempDeleteNumbers != null) { // 判断该过期的记录是否已被用户删除
				for (int i = 0; i < tempDeleteNumbers.length; i++) {
					if (cp.phoneNum.equals(tempDeleteNumbers[i])) {
						isExist = true;
						break;
					}
				}
			}

			// 判断是否在有效号码列表中
			if (phoneNumbers != null && !phoneNumbers.isEmpty()) {
				Iterator iter2 = phoneNumbers.iterator();
				while (iter2.hasNext()) {
					String str = (String) iter2.next();
					// Empty entries in the valid set are skipped so they can never match a plan.
					if (StringHelper.isNullOrEmpty(str)) {
						continue;
					}

					if (str.equals(cp.phoneNum)) {
						isExist = true; // 有其中的一条有效号码，则无需再循环。另外该条号码记录不应该存于invalidNumbers
						break;
					}
				}
			}

			if (isExist) {
				continue;
			}

			// cp属于过期的号码
			invalidNumbers.add(cp);
		}
	}

	/*** 跳转到订单信息界面 ***/
	public final void openOrderInfo(Callplan callplan) {
		Intent intent = new Intent(this, PrivateOrderInfoActivity.class);
		
		intent.putExtra("isNormal", true);
		intent.putExtra("isValidNumber", true);
		// The number is shown in international format, and the order price is sent as an empty
		// string.
		intent.putExtra("phoneNumber", PhoneNumberFormatUtil.formatInternational(callplan.phoneNum));
		intent.putExtra("packageName", callplan.planName);
		intent.putExtra("orderPrice", "");
		intent.putExtra("orderReceipt", callplan.subscriptionReceipt);
		intent.putExtra("transTime", callplan.startTime);
		intent.putExtra("productId", callplan.productId);

		startActivity(intent);
	}

	/*** 提示对话框 **/
	public final void showDeleteConfirmDialog() {
		// The dialog's only button dismisses it; no number is removed from here.
		new SizedDialog.DialogBuilder(this).setTitle(getString(ResourceIds3.invalidNumberDeleteTitle)).setMessage(getString(ResourceIds3.invalidNumberDeleteMessage))
				.setCancelButton(getString(ResourceIds3.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				}).create().show();
	}

	/*** 保存要删除的号码 **/
	public final void saveDeletedNumber(String phoneNumber) {
		String oldValue = SettingDao.getStringSetting("invalidNumberDeleteSet", this);
		StringBuffer deleteSet = new StringBuffer(oldValue);
		// A comma goes in only when something is already stored: "A" plus "B" gives "A,B", and an
		// empty setting plus "B" gives "B". A number is appended even if it is already in the set.
		if (!StringHelper.isNullOrEmpty(oldValue)) {
			deleteSet.append(",");
		}
		deleteSet.append(phoneNumber);

		SettingDao.upsertSetting("invalidNumberDeleteSet", deleteSet.toString(), this);
	}
}
