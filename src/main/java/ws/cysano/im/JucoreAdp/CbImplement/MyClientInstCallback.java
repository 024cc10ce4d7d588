package ws.cysano.im.JucoreAdp.CbImplement;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.Vector;

import ws.cysano.im.JucoreAdp.ResponseTimeout.TimeoutManager;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ActivationResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.AddGroupResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DeActiveResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DeleteFriendsResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DeleteGroupResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DeviceElement;
import ws.cysano.im.JucoreAdp.Types.DataStructs.RegisterResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.SearchUserResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UpdateGroupResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UpdateProfileResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UserItem;
import ws.cysano.im.model.friends.Friend;

/**
 * The client-instance callback that a screen creates for itself: it registers its own handler
 * with registHandler and hands the callback to Jucore.registInstCallback. Beside what
 * ClientInstCallback does with every answer, it posts to that handler the answers that the
 * screens wait for and the app-wide callback leaves alone: 1 register, 2 activation, 3
 * deactivation, 6 user search, 10 group deleted, 11 group name, 12 new group, 13 friends
 * deleted, 14 profile update (22 when it timed out), 15 my head image, 35 a group's head image,
 * and 16 when one of them failed for want of an answer.
 */
public class MyClientInstCallback extends ClientInstCallback {

    public MyClientInstCallback(Context context) {
        super(context);
    }

    private static boolean post(Handler handler, int what, Bundle data) {
        if (handler == null) {
            return false;
        }
        Message msg = handler.obtainMessage(what);
        if (data != null) {
            msg.setData(data);
        }
        handler.sendMessage(msg);
        return true;
    }

    public static boolean postRegister(Handler handler, long cmdCookie, RegisterResponse response) {
        if (response.errCode != 0) {
            return post(handler, 16, null);
        }
        Bundle bundle = new Bundle();
        bundle.putLong("cmdCookie", cmdCookie);
        bundle.putInt("returnedActiveCode", response.returnedActiveCode);
        return post(handler, 1, bundle);
    }

    public static boolean postActivation(Handler handler, ActivationResponse response) {
        if (response.errCode == TimeoutManager.TIME_OUT_ERROR_CODE) {
            return post(handler, 16, null);
        }
        Bundle bundle = new Bundle();
        bundle.putLong("publicUserID", response.publicUserID);
        bundle.putLong("userID", response.userID);
        bundle.putInt("errorCode", response.errCode);
        Vector<DeviceElement> devices = response.aDevicesAlreadyActived;
        bundle.putBoolean("hasRegist", devices != null && devices.size() > 0);
        return post(handler, 2, bundle);
    }

    public static boolean postDeActive(Handler handler, DeActiveResponse response) {
        if (response.errCode != 0) {
            return post(handler, 16, null);
        }
        Bundle bundle = new Bundle();
        bundle.putInt("restDeviceCount", response.restDeviceCount);
        return post(handler, 3, bundle);
    }

    /**
     * The first user found goes under "friend"; "error" is set when the search failed or found
     * nobody.
     */
    public static boolean postSearchUser(Handler handler, SearchUserResponse response) {
        Bundle bundle = new Bundle();
        boolean found = response.errCode == 0 && response.userList != null && !response.userList.isEmpty();
        bundle.putBoolean("error", !found);
        if (found) {
            UserItem item = response.userList.firstElement();
            Friend friend = new Friend();
            friend.userId = item.userId;
            friend.kID = item.publicUserID;
            friend.nickName = item.displayName;
            bundle.putSerializable("friend", friend);
        }
        return post(handler, 6, bundle);
    }

    public static boolean postUpdateGroupName(Handler handler, UpdateGroupResponse response) {
        if (response.errCode != 0) {
            return post(handler, 16, null);
        }
        Bundle bundle = new Bundle();
        bundle.putLong("circleId", response.groupID);
        return post(handler, 11, bundle);
    }

    public static boolean postAddGroup(Handler handler, AddGroupResponse response) {
        if (response.errCode != 0) {
            return post(handler, 16, null);
        }
        Bundle bundle = new Bundle();
        bundle.putLong("groupUserID", response.groupID);
        return post(handler, 12, bundle);
    }

    public static boolean postDeleteGroup(Handler handler, DeleteGroupResponse response) {
        if (response.errCode != 0) {
            return post(handler, 16, null);
        }
        Bundle bundle = new Bundle();
        bundle.putLong("circleId", response.groupID);
        return post(handler, 10, bundle);
    }

    public static boolean postDeleteFriends(Handler handler, DeleteFriendsResponse response) {
        return post(handler, response == null || response.errCode != 0 ? 16 : 13, null);
    }

    public static boolean postUpdateProfile(Handler handler, UpdateProfileResponse response) {
        Bundle bundle = new Bundle();
        if (response.errCode == TimeoutManager.TIME_OUT_ERROR_CODE) {
            bundle.putBoolean("OnUpdateFail", true);
            return post(handler, 22, bundle);
        }
        bundle.putSerializable("updateProfileResponse", response);
        return post(handler, 14, bundle);
    }

    @Override
    public boolean OnRegisterResponse(long cmdCookie, int commandTag, RegisterResponse response) {
        super.OnRegisterResponse(cmdCookie, commandTag, response);
        return postRegister(uiHandler, cmdCookie, response);
    }

    @Override
    public boolean OnActivationResponse(long cmdCookie, int commandTag, ActivationResponse response) {
        super.OnActivationResponse(cmdCookie, commandTag, response);
        return postActivation(uiHandler, response);
    }

    @Override
    public boolean OnDeActiveResponse(long cmdCookie, int commandTag, DeActiveResponse response) {
        super.OnDeActiveResponse(cmdCookie, commandTag, response);
        return postDeActive(uiHandler, response);
    }

    @Override
    public boolean OnSearchUserResponse(long cmdCookie, int commandTag, SearchUserResponse response) {
        super.OnSearchUserResponse(cmdCookie, commandTag, response);
        return postSearchUser(uiHandler, response);
    }

    @Override
    public boolean OnUpdateGroupNameResponse(long cmdCookie, int commandTag, UpdateGroupResponse response) {
        super.OnUpdateGroupNameResponse(cmdCookie, commandTag, response);
        return postUpdateGroupName(uiHandler, response);
    }

    @Override
    public boolean OnAddGroupResponse(long cmdCookie, int commandTag, AddGroupResponse response) {
        super.OnAddGroupResponse(cmdCookie, commandTag, response);
        return postAddGroup(uiHandler, response);
    }

    @Override
    public boolean OnDeleteGroupResponse(long cmdCookie, int commandTag, DeleteGroupResponse response) {
        super.OnDeleteGroupResponse(cmdCookie, commandTag, response);
        return postDeleteGroup(uiHandler, response);
    }

    @Override
    public boolean OnUpdateMyProfileResponse(long cmdCookie, int commandTag, UpdateProfileResponse response) {
        super.OnUpdateMyProfileResponse(cmdCookie, commandTag, response);
        return postUpdateProfile(uiHandler, response);
    }

    @Override
    public boolean OnUpdateMyHeadImageResponse(long cmdCookie, int commandTag, UpdateProfileResponse response) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("updateHeadImgResponse", response);
        return post(uiHandler, 15, bundle);
    }

    @Override
    public boolean OnUpdateGroupHeadImageResponse(long cmdCookie, int commandTag, UpdateProfileResponse response) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("updateHeadImgResponse", response);
        return post(uiHandler, 35, bundle);
    }

    @Override
    public boolean OnDeleteFriendsResponse(long cmdCookie, int commandTag, DeleteFriendsResponse response) {
        super.OnDeleteFriendsResponse(cmdCookie, commandTag, response);
        // 996: the core service's delete after a friend removed the user, which no screen waits for
        return commandTag == 996 || postDeleteFriends(uiHandler, response);
    }
}
