/*
 * Styles the chat toolbar's square buttons and records each button's mode in its view tag, so
 * later code can read the tag to learn which face a button shows. Every apply method sizes the
 * button to the same emoji_view_height square, and its boolean picks between a default face and
 * the shared "by text" face tagged MSG_TYPE_TEXT. The restore methods read those tags and return
 * only buttons in MSG_TYPE_TEXT mode to their default face, so an apply method must have tagged
 * each button first.
 */
package app.chat.toolbar;

import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.resources.DimenRes;
import app.resources.ResourceIds;

import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;

public abstract class ButtonStyler {

    /**
     * Resets the pair to default faces: the speech button through the primary style and the text
     * button through the send style, each only while its tag is MSG_TYPE_TEXT, so a button already
     * in default mode is left alone.
     */
    public static void restoreButtonPair(Button speechButton, Button textButton, TextView textView, int chatLevel, ChatListViewActivity activity) {
        if (((Integer) speechButton.getTag()) == ChatListViewActivity.MSG_TYPE_TEXT) {
            applyPrimaryStyle(speechButton, true, activity);
        }
        if (((Integer) textButton.getTag()) == ChatListViewActivity.MSG_TYPE_TEXT) {
            applySendStyle(textButton, true, textView, chatLevel, activity);
        }
    }

    /**
     * Same reset with the roles crossed: position2 gets the primary style, position1 the secondary
     * one, and no send-button logic is involved.
     */
    public static void restoreButtonPairReversed(Button position1, Button position2, ChatListViewActivity activity) {
        if (((Integer) position2.getTag()) == ChatListViewActivity.MSG_TYPE_TEXT) {
            applyPrimaryStyle(position2, true, activity);
        }
        if (((Integer) position1.getTag()) == ChatListViewActivity.MSG_TYPE_TEXT) {
            applySecondaryStyle(position1, true, activity);
        }
    }

    /**
     * Variant for an attach/send pair: the attach button returns to the secondary face, and the
     * send button to the send face, whose result then depends on the text and chatLevel.
     */
    public static void restoreButtonPairAlt(Button attachButton, Button sendButton, TextView textView, int chatLevel, ChatListViewActivity activity) {
        if (((Integer) attachButton.getTag()) == ChatListViewActivity.MSG_TYPE_TEXT) {
            applySecondaryStyle(attachButton, true, activity);
        }
        if (((Integer) sendButton.getTag()) == ChatListViewActivity.MSG_TYPE_TEXT) {
            applySendStyle(sendButton, true, textView, chatLevel, activity);
        }
    }

    /**
     * True shows the voice selector and tags MSG_TYPE_IMAGE; false shows the "by text" selector
     * and tags MSG_TYPE_TEXT, the tag the restore methods look for. Both branches build identical
     * params, so only background and tag differ.
     */
    public static void applyPrimaryStyle(Button button, boolean defaultState, ChatListViewActivity activity) {
        int size = activity.getResources().getDimensionPixelSize(DimenRes.emoji_view_height);
        LinearLayout.LayoutParams params;
        if (defaultState) {
            button.setBackgroundResource(ResourceIds.selector_toolbar_input_talk_by_voice);
            params = new LinearLayout.LayoutParams(size, size);
            button.setTag(ChatListViewActivity.MSG_TYPE_IMAGE);
        } else {
            button.setBackgroundResource(ResourceIds.selector_toolbar_input_by_text);
            params = new LinearLayout.LayoutParams(size, size);
            button.setTag(ChatListViewActivity.MSG_TYPE_TEXT);
        }
        button.setLayoutParams(params);
    }

    /**
     * Mirrors applyPrimaryStyle with the call selector as its default face; the non-default face
     * and both tags are the same.
     */
    public static void applySecondaryStyle(Button button, boolean defaultState, ChatListViewActivity activity) {
        int size = activity.getResources().getDimensionPixelSize(DimenRes.emoji_view_height);
        LinearLayout.LayoutParams params;
        if (defaultState) {
            button.setBackgroundResource(ResourceIds.selector_toolbar_input_call);
            params = new LinearLayout.LayoutParams(size, size);
            button.setTag(ChatListViewActivity.MSG_TYPE_IMAGE);
        } else {
            button.setBackgroundResource(ResourceIds.selector_toolbar_input_by_text);
            params = new LinearLayout.LayoutParams(size, size);
            button.setTag(ChatListViewActivity.MSG_TYPE_TEXT);
        }
        button.setLayoutParams(params);
    }

    /**
     * With empty text and a chatLevel other than 9 or 10, the default state is the "more" button,
     * tagged MSG_TYPE_IMAGE. Otherwise it is a send button tagged MSG_TYPE_AUDIO and clickable
     * only when text is present.
     */
    public static void applySendStyle(Button button, boolean defaultState, TextView textView, int chatLevel, ChatListViewActivity activity) {
        int size = activity.getResources().getDimensionPixelSize(DimenRes.emoji_view_height);
        LinearLayout.LayoutParams params;
        if (defaultState) {
            // Example: empty text with chatLevel 0 lands here, while the same empty text with
            // chatLevel 9 or 10 falls through to the unclickable send face.
            if (textView != null && "".equals(textView.getText().toString()) && 10 != chatLevel && 9 != chatLevel) {
                button.setBackgroundResource(ResourceIds.selector_toolbar_input_more);
                button.setClickable(true);
                params = new LinearLayout.LayoutParams(size, size);
                button.setTag(ChatListViewActivity.MSG_TYPE_IMAGE);
            } else {
                // A null textView fails both empty-text checks and ends with the clickable send
                // face.
                if (textView != null && "".equals(textView.getText().toString())) {
                    button.setBackgroundResource(ResourceIds.selector_toolbar_input_send_unclick);
                    button.setClickable(false);
                } else {
                    button.setBackgroundResource(ResourceIds.selector_toolbar_input_send);
                    button.setClickable(true);
                }
                params = new LinearLayout.LayoutParams(size, size);
                button.setTag(ChatListViewActivity.MSG_TYPE_AUDIO);
            }
        } else {
            // The non-default branch always sets clickable again, undoing an earlier
            // setClickable(false).
            button.setBackgroundResource(ResourceIds.selector_toolbar_input_by_text);
            button.setClickable(true);
            params = new LinearLayout.LayoutParams(size, size);
            button.setTag(ChatListViewActivity.MSG_TYPE_TEXT);
        }
        button.setLayoutParams(params);
    }

    /**
     * Gives the same unclickable send face as the empty-text branch above, but keeps the tag and
     * layout params as they were, so a later restore reads whatever tag the button had before.
     */
    public static void disableButton(Button button, int chatLevel, ChatListViewActivity activity) {
        button.setClickable(false);
        button.setBackgroundResource(ResourceIds.selector_toolbar_input_send_unclick);
    }
}
