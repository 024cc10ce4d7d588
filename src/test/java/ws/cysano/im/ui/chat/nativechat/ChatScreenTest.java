package ws.cysano.im.ui.chat.nativechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Environment;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;

import app.core2.AppSession;
import app.premium.FeatureGate;
import app.util.PhoneSmsUtil;
import start.StartTest;
import ws.cysano.im.JucoreAdp.MessengerJobsTest;
import ws.cysano.im.JucoreAdp.MessengerJobsTest.Peer;
import ws.cysano.im.R;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.service.CMCoreService;
import ws.cysano.im.ui.MainActivity;

/** The one-to-one chat screen, opened as the friend list's message button opens it, used by tapping. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"ws.cysano.im.JucoreAdp", "ws.cysano.im.ui.chat.sticker"}, // a sandbox of its own: the app's singletons start afresh
        shadows = ChatScreenTest.ManagedDialogs.class)
public class ChatScreenTest {

    /** Android hands showDialog's arguments to onCreateDialog(id, args); Robolectric's shadow calls onCreateDialog(id) alone. */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @RealObject
        Activity activity;

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            Dialog dialog = ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onCreateDialog",
                    ClassParameter.from(int.class, id), ClassParameter.from(Bundle.class, args));
            if (dialog != null) {
                dialog.show();
            }
            return dialog != null;
        }
    }

    /** The main screen that openChat opened the chat from. */
    static MainActivity main;

    /** The device's shared storage mounted, with room for what the chat keeps. */
    static void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getExternalFilesDir(null), 1000000, 500000, 500000);
    }

    /** Two users, and the chat with the friend open on the app user's side. */
    static ChatListViewActivity openChat(Peer[] peer) throws Exception {
        MainActivity main = ChatScreenTest.main = MessengerJobsTest.start("pass1234");
        MessengerJobsTest.register(main, "Alice", "pass1234");
        Peer bob = peer[0] = MessengerJobsTest.befriend();
        bindChat(main, String.valueOf(bob.userId));

        PhoneSmsUtil.openGroupChat(main, bob.userId);
        Intent intent = shadowOf(main).getNextStartedActivity();
        shown = Robolectric.buildActivity(ChatListViewActivity.class, intent).setup();
        ChatListViewActivity chat = shown.get();
        StartTest.settle(chat);
        return chat;
    }

    /** The system binds the chat with that id to the core's service as Android does: the service's own onBind. */
    public static void bindChat(Context from, String chat) {
        Intent bind = new Intent(from, CMCoreService.class).setAction("ws.cysano.im.JUCORESERVICE").setData(Uri.parse(chat));
        shadowOf((Application) RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName(from, CMCoreService.class), MessengerJobsTest.service.onBind(bind));
    }

    /** Opens the friend's chat as openChat does and sends the text, with which the friend gets the chat's key. */
    static ChatListViewActivity openKeyedChat(Peer[] peer, String text) throws Exception {
        ChatListViewActivity chat = openChat(peer);
        ((EditText) chat.findViewById(R.id.messages_input_edit)).setText(text);
        chat.findViewById(R.id.messages_chat_down_maintain_input_right_button1).performClick();
        assertEquals(text, peer[0].readText());
        return chat;
    }

    /** The chat openChat opened: Android stops it while another screen covers it and restarts it after. */
    static ActivityController<ChatListViewActivity> shown;

    @Test
    public void textsBothWaysShowInTheOpenChat() throws Exception {
        Peer[] peer = new Peer[1];
        ChatListViewActivity chat = openChat(peer);
        Peer bob = peer[0];

        ((EditText) chat.findViewById(R.id.messages_input_edit)).setText("hello bob");
        chat.findViewById(R.id.messages_chat_down_maintain_input_right_button1).performClick();
        assertEquals("hello bob", bob.readText());
        StartTest.settle(chat);
        assertEquals(1, chat.messageList.size());

        bob.sendText(AppSession.getInstance().getMyProfile().userId, "hello alice");
        MessengerJobsTest.await(() -> chat.messageList.size() == 2);
        assertEquals("hello alice", ((ChatGroupMessage) chat.messageList.get(1)).message);

        // a long press on the own text: copy, then delete, which recalls it from the friend too
        longPress(chat, R.id.message_right_layout);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("hello bob", clipboard.getText().toString());
        // edit (premium: the test's own purchase): the friend is sent the new text in place of the first
        FeatureGate.setFeature(true, chat, "PremiumPart1FeatursPurchase");
        FeatureGate.setFeature(true, chat, "PremiumPart2FeatursPurchase");
        longPress(chat, R.id.message_right_layout);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        ChatEditMsgActivity edit = Robolectric.buildActivity(ChatEditMsgActivity.class, shadowOf(chat).getNextStartedActivity()).setup().get();
        ((EditText) edit.findViewById(R.id.edit_msg_edittext)).setText("hello bobby");
        edit.findViewById(R.id.edit_msg_confirm).performClick();
        assertEquals("hello bobby", bob.readNext());
        assertEquals(String.valueOf(((ChatGroupMessage) chat.messageList.get(0)).jucoreMsgId), new JSONArray(
                new String(bob.last.msg.pUTF8_Meta, StandardCharsets.UTF_8).replace("\0", "")).getString(6));
        longPress(chat, R.id.message_right_layout);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        while (bob.received(12).msg.msgSubType != 9) { // the friend's side is told to delete it (read receipts come first)
        }
        MessengerJobsTest.await(() -> chat.messageList.size() == 1);

        sendGalleryPhoto(chat);
        MessengerJobsTest.await(() -> chat.messageList.size() == 2);
        assertEquals(2, ((ChatGroupMessage) chat.messageList.get(1)).messageType);
    }

    /** A photo from the gallery: the plus panel's photo tab, the picker's answer; the picked file. */
    static File sendGalleryPhoto(ChatListViewActivity chat) throws Exception {
        while (shadowOf(chat).getNextStartedActivityForResult() != null) { // the screens started so far
        }
        chat.findViewById(R.id.messages_chat_down_maintain_input_left_button1).performClick();
        StartTest.settle(chat);
        chat.findViewById(R.id.fifth_panel_layout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.grantButton).performClick(); // the app's word on the permission
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        File photo = new File(chat.getCacheDir(), "beach.jpg");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        return photo;
    }

    /** The last screen started so far, as the app's user sees it come up. */
    static Intent lastStarted(Activity from) {
        Intent last = null;
        for (Intent next; (next = shadowOf(from).getNextStartedActivity()) != null;) {
            last = next;
        }
        return last;
    }

    /** Lays the list out and long-presses the first bubble with that id. */
    static void longPress(ChatListViewActivity chat, int bubble) {
        assertTrue(layOut(chat).findViewById(bubble).performLongClick());
    }

    /** The chat's message list, laid out as the screen shows it. */
    public static View layOut(ChatListViewActivity chat) {
        View list = chat.findViewById(R.id.messages_chat_list_listview);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }
}
