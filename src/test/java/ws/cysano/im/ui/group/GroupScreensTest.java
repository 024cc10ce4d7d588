package ws.cysano.im.ui.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.circle.Circle;
import app.core2.AppSession;
import app.db2.CircleMemberDao;
import app.friends.ContactFragment;
import app.friends.GroupListFragment;
import start.StartTest;
import ws.cysano.im.JucoreAdp.MessengerJobsTest;
import ws.cysano.im.R;
import ws.cysano.im.ui.MainActivity;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.view.swipeListView.SwipeMenuLayout;

/**
 * The group screens from the start, by taps: the groups tab's create entry, a name, the friend
 * picked, the details; rename, remove the friend, add the friend again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"ws.cysano.im.JucoreAdp", "ws.cysano.im.ui.group"}) // a sandbox of its own: the app's singletons start afresh
public class GroupScreensTest {

    /** The screens opened here, to pause one while the next is in front, as Android does. */
    static final Map<Activity, ActivityController<? extends Activity>> screens = new HashMap<>();

    /** A tap, a little after the last one (the screens drop taps within a second of another). */
    public static void tap(View view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The intent of the screen of that type that the one before started. */
    static Intent started(Activity from, Class<? extends Activity> type) {
        Intent intent = null;
        for (int i = 0; i < 100 && (intent == null || !type.getName().equals(intent.getComponent().getClassName())); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            intent = shadowOf(from).getNextStartedActivity();
        }
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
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

    /** Hands the finished screen's result back to the screen that started it. */
    public static void back(Activity from, Activity child) throws InterruptedException {
        MessengerJobsTest.await(child::isFinishing);
        shadowOf(from).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        if (screens.containsKey(from)) {
            screens.get(from).resume();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list's row below its header, as the list shows it. */
    public static View row(ListView list, int position) {
        list.setSelection(list.getHeaderViewsCount() + position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list.getChildAt(list.getHeaderViewsCount() + position - list.getFirstVisiblePosition());
    }

    @Test
    public void makeRenameAndChangeTheMembersOfAGroup() throws Exception {
        Activity setup = MessengerJobsTest.register(MessengerJobsTest.start("pass1234"), "Alice", "pass1234");
        MessengerJobsTest.befriend();
        long bob = AppSession.getInstance().getOwnedFriends().get(0).userId;
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(setup).getNextStartedActivity()).setup().get();
        main.viewPager.setCurrentItem(2, false);
        StartTest.settle(main);
        ContactFragment contacts = (ContactFragment) main.getSupportFragmentManager().getFragments().stream()
                .filter(ContactFragment.class::isInstance).findFirst().get();
        contacts.pager.setCurrentItem(2, false);
        StartTest.settle(main);
        GroupListFragment groups = (GroupListFragment) contacts.pagerAdapter.thirdFragment;

        // create: a name, then the friend picked and done
        tap(groups.createGroupLayout);
        GroupNewActivity create = next(main, GroupNewActivity.class);
        create.nameEdit.setText("Team");
        tap(create.createButton);
        GroupAddMemberWhenCreateActivity pick = next(create, GroupAddMemberWhenCreateActivity.class);
        tap(row(pick.listView, 0));
        tap(pick.findViewById(R.id.doneButton));
        back(create, pick);
        long groupId = pick.newCircleId;
        assertTrue(groupId != 0);
        assertEquals(bob, CircleMemberDao.findMember(groupId, bob, pick).userId);
        GroupDetailActivity details = next(create, GroupDetailActivity.class);
        assertEquals("Team", details.textCircleName.getText().toString());
        assertEquals("2", details.textMemberCount.getText().toString());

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
        assertEquals("2", details.textMemberCount.getText().toString());

        // the chat row opens the group's chat
        tap(details.findViewById(R.id.groupDetailChat));
        assertEquals(String.valueOf(groupId), started(details, ChatListViewActivity.class).getStringExtra("groupId"));
    }
}
