/*
 * Sets backgrounds, visibility and text on the views of a voice message row in the chat list. Each
 * method sorts the message into one of three layouts: the user's own message (isSelf 1), a save
 * request (requestSaveFlag neither 0 nor 10), or an ordinary peer message, and touches only that
 * layout's views. The selected and speakerOn flags of ChatViewState decide which backgrounds and
 * buttons apply. A fileTimeDuration of 0 counts as no duration and swaps the seek bar for a
 * no-duration label.
 */
package app.chat.view;

import android.content.Context;
import android.view.View;

import app.chat.list.ChatItemViews;
import app.chat.list.ChatListAdapter;
import app.chat.support.DateUtils2;
import ws.cysano.im.R;

import ws.cysano.im.model.messages.ChatGroupMessage;

public abstract class ChatBubbleStyler {

    /**
     * A selected row only gets the selected background and the seek bar or label visibility, then
     * returns early, leaving progress, duration text and the read mark as they were. An unselected
     * row also resets the seek bar to 0 and writes the formatted duration.
     */
    public static void applyMessageStyle(ChatItemViews views,
                                          ChatViewState state,
                                          ChatGroupMessage  msg,
                                          Context           ctx) {
        if (state.selected) {
            if (1 == msg.isSelf) {
                views.selfBubble.setBackgroundResource(R.drawable.chat_text_item_from_background_selected);
                // A non-zero duration shows the seek bar and hides the no-duration label; 0 does
                // the reverse.
                if (0 != msg.fileTimeDuration) {
                    views.selfSeekBar.setVisibility(View.VISIBLE);
                    views.selfNoDurationText.setVisibility(View.GONE);
                } else {
                    views.selfSeekBar.setVisibility(View.GONE);
                    views.selfNoDurationText.setVisibility(View.VISIBLE);
                }
                views.selfDurationText.setVisibility(View.VISIBLE);
                return;
            } else if (0 != msg.requestSaveFlag && 10 != msg.requestSaveFlag) {
                views.saveRequestBubble.setBackgroundResource(R.drawable.chat_text_item_from_background_selected);
                if (0 != msg.fileTimeDuration) {
                    views.saveRequestSeekBar.setVisibility(View.VISIBLE);
                } else {
                    views.saveRequestSeekBar.setVisibility(View.GONE);
                }
                views.saveRequestDurationText.setVisibility(View.VISIBLE);
                return;
            } else {
                views.peerBubble.setBackgroundResource(R.drawable.chat_text_item_to_background_selected);
                if (0 != msg.fileTimeDuration) {
                    views.peerSeekBar.setVisibility(View.VISIBLE);
                    views.peerNoDurationText.setVisibility(View.GONE);
                } else {
                    views.peerSeekBar.setVisibility(View.GONE);
                    views.peerNoDurationText.setVisibility(View.VISIBLE);
                }
                views.peerDurationText.setVisibility(View.VISIBLE);
                return;
            }
        }

        if (1 == msg.isSelf) {
            views.selfBubble.setBackgroundResource(R.drawable.chat_text_item_from_background);

            if (0 != msg.fileTimeDuration) {
                views.selfNoDurationText.setVisibility(View.GONE);
                views.selfSeekBar.setVisibility(View.VISIBLE);
                views.selfSeekBar.setProgress(0);
            } else {
                views.selfNoDurationText.setVisibility(View.VISIBLE);
                views.selfSeekBar.setVisibility(View.GONE);
                views.selfSeekBar.setProgress(0);
            }

            views.selfDurationText.setVisibility(View.VISIBLE);
            // Own and save-request durations go to formatDuration unscaled; only peer messages of
            // type 104 are scaled below.
            views.selfDurationText.setText(DateUtils2.formatDuration((int) msg.fileTimeDuration));

            // The read mark is set visible for isReadedFlag 3; other values leave its visibility
            // unchanged.
            if (3 == msg.isReadedFlag) {
                views.selfReadMark.setVisibility(View.VISIBLE);
            }
        } else if (0 != msg.requestSaveFlag && 10 != msg.requestSaveFlag) {
            views.saveRequestBubble.setBackgroundResource(R.drawable.chat_text_item_from_background);

            if (0 != msg.fileTimeDuration) {
                views.saveRequestSeekBar.setVisibility(View.VISIBLE);
                views.saveRequestSeekBar.setProgress(0);
            } else {
                views.saveRequestSeekBar.setVisibility(View.GONE);
                views.saveRequestSeekBar.setProgress(0);
            }

            views.saveRequestDurationText.setVisibility(View.VISIBLE);
            views.saveRequestDurationText.setText(DateUtils2.formatDuration((int) msg.fileTimeDuration));
        } else {
            // Unselected peer rows use the from_backgrounds drawable, not the from_background one
            // that own and save-request rows use.
            views.peerBubble.setBackgroundResource(R.drawable.chat_text_item_from_backgrounds);

            if (0 != msg.fileTimeDuration) {
                views.peerSeekBar.setVisibility(View.VISIBLE);
                views.peerSeekBar.setProgress(0);
                views.peerNoDurationText.setVisibility(View.GONE);
            } else {
                views.peerSeekBar.setVisibility(View.GONE);
                views.peerSeekBar.setProgress(0);
                views.peerNoDurationText.setVisibility(View.VISIBLE);
            }

            views.peerDurationText.setVisibility(View.VISIBLE);

            if (104 == msg.messageType) {
                // Type 104 durations are multiplied by 1000 before formatting, e.g. 7 becomes
                // 7000; the cast to int applies before the multiplication, so the product is
                // computed in int.
                views.peerDurationText.setText(DateUtils2.formatDuration((int) msg.fileTimeDuration * 1000));
            } else {
                views.peerDurationText.setText(DateUtils2.formatDuration((int) msg.fileTimeDuration));
            }

            // A peer message with isReadedFlag -2 gets the unread hint from ChatListAdapter.
            if (-2 == msg.isReadedFlag) {
                ChatListAdapter.showUnreadHint(msg, views, ctx);
            }
        }
    }

    /**
     * Changes only the speaker button background: green when speakerOn is set, the default circle
     * otherwise. Own messages use the self button; save-request and peer messages both use the
     * peer button.
     */
    public static void applyBubbleColor(ChatItemViews views,
                                         ChatViewState state,
                                         ChatGroupMessage  msg,
                                         Context           ctx) {
        if (1 == msg.isSelf) {
            if (state.speakerOn) {
                views.selfSpeakerButton.setBackgroundResource(R.drawable.green_bubble);
            } else {
                views.selfSpeakerButton.setBackgroundResource(R.drawable.ic_bubble_default_circle_solid);
            }
            return;
        }

        if (state.speakerOn) {
            views.peerSpeakerButton.setBackgroundResource(R.drawable.green_bubble);
        } else {
            views.peerSpeakerButton.setBackgroundResource(R.drawable.ic_bubble_default_circle_solid);
        }
    }

    /**
     * Like applyMessageStyle, but it also shows the speaker button on selected rows and hides it
     * on unselected ones, and sets no text. The own-message layout always shows the seek bar here,
     * whatever fileTimeDuration is, while the other two layouts still choose by duration.
     */
    public static void applyVisibilityStyle(ChatItemViews views,
                                             ChatViewState state,
                                             ChatGroupMessage  msg,
                                             Context           ctx) {
        if (state.selected) {
            if (1 == msg.isSelf) {
                views.selfBubble.setBackgroundResource(R.drawable.chat_text_item_from_background_selected);
                views.selfSeekBar.setVisibility(View.VISIBLE);
                views.selfNoDurationText.setVisibility(View.GONE);
                views.selfDurationText.setVisibility(View.VISIBLE);
                views.selfSpeakerButton.setVisibility(View.VISIBLE);
                // Selection hides the read mark; the unselected branch below shows it again only
                // for isReadedFlag 3.
                views.selfReadMark.setVisibility(View.GONE);
            } else if (0 != msg.requestSaveFlag && 10 != msg.requestSaveFlag) {
                views.saveRequestBubble.setBackgroundResource(R.drawable.chat_text_item_from_background_selected);
                if (0 != msg.fileTimeDuration) {
                    views.saveRequestSeekBar.setVisibility(View.VISIBLE);
                } else {
                    views.saveRequestSeekBar.setVisibility(View.GONE);
                }
                views.saveRequestDurationText.setVisibility(View.VISIBLE);
            } else {
                views.peerBubble.setBackgroundResource(R.drawable.chat_text_item_to_background_selected);
                if (0 != msg.fileTimeDuration) {
                    views.peerSeekBar.setVisibility(View.VISIBLE);
                    views.peerNoDurationText.setVisibility(View.GONE);
                } else {
                    views.peerSeekBar.setVisibility(View.GONE);
                    views.peerNoDurationText.setVisibility(View.VISIBLE);
                }
                views.peerDurationText.setVisibility(View.VISIBLE);
                views.peerSpeakerButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (1 == msg.isSelf) {
                views.selfBubble.setBackgroundResource(R.drawable.chat_text_item_from_background);
                views.selfSeekBar.setVisibility(View.VISIBLE);
                views.selfNoDurationText.setVisibility(View.GONE);
                views.selfDurationText.setVisibility(View.VISIBLE);
                views.selfSpeakerButton.setVisibility(View.GONE);
                if (3 == msg.isReadedFlag) {
                    views.selfReadMark.setVisibility(View.VISIBLE);
                }
            } else if (0 != msg.requestSaveFlag && 10 != msg.requestSaveFlag) {
                views.saveRequestBubble.setBackgroundResource(R.drawable.chat_text_item_from_background);
                if (0 != msg.fileTimeDuration) {
                    views.saveRequestSeekBar.setVisibility(View.VISIBLE);
                } else {
                    views.saveRequestSeekBar.setVisibility(View.GONE);
                }
                views.saveRequestDurationText.setVisibility(View.VISIBLE);
            } else {
                views.peerBubble.setBackgroundResource(R.drawable.chat_text_item_from_backgrounds);
                if (0 != msg.fileTimeDuration) {
                    views.peerSeekBar.setVisibility(View.VISIBLE);
                    views.peerNoDurationText.setVisibility(View.GONE);
                } else {
                    views.peerSeekBar.setVisibility(View.GONE);
                    views.peerNoDurationText.setVisibility(View.VISIBLE);
                }
                views.peerDurationText.setVisibility(View.VISIBLE);
                views.peerSpeakerButton.setVisibility(View.GONE);

                // As in applyMessageStyle, a peer message with isReadedFlag -2 gets the unread
                // hint, but only when the row is not selected.
                if (-2 == msg.isReadedFlag) {
                    ChatListAdapter.showUnreadHint(msg, views, ctx);
                }
            }
        }
    }

    /**
     * Acts only on selected rows and only sets the speaker button: green when a wired headset is
     * plugged in, the default circle otherwise, and visible in both cases. It asks AudioManager on
     * each call rather than reading the cached AudioRouteHelper.wiredHeadsetOn.
     */
    public static void applyBubbleTint(ChatItemViews views,
                                  ChatViewState state,
                                  ChatGroupMessage  msg,
                                  Context           ctx) {
        boolean headphones = AudioRouteHelper.isWiredHeadsetOn(ctx);

        if (state.selected) {
            if (1 == msg.isSelf) {
                if (headphones) {
                    views.selfSpeakerButton.setVisibility(View.VISIBLE);
                    views.selfSpeakerButton.setBackgroundResource(R.drawable.green_bubble);
                } else {
                    views.selfSpeakerButton.setVisibility(View.VISIBLE);
                    views.selfSpeakerButton.setBackgroundResource(R.drawable.ic_bubble_default_circle_solid);
                }
            } else if (0 == msg.requestSaveFlag || 10 == msg.requestSaveFlag) {
                if (headphones) {
                    views.peerSpeakerButton.setVisibility(View.VISIBLE);
                    views.peerSpeakerButton.setBackgroundResource(R.drawable.green_bubble);
                } else {
                    views.peerSpeakerButton.setVisibility(View.VISIBLE);
                    views.peerSpeakerButton.setBackgroundResource(R.drawable.ic_bubble_default_circle_solid);
                }
            }
        }
    }
}
