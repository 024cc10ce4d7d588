package ws.cysano.im.ui.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static ws.cysano.im.ui.group.GroupScreensTest.next;
import static ws.cysano.im.ui.group.GroupScreensTest.row;
import static ws.cysano.im.ui.group.GroupScreensTest.tap;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.circle.groupmsg.CircleMemberRecord;
import app.core2.AppSession;
import app.db2.CircleMemberDao;
import app.db2.GroupRecommendDao;
import app.resources.ResourceIds2;
import ws.cysano.im.JucoreAdp.MessengerJobsTest;
import ws.cysano.im.JucoreAdp.MessengerJobsTest.Peer;
import ws.cysano.im.JucoreAdp.Types.DataStructs.FriendPresence;
import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;
import ws.cysano.im.JucoreAdp.Types.DataStructs.QueryFriendPresenceResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UserProfileInfo;
import ws.cysano.im.R;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.chat.nativechat.ChatScreenTest;

/**
 * A member recommends contacts of his to the group's owner: the owner's open group chat shows the
 * request's notice; tapped, it lists the requests. Accepting one whose key came with it adds the
 * user at once; one without asks the member, whose answer adds the user. The notice names the recommending member.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"ws.cysano.im.JucoreAdp", "app.circle.groupmsg"}) // a sandbox of its own: the app's singletons start afresh
public class GroupRequestNoticeTest {

    @Test
    public void recommendationNoticeOpensTheRequestsWhereAcceptingAddsTheUsers() throws Exception {
        Activity setup = MessengerJobsTest.register(MessengerJobsTest.start("pass1234"), "Alice", "pass1234");
        Peer bob = MessengerJobsTest.befriend();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(setup).getNextStartedActivity()).setup().get();
        GroupDetailActivity details = GroupScreensTest.makeGroup(main, GroupScreensTest.groups(main), "Team", 1);
        long groupId = details.circleId;
        ChatListViewActivity chat = GroupScreensTest.openChat(details);

        // Bob recommends his contacts: Carol without her key, Dave with his
        Peer carol = recommend(bob, groupId, "14155550123", "Carol", false);
        MessengerJobsTest.await(() -> chat.messageList.size() == 1);
        assertEquals(chat.getString(R.string.circle_member_recommended, bob.name, String.valueOf(carol.publicUserId)),
                GroupScreensTest.notice(chat, 1103, ResourceIds2.noticeText)); // Bob by name; Carol, no friend nor member yet, by her id
        Peer dave = recommend(bob, groupId, "14155550124", "Dave", true);
        MessengerJobsTest.await(() -> chat.messageList.size() == 2);

        // the notice tapped: the group's requests, by name
        tap(ChatScreenTest.layOut(chat).findViewById(ResourceIds2.noticeText));
        GroupRequestActivity requests = next(chat, GroupRequestActivity.class);
        assertEquals(groupId, requests.circleId);
        MessengerJobsTest.await(() -> requests.requestListView.getCount() == 2 && action(requests, "Dave") != null);

        // Dave, whose key came along, is added at once and gets the group's key
        tap(action(requests, "Dave"));
        MessengerJobsTest.await(() -> CircleMemberDao.findMember(groupId, dave.userId, chat) != null);
        assertEquals(12, dave.received(12).msg.enumMsgType);

        // accepting Carol asks Bob for her; his app asks the owner to add her (GroupManager.sendMemberInvite)
        MessengerJobsTest.await(() -> requests.requestListView.getCount() == 1);
        tap(action(requests, "Carol"));
        IncomingMessage reply;
        while ((reply = bob.received(17)).msg.msgSubType != 47) { // the group's own messages come first
        }
        String accepted = new JSONArray().put(groupId).put(carol.userId).put(CircleMemberRecord.STATUS_ACCEPTED).toString();
        assertEquals(accepted, new String(reply.msg.pUTF8_Meta, StandardCharsets.UTF_8).replace("\0", ""));
        byte[] invite = (new JSONArray().put(groupId).put(carol.userId) + "\0").getBytes();
        bob.SendMsgToUser(AppSession.getInstance().getMyProfile().userId, 768, bob.AllocMessageID(), 17, 48, 0, null, invite.length, invite);
        MessengerJobsTest.await(requests::isFinishing);
        assertEquals(carol.userId, CircleMemberDao.findMember(groupId, carol.userId, chat).userId);
        assertNull(GroupRecommendDao.getByGroupAndRecommended(groupId, carol.userId, chat));
    }

    /** A new user with that name, recommended by the member to the app's user as a member's app sends it (subtype 46). */
    static Peer recommend(Peer member, long groupId, String phone, String name, boolean withKey) throws Exception {
        Peer user = new Peer(phone);
        UserProfileInfo profile = new UserProfileInfo();
        profile.fullName = name;
        user.UpdateMyProfile(0, 0, profile);
        user.await("OnUpdateMyProfileResponse");
        member.QueryFriendsPresence(0, 0, new long[] {user.userId}, 1);
        FriendPresence known = ((QueryFriendPresenceResponse) member.await("OnQueryFriendsPresenceResponse")[3]).frends.get(0);
        JSONArray meta = new JSONArray().put(groupId).put(user.userId).put(known.publicUserID).put(member.name);
        byte[] bytes = ((withKey ? meta.put(known.publicKey) : meta) + "\0").getBytes();
        member.SendMsgToUser(AppSession.getInstance().getMyProfile().userId, 769, member.AllocMessageID(), 17, 46, 0, null, bytes.length, bytes);
        return user;
    }

    /** The accept action of the listed request with that name, or null. */
    static View action(GroupRequestActivity requests, String name) {
        for (int i = 0; i < requests.requestListView.getCount(); i++) {
            View row = row(requests.requestListView, i);
            if (name.equals(((TextView) row.findViewById(ResourceIds2.memberName)).getText().toString())) {
                return row.findViewById(ResourceIds2.memberAction);
            }
        }
        return null;
    }
}
