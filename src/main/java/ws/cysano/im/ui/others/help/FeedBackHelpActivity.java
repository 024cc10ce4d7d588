/*
 * Shows the help text for one feedback issue and lets the user go on to the feedback form.
 * onCreate binds the views, then loadIssue reads the issue id from the intent, takes the title
 * from ActionLabelResolver and passes the id to showContent, which builds the body from string
 * resources. For some issues, linkify turns a phrase in the body into a LinkClickSpan. Tapping
 * that span routes through ActivityRouter to a destination chosen by comparing the span's text
 * with the same resources. The right button forwards the incoming extras to FeedbackActivity.
 */
package ws.cysano.im.ui.others.help;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.gdpr.GdprUtils;
import resources.LayoutIds;
import resources.StringIds;
import resources.ViewIds;
import app.data.ActivityRouter;
import app.superpassword.SuperPasswordUtils;
import app.ui.ActionLabelResolver;
import app.util.ClickGuard;

import ws.cysano.im.ui.others.FeedbackActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class FeedBackHelpActivity extends BaseActivity implements View.OnClickListener {
    public TextView contentView;
    public TextView titleView;
    public int issueId;

    private void loadIssue() {
        Intent intent = getIntent();
        // A missing extra yields 0, which matches no case in showContent, so the body keeps
        // whatever the layout supplies.
        issueId = intent.getIntExtra("feedback_issue_id", 0);

        ActionLabelResolver resolver = new ActionLabelResolver();
        String title = resolver.getActionLabel(this, issueId);
        // This replaces the generic title set in bindViews, because onCreate runs bindViews before
        // loadIssue.
        titleView.setText(title);
        showContent(issueId);
    }

    private void bindViews() {
        contentView = (TextView) findViewById(ViewIds.feedback_help_content);
        titleView = (TextView) findViewById(ViewIds.feedback_help_title);
        findViewById(ViewIds.back_btn).setOnClickListener(this);
        findViewById(ViewIds.right_button).setOnClickListener(this);
        titleView.setText(StringIds.feedback_help_title);
    }

    public final void linkify(String pattern_str, Spannable spanText) {

        // The resource string is compiled as a regular expression, so characters such as a dot or
        // a parenthesis in it act as regex syntax rather than as literal text.
        Pattern pattern = Pattern.compile(pattern_str);
        Matcher matcher = pattern.matcher(spanText.toString());
        // Only the first match is linked. If the phrase appears twice, the second occurrence stays
        // plain text, and no match leaves the text unchanged.
        if (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();
            String url = matcher.group();
            // The span keeps the matched text, and LinkClickSpan.onClick compares that text
            // against the link resources to pick a destination.
            LinkClickSpan span = new LinkClickSpan(url);

            spanText.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Shows the help text for the given issue id and makes its action phrases clickable.
     *
     * @param intExtra issue id
     */
    public final void showContent(int intExtra) {
        Spannable spannable = null;
        String tmp;
        // Ids without a case, such as 0 or anything below 4 or above 13, leave spannable null, so
        // the content view is not touched.
        switch (intExtra) {
            case 4:
                spannable = new SpannableString(getString(StringIds.feedback_issue4_text)
                        + "\n\n" + getString(StringIds.feedback_issue4_text_more));
                break;
            case 5:
                spannable = new SpannableString(getString(StringIds.feedback_issue5_text));
                String link1String = getString(StringIds.feedback_issue5_link1);
                String link2String = getString(StringIds.feedback_issue5_link2);
                linkify(link1String, spannable);
                linkify(link2String, spannable);
                break;
            case 6:
                spannable = new SpannableString(getString(StringIds.feedback_issue6_text));
                String link3String = getString(StringIds.feedback_issue6_link);
                linkify(link3String, spannable);
                break;
            case 7:
                spannable = new SpannableString(getString(StringIds.feedback_issue7_text));
                break;
            case 8:
                spannable = new SpannableString(getString(StringIds.feedback_issue8_text));
                break;
            case 9:
                spannable = new SpannableString(getString(StringIds.feedback_issue9_text));
                break;
            case 10:
                // Issue 10 picks one of two texts depending on whether the super password process
                // is active, and both texts get the same link.
                if (SuperPasswordUtils.isSuperPasswordProcessActive()) {
                    spannable = new SpannableString(
                            getString(StringIds.feedback_issue10_text_active)
                    );
                } else {
                    spannable = new SpannableString(
                            getString(StringIds.feedback_issue10_text)
                    );
                }
                String link6String = getString(StringIds.feedback_issue10_link);
                linkify(link6String, spannable);
                break;
            case 11:
                // The GdprUtils value is prepended to the issue text with no separator between
                // them.
                tmp = GdprUtils.getSecondValue(this)
                        + getString(StringIds.feedback_issue11_text);
                spannable = new SpannableString(tmp);
                break;
            case 12:
                spannable = new SpannableString(getString(StringIds.feedback_issue12_text));
                break;
            case 13:
                spannable = new SpannableString(getString(StringIds.feedback_issue13_text));
                break;
        }
        if (spannable != null) {
            contentView.setText(spannable);
            // A TextView only delivers ClickableSpan taps when it uses LinkMovementMethod. Without
            // this line the links would be drawn but would not respond.
            contentView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * An inner class, so onClick can read string resources and pass the enclosing activity to
     * ActivityRouter. Issue 5's second link and issue 6's link both lead to destination 2, and
     * text that matches none of the four resources does nothing.
     */
    public class LinkClickSpan extends ClickableSpan implements View.OnClickListener {
        public String text;

        public LinkClickSpan(String str) {
            this.text = str;
        }

        @Override
        public void onClick(View v) {
            if (text.equals(getString(StringIds.feedback_issue5_link1))) {
                new ActivityRouter().navigate(FeedBackHelpActivity.this, 1, "");
            } else if (text.equals(getString(StringIds.feedback_issue5_link2))) {
                new ActivityRouter().navigate(FeedBackHelpActivity.this, 2, "");
            } else if (text.equals(getString(StringIds.feedback_issue6_link))) {
                new ActivityRouter().navigate(FeedBackHelpActivity.this, 2, "");
            } else if (text.equals(getString(StringIds.feedback_issue10_link))) {
                new ActivityRouter().navigate(FeedBackHelpActivity.this, 3, "");
            }
        }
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
            // Copying the incoming extras passes feedback_issue_id on to FeedbackActivity.
            // onActivityResult only delegates to the superclass for request 101.
            intent.putExtras(getIntent());
            intent.setClass(this, FeedbackActivity.class);
            startActivityForResult(intent, 101);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.activity_feedback_help);
        bindViews();
        loadIssue();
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
