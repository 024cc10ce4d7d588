/*
 * Builds and shows the general tips list as a tree of up to three levels. onCreate inflates the
 * layout, binds the list and the back and report-issue buttons, builds the rows, then attaches a
 * MessageListAdapter with an ItemClickListener. buildItems fills parentItems with the top-level
 * headers and visibleItems with every row in display order. Several sections depend on runtime
 * state: the app version check, the session language, owned friends, super password status and the
 * number of stored phone plans for the current user. bindViews must run before setupAdapter, which
 * uses listView.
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
import java.util.List;

import app.util.ClickGuard;
import app.util.PackageUtil;
import app.util.StringHelper;

import app.superpassword.SuperPasswordUtils;

import ws.cysano.im.ui.view.BaseActivity;

import res.Drawables;
import resources.Ids;
import resources.Layouts;
import resources.Strings;

public class TipsTricksActivity extends BaseActivity implements View.OnClickListener {
	public ListView listView;
	/**
	 * Each row takes the next value, and every row built goes into visibleItems, so positions
	 * match visibleItems indices after one buildItems pass. The field is never reset.
	 */
	public int nextPosition = 0;
	public ArrayList<ListRow> parentItems, visibleItems;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Layouts.tipsTricks);

		this.setTitleText(getString(Strings.tipsTricksTitle));

		bindViews();

		buildItems();

		setupAdapter();
	} 
    

    private void buildItems() {

        parentItems = new ArrayList<>();
        visibleItems = new ArrayList<>();

        // Level-0 rows go into parentItems; all rows, children included, go into visibleItems.
        ListRow row;

        // This header becomes parentItems index 0. Later rows read parentItems.get(0), get(1) and
        // get(2) by index, so the order in which headers are added must stay fixed, or those
        // children attach to the wrong header's level.
        row = new ListRow (getString (Strings.basicTipsTitle), 0, nextPosition ++, -1, true, false, false, 0);
        parentItems.add (row);
        visibleItems.add (row);

        // The type4 row is added only when PackageUtil reports that this is not the new version.
        // When present it shifts every later position by one; for example, the type5 title gets
        // position 2 instead of 1.
        if (!PackageUtil.isNewVersion (TipsTricksActivity.this)) {
            row = new ListRow(getString(Strings.type4TipText), 1, nextPosition++, row.getLevel (), false, false, true, 4);
            visibleItems.add(row);
        }


        // The parent level comes from parentItems.get(0) rather than from row, because row may be
        // the level-1 type4 row. Either way, 0 is passed.
        row = new ListRow(getString(Strings.type5TipTitle), 1, nextPosition++, parentItems.get(0).getLevel (), true, false, false, 0);
        visibleItems.add (row);

        // Level-2 text rows pass row.getLevel() of the level-1 title just before them, which is 1.
        row = new ListRow(getString(Strings.type5TipText), 2, nextPosition++, row.getLevel (), false, false, false, 5);
        visibleItems.add (row);


        row = new ListRow(getString(Strings.type6TipTitle), 1, nextPosition++, parentItems.get(0).getLevel (), true, false, false, 0);
        visibleItems.add (row);

        row = new ListRow(getString(Strings.type6TipText), 2, nextPosition++ , row.getLevel(), false, false, false, 6);
        visibleItems.add (row);

        row = new ListRow(getString(Strings.type2TipTitle), 1, nextPosition++ , parentItems.get(0).getLevel(), true, false, false, 0);
        visibleItems.add (row);

        row = new ListRow(getString(Strings.type2TipText), 2, nextPosition++ , row.getLevel(), false, false, false, 2);
        visibleItems.add (row);

        row = new ListRow(getString(Strings.type1TipTitle), 1, nextPosition++ , parentItems.get(0).getLevel(), true, false, false, 0);
        visibleItems.add (row);

        row = new ListRow(getString(Strings.type1TipText), 2, nextPosition++ , row.getLevel(), false, false, false, 1);
        visibleItems.add (row);


        row = new ListRow(getString(Strings.moreTipsTitle), 0, nextPosition++ , -1, true, false, false, 0);
        parentItems.add (row);
        visibleItems.add (row);

        // row is still the moreTips header here, so this passes 0. That is the same value as
        // parentItems.get(1).getLevel(), which the later titles in this section use.
        row = new ListRow(getString(Strings.type7TipTitle), 1, nextPosition++ , row.getLevel(), true, false, false, 0);
        visibleItems.add (row);

        row = new ListRow(getString(Strings.type7TipText), 2, nextPosition++ , row.getLevel(), false, false, false, 7);
        visibleItems.add (row);

        row = new ListRow(getString(Strings.type8TipTitle), 1, nextPosition++ , parentItems.get(1).getLevel(), true, false, false, 0);
        visibleItems.add (row);

        row = new ListRow(getString(Strings.type8TipText), 2, nextPosition++ , row.getLevel(), false, false, false, 8);
        visibleItems.add (row);


        row = new ListRow(getString(Strings.type21TipTitle), 1, nextPosition++ , parentItems.get(1).getLevel(), true, false, false, 0);
        visibleItems.add (row);

        row = new ListRow(getString(Strings.type21TipText), 2, nextPosition++ , row.getLevel(), false, false, false, 21);
        visibleItems.add (row);

        row = new ListRow(getString(Strings.type11TipTitle), 1, nextPosition++ , parentItems.get(1).getLevel(), true, false, false, 0);
        visibleItems.add (row);

        row = new ListRow(getString(Strings.type11TipText), 2, nextPosition++ , row.getLevel(), false, false, false, 11);
        visibleItems.add (row);

        row = new ListRow(getString(Strings.gdprTipTitle), 1, nextPosition++ , parentItems.get(1).getLevel(), true, false, false, 0);
        visibleItems.add (row);

        String text = GdprUtils.getFourteenthValue(TipsTricksActivity.this);
        row = new ListRow(text, 2, nextPosition++ , row.getLevel(), false, false, false, 0);
        visibleItems.add (row);

        row = new ListRow(getString(Strings.friendsSectionTitle), 0, nextPosition++ , -1, true, false, false, 0);
        parentItems.add (row);
        visibleItems.add (row);

        // parentItems.get(2) is the friends section header, because it is the third header added.
        row = new ListRow(getString(Strings.type12TipTitle), 1, nextPosition++ , parentItems.get(2).getLevel(), true, false, false, 0);
        visibleItems.add (row);

        row = new ListRow(getString(Strings.type12TipText), 2, nextPosition++ , row.getLevel(), false, false, false, 12);
        visibleItems.add (row);

        // The language tip is shown only when the session language is non-empty.
        if (!StringHelper.isEmpty(AppSession.getInstance().language)) {
            row = new ListRow(getString(Strings.languageTipTitle), 1, nextPosition++ , parentItems.get(2).getLevel(), true, false, false, 0);
            visibleItems.add (row);

            row = new ListRow(getString(Strings.languageTipText), 2, nextPosition++ , row.getLevel(), false, false, false, 13);
            visibleItems.add (row);
        }

        // Having no owned friends gives a title with a text child (last argument 15). Owning any
        // gives a childless title with the third flag set and last argument 14. The phone number
        // screen branches the other way round on the same friend count.
        if (AppSession.getInstance().getOwnedFriends().size() < 1) {
            row = new ListRow(getString(Strings.friendsTipTitle), 1, nextPosition++ , parentItems.get(2).getLevel(), true, false, false, 0);
            visibleItems.add (row);

            row = new ListRow(getString(Strings.friendsTipText), 2, nextPosition++ , row.getLevel(), false, false, false, 15);
            visibleItems.add (row);
        } else {

            row = new ListRow(getString(Strings.friendsTipTitle), 1, nextPosition++ , parentItems.get(2).getLevel(), false, false, true, 14);
            visibleItems.add (row);
        }


        row = new ListRow(getString(Strings.friendsExtraTipTitle), 1, nextPosition++ , parentItems.get(2).getLevel(), true, false, false, 0);
        visibleItems.add (row);

        row = new ListRow(getString(Strings.friendsExtraTipText), 2, nextPosition++ , row.getLevel(), false, false, false, 15);
        visibleItems.add (row);

        row = new ListRow(getString(Strings.extraTipTitle), 1, nextPosition++ , parentItems.get(2).getLevel(), true, false, false, 0);
        visibleItems.add (row);

        row = new ListRow(getString(Strings.extraTipText), 2, nextPosition++ , row.getLevel(), false, false, false, 0);
        visibleItems.add (row);

        row = new ListRow(getString(Strings.type16TipTitle), 1, nextPosition++ , parentItems.get(2).getLevel(), true, false, false, 0);
        visibleItems.add (row);

        row = new ListRow(getString(Strings.type16TipText), 2, nextPosition++ , row.getLevel(), false, false, false, 16);
        visibleItems.add (row);




        row = new ListRow(getString(Strings.extraSectionTitle), 0, nextPosition++ , -1, true, false, false, 0);
        parentItems.add (row);
        visibleItems.add (row);

        // Text rows directly under a top-level header sit at level 1 and pass the header's level
        // 0.
        row = new ListRow(getString(Strings.extraSectionText), 1, nextPosition++ , row.getLevel(), false, false, false, 0);
        visibleItems.add (row);



        row = new ListRow(getString(Strings.passwordSectionTitle), 0, nextPosition++ , -1, true, false, false, 0);
        parentItems.add (row);
        visibleItems.add (row);

        String what;
        // The password text depends on whether the super password process is active. Both versions
        // use last argument 3.
        if (SuperPasswordUtils.isSuperPasswordProcessActive()) what = getString(Strings.superPasswordText);
        else what = getString(Strings.passwordText);
        row = new ListRow(what, 1, nextPosition++ , row.getLevel(), false, false, false, 3);
        visibleItems.add (row);



        row = new ListRow(getString(Strings.gdprSectionTitle), 0, nextPosition++ , -1, true, false, false, 0);
        parentItems.add (row);
        visibleItems.add (row);

        // The text variable is reused from the earlier GDPR row, but this value comes from a
        // different GdprUtils getter.
        text = GdprUtils.getSixteenthValue(this);
        row = new ListRow(text, 1, nextPosition++ , row.getLevel(), false, false, false, 0);
        visibleItems.add (row);


        // A null or empty list adds no private numbers section. One plan gives the child last
        // argument 17, and more than one gives 18. For example, two stored plans add the header to
        // parentItems and a child with 18.
        List<?> list = CallPlanDao.getPhoneBeans(String.valueOf(AppSession.getInstance().getCurrentUserId()));
        if (list != null && list.size() > 0) {
            if (list.size() == 1) {
                row = new ListRow(getString (Strings.privateNumbersTitle), 0, nextPosition ++, -1, true, false, false, 0);
                parentItems.add (row);
                visibleItems.add (row);

                row = new ListRow(getString (Strings.privateNumbersText), 1, nextPosition ++, row.getLevel (), false, false, false, 17);
                visibleItems.add (row);
            } else if (list.size() > 1) {

                row = new ListRow(getString (Strings.privateNumbersTitle), 0, nextPosition ++, -1, true, false, false, 0);
                parentItems.add (row);
                visibleItems.add (row);

                row = new ListRow(getString (Strings.privateNumbersText), 1, nextPosition ++, row.getLevel (), false, false, false, 18);
                visibleItems.add (row);
            }
        }


        // This is the final top-level row: it has no children and is added to both lists.
        row = new ListRow(getString (Strings.type19TipTitle), 0, nextPosition ++, -1, false, false, true, 19);
        parentItems.add (row);
        visibleItems.add (row);
    }
    

	private void setupAdapter() {

		// Unlike the phone number screen, no keyword is set on this adapter.
		MessageListAdapter adapter = new MessageListAdapter(parentItems,  visibleItems, this);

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
		// Repeat taps that ClickGuard judges too fast are ignored.
		if (ClickGuard.isFastClick()) return;

		@SuppressWarnings("unused")
        Intent i = new Intent();
		int id = v.getId();
		if (id == Ids.backButton) {
			this.finish();
		} else if (id == Ids.reportIssueButton) {
			Intent intent = new Intent();
			intent.setClass(TipsTricksActivity.this, IssueTypeActivity.class);
			intent.putExtra("issue_only_get_issueId", false);
			// Opens IssueTypeActivity with issue_only_get_issueId set to false, under request code
			// 101.
			startActivityForResult(intent, 101);
		} 
	} 
}
