/*
 * Builds and shows a help list for one phone number, passed in as the "phone_number" intent extra.
 * onCreate inflates the layout and binds the list and the back and report-issue buttons.
 * buildItems then fills two row lists, and setupAdapter hands them to a MessageListAdapter with an
 * ItemClickListener. The rows shown depend on session state: whether the user owns any friends,
 * and the stored plan record for the current user and this number. bindViews must run before
 * setupAdapter, because setupAdapter uses listView, and buildItems must run before setupAdapter so
 * the lists exist.
 */
package ws.cysano.im.ui.others.help;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import ui.chat.MessageListAdapter;

import app.gdpr.GdprUtils;

import app.ui.ItemClickListener;
import app.ui.ListRow;

import app.db2.CallPlanDao;

import app.core2.AppSession;

import java.util.ArrayList;

import app.util.ClickGuard;
import app.util.StringHelper;
import app.util.TimeUtil;

import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.view.BaseActivity;

import res.Drawables;
import resources.Ids;
import resources.Layouts;
import resources.Strings;

public class PhoneNumberTipsTricksActivity extends BaseActivity implements View.OnClickListener {
	public ListView listView;
	/**
	 * Each new row takes the next value, and every row built is also added to visibleItems, so
	 * after one buildItems pass a row's position equals its index in visibleItems. The field is
	 * never reset, so a second buildItems call would keep counting from the previous total.
	 */
	public int nextPosition = 0;
	public ArrayList<ListRow> parentItems, visibleItems;
	public String phoneNumber = "";


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Layouts.phoneNumberTipsTricks);

		this.setTitleText(getString(Strings.tipsTricksTitle));

		bindViews();

		// Read before buildItems because the plan lookup needs it. It may still be null or empty
		// here, since the emptiness check happens only later, in setupAdapter.
		phoneNumber = getIntent().getStringExtra ("phone_number");
		buildItems();

		setupAdapter();
	} 


    

    private void buildItems() {

        parentItems = new ArrayList<>();
        visibleItems = new ArrayList<>();

        // Level-0 rows go into parentItems; all rows, children included, go into visibleItems.
        ListRow row;


        // With owned friends, the title becomes a header in parentItems with a text child. Without
        // them, the else branch adds a single level-0 title that goes only into visibleItems and
        // has no child.
        if (AppSession.getInstance().getOwnedFriends().size() > 0) {
            row = new ListRow (getString (Strings.friendsTipTitle), 0, nextPosition++, -1, true, false, false, 0);
            parentItems.add (row);
            visibleItems.add (row);

            // row still holds the header here, so row.getLevel() passes 0. Child rows pass their
            // header's level, while top-level rows pass -1.
            row = new ListRow(getString(Strings.friendsTipText), 1, nextPosition++ , row.getLevel(), false, false, false, 31);
            visibleItems.add (row);
        } else {

            row = new ListRow(getString(Strings.friendsTipTitle), 0, nextPosition++ , -1, false, false, true, 14);
            visibleItems.add (row);
        }

        row = new ListRow(getString(Strings.friendsExtraTipTitle), 0, nextPosition++ , -1, true, false, false, 0);
        parentItems.add (row);
        visibleItems.add (row);

        row = new ListRow(getString(Strings.friendsExtraTipText), 1, nextPosition++ , row.getLevel(), false, false, false, 31);
        visibleItems.add (row);

        row = new ListRow(getString(Strings.type29TipTitle), 0, nextPosition++ , -1, true, false, false, 0);
        parentItems.add (row);
        visibleItems.add (row);

        row = new ListRow(getString(Strings.type29TipText), 1, nextPosition++ , row.getLevel(), false, false, false, 29);
        visibleItems.add (row);

        row = new ListRow(getString(Strings.type30TipTitle), 0, nextPosition++ , -1, true, false, false, 0);
        parentItems.add (row);
        visibleItems.add (row);

        row = new ListRow(getString(Strings.type30TipText), 1, nextPosition++ , row.getLevel(), false, false, false, 30);
        visibleItems.add (row);

        row = new ListRow(getString(Strings.planStatusTitle), 0, nextPosition++ , -1, true, false, false, 0);
        parentItems.add (row);
        visibleItems.add (row);



        // Looks up the stored plan for the current user and this number. A null result leaves the
        // plan status header with no child row.
        PhoneBean bean = CallPlanDao.getPhoneBean(String.valueOf(AppSession.getInstance().getCurrentUserId()), phoneNumber);

        // All plan status rows are children of the plan status header.
        if (bean != null) {
            // Picks the child text. State 0 with a positive day count from expireTime gives the
            // FenmeNix or retention-days text. State 0 with zero or fewer days gives the expired
            // text. Any other state gives the inactive text, with last argument 28 instead of 27.
            if (bean.state == 0) {
                if (TimeUtil.msToDays((long) bean.expireTime) > 0) {
                    if (bean.hasFenmeNix()) {
                        row = new ListRow(getString(Strings.fenmeNixActiveText), 1, nextPosition++ , row.getLevel(), false, false, false, 27);
                        visibleItems.add (row);

                    } else {
                        // The retention day count is passed as the format argument of the string
                        // resource.
                        row = new ListRow(getString(Strings.retentionDaysText, bean.retentionDays), 1, nextPosition++ , row.getLevel(), false, false, false, 27);
                        visibleItems.add (row);
                    }
                } else {
                    row = new ListRow(getString(Strings.planExpiredText), 1, nextPosition++ , row.getLevel(), false, false, false, 27);
                    visibleItems.add (row);
                }
            } else {
                row = new ListRow(getString(Strings.planInactiveText), 1, nextPosition++ , row.getLevel(), false, false, false, 28);
                visibleItems.add (row);

            }
        }




        row = new ListRow(getString(Strings.phoneGdprTitle), 0, nextPosition++ , -1, true, false, false, 0);
        parentItems.add (row);
        visibleItems.add (row);

        String text = GdprUtils.getFifteenthValue(this);
        // row is the GDPR header, so its level 0 is passed. This text comes from GdprUtils, not
        // from a string resource.
        row = new ListRow(text, 1, nextPosition++ , row.getLevel(), false, false, false, 0);
        visibleItems.add (row);


        // The last two rows are level-0 entries added to both lists with no children and with the
        // third flag set.
        row = new ListRow(getString(Strings.type23TipTitle), 0, nextPosition++ , -1, false, false, true, 23);
        parentItems.add (row);
        visibleItems.add (row);

        row = new ListRow(getString(Strings.type19TipTitle), 0, nextPosition++ , -1, false, false, true, 19);
        parentItems.add (row);
        visibleItems.add (row);
    }
    

	private void setupAdapter() {

		MessageListAdapter adapter = new MessageListAdapter(parentItems, visibleItems, this);

        // The extra is read again. If it is empty, finish() is called, but it does not return, so
        // the keyword, adapter and listener are still set before the activity closes.
        phoneNumber = getIntent().getStringExtra ("phone_number");
        if (StringHelper.isEmpty (phoneNumber)) finish();

        adapter.setKeyword(phoneNumber);
		ItemClickListener clickListener = new ItemClickListener(adapter);

		listView.setAdapter(adapter);

		listView.setDivider(getResources().getDrawable(Drawables.listDivider));

		listView.setOnItemClickListener(clickListener);

	} 

	private void bindViews() {
		listView = (ListView) findViewById(Ids.tipsList);
		findViewById(Ids.backButton).setOnClickListener(this);
		findViewById(Ids.reportIssueButton).setOnClickListener(this);
	} 

	@Override
	public void onResume() {
		super.onResume();
	} 

	@Override
	public void onDestroy() {
		super.onDestroy();
	} 

	@Override
	public void onClick(View v) {
		// Taps that ClickGuard judges too fast are dropped before any action is taken.
		if (ClickGuard.isFastClick()) return;

		@SuppressWarnings("unused")
        Intent i = new Intent();
		int id = v.getId();
		if (id == Ids.backButton) {
			this.finish();
		} else if (id == Ids.reportIssueButton) {
			Intent intent = new Intent();
			intent.setClass(PhoneNumberTipsTricksActivity.this, IssueTypeActivity.class);
			intent.putExtra("issue_only_get_issueId", false);
			// Opens the issue type screen with issue_only_get_issueId set to false, under request
			// code 101.
			startActivityForResult(intent, 101);
		} 
	} 
}
