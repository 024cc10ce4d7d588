/*
 * Keeps the in-memory list of circles together with a map from local row id to circle, and mirrors
 * changes into CircleDao, CircleMemberDao and the group messaging classes. Each method that adds
 * or removes circles updates both the list and circleMap. This matters because findCircle scans
 * the list by circleId while getCircleById reads the map by localId. Several methods return a
 * fixed boolean rather than an outcome.
 */
package app.circle;

import android.content.Context;

import app.chat.list.CircleHandler;
import app.circle.groupmsg.GroupManager;
import app.circle.groupmsg.MessageSender;
import app.core2.AppSession;
import app.db2.AlbumDataTable;
import app.db2.CircleDao;
import app.db2.CircleMemberDao;
import app.db2.GroupRecommendDao;
import app.util.CMTracer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import ws.cysano.im.model.friends.Friend;

public class CircleList extends ArrayList<Circle> {
  public Context context;
  public HashMap circleMap = new HashMap();

  public CircleList(Context context) {
    this.context = context;
  }

  /**
   * CircleDao fills this list, then every entry is indexed by localId; the result is true in all
   * cases.
   */
  public boolean reloadAll() {
    CircleDao.loadHiddenCirclesInto(this, context);
    for (int i = 0; i < size(); i++) {
      Circle tmpCircle = get(i);
      putCircle(tmpCircle);
    }
    return true;
  }

  /**
   * Inserts a row of type 0 and returns its row id; the new circle keeps circleId 0 until a later
   * update sets it.
   */
  public long addCircle(String name) {
    CMTracer.debug("logCircle", "begin addCircle " + name);
    long localId = CircleDao.insertCircle(name, 0, context);
    CMTracer.debug("logCircle", "end addCircle rowId:" + localId);
    Circle circle = new Circle(localId, name);
    this.add(circle);
    this.putCircle(circle);
    return localId;
  }

  /**
   * Does nothing for a null or empty list; otherwise CircleHandler hears of the change before any
   * member rows are written.
   */
  public void addMembers(Circle circle, List addList) {
    long[] newFriends = toLongArray(addList);
    if (newFriends != null && newFriends.length > 0) {
      CircleHandler circleHandler = new CircleHandler(context);
      circleHandler.onCircleChanged(newFriends, circle.circleId);
      addFriendsToCircle(circle, addList);
    }
  }

  public void addFriendsToCircle(Circle circle, List addList) {
    Friend friend = null;
    if (addList == null || addList.size() <= 0) {
      return;
    }
    FriendList friendList = AppSession.getInstance().getOwnedFriends();
    for (Iterator iterator = addList.iterator(); iterator.hasNext(); ) {
      // Elements must be Long ids; ids not found among owned friends are skipped without error.
      long id = (Long) iterator.next();
      friend = friendList.getByUserId(id);
      if (friend != null) {
        CircleMemberDao.insertMember(circle.circleId, friend.kID, friend.userId, friend.getName(), context);
      }
    }
  }

  /**
   * A circle whose localId is already mapped replaces the earlier map entry.
   */
  public boolean putCircle(Circle tmpCircle) {
    circleMap.put(tmpCircle.localId, tmpCircle);
    return true;
  }

  public boolean removeCircle(Circle circle) {
    CircleHandler circleHandler = null;
    long myUserId = AppSession.getInstance().getMyProfile().userId;
    // A creatorId of 0 skips all remote work. If the signed-in user created the circle, the ids
    // from listData1Ids go to deleteCircle; otherwise a name request is sent, the circle is
    // removed locally and each id is sent sendMessageType30.
    if (circle.creatorId != 0) {
      if (circle.creatorId == myUserId) {
        long[] candidatesIds = CircleMemberDao.listData1Ids(circle.circleId, context);
        circleHandler = new CircleHandler(context);
        circleHandler.deleteCircle(candidatesIds, circle.circleId);
      } else {
        GroupManager.sendGroupNameRequest(circle.circleId);
        long[] candidatesIds = CircleMemberDao.listData1Ids(circle.circleId, context);
        circleHandler = new CircleHandler(context);
        circleHandler.removeCircleLocally(circle.circleId);
        if (candidatesIds != null) {
          for (long candidatesId : candidatesIds) {
            MessageSender.sendMessageType30(candidatesId);
          }
        }
      }
    }

    // delete chat images and videos before deleting the circle record
    AlbumDataTable.deleteChatImage(circle.circleId, context);
    AlbumDataTable.deleteChatVideo(circle.circleId, context);
    CircleDao.deleteCircle(circle, context);

    // Returns false even after the removal succeeds.
    this.remove(circle);
    circleMap.remove(circle.localId);
    return false;
  }

  public boolean deleteCircles(int authorityId) {
    List circleIdList = null;
    int circleSize = 0;
    int i = 0;
    // Only when the DAO reports success do the circleIds of every circle in this list go to
    // deleteMembersByIds and both collections get cleared; the result is false either way.
    if (CircleDao.deleteCirclesByAuthority(authorityId, context)) {
      circleIdList = new ArrayList();
      circleSize = this.size();
      for (i = 0; i < circleSize; i++) {
        Circle circle = this.get(i);
        circleIdList.add(circle.circleId);
      }
      CircleMemberDao.deleteMembersByIds(circleIdList, context);

      this.clear();
      circleMap.clear();
    }
    return false;
  }

  /**
   * The in-memory entry and the stored row are removed only if each exists, but CircleHandler and
   * GroupManager.deleteFriend run for any id; the result is always false.
   */
  public boolean removeCircleById(long circleId) {
    Circle circle = findCircle(circleId);

    if (circle != null) {
      this.remove(circle);
      circleMap.remove(circle.localId);
    }

    Circle findCircle = CircleDao.findCircle(circleId, context);
    if (findCircle != null) {
      CircleDao.deleteCircleAndMembers(circleId, context);
    }
    CircleHandler handler = new CircleHandler(context);
    handler.removeCircleLocally(circleId);
    GroupManager.deleteFriend(circleId);
    return false;
  }

  public void moveMember(long circleId, long member) {
    CircleHandler handler = new CircleHandler(context);
    long[] candidatesIds = {member};
    // The id list is read before deleteMember runs, so what GroupManager receives still includes
    // the member being moved.
    long[] currentMembers = CircleMemberDao.listData1Ids(circleId, context);
    GroupManager.sendGroupMembers(circleId, currentMembers, candidatesIds, null);
    handler.addMembersToCircle(circleId, member);
    CircleMemberDao.deleteMember(circleId, member, context);
    GroupRecommendDao.deleteByGroupAndRecommender(circleId, member, context);
  }

  // Updates both database and internal data
  public boolean updateCircle(String name, long circleId, long createTime, long creatorId, int flags, Vector members) {
    int userId = AppSession.getInstance().getCurrentUserId();
    // An existing row is updated in place and its members upserted; removeContactsFromCircle
    // writes nothing when the session cannot find the circle.
    Circle circle = CircleDao.findCircle(circleId, context);
    if (circle != null) {
      circle.name = name;
      circle.circleId = circleId;
      circle.creatorId = creatorId;
      circle.flags = flags;
      circle.createTime = createTime;
      CircleDao.updateCircle(circle, context);

      // if the group is owned by me , it's also display in client
      if (userId == flags) {
        Circle myClientCircle = findCircle(circleId);
        if (myClientCircle == null) {
          circle.name = name;
          circle.circleId = circleId;
          circle.creatorId = creatorId;
          circle.flags = flags;
          circle.createTime = createTime;
          this.add(circle);
          this.putCircle(circle);
        } else {
          myClientCircle.name = name;
          myClientCircle.circleId = circleId;
          myClientCircle.creatorId = creatorId;
          myClientCircle.flags = flags;
          myClientCircle.createTime = createTime;
        }
      }
      circle.removeContactsFromCircle(circle, members, flags, context);
    } else {
      long myUserId = AppSession.getInstance().getMyProfile().userId;
      int circleType = 0;
      // A new circle gets type 1 only when a creator is set and is someone else, so creatorId 0
      // gives type 0. insertCircle takes just the name and type, so updateCircle then stores the
      // ids, flags and time.
      if (creatorId == 0 || creatorId == myUserId) {
      } else {
        circleType = 1;
      }
      long rowId = CircleDao.insertCircle(name, circleType, context);
      Circle circle1 = new Circle(rowId, name);
      circle1.circleId = circleId;
      circle1.creatorId = creatorId;
      circle1.flags = flags;
      circle1.circleType = circleType;
      circle1.createTime = createTime;
      CircleDao.updateCircle(circle1, context);

      if (userId == flags) {
        this.add(circle1);
        this.putCircle(circle1);
      }
      // Members of a new circle are inserted with the signed-in user skipped; the method returns
      // true in every case.
      circle1.addContactsToCircle(circle1, members, flags, context);
    }
    return true;
  }

  /**
   * Linear scan by server circleId that returns the first match or null; circleMap cannot serve
   * this lookup because it is keyed by localId.
   */
  public Circle findCircle(long circleId) {
    for (int i = 0; i < this.size(); i++) {
      Circle currentCircle = this.get(i);
      if (currentCircle.circleId == circleId) {
        return currentCircle;
      }
    }
    return null;
  }

  public Circle getCircleById(long localId) {
    return (Circle) circleMap.get(localId);
  }

  // Return null if addList is null or size is equal 0
  public final long[] toLongArray(List addList) {
    AppSession.getInstance().getOwnedFriends();
    long[] newFriends = null;
    if (addList == null || addList.size() <= 0) return newFriends;
    newFriends = new long[addList.size()];
    for (int i = 0; i < addList.size(); i++) {
      // Each element must be a Long; a list of 5L and 9L becomes {5, 9}.
      newFriends[i] = (Long) addList.get(i);
    }
    return newFriends;
  }

  // Returns true if there is at least one circle not owned by
  // current account and whose circle type is 1
  public boolean hasSharedCircle() {
    AppSession appSession = AppSession.getInstance();
    long myUserId = appSession.getMyProfile().userId;
    int circleCount = size();
    for (int i = 0; i < circleCount; i++) {
      Circle circle = get(i);
      long creatorId = circle.creatorId;
      // Circles with creatorId 0 are excluded as well.
      if (creatorId != 0 && creatorId != myUserId && circle.circleType == 1) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns true for any non-null circle, ignoring what saveToDatabase reports.
   */
  public boolean saveCircle(Circle circle) {
    if (circle == null) return false;
    circle.saveToDatabase(context);
    return true;
  }
}
