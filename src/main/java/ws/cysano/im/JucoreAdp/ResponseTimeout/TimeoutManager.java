/*
 * Tracks pending commands so each gets a synthetic failure callback if no real response arrives in
 * time. AddTimeoutItem records a TimeoutItem with its start time and marks the command cookie
 * valid in a map. Each call to handleTimeout finds one expired item, delivers a timeout response
 * through invokeTimeoutResponse, removes the item and invalidates its cookie. DeleteTimeoutItem
 * removes a pending item and also invalidates the cookie, and isValidResponse lets response
 * handling drop anything whose cookie is no longer in the map. All of this state is static and
 * shared by every caller.
 */
package ws.cysano.im.JucoreAdp.ResponseTimeout;

import java.util.HashMap;
import java.util.Vector;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Trace.CMJTracer;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ActivationResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.AddGroupResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ClientConnectedIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.CommonCmdResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DeActiveResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DeleteFriendsResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DeleteGroupResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.QuerySystemContactsResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.RegisterResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.SearchUserResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UpdateGroupResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UpdateProfileResponse;

public class TimeoutManager {

	/**
	 * Pending items in insertion order; an item is identified by the combination of timeoutType,
	 * cmdCookie and commandTag.
	 */
	private static Vector<TimeoutItem> timeoutItems = new Vector<TimeoutItem>();
	/**
	 * Maps a cookie to the timeoutType last registered for it; only key presence is ever checked,
	 * and because it is keyed by cookie alone, invalidating one item's cookie makes every response
	 * carrying that cookie invalid.
	 */
	private static HashMap<Long, Integer> validResponse = new HashMap<Long, Integer>();
	/**
	 * Written into errCode, or result for the connection indication, of each synthetic response,
	 * and passed as the first argument to the uploader callback.
	 */
	public static final int TIME_OUT_ERROR_CODE = -70867086;
	/**
	 * Default wait used by the three-argument AddTimeoutItem.
	 */
	private static final int TIME_OUT_MILLISECOND = 15000;

	public synchronized static void handleTimeout() {
		if (timeoutItems == null) {
			return;
		}

		int size = timeoutItems.size();
		// if exist timeout item
		if (size > 0) {
			// compute current time
			long currentTime = System.currentTimeMillis();

			// test print timeoutItems
			String cookies = "";
			// The cookie list is built only for the log line below.
			for (int i = 0; i < size; i++) {
				cookies += timeoutItems.get(i).cmdCookie;
				cookies += ", ";
			}
			CMJTracer.i("handleTimeout", "timeoutItems: " + cookies + " itemsNum: " + size);

			// traverse timeout item
			for (int i = 0; i < size; i++) {
				TimeoutItem t = timeoutItems.get(i);

				// An item expires once elapsed time reaches its wait: started at 1000 with a 15000
				// ms wait, it fires when currentTime is 16000 or later.
				if (currentTime - t.timeStamp >= t.waitMilliSeconds) {
					// test print timeoutCommander
					CMJTracer.i("handleTimeout", "one item timeouted - cookie :" + t.cmdCookie);

					// invoke time out response
					invokeTimeoutResponse(t);

					// remove this item
					timeoutItems.remove(i);
					
					// invalidate response for this cookie
					invalidateResponse(t.cmdCookie);
					
					// At most one expired item is handled per call; stopping here also keeps the
					// loop from indexing with the stale size after remove shifted later items
					// down. Other expired items wait for subsequent calls.
					break;
				}
			}
			
			if (timeoutItems.size() == 0) {
				CMJTracer.i("handleTimeout", "has no timeoutItem now");
			}
		}
	}

	private static void invokeTimeoutResponse(TimeoutItem t) {
		CMJTracer.i("invokeTimeoutResponse", "time out type: " + t.timeoutType);
		// Each numeric type selects one callback and a fresh response whose errCode is set to the
		// timeout code. Labels are not in numeric order, and a type with no case, 3 or 6 for
		// example, produces no callback, although handleTimeout still removes it and invalidates
		// its cookie.
		switch (t.timeoutType) {
		case 0:
			RegisterResponse registerRsp = new RegisterResponse();
			registerRsp.errCode = TIME_OUT_ERROR_CODE;
			registerRsp.errReason = "timeout";

			Jucore.getInstance().getInstCallback().OnRegisterResponse(t.cmdCookie, t.commandTag, registerRsp);
			break;
		case 1:
			ActivationResponse activationRsp = new ActivationResponse();
			activationRsp.errCode = TIME_OUT_ERROR_CODE;
			activationRsp.errReason = "timeout";

			Jucore.getInstance().getInstCallback().OnActivationResponse(t.cmdCookie, t.commandTag, activationRsp);
			break;
		case 2:
			DeActiveResponse deActiveRsp = new DeActiveResponse();
			deActiveRsp.errCode = TIME_OUT_ERROR_CODE;
			deActiveRsp.errReason = "timeout";

			Jucore.getInstance().getInstCallback().OnDeActiveResponse(t.cmdCookie, t.commandTag, deActiveRsp);
			break;
		case 7:
			SearchUserResponse searchUserRsp = new SearchUserResponse();
			searchUserRsp.errCode = TIME_OUT_ERROR_CODE;
			searchUserRsp.errReason = "timeout";

			Jucore.getInstance().getInstCallback().OnSearchUserResponse(t.cmdCookie, t.commandTag, searchUserRsp);
			break;
		case 8:
			UpdateProfileResponse profileRsp = new UpdateProfileResponse();
			profileRsp.errCode = TIME_OUT_ERROR_CODE;
			profileRsp.errReason = "timeout";

			Jucore.getInstance().getInstCallback().OnUpdateMyProfileResponse(t.cmdCookie, t.commandTag, profileRsp);
			break;
		case 9:
			UpdateProfileResponse updateProfileResponse = new UpdateProfileResponse();
			updateProfileResponse.errCode = TIME_OUT_ERROR_CODE;
			updateProfileResponse.errReason = "timeout";

			Jucore.getInstance().getInstCallback().OnUpdateMyHeadImageResponse(t.cmdCookie, t.commandTag,
					updateProfileResponse);
			break;
		case 10:
			AddGroupResponse addGroupRsp = new AddGroupResponse();
			addGroupRsp.errCode = TIME_OUT_ERROR_CODE;
			addGroupRsp.errReason = "timeout";

			Jucore.getInstance().getInstCallback().OnAddGroupResponse(t.cmdCookie, t.commandTag, addGroupRsp);
			break;
		case 11:
			DeleteGroupResponse delGroupRsp = new DeleteGroupResponse();
			delGroupRsp.errCode = TIME_OUT_ERROR_CODE;
			delGroupRsp.errReason = "timeout";

			Jucore.getInstance().getInstCallback().OnDeleteGroupResponse(t.cmdCookie, t.commandTag, delGroupRsp);
			break;
		case 12:
			UpdateGroupResponse updateGroupRsp = new UpdateGroupResponse();
			updateGroupRsp.errCode = TIME_OUT_ERROR_CODE;
			updateGroupRsp.errReason = "timeout";

			Jucore.getInstance().getInstCallback().OnUpdateGroupUsersResponse(t.cmdCookie, t.commandTag, updateGroupRsp);
			break;
		case 17:
			UpdateGroupResponse updateGroupNameRsp = new UpdateGroupResponse();
			updateGroupNameRsp.errCode = TIME_OUT_ERROR_CODE;
			updateGroupNameRsp.errReason = "timeout";

			Jucore.getInstance().getInstCallback().OnUpdateGroupNameResponse(t.cmdCookie, t.commandTag,
					updateGroupNameRsp);
			break;
		case 16:
			UpdateProfileResponse deActiveHeadImageRsp = new UpdateProfileResponse();
			deActiveHeadImageRsp.errCode = TIME_OUT_ERROR_CODE;
			deActiveHeadImageRsp.errReason = "timeout";

			Jucore.getInstance().getInstCallback().OnDeleteMyHeadImageResponse(t.cmdCookie, t.commandTag,
					deActiveHeadImageRsp);
			break;
		case 18:
			CommonCmdResponse quitGroupResponse = new CommonCmdResponse();
			quitGroupResponse.errCode = TIME_OUT_ERROR_CODE;
			quitGroupResponse.errReason = "timeout";

			Jucore.getInstance().getInstCallback().OnQuitGroupResponse(t.cmdCookie, t.commandTag, -1L,
					quitGroupResponse);
			break;
		case 13:
			CommonCmdResponse addSecondAddGroupResponse = new CommonCmdResponse();
			addSecondAddGroupResponse.errCode = TIME_OUT_ERROR_CODE;
			addSecondAddGroupResponse.errReason = "timeout";

			Jucore.getInstance().getInstCallback().OnRegisterPrimaryPhoneNumberResponse(t.cmdCookie, t.commandTag, -1,
					addSecondAddGroupResponse);
			break;
		case 14:
			CommonCmdResponse deleteSecondNumberResponse = new CommonCmdResponse();
			deleteSecondNumberResponse.errCode = TIME_OUT_ERROR_CODE;
			deleteSecondNumberResponse.errReason = "timeout";

			Jucore.getInstance().getInstCallback().OnActivatePrimaryPhoneNumberResponse(t.cmdCookie, t.commandTag,
					deleteSecondNumberResponse);
			break;
		case 15:
			// This indication uses result rather than errCode and is delivered without the item's
			// cookie or tag.
			ClientConnectedIndication clientConnIndication = new ClientConnectedIndication();
			clientConnIndication.result = TIME_OUT_ERROR_CODE;

			Jucore.getInstance().getInstCallback().OnClientConnected(clientConnIndication);
			break;
		case 1000:
			// Goes to the uploader callback instead of the instance callback, with the error code
			// and 0L; cookie and tag are not passed.
			Jucore.getInstance().getUploaderCallback().OnCreateObject(TIME_OUT_ERROR_CODE, 0L);
			break;
		case 4: {
			QuerySystemContactsResponse contactsResponse = new QuerySystemContactsResponse();
			contactsResponse.errCode = TIME_OUT_ERROR_CODE;
			contactsResponse.errReason = "timeout";

			Jucore.getInstance().getInstCallback().OnQuerySystemContactsResponse(t.cmdCookie, t.commandTag,
					contactsResponse);
			break;
		}
		case 5: {
			DeleteFriendsResponse deleteContactsResponse = new DeleteFriendsResponse();
			deleteContactsResponse.errCode = TIME_OUT_ERROR_CODE;
			deleteContactsResponse.errReason = "timeout";

			Jucore.getInstance().getInstCallback().OnDeleteFriendsResponse(t.cmdCookie, t.commandTag,
					deleteContactsResponse);
			break;
		}
		default:
			break;
		}
	}

	public static void AddTimeoutItem(int timeoutType, long cmdCookie, int commandTag) {
		// Delegates with the 15000 ms default wait.
		AddTimeoutItem(timeoutType, TIME_OUT_MILLISECOND, cmdCookie, commandTag);
	}

	public static void AddTimeoutItem(int timeoutType, int waitMilliSeconds, long cmdCookie, int commandTag) {
		if (timeoutItems == null) {
			return;
		}

		// remove item first
		DeleteTimeoutItem(cmdCookie, commandTag, timeoutType);
		// The DeleteTimeoutItem call just above removes any item with the same type, cookie and
		// tag, so re-adding restarts its timer instead of creating a duplicate; the cookie it
		// invalidates is marked valid again at the end.
		TimeoutItem item = new TimeoutItem();
		item.timeoutType = timeoutType;
		item.timeStamp = System.currentTimeMillis();
		item.waitMilliSeconds = waitMilliSeconds;
		item.cmdCookie = cmdCookie;
		item.commandTag = commandTag;

		// add item to vector
		timeoutItems.add(item);
		
		// validate the response cookie
		validateResponse(timeoutType, cmdCookie);
	}

	public synchronized static void DeleteTimeoutItem(long cmdCookie, int commandTag, int timeoutType) {
		if (timeoutItems == null) {
			return;
		}

		// delete item
		int size = timeoutItems.size();
		if (size > 0) {
			for (int i = 0; i < size; i++) {
				TimeoutItem item = timeoutItems.get(i);
				// Only the first item matching all three keys is removed, and the cookie is
				// invalidated below even when nothing matched.
				if (item.timeoutType == timeoutType && item.cmdCookie == cmdCookie && item.commandTag == commandTag) {
					timeoutItems.remove(i);
					break;
				}
			}
		}

		// invalidate the response cookie
		invalidateResponse(cmdCookie);
	}

	/**
	 * if response is timeout, it's invalid. So the response will be discarded and will not hit the observer.
	 */
	public synchronized static boolean isValidResponse(long cmdCookie) {
		// True only while the cookie is in validResponse, that is after AddTimeoutItem and before
		// a timeout or DeleteTimeoutItem; a cookie that was never registered is also reported
		// invalid.
		if (null != validResponse.get(cmdCookie)) {
			CMJTracer.i("checkValidResponse", "cmdCookie: " + cmdCookie + ". this jucore response is OK!");
			return true;
		}
		CMJTracer.i("checkValidResponse", "cmdCookie: " + cmdCookie + ". this jucore response is already time out, will be discarded!");
		return false;
	}
	
	public synchronized static void validateResponse(int timeoutType, long cmdCookie) {
		
		CMJTracer.i("validateResponse", "cmdCookie: " + cmdCookie + ". wait this jucore response for 15s, then invalidate it!");
		// Registering a cookie again overwrites its stored type, leaving one map entry per cookie.
		validResponse.put(cmdCookie, timeoutType);
	}
	
	/**
	 * invalidate response, the following jucore response by cookie is invalid which has already timeout, will be discarded.
	 */
	public synchronized static void invalidateResponse(long cookie) {
		CMJTracer.i("invalidateResponse", "cmdCookie: " + cookie + ". response invalidated, the next rsp(if has) will be discarded!");

		// Removing a cookie that is not present has no effect.
		validResponse.remove(cookie);
	}
}
