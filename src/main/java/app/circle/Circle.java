/*
 * Holds one circle row in memory: its ids, creator, name, icon path and per-circle alert settings.
 * It persists through CircleDao and CircleMemberDao. loadFromCursor fills the alert fields from
 * the data4 to data7 columns, and buildNotificationData turns those fields into a NotifyRule for
 * the app's current foreground state. Three methods act on a circle or id passed as an argument
 * rather than on this instance. Icon files go through CipherFacade on save and on read, and
 * updateIcon keeps the field and the stored path in step.
 */
package app.circle;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;

import app.alerts.NotifyRule;
import app.core2.AppSession;
import app.crypto.CipherFacade;
import app.db2.AppPreferences;
import app.db2.CircleDao;
import app.db2.CircleMemberDao;
import app.util.AppStateUtil;
import app.util.CMTracer;
import app.util.StringHelper;

import java.util.Vector;

import ws.cysano.im.JucoreAdp.Types.DataStructs.GroupContact;

public class Circle {
  public long localId;
  public long circleId;
  public long creatorId;
  public String name;
  public int circleType;
  public String iconPath;
  public long createTime;
  public int flags;
  /**
   * These defaults hold only until loadFromCursor runs; a null data5 then sets groupSoundType to
   * 0, not to this default of 1.
   */
  public int notifyEnabled = 0;
  public int groupSoundType = 1;
  public int ownerIndex;
  public String note;
  public String alertSound = "default";
  public int alertType = 0;
  public int isHidden;
  public long keyVersion;

  public Circle() {
  }

  public Circle(long localId, String name) {
    this.localId = localId;
    this.name = name;
  }

  public Circle(long localId, long circleId, long creatorId, String name, int circleType, String iconPath) {
    this.localId = localId;
    this.circleId = circleId;
    this.creatorId = creatorId;
    this.name = name;
    this.circleType = circleType;
    this.iconPath = iconPath;
  }

  public Circle(long localId, long circleId, long creatorId, String name, int circleType, String iconPath, long createTime) {
    this.localId = localId;
    this.circleId = circleId;
    this.creatorId = creatorId;
    this.name = name;
    this.circleType = circleType;
    this.iconPath = iconPath;
    this.createTime = createTime;
  }

  public Circle(long circleId, long creatorId, String name, int circleType, String iconPath, long createTime, int flags) {
    this.flags = flags;
    this.circleId = circleId;
    this.creatorId = creatorId;
    this.name = name;
    this.circleType = circleType;
    this.iconPath = iconPath;
    this.createTime = createTime;
  }

  /**
   * Returns null when no icon path is set; otherwise a fresh CipherFacade decrypts the bitmap at
   * iconPath.
   */
  public Bitmap getIconBitmap() {
    if (!StringHelper.isNullOrEmpty(iconPath)) {
      CipherFacade encryptService = new CipherFacade();
      return encryptService.decryptBitmap(iconPath, 0, 0);
    } else {
      return null;
    }
  }

  public NotifyRule buildNotificationData() {
    NotifyRule rule = new NotifyRule();
    AppSession appSession = AppSession.getInstance();
    Context context = appSession.getContext();
    // The ticker text carries the alert sound name only when alertType is nonzero.
    if (alertType == 0) {
      rule.groupTickerText = null;
    } else {
      rule.groupTickerText = alertSound;
    }
    rule.notifyEnabled = this.notifyEnabled;
    // In the foreground the group sound is kept only if the in-app group sound preference is on;
    // in the background groupSoundType is used as is. For example, groupSoundType 2 with the app
    // on top and the preference off gives groupSoundId 0.
    boolean onTop = AppStateUtil.isAppOnTop(context);
    if (onTop) {
      boolean inAppGroupSound = AppPreferences.getBoolean2("notification_settings_in_app_group_sound", context);
      if (inAppGroupSound) {
        if (groupSoundType != 0) {
          rule.groupSoundId = groupSoundType;
        } else {
          rule.groupSoundId = 0;
        }
      } else {
        rule.groupSoundId = 0;
      }
    } else {
      rule.groupSoundId = groupSoundType;
    }
    CMTracer.info("cicle NotificationData", "circleId=" + circleId + " alertGroupMessage=" + alertSound + " alertGroupMsgNotification = " + notifyEnabled + " groupMsgTone = " + groupSoundType);

    return rule;
  }

  /**
   * Ignores this instance and looks the id up in the database; a circle counts as removed when no
   * row exists or its creatorId is zero or negative.
   */
  public boolean isCircleRemoved(long circleId, Context context) {
    Circle circle = CircleDao.findCircle(circleId, context);
    if (circle == null || circle.creatorId <= 0) {
      return true;
    }
    return false;
  }

  public boolean loadFromCursor(Cursor cursor) {
    if (cursor == null) return false;
    // Columns are read by name, so the cursor must sit on a row that has data4 to data7; a
    // non-numeric data4, data5 or data7 makes Integer.parseInt throw NumberFormatException.
    String data6 = cursor.getString(cursor.getColumnIndex("data6"));
    if (data6 != null) {
      this.alertSound = data6;
    } else {
      this.alertSound = "default";
    }

    String data5 = cursor.getString(cursor.getColumnIndex("data5"));
    if (data5 != null) {
      this.groupSoundType = Integer.parseInt(data5);
    } else {
      this.groupSoundType = 0;
    }

    String data4 = cursor.getString(cursor.getColumnIndex("data4"));
    if (data4 != null) {
      this.notifyEnabled = Integer.parseInt(data4);
    } else {
      this.notifyEnabled = 0;
    }
    // With no data7 the type is inferred from the sound: "default" (also what a null data6 yields)
    // gives alertType 0 and an empty sound, and any other name gives 1, so data6 "chime" leaves
    // alertType 1 and alertSound "chime".
    String data7 = cursor.getString(cursor.getColumnIndex("data7"));
    if (data7 != null) {
      this.alertType = Integer.parseInt(data7);
    } else {
      if (alertSound.equals("default")) {
        this.alertType = 0;
        this.alertSound = "";
      } else {
        this.alertType = 1;
      }
    }
    return true;
  }

  /**
   * Returns false only for a null circle or list; otherwise it inserts one member row per non-null
   * contact, skips the signed-in user and returns true. Each element must be a GroupContact or the
   * cast throws.
   */
  public boolean addContactsToCircle(Circle circle, Vector groupContacts, int groupId, Context context) {
    if (circle == null || groupContacts == null) {
      return false;
    }
    long myUserId = AppSession.getInstance().getMyProfile().userId;
    for (Object object : groupContacts) {
      GroupContact contact = (GroupContact) object;
      if (contact == null || myUserId == contact.userID) {
        continue;
      }
      CircleMemberDao.insertMember(circle.circleId, contact.publicUserId, contact.userID, contact.displayName, context);
    }
    return true;
  }

  /**
   * Acts only when there are bytes and a non-empty file name; updateIcon runs only after
   * verifyData returns, and any exception is printed and swallowed, so the result is true in every
   * case.
   */
  public boolean saveIcon(byte[] imgData, String fileName, Context context) {
    try {
      if (imgData != null && !StringHelper.isNullOrEmpty(fileName)) {
        CipherFacade encryptService = new CipherFacade();
        encryptService.verifyData(imgData, fileName);
        updateIcon(fileName, context);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return true;
  }

  /**
   * Upserts members: a contact already stored for the circle gets its public id and display name
   * updated, others are inserted, and the signed-in user is skipped. It returns false without
   * writing when the session cannot find the circle or the list is null.
   */
  public boolean removeContactsFromCircle(Circle circle, Vector groupContacts, int groupId, Context context) {
    Circle icircle = AppSession.getInstance().getFriendRequests().findCircle(circle.circleId);
    long myUserId = AppSession.getInstance().getMyProfile().userId;
    if (icircle == null || groupContacts == null) {
      return false;
    }
    for (Object object : groupContacts) {
      GroupContact contact = (GroupContact) object;
      if (contact == null || myUserId == contact.userID) {
        continue;
      }
      if (CircleMemberDao.findMember(circle.circleId, contact.userID, context) != null) {
        CircleMemberDao.updateMemberData2(circle.circleId, contact.publicUserId, contact.displayName, context);
      } else {
        CircleMemberDao.insertMember(circle.circleId, contact.publicUserId, contact.userID, contact.displayName, context);
      }
    }
    return true;
  }

  public boolean saveToDatabase(Context context) {
    return CircleDao.updateCircle(this, context);
  }

  /**
   * The field is set before the stored row is written.
   */
  public final void updateIcon(String fileName, Context context) {
    this.iconPath = fileName;
    CircleDao.updateCircleData8(circleId, fileName, context);
  }
}
