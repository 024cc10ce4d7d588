/*
 * Shows a fixed list of friend-related tips, some grouped under headings, and offers a button that
 * opens IssueTypeActivity to report an issue. onCreate sets the layout and title and binds the
 * views. Then buildItems fills two row lists, and setupList hands both to a MessageListAdapter
 * whose ItemClickListener handles taps. The order matters: setupList needs listView from bindViews
 * and both lists from buildItems.
 */
package ws.cysano.im.ui.others.help;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import resources.DrawableIds;
import resources.LayoutIds;
import resources.StringIds;
import resources.ViewIds;
import app.ui.ItemClickListener;
import app.ui.ListRow;
import app.util.ClickGuard;

import java.util.ArrayList;

import ws.cysano.im.ui.view.BaseActivity;

import ui.chat.MessageListAdapter;

public class FriendTipsTricksActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Hands out sequential row ids. Each new ListRow takes the current value, so the nine rows get
     * 0 through 8. The counter is never reset, so building the items a second time would continue
     * from 9.
     */
    public int itemCounter = 0;

    public ListView listView;

    /**
     * allItems ends up with the six top-level rows, while visibleItems holds all nine in display
     * order, with each child directly after its group.
     */
    @SuppressWarnings("rawtypes")
    public ArrayList allItems;
    @SuppressWarnings("rawtypes")
    public ArrayList visibleItems;

    // Top-level rows go into both lists, child rows only into visibleItems
    @SuppressWarnings("unchecked")
    private void buildItems() {
        allItems = new ArrayList();
        visibleItems = new ArrayList();

        ListRow listl1 = new ListRow(getString(StringIds.friend_tips_item1), 0, itemCounter, -1, false, false, true, 14);
        itemCounter++;

        allItems.add(listl1);
        visibleItems.add(listl1);


        ListRow listl2 = new ListRow(getString(StringIds.friend_tips_group1), 0, itemCounter, -1, true, false, false, 0);
        itemCounter++;

        allItems.add(listl2);
        visibleItems.add(listl2);


        ListRow listl3 = new ListRow(getString(StringIds.friend_tips_group1_child), 1, itemCounter, listl2.getLevel(), false, false, false, 15);
        itemCounter++;

        visibleItems.add(listl3);


        ListRow listl4 = new ListRow(getString(StringIds.friend_tips_group2), 0, itemCounter, -1, true, false, false, 0);
        itemCounter++;

        allItems.add(listl4);
        visibleItems.add(listl4);


        // The children of the second and third groups reuse the issue 7 and issue 8 texts that
        // FeedBackHelpActivity shows for those issue ids.
        ListRow listl5 = new ListRow(getString(StringIds.feedback_issue7_text), 1, itemCounter, listl4.getLevel(), false, false, false, 24);
        itemCounter++;

        visibleItems.add(listl5);


        ListRow listl6 = new ListRow(getString(StringIds.friend_tips_group3), 0, itemCounter, -1, true, false, false, 0);
        itemCounter++;

        allItems.add(listl6);
        visibleItems.add(listl6);


        ListRow listl7 = new ListRow(getString(StringIds.feedback_issue8_text), 1, itemCounter, listl6.getLevel(), false, false, false, 0);
        itemCounter++;

        visibleItems.add(listl7);


        ListRow listl8 = new ListRow(getString(StringIds.friend_tips_item2), 0, itemCounter, -1, false, false, true, 23);
        itemCounter++;

        allItems.add(listl8);
        visibleItems.add(listl8);


        ListRow listl9 = new ListRow(getString(StringIds.friend_tips_item3), 0, itemCounter, -1, false, false, true, 19);
        itemCounter++;

        allItems.add(listl9);
        visibleItems.add(listl9);


    }

    @SuppressWarnings("unchecked")
    private void setupList() {
        // The click listener wraps this same adapter instance, so taps act on the two lists built
        // in buildItems.
        MessageListAdapter adapter = new MessageListAdapter(allItems, visibleItems, this);
        ItemClickListener itemClickListener = new ItemClickListener(adapter);

        listView .setAdapter(adapter);
        listView.setDivider(getResources().getDrawable(DrawableIds.list_divider));
        listView.setOnItemClickListener(itemClickListener);

    }

    private void bindViews() {
        listView = (ListView) findViewById(ViewIds.friend_tips_list);
        findViewById(ViewIds.back_btn).setOnClickListener(this);
        findViewById(ViewIds.right_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // ClickGuard drops rapid repeat taps before either button is handled.
        if (ClickGuard.isFastClick())
            return;

        Intent intent = new Intent();

        int id = v.getId();
        if (id == ViewIds.back_btn) {
            finish();
            return;
        }
        if (id == ViewIds.right_button) {

                // Request code 101 matches the one FeedBackHelpActivity uses for its forward
                // button, and the issue_only_get_issueId flag is passed as false.
                intent.setClass(this, IssueTypeActivity.class);
                intent.putExtra("issue_only_get_issueId", false);
                startActivityForResult(intent, 101);

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be in place before bindViews looks up the list and the buttons.
        super.setContentView(LayoutIds.activity_friend_tips_tricks);
        setTitleText(getString(StringIds.friend_tips_title));
        bindViews();
        buildItems();
        setupList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }


}
