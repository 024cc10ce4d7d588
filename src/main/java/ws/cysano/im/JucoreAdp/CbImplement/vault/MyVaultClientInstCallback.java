package ws.cysano.im.JucoreAdp.CbImplement.vault;

import android.content.Context;

import ws.cysano.im.JucoreAdp.CbImplement.MyClientInstCallback;
import ws.cysano.im.JucoreAdp.Types.DataStructs.AddGroupResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DeActiveResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.SearchUserResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UpdateGroupResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UpdateProfileResponse;

/**
 * The vault app's client-instance callback that a screen creates for itself: it registers its
 * own handler with registHandler and hands the callback to Jucore.registInstCallback. Beside what
 * VaultClientInstCallback does, it posts to that handler the answers that the screens wait for
 * and the app-wide callback leaves alone, with the same codes as MyClientInstCallback.
 */
public class MyVaultClientInstCallback extends VaultClientInstCallback {

	public MyVaultClientInstCallback(Context context) {
		super(context);
	}

	@Override
	public boolean OnDeActiveResponse(long cmdCookie, int commandTag, DeActiveResponse response) {
		super.OnDeActiveResponse(cmdCookie, commandTag, response);
		return MyClientInstCallback.postDeActive(uiHandler, response);
	}

	@Override
	public boolean OnSearchUserResponse(long cmdCookie, int commandTag, SearchUserResponse response) {
		super.OnSearchUserResponse(cmdCookie, commandTag, response);
		return MyClientInstCallback.postSearchUser(uiHandler, response);
	}

	@Override
	public boolean OnUpdateGroupNameResponse(long cmdCookie, int commandTag, UpdateGroupResponse response) {
		super.OnUpdateGroupNameResponse(cmdCookie, commandTag, response);
		return MyClientInstCallback.postUpdateGroupName(uiHandler, response);
	}

	@Override
	public boolean OnAddGroupResponse(long cmdCookie, int commandTag, AddGroupResponse response) {
		super.OnAddGroupResponse(cmdCookie, commandTag, response);
		return MyClientInstCallback.postAddGroup(uiHandler, response);
	}

	@Override
	public boolean OnUpdateMyProfileResponse(long cmdCookie, int commandTag, UpdateProfileResponse response) {
		super.OnUpdateMyProfileResponse(cmdCookie, commandTag, response);
		return MyClientInstCallback.postUpdateProfile(uiHandler, response);
	}
}
