/*
 * Formats call durations as clock strings, keeps one lazily created shared instance, and builds
 * the PendingIntent for the call screen that matches a call type. The static friend and callType
 * are process-wide values shared by all callers. startCallActivity stores its result in the
 * instance field pendingIntent, so a caller creates or fetches the instance, calls
 * startCallActivity, then reads pendingIntent.
 */
package call.alert;

import android.app.PendingIntent;
import android.content.Intent;

import app.config.AppRuntime;
import app.util.CMTracer;
import app.util.PhoneUtils;

import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.ui.call.CallActivity;
import ws.cysano.im.ui.call.ReceiveCallActivity;
import ws.cysano.im.ui.call.RemoteAnswerCallActivity;

public class CallPlusManager
{
  public static CallPlusManager instance;
  public static String callType;
  public String lastType;
  public String label;
  public PendingIntent pendingIntent;
  public static Friend friend;

  /**
   * Produces "hh:mm:ss" only when duration exceeds 3600, otherwise "mm:ss", each part zero-padded
   * to two digits; e.g. 3725 gives hour 1, remainder 125, minute 2, second 5, so "01:02:05", while
   * 125 gives "02:05" and exactly 3600 takes the short branch and gives "60:00".
   */
  public static String formatDuration(long duration)
  {
    String time = "";
    long minute = 0;
    if (duration > 3600)
    {
      long hour = duration / 3600;
      long second = duration % 3600;
      if (second != 0)
      {
        // A remainder under 60 leaves minute at 0, so 3605 becomes "01:00:05".
        if (second >= 60)
        {
          minute = second / 60;
          second = second % 60;
          if (second == 0)
          {
            second = 0;
          }
        }
      }
      else
      {
        second = 0;
      }
      time = hour < 10 ? "0" + String.valueOf(hour) : String.valueOf(hour);
      time +=
          ":" + (minute < 10 ? "0" + String.valueOf(minute) : String.valueOf(minute)) + ":" +
          (second < 10 ? "0" + String.valueOf(second) : String.valueOf(second));

    }
    else
    {
      minute = duration / 60;
      long second = duration % 60;
      if (second == 0)
      {
        second = 0;
      }
      time = minute < 10 ? "0" + String.valueOf(minute) : String.valueOf(minute);
      time += ":" + (second < 10 ? "0" + String.valueOf(second) : String.valueOf(second));

    }

    return time;
  }

  /**
   * Synchronized so that concurrent first calls still create only one instance.
   */
  public static synchronized CallPlusManager getInstance()
  {
    if (instance == null)
    {
      instance = new CallPlusManager();
    }
    return instance;
  }

  public static void setFriend(Friend frd)
  {
    friend = frd;
  }

  /**
   * The type must be non-null because equals is called on it; "call" and "receivecall" pick their
   * screens and any other value falls through to the remote-answer screen.
   */
  public void startCallActivity(String type)
  {
    Intent intent = new Intent();
    CMTracer.info("CallPlusManager", "type=" + type);
    if (type.equals("call"))
    {
      intent.setClass(AppRuntime.currentActivity, CallActivity.class);
    }
    else if (type.equals("receivecall"))
    {
      intent.setClass(AppRuntime.currentActivity, ReceiveCallActivity.class);
    }
    else
    {
      intent.setClass(AppRuntime.currentActivity, RemoteAnswerCallActivity.class);
    }

    // Built from AppRuntime.currentActivity with request code 0 and FLAG_UPDATE_CURRENT, and kept
    // in the field rather than returned.
    pendingIntent =
        PhoneUtils.getActivityPendingIntent(AppRuntime.currentActivity, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT);

  }
}
