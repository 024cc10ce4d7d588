/*
 * Shows server-sent secretary messages in a SecretaryDialog and turns the dialog button into an
 * in-app action. handleIntent runs once from onCreate and reads the "from" extra. For "push" it
 * shows the raw pushContent text. For "pushAfterLogin" it takes the first of a sorted list of
 * PushItem objects, deletes it on the server, and shows either a link dialog or a localized push
 * dialog based on its schema type. Unusable input finishes the activity at once, and each button
 * path ends in finish. The inAppLink field is set by buildLinkedText and read later by the link
 * dialog's button.
 */
package ws.cysano.im.ui.chat.secretary;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.Window;

import java.util.ArrayList;
import java.util.Collections;

import app.alerts.PremiumCloudFlow;
import app.chat.support.ChatNotifier;
import push.PushItem;
import app.resources.ResourceIds3;
import app.resources.ResourceIdsGroupG;
import app.secretary.SecretaryDialog;
import app.util.FileUtils;
import app.util.StringHelper;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.ui.applockmanager.AppLockManagerActivity;
import ws.cysano.im.ui.others.UpgradeFormalVersionActivity;
import ws.cysano.im.ui.view.BaseActivity;

public class ServerSecretaryActivity extends BaseActivity {

    public String pushContent;
    public String from;
    public ArrayList messages;
    public String inAppLink;


    public void dismiss() {
        finish();
    }

    /**
     * Clickable span for the linked part of the text. A tap runs the same handleClickAction as the
     * dialog button, with the span's own action and link text.
     */
    public class InAppLinkSpan extends ClickableSpan implements View.OnClickListener {
        public String action;
        public String linkText;

        public InAppLinkSpan(String action, String linkText) {
            this.action = action;
            this.linkText = linkText;
        }

        @Override
        public void onClick(View v) {
            handleClickAction(action, linkText);
        }
    }

    private void handleIntent() {
        Intent intent = getIntent();
        from = intent.getStringExtra("from");
        if ("push".equals(from)) {
            pushContent = intent.getStringExtra("pushContent");
        } else if ("pushAfterLogin".equals(from)) {
            // Sorting uses the elements' natural ordering, so they must be Comparable; only the
            // element that ends up first is used below.
            messages = (ArrayList) intent.getSerializableExtra("list");
            if (messages != null) {
                Collections.sort(messages);
            }
        }

        if ("push".equals(from)) {
            if (!StringHelper.isEmpty(pushContent)) {
                showPushContentDialog();
            } else {
                finish();
            }
        } else if ("pushAfterLogin".equals(from)) {
            // With nothing to show, the activity closes at once, as it does for an empty
            // pushContent or an unknown schema type.
            if (messages == null || messages.isEmpty()) {
                finish();
                return;
            }

            // The first item is deleted on the server before its schema type is checked, so it is
            // removed even when no dialog follows.
            PushItem item = (PushItem) messages.get(0);
            //delete message from server
            Jucore.getInstance().getMessageInstance().DelWebOfflineMessageByID(0, 0, item.getMsgId(), true);

            // For schema type 1, the item's link field is passed as the action code and its title
            // as the text holding the inapplink markup.
            if (item.getSchemaType() == 1) {
                showLinkDialog(item.getLink(), item.getTitle());
            } else if (item.getSchemaType() == 2) {
                showPushDialog(item);
            } else {
                finish();
            }
        }
    }

    public final void handleClickAction(String action, String linkText) {
        // Action codes: "20" opens linkText as a URL, "21" opens the upgrade screen, "22" the
        // premium screen and "23" the app lock manager. Any other code only closes the activity.
        if ("20".equals(action)) {
            if (!StringHelper.isEmpty(linkText)) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(linkText));
                    // The stock browser component is tried first. If starting it throws, a plain
                    // ACTION_VIEW lets the system pick a viewer, and a second failure is ignored.
                    intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
                    startActivity(intent);
                } catch (Exception e) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(linkText)));
                    } catch (Exception ignored) {
                    }
                }
            }

            finish();
        } else if ("21".equals(action)) {
            startActivity(new Intent(this, UpgradeFormalVersionActivity.class));
            finish();
        } else if ("22".equals(action)) {
            PremiumCloudFlow.getInstance().openPremiumScreen(this);
            finish();
        } else if ("23".equals(action)) {
            startActivity(new Intent(this, AppLockManagerActivity.class));
            finish();
        } else {
            finish();
        }
    }

    public final SpannableStringBuilder buildLinkedText(String text, String action) {
        SpannableStringBuilder ret = new SpannableStringBuilder();
        if (StringHelper.isEmpty(text)) {
            return ret;
        }

        // Only the first pair of tags is used. Example: "Tap <inapplink>here</inapplink> now"
        // gives start 4 and end 19. Skipping the 11 characters of the opening tag yields "here",
        // and skipping the 12 of the closing tag from 19 leaves " now".
        int start = text.indexOf("<inapplink>");
        int end = text.indexOf("</inapplink>");

        // Text lacking either tag yields an empty builder, which showLinkDialog treats as nothing
        // to show.
        if (-1 == start || -1 == end) {
            return ret;
        }

        ret.append(text.substring(0, start));
        // Kept in the field because the dialog button in showLinkDialog reads it later as the link
        // text.
        inAppLink = text.substring(start + 11, end);
        SpannableString styledAutoLink = new SpannableString(inAppLink);
        int len = styledAutoLink.length();
        styledAutoLink.setSpan(new InAppLinkSpan(action, inAppLink), 0, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ret.append(styledAutoLink);
        ret.append(text.substring(end + 12));
        return ret;
    }

    public final void runSecretaryUpdate() {
        // Plays the default ringtone; a failure is printed and swallowed so the dialog still
        // appears.
        ChatNotifier chatNotifier = new ChatNotifier();

        try {
            chatNotifier.playDefaultRingtone(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceIdsGroupG.activity_server_secretary);
        handleIntent();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public final void showLinkDialog(final String action, String text) {
        SpannableStringBuilder linkText = buildLinkedText(text, action);
        if (linkText.length() == 0) {
            finish();
            return;
        }

        runSecretaryUpdate();

        SecretaryDialog dialog = new SecretaryDialog(ServerSecretaryActivity.this);
        dialog.setRichMessage(false, linkText);
        dialog.setButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleClickAction(action, inAppLink);
            }
        });
        dialog.show();
    }

    public final void showPushDialog(final PushItem item) {
        String locKey = item.getPushLocKey();
        String pushText = "";
        final String link = item.getLink();
        // Only loc keys p2, p3 and p4 have texts. Any other key leaves pushText empty, and the
        // activity finishes without a dialog.
        if ("p2".equals(locKey)) {
            pushText = getResources().getString(ResourceIds3.push_text_p2);
        } else if ("p3".equals(locKey)) {
            pushText = getResources().getString(ResourceIds3.push_text_p3);
        } else if ("p4".equals(locKey)) {
            pushText = getResources().getString(ResourceIds3.push_text_p4);
        }

        if (!StringHelper.isEmpty(pushText)) {
            runSecretaryUpdate();

            SecretaryDialog dialog = new SecretaryDialog(ServerSecretaryActivity.this);
            dialog.setMessage(false, pushText);
            dialog.setButtonListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Here the item's link is the action code and the link text is empty, so
                    // action "20" opens nothing and just finishes.
                    handleClickAction(link, "");
                }
            });
            dialog.show();
        } else {
            finish();
        }
    }

    public final void showPushContentDialog() {
        runSecretaryUpdate();

        SecretaryDialog dialog = new SecretaryDialog(ServerSecretaryActivity.this);
        dialog.setMessage(false, pushContent);
        dialog.setButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FileUtils.setPushContentHandled(true);
                finish();
            }
        });
        dialog.show();
    }

}
