/*
 * Creates a new server-side group from a list of friends and reports progress through
 * CircleCallback. createGroup swaps a MyClientInstCallback into Jucore and sends an AddGroupCmd
 * named with the current time. It keeps the callback, friends and name in fields until the
 * response reaches the handler. The response stores the group and its members locally, notifies
 * the callback and restores the callback Jucore had before. A second createGroup before that
 * response overwrites the shared fields.
 */
package app.circle;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import app.core2.AppSession;
import app.core2.FileLogger;
import app.db2.CircleDao;
import app.db2.CircleMemberDao;
import app.profile.UserProfile;
import app.util.CMTracer;

import crypto.CryptoUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstCallback;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.JucoreAdp.Types.DataStructs.AddGroupCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.GroupContact;
import ws.cysano.im.model.friends.Friend;

public class CircleFactory {
  public CircleCallback currentCircle;
  public AppSession app;
  public MyClientInstCallback clientCallback;
  public Jucore jucore;
  public IClientInstCallback callback;
  public Context context;
  public List pendingFriends;
  public String requestTag;

  /**
   * The no-argument Handler constructor binds to the Looper of the thread that builds this
   * factory. Message 12 needs createGroup to have set currentCircle first; other codes are
   * ignored.
   */
  public Handler handler = new Handler() {
    @Override
    public void handleMessage(Message message) {
      int what = message.what;
      switch (what) {
        case 12:
          CMTracer.debug("CircleFactory", "WHAT_OnAddGroupResponse");
          Bundle data = message.getData();
          long userId = data.getLong("groupUserID");
          addFriendsToGroup(userId);
          currentCircle.onMemberAdded(userId);
          currentCircle.onNameSet(requestTag);
          // Puts back the callback saved in initJucore, undoing the swap made in createGroup.
          jucore.registInstCallback(callback);
          break;
        case 16:
          currentCircle.onComplete();
          break;
      }
    }
  };

  public interface CircleCallback {
    void onMemberAdded(long localId);

    void onNameSet(String groupName);

    void onComplete();
  }

  public CircleFactory(Context context) {
    this.context = context;
    initJucore();
  }

  public void createGroup(List friends, CircleCallback callback) {
    jucore.registInstCallback(clientCallback);
    currentCircle = callback;
    pendingFriends = friends;
    AddGroupCmd cmd = new AddGroupCmd();
    // The millisecond timestamp serves both as the temporary group name and as the value later
    // passed to onNameSet.
    requestTag = "" + System.currentTimeMillis();
    cmd.enum_group_type = 1;
    cmd.groupName = requestTag;
    cmd.publicKey = new CryptoUtil().getMyPubKeyBase64();
    cmd.bAddtoFriendList = true;
    cmd.userToAdd = buildContacts(friends);
    FileLogger.writeLog("cmd.enum_group_type = " + cmd.enum_group_type
        + ";;;cmd.groupName = " + cmd.groupName + ";;;cmd.publicKey = " + cmd.publicKey
        + ";;;cmd.bAddtoFriendList = " + cmd.bAddtoFriendList
        + ";;;cmd.userToAdd size = " + buildContacts(friends).size() + ";;;");
    jucore.getClientInstance().AddGroup(CmdCookieAndTag.getIncCmdCookie(), CmdCookieAndTag.getIncCmdTag(), cmd);
  }

  /**
   * Appends the signed-in user after the friends, so two friends give three contacts; every list
   * element must be a Friend.
   */
  public final Vector buildContacts(List friends) {
    Vector contacts = new Vector();

    for (Iterator iterator = friends.iterator(); iterator.hasNext(); ) {
      Friend friend = (Friend) iterator.next();
      GroupContact groupcontact = new GroupContact();
      groupcontact.displayName = friend.nickName;
      groupcontact.publicUserId = friend.kID;
      groupcontact.userID = friend.userId;
      contacts.add(groupcontact);
    }

    UserProfile profile = app.getMyProfile();
    GroupContact groupcontact = new GroupContact();
    groupcontact.displayName = profile.nickName;
    groupcontact.publicUserId = profile.publicUserId;
    groupcontact.userID = profile.userId;
    contacts.add(groupcontact);

    return contacts;
  }

  public final void initJucore() {
    app = AppSession.getInstance();
    jucore = Jucore.getInstance();
    callback = jucore.getInstCallback();
    clientCallback = new MyClientInstCallback(context);
    clientCallback.registHandler(handler);
  }

  /**
   * The hidden circle row is inserted even when there are no pending friends; only the friends
   * become member rows, not the signed-in user.
   */
  public final void addFriendsToGroup(long groupId) {
    CircleDao.insertHiddenCircle(groupId, context);

    if (pendingFriends == null || pendingFriends.size() <= 0) {
      return;
    }
    for (Iterator iterator = pendingFriends.iterator(); iterator.hasNext(); ) {
      Friend friend = (Friend) iterator.next();
      CircleMemberDao.insertMember(groupId, friend.kID, friend.userId, friend.getName(), context);
    }
  }
}
