/*
 * Shows a help list of question-and-answer rows and a button that opens the issue-type screen.
 * buildItems fills two lists, items with only the question rows and itemList with every question
 * followed by its answer, and setupList hands both to MessageListAdapter and an ItemClickListener.
 * Several texts switch to reactivation variants when the ReActive extra is true and no
 * super-password process is active. onCreate calls bindViews, buildItems and setupList in that
 * order, since each relies on what the one before set.
 */
package ws.cysano.im.ui.my_account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsGroupG;
import resources.StringRes;

import app.superpassword.SuperPasswordUtils;

import app.ui.ItemClickListener;
import app.ui.ListRow;

import app.util.ClickGuard;
import app.util.PackageUtil;

import java.util.ArrayList;

import ui.chat.MessageListAdapter;

import ws.cysano.im.ui.others.help.IssueTypeActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class FirstLoginHelpActivity extends BaseActivity implements View.OnClickListener {
    public ListView        listView;
    /**
     * From the ReActive intent extra, default false; chooses the reactivation texts and is passed
     * to the adapter.
     */
    public boolean         reActive;

    /**
     * Question rows only, in display order.
     */
    public ArrayList<ListRow> items;
    /**
     * Every row in display order, each question immediately followed by its answer.
     */
    public ArrayList<ListRow> itemList;
    /**
     * Next row id, incremented once per row; since buildItems runs once from onCreate, ids run
     * 0–17 with the data-reduction pair and 0–15 without it.
     */
    public int                itemCounter = 0;

    /**
     * Help Items
     */
    private void buildItems() {
        Intent itent = this.getIntent();
        reActive = itent.getBooleanExtra("ReActive", false);
        items = new ArrayList<ListRow>();
        itemList = new ArrayList<ListRow>();

        String forgotSuperpassword = this.getString(StringRes.helpForgotSuperPassword);
        // Question rows pass level 0 and -1 as the fourth argument; each answer row passes level 1
        // and its question's getLevel() there instead.
        ListRow item0 = new ListRow(forgotSuperpassword, 0, itemCounter++, -1, true, false, false, 0);
        items.add(item0);
        itemList.add(item0);
        String procedureForRestoringSuperpassword = "";
        // The reactivation text applies only when no super-password process is active and reActive
        // is true; every other case uses the standard text. The same choice repeats for the later
        // rows that vary.
        if (!SuperPasswordUtils.isSuperPasswordProcessActive()) {
            if (reActive) {
                procedureForRestoringSuperpassword = this.getString(StringRes.helpRestoreSuperPasswordReactive);
            } else {
                procedureForRestoringSuperpassword = this.getString(StringRes.helpRestoreSuperPassword);
            }
        } else {
            procedureForRestoringSuperpassword = this.getString(StringRes.helpRestoreSuperPassword);
        }
        ListRow item1 = new ListRow(procedureForRestoringSuperpassword, 1, itemCounter++, item0.getLevel(),
                false, false, false, 0);
        // Answers go only into itemList, never into items.
        itemList.add(item1);
        String forgotPrimaryPhone = this.getString(StringRes.helpForgotPrimaryPhone);
        ListRow item2 = new ListRow(forgotPrimaryPhone, 0, itemCounter++, -1, true, false, false, 0);
        items.add(item2);
        itemList.add(item2);
        String procedureForRestoringPrimaryPhone = "";
        if (!SuperPasswordUtils.isSuperPasswordProcessActive()) {

            if (reActive) {
                procedureForRestoringPrimaryPhone = this.getString(StringRes.helpRestorePrimaryPhoneReactive);
            } else {
                procedureForRestoringPrimaryPhone = this.getString(StringRes.helpRestorePrimaryPhone);
            }
        } else {
            procedureForRestoringPrimaryPhone = this.getString(StringRes.helpRestorePrimaryPhone);
        }
        ListRow main1 = new ListRow(procedureForRestoringPrimaryPhone, 1, itemCounter++, item2.getLevel(),
                false, false, false, 3);
        itemList.add(main1);

        // This pair and the next two (reusing an old number, PIN verification) have a single text
        // each, whatever reActive or the process state.
        String iHaveReplacedSIM = this.getString(StringRes.helpReplacedSim);
        ListRow item3 = new ListRow(iHaveReplacedSIM, 0, itemCounter++, -1, true, false, false, 0);
        items.add(item3);
        itemList.add(item3);
        String procedureForReplacingSIM = this.getString(StringRes.helpReplaceSimProcedure);
        ListRow main2 = new ListRow(procedureForReplacingSIM, 1, itemCounter++, item3.getLevel(), false,
                false, false, 3);
        itemList.add(main2);
        String canIReuseOldNumber = this.getString(StringRes.helpReuseOldNumber);
        ListRow item4 = new ListRow(canIReuseOldNumber, 0, itemCounter++, -1, true, false, false, 0);
        items.add(item4);
        itemList.add(item4);
        String answerCanIReuseOldNumber = this.getString(StringRes.helpReuseOldNumberAnswer);
        ListRow main3 = new ListRow(answerCanIReuseOldNumber, 1, itemCounter++, item4.getLevel(), false,
                false, false, 3);
        itemList.add(main3);
        String whyDoWeVerifyPinCode = this.getString(StringRes.helpWhyVerifyPinCode);
        ListRow item5 = new ListRow(whyDoWeVerifyPinCode, 0, itemCounter++, -1, true, false, false, 0);
        items.add(item5);
        itemList.add(item5);
        String answerWhyDoWeVerifyPinCode = this.getString(StringRes.helpWhyVerifyPinCodeAnswer);
        ListRow main4 = new ListRow(answerWhyDoWeVerifyPinCode, 1, itemCounter++, item5.getLevel(), false,
                false, false, 3);
        itemList.add(main4);
        // For the contacts and adding-contacts entries, both the question and the answer switch to
        // reactivation text.
        String whatAreContacts = "";
        if (!SuperPasswordUtils.isSuperPasswordProcessActive()) {

            if (reActive) {
                whatAreContacts = this.getString(StringRes.helpWhatAreContactsReactive);
            } else {
                whatAreContacts = this.getString(StringRes.helpWhatAreContacts);
            }
        } else {
            whatAreContacts = this.getString(StringRes.helpWhatAreContacts);
        }
        ListRow item6 = new ListRow(whatAreContacts, 0, itemCounter++, -1, true, false, false, 0);
        items.add(item6);
        itemList.add(item6);
        String answerWhatAreContacts = "";
        if (!SuperPasswordUtils.isSuperPasswordProcessActive()) {

            if (reActive) {
                // Both the reactivation and the standard answer join two strings with a newline.
                answerWhatAreContacts = this.getString(StringRes.helpContactsAnswerReactive) + "\n" + this.getString(StringRes.helpContactsAnswerReactiveMore);
            } else {
                answerWhatAreContacts = this.getString(StringRes.helpContactsAnswer) + "\n" + this.getString(StringRes.helpContactsAnswerMore);
            }
        } else {
            answerWhatAreContacts = this.getString(StringRes.helpContactsAnswer) + "\n" + this.getString(StringRes.helpContactsAnswerMore);
        }
        // This answer passes 300 as its last argument, where most answers pass 3.
        ListRow main5 = new ListRow(answerWhatAreContacts, 1, itemCounter++, item6.getLevel(), false, false,
                false, 300);
        itemList.add(main5);
        String howToAddContacts = "";
        if (!SuperPasswordUtils.isSuperPasswordProcessActive()) {

            if (reActive) {
                howToAddContacts = this.getString(StringRes.helpAddContactsReactive);
            } else {
                howToAddContacts = this.getString(StringRes.helpAddContacts);
            }
        } else {
            howToAddContacts = this.getString(StringRes.helpAddContacts);
        }
        ListRow item7 = new ListRow(howToAddContacts, 0, itemCounter++, -1, true, false, false, 0);
        items.add(item7);
        itemList.add(item7);
        String answerHowToAddContacts = "";
        if (!SuperPasswordUtils.isSuperPasswordProcessActive()) {

            if (reActive) {
                answerHowToAddContacts = this.getString(StringRes.helpAddContactsAnswerReactive);
            } else {
                answerHowToAddContacts = this.getString(StringRes.helpAddContactsAnswer);
            }
        } else {
            answerHowToAddContacts = this.getString(StringRes.helpAddContactsAnswer);
        }
        ListRow main6 = new ListRow(answerHowToAddContacts, 1, itemCounter++, item7.getLevel(), false, false,
                false, 3);
        itemList.add(main6);
        // Only the answer to this question varies with reActive.
        String isMyInformationSafe = this.getString(StringRes.helpInformationSafe);
        ListRow item8 = new ListRow(isMyInformationSafe, 0, itemCounter++, -1, true, false, false, 0);
        items.add(item8);
        itemList.add(item8);
        String answerIsMyInformationSafe = "";
        if (!SuperPasswordUtils.isSuperPasswordProcessActive()) {

            if (reActive) {
                answerIsMyInformationSafe = this.getString(StringRes.helpInformationSafeAnswerReactive);
            } else {
                answerIsMyInformationSafe = this.getString(StringRes.helpInformationSafeAnswer);
            }
        } else {
            answerIsMyInformationSafe = this.getString(StringRes.helpInformationSafeAnswer);
        }
        ListRow main7 = new ListRow(answerIsMyInformationSafe, 1, itemCounter++, item8.getLevel(), false,
                false, false, 3);
        itemList.add(main7);
        // The data-reduction pair is added only when PackageUtil reports neither of the two app
        // variants checked here; without it the list has 16 rows.
        if (!PackageUtil.isSentryApp(this) && !PackageUtil.isSafetexApp(this)) {

            String howToReduceData = "";
            if (!SuperPasswordUtils.isSuperPasswordProcessActive()) {

                if (reActive) {
                    howToReduceData = this.getString(StringRes.helpReduceDataReactive);
                } else {
                    howToReduceData = this.getString(StringRes.helpReduceData);
                }
            } else {
                howToReduceData = this.getString(StringRes.helpReduceData);
            }
            ListRow item9 = new ListRow(howToReduceData, 0, itemCounter++, -1, true, false, false, 0);
            items.add(item9);
            itemList.add(item9);
            String answerHowToReduceData = "";
            // Three strings joined by newlines; only the question of this pair has a reactivation
            // variant.
            answerHowToReduceData = this.getString(StringRes.helpReduceDataAnswer) + "\n" + this.getString(StringRes.helpReduceDataAnswerMore) + "\n" + this.getString(StringRes.helpReduceDataAnswerLast);
            ListRow main9 = new ListRow(answerHowToReduceData, 1, itemCounter++, item9.getLevel(), false,
                    false, false, 301);
            itemList.add(main9);
        }
    }

    private void setupList() {
        // The adapter receives both lists, the reActive flag and the string
        // "FirstLoginHelpActivity".
        MessageListAdapter ListAdapter = new MessageListAdapter(items, itemList, this, reActive, "FirstLoginHelpActivity");
        // The click listener wraps the same adapter and is given the list view, so row taps go
        // through it.
        ItemClickListener itemlistner = new ItemClickListener(ListAdapter);
        itemlistner.setListView(listView);
        listView.setAdapter(ListAdapter);
        listView.setDivider(this.getResources().getDrawable(ResourceIds.listDivider));
        listView.setOnItemClickListener(itemlistner);
    }

    private void bindViews() {
        listView = (ListView) findViewById(ResourceIds2.helpList);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // ClickGuard.isFastClick drops rapid repeat taps on both buttons.
        if (!ClickGuard.isFastClick()) {
            intent = new Intent();
            if (v.getId() == ResourceIds2.backButton) {
                finish();
            } else if (v.getId() == ResourceIds2.helpIssueButton) {
                intent = new Intent();
                intent.setClass(this, IssueTypeActivity.class);
                intent.putExtra("issue_only_get_issueId", false);
                // Launches with request code 101 and issue_only_get_issueId set to false.
                this.startActivityForResult(intent, 101);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIdsGroupG.firstLoginHelpLayout);
        findViewById(ResourceIds2.helpIssueButton).setOnClickListener(this);
        findViewById(ResourceIds2.backButton).setOnClickListener(this);
        setTitleText(this.getString(StringRes.firstLoginHelpTitle));
        // bindViews must come before setupList, which uses listView, and buildItems must also come
        // before it so both lists are filled.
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
