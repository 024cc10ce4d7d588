package ws.cysano.im.ui.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.json.JSONArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.circle.Circle;
import app.core2.AppSession;
import app.db2.CircleMemberDao;
import app.friends.ContactFragment;
import app.friends.GroupListFragment;
import start.StartTest;
import ws.cysano.im.JucoreAdp.MessengerJobsTest;
import ws.cysano.im.JucoreAdp.MessengerJobsTest.Peer;
import ws.cysano.im.JucoreAdp.Types.DataStructs.AddGroupCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.AddGroupResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.GroupContact;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingGroupMessage;
import ws.cysano.im.R;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.chat.nativechat.ChatScreenTest;
import ws.cysano.im.ui.others.CropPictureActivity;
import ws.cysano.im.ui.user.AddPortraitActivity;
import ws.cysano.im.ui.view.swipeListView.SwipeMenuLayout;

/**
 * The group screens from the start, by taps, with two friends on the server replacement: the groups
 * tab's create entry, a name, the friends picked, the details; rename, remove a friend, add the
 * friend again; a text in the group's chat; a friend's group's notices in words; leave that group; delete the own group.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"ws.cysano.im.JucoreAdp", "ws.cysano.im.ui.group"}) // a sandbox of its own: the app's singletons start afresh
public class GroupScreensTest {

    /** The screens opened here, to pause one while the next is in front, as Android does. */
    public static final Map<Activity, ActivityController<? extends Activity>> screens = new HashMap<>();

    /** A tap, a little after the last one (the screens drop taps within a second of another). */
    public static void tap(View view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The intent of the screen of that type that the one before started. */
    public static Intent started(Activity from, Class<? extends Activity> type) throws InterruptedException {
        Intent[] intent = {null};
        MessengerJobsTest.await(() -> { // in real time: the server replacement answers on a thread of its own
            if (intent[0] == null || !type.getName().equals(intent[0].getComponent().getClassName())) {
                intent[0] = shadowOf(from).getNextStartedActivity();
            }
            return intent[0] != null && type.getName().equals(intent[0].getComponent().getClassName());
        });
        return intent[0];
    }

    /**
     * The screen that the one before started, opened with the intent it was started with (the
     * started screens are one queue for the app: others that the main screen started pass by).
     */
    public static <T extends Activity> T next(Activity from, Class<T> type) throws InterruptedException {
        Intent intent = started(from, type);
        if (screens.containsKey(from)) {
            screens.get(from).pause();
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        T screen = controller.get();
        screens.put(screen, controller);
        StartTest.settle(screen);
        return screen;
    }

    /**
     * Hands the finished screen's result back to the screen that started it. Android does both in
     * one step on the main thread, before any server can answer what the result sends; here the
     * screen comes to the front first, so that the stand-in server's quick answer finds its
     * callback registered.
     */
    public static void back(Activity from, Activity child) throws InterruptedException {
        MessengerJobsTest.await(child::isFinishing);
        if (screens.containsKey(from)) {
            screens.get(from).resume();
        }
        shadowOf(from).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list's row below its header, as the list shows it. */
    public static View row(ListView list, int position) {
        list.setSelection(list.getHeaderViewsCount() + position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list.getChildAt(list.getHeaderViewsCount() + position - list.getFirstVisiblePosition());
    }

    @Test
    public void makeRenameChangeTalkInLeaveAndDeleteGroups() throws Exception {
        Activity setup = MessengerJobsTest.register(MessengerJobsTest.start("pass1234"), "Alice", "pass1234");
        Peer peer = MessengerJobsTest.befriend();
        long bob = peer.userId;
        Peer carol = MessengerJobsTest.befriend("14155550123", "Carol"); // a second friend
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(setup).getNextStartedActivity()).setup().get();
        GroupListFragment groups = groups(main);

        GroupDetailActivity details = makeGroup(main, groups, "Team", 2);
        long groupId = details.circleId;
        assertTrue(groupId != 0);
        assertEquals(bob, CircleMemberDao.findMember(groupId, bob, details).userId);
        assertEquals(carol.userId, CircleMemberDao.findMember(groupId, carol.userId, details).userId);
        assertEquals("Team", details.textCircleName.getText().toString());
        assertEquals("3", details.textMemberCount.getText().toString());

        // rename through the manager screen
        tap(details.rowManager);
        GroupManagerActivity manager = next(details, GroupManagerActivity.class);
        tap(manager.findViewById(R.id.groupName));
        GroupNameEditActivity rename = next(manager, GroupNameEditActivity.class);
        rename.nameEditText.setText("Family");
        tap(rename.findViewById(R.id.tv_right));
        back(manager, rename);
        Circle circle = AppSession.getInstance().getFriendRequests().findCircle(groupId);
        assertEquals("Family", circle.name);
        assertEquals("Family", manager.nameView.getText().toString());
        tap(manager.findViewById(R.id.cancelButton));
        back(details, manager);
        assertEquals("Family", details.textCircleName.getText().toString());

        // remove the friend: the row's check opens its delete item
        tap(details.rowAddDelete);
        GroupAddDeleteMemberActivity members = next(details, GroupAddDeleteMemberActivity.class);
        View row = row(members.listView, 1); // a letter's header, then the friend
        tap(row.findViewById(R.id.contactCheck));
        tap(((ViewGroup) ((SwipeMenuLayout) row).getChildAt(1)).getChildAt(0));
        MessengerJobsTest.await(() -> CircleMemberDao.findMember(groupId, bob, members) == null);

        // add the friend again
        tap(members.findViewById(R.id.addMemberButton));
        GroupAddMemberActivity add = next(members, GroupAddMemberActivity.class);
        tap(row(add.contactListView, 0));
        tap(add.findViewById(R.id.confirmButton));
        MessengerJobsTest.await(() -> CircleMemberDao.findMember(groupId, bob, add) != null);
        back(members, add);
        tap(members.findViewById(R.id.backButton));
        back(details, members);
        assertEquals("3", details.textMemberCount.getText().toString());

        // the chat row opens the group's chat; a text sent there reaches every member
        ChatListViewActivity chat = openChat(details);
        ((EditText) chat.findViewById(R.id.messages_input_edit)).setText("hello team");
        tap(chat.findViewById(R.id.messages_chat_down_maintain_input_right_button1));
        assertEquals(groupId, peer.groupText().toGroupID);
        assertEquals(groupId, carol.groupText().toGroupID);
        assertEquals(1, chat.messageList.size());
        carol.sendGroupText(groupId, "hello alice");
        MessengerJobsTest.await(() -> chat.messageList.size() == 2);
        assertEquals("hello alice", ((ChatGroupMessage) chat.messageList.get(1)).message);
        screens.get(chat).pause();

        // leave a group that the friend made with the app's user in it: its row, quit, confirm
        long joined = friendsGroup(peer, carol.userId);
        // the group's notices in words that name its members: Bob added the user, took Carol in on a recommendation, she left
        byte[] accepted = (new JSONArray().put(joined).put(carol.userId).put(peer.name).put(bob).put(carol.publicUserId) + "\0").getBytes();
        peer.SendMsgToGroup(joined, 3, 769, peer.AllocMessageID(), 17, 49, 0, null, accepted.length, accepted); // as the owner's app tells the group
        MessengerJobsTest.await(() -> CircleMemberDao.findMember(joined, carol.userId, main) != null);
        byte[] left = (new JSONArray().put(joined).put(carol.userId) + "\0").getBytes();
        carol.SendMsgToGroup(joined, 3, 768, carol.AllocMessageID(), 17, 44, 0, null, left.length, left);
        GroupDetailActivity joinedDetails = openDetails(main, groups, joined);
        ChatListViewActivity joinedChat = openChat(joinedDetails);
        MessengerJobsTest.await(() -> notice(joinedChat, 1104, R.id.messageContent) != null);
        assertEquals(main.getString(R.string.circle_you_added, peer.name), notice(joinedChat, 1101, R.id.messageContent));
        assertEquals(main.getString(R.string.circle_recommend_accepted, peer.name, carol.name), notice(joinedChat, 1102, R.id.messageContent));
        assertEquals(main.getString(R.string.circle_member_exited, carol.name), notice(joinedChat, 1104, R.id.messageContent));
        joinedChat.finish();
        back(joinedDetails, joinedChat);
        tap(joinedDetails.buttonQuit);
        confirm(joinedDetails);
        MessengerJobsTest.await(joinedDetails::isFinishing);
        MessengerJobsTest.await(() -> position(groups, joined) == -1); // the list follows the server's answer
        IncomingGroupMessage exit;
        do { // the group told that the user left
            exit = (IncomingGroupMessage) peer.await("OnGroupMessageIn")[1];
        } while (exit.msg.msgSubType != 44);
        assertEquals(joined, exit.toGroupID);

        // delete the own group through its manager screen: the group goes, the members are told
        GroupDetailActivity ownDetails = openDetails(main, groups, groupId);
        tap(ownDetails.rowManager);
        GroupManagerActivity deleting = next(ownDetails, GroupManagerActivity.class);
        tap(deleting.findViewById(R.id.deleteButton));
        confirm(deleting);
        MessengerJobsTest.await(deleting::isFinishing);
        back(ownDetails, deleting);
        assertTrue(ownDetails.isFinishing());
        MessengerJobsTest.await(() -> position(groups, groupId) == -1); // the list follows the server's answer
        while (peer.received(17).msg.msgSubType != 40) { // the members told that the group is gone
        }
        while (carol.received(17).msg.msgSubType != 40) {
        }
    }

    /**
     * The group's photo from its manager screen, by taps: a picture from the album, cropped and
     * confirmed, becomes the group's icon in its colour; a second of another colour replaces it.
     * Then a member's, as his app's manager screen sends it (the picture, then the group told):
     * the groups list, laid out before, and the details show it; a second replaces it.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the crop is drawn from the screen: pixels only in the real graphics
    public void ownersAndMembersPicturesBecomeTheGroupsIcon() throws Exception {
        Activity setup = MessengerJobsTest.register(MessengerJobsTest.start("pass1234"), "Alice", "pass1234");
        Peer peer = MessengerJobsTest.befriend();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(setup).getNextStartedActivity()).setup().get();
        GroupListFragment groups = groups(main);
        GroupDetailActivity details = makeGroup(main, groups, "Team", 1);
        tap(details.rowManager);
        GroupManagerActivity manager = next(details, GroupManagerActivity.class);
        shadowOf(manager.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        for (int[] picture : new int[][] {{360, 240, 0xFF8000}, {200, 300, 0x0040FF}}) { // orange, then blue
            File file = new File(manager.getCacheDir(), Integer.toHexString(picture[2]) + ".jpg");
            ImageIO.write(solid(picture[0], picture[1], picture[2]), "jpg", file);
            tap(manager.findViewById(R.id.groupHeadImage));
            AddPortraitActivity picker = next(manager, AddPortraitActivity.class);
            ListView items = ShadowDialog.getLatestDialog().findViewById(R.id.list_view);
            items.performItemClick(items.getChildAt(1), 1, 1); // from the album
            back(manager, picker);
            shadowOf(manager).receiveResult(shadowOf(manager).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
            CropPictureActivity crop = next(manager, CropPictureActivity.class);
            tap(crop.findViewById(R.id.confirmButton));
            back(manager, crop);
            MessengerJobsTest.await(() -> !manager.loadingDialog.isShowing());
            assertColor(picture[2], AppSession.getInstance().getFriendRequests().findCircle(details.circleId).getIconBitmap());
            assertColor(picture[2], ((BitmapDrawable) manager.headImageView.getDrawable()).getBitmap());
        }
        long groupId = details.circleId;
        for (int rgb : new int[] {0x00FF00, 0x8000FF}) { // green, then purple
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(solid(100, 100, rgb), "png", png);
            peer.UpdateGroupHeadImg(0, 0, Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP), groupId);
            peer.await("OnUpdateGroupHeadImageResponse");
            byte[] meta = (new JSONArray().put(groupId) + "\0").getBytes();
            peer.SendMsgToGroup(groupId, 0, 768, peer.AllocMessageID(), 17, 39, 0, null, meta.length, meta); // as GroupManager.sendGroupQuery
            MessengerJobsTest.await(() -> {
                Drawable icon = ((ImageView) row(groups.listView, position(groups, groupId)).findViewById(R.id.circleIcon)).getDrawable();
                Bitmap shown = icon instanceof BitmapDrawable ? ((BitmapDrawable) icon).getBitmap() : null;
                return shown != null && shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2) == (0xFF000000 | rgb);
            });
            assertColor(rgb, AppSession.getInstance().getFriendRequests().findCircle(groupId).getIconBitmap());
            assertColor(rgb, ((BitmapDrawable) details.imageAvatar.getDrawable()).getBitmap());
        }
    }

    /** A picture of that size, all of that colour. */
    static BufferedImage solid(int width, int height, int rgb) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < width * height; i++) {
            image.setRGB(i % width, i / width, rgb);
        }
        return image;
    }

    /** The bitmap's centre is of that colour, give or take what JPEG makes of it. */
    static void assertColor(int rgb, Bitmap bitmap) {
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        for (int shift = 0; shift < 24; shift += 8) {
            assertTrue(Integer.toHexString(pixel), Math.abs((pixel >> shift & 0xFF) - (rgb >> shift & 0xFF)) < 16);
        }
    }

    /** A group that the friend makes with the app's user and the others in it, as his app tells the user: its id, once the app has it. */
    public static long friendsGroup(Peer owner, long... others) throws Exception {
        long alice = AppSession.getInstance().getMyProfile().userId;
        AddGroupCmd make = new AddGroupCmd();
        make.groupName = owner.name + "'s";
        make.userToAdd = new Vector<>();
        for (int i = 0; i <= others.length; i++) {
            make.userToAdd.add(new GroupContact());
            make.userToAdd.get(i).userID = i == 0 ? alice : others[i - 1];
        }
        owner.AddGroup(0, 0, make);
        long joined = ((AddGroupResponse) owner.await("OnAddGroupResponse")[3]).groupID;
        byte[] added = (new JSONArray().put(joined).put(new JSONArray()).put(new JSONArray().put(alice)) + "\0").getBytes();
        owner.SendMsgToUser(alice, 768, owner.AllocMessageID(), 17, 41, 0, null, added.length, added); // as the app tells those it adds
        MessengerJobsTest.await(() -> AppSession.getInstance().getFriendRequests().findCircle(joined) != null);
        return joined;
    }

    /** The words that the chat's row of the notice of that type shows in its view with that id, or null. */
    static String notice(ChatListViewActivity chat, int type, int id) {
        ViewGroup list = (ViewGroup) ChatScreenTest.layOut(chat);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(id);
            if (text != null && ((ChatGroupMessage) text.getTag()).messageType == type) {
                return text.getText().toString();
            }
        }
        return null;
    }

    /** The main screen's contacts tab, on its groups page. */
    public static GroupListFragment groups(MainActivity main) throws InterruptedException {
        main.viewPager.setCurrentItem(2, false);
        StartTest.settle(main);
        ContactFragment contacts = (ContactFragment) main.getSupportFragmentManager().getFragments().stream()
                .filter(ContactFragment.class::isInstance).findFirst().get();
        contacts.pager.setCurrentItem(2, false);
        StartTest.settle(main);
        return (GroupListFragment) contacts.pagerAdapter.thirdFragment;
    }

    /** A new group by taps: the create entry, its name, the first friends picked and done; its details. */
    public static GroupDetailActivity makeGroup(MainActivity main, GroupListFragment groups, String name, int friends) throws InterruptedException {
        tap(groups.createGroupLayout);
        GroupNewActivity create = next(main, GroupNewActivity.class);
        create.nameEdit.setText(name);
        tap(create.createButton);
        GroupAddMemberWhenCreateActivity pick = next(create, GroupAddMemberWhenCreateActivity.class);
        for (int i = 0; i < friends; i++) {
            tap(row(pick.listView, i));
        }
        tap(pick.findViewById(R.id.doneButton));
        back(create, pick);
        return next(create, GroupDetailActivity.class);
    }

    /** The details' chat row tapped: the group's chat, which the system binds to the core's service. */
    public static ChatListViewActivity openChat(GroupDetailActivity details) throws InterruptedException {
        ChatScreenTest.bindChat(details, String.valueOf(details.circleId));
        tap(details.findViewById(R.id.groupDetailChat));
        return next(details, ChatListViewActivity.class);
    }

    /** The group's row in the list tapped: its details. */
    static GroupDetailActivity openDetails(MainActivity main, GroupListFragment groups, long circleId) throws InterruptedException {
        int position = position(groups, circleId);
        View row = row(groups.listView, position);
        assertTrue(groups.listView.performItemClick(row, groups.listView.getHeaderViewsCount() + position, circleId));
        return next(main, GroupDetailActivity.class);
    }

    /** Where the list shows the group, or -1. */
    static int position(GroupListFragment groups, long circleId) {
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < groups.groupAdapter.getCount(); i++) {
            if (groups.groupAdapter.getItem(i).circleId == circleId) {
                return i;
            }
        }
        return -1;
    }

    /** The confirming dialog's first choice, handed back to the screen that asked. */
    static void confirm(Activity from) throws InterruptedException {
        GroupDeleteAcitivity confirm = next(from, GroupDeleteAcitivity.class);
        ListView choices = confirm.dialog.findViewById(R.id.list_view);
        shadowOf(Looper.getMainLooper()).idle();
        choices.performItemClick(choices.getChildAt(0), 0, 0);
        back(from, confirm);
    }
}
