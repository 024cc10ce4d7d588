package ws.cysano.im.JucoreAdp.ClientInst;

import java.util.Vector;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ActivationCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.GroupContact;
import ws.cysano.im.JucoreAdp.Types.DataStructs.LoginCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.RegisterCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UserItem;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UserProfileInfo;

/**
 * The client commands on friends, groups and the own profile: each is sent with the caller's cookie and tag, and its answer comes back through the registered IClientInstCallback with the same cookie and tag.
 */
public interface IClientInstanceBase {

	boolean Login(long cmdCookie, int commandTag, LoginCmd cmd);

	boolean SearchUser(long cmdCookie, int commandTag, int searchType, String searchKey);

	boolean AddToFriendList(long cmdCookie, int commandTag, Vector<UserItem> users);

	boolean DownloadFriendList(long cmdCookie, int commandTag, boolean bFull);

	boolean QueryFriendsPresence(long cmdCookie, int commandTag, long[] userIds, int count);

	boolean BlockSearchMe(long cmdCookie, int commandTag, boolean block);

	boolean UpdateMyProfile(long cmdCookie, int commandTag, UserProfileInfo profile);

	boolean Register(long cmdCookie, int commandTag, RegisterCmd cmd);

	boolean RegisterDevice(long cmdCookie, int commandTag, RegisterCmd cmd);

	boolean RegisterPrimaryPhoneNumberWithDevice(long cmdCookie, int commandTag, String wholePhoneNumber, int countryCode, int areaCode, int reaskActiveCode);

	boolean Activation(long cmdCookie, int commandTag, ActivationCmd cmd);

	boolean ActivatePrimaryPhoneNumberWithDevice(long cmdCookie, int commandTag, int confirmCode, String wholePhoneNumber, int countryCode, int areaCode);

	boolean DownloadProfile(long cmdCookie, int commandTag, long userId);

	boolean DownloadHeadImg(long cmdCookie, int commandTag, long userId);

	boolean DeleteFriends(long cmdCookie, int commandTag, long[] userIds, int count);

	boolean DeleteGroup(long cmdCookie, int commandTag, long groupId);

	boolean UpdateGroupUsers(long cmdCookie, int commandTag, long groupId, Vector<GroupContact> addUsers, long[] removeUserIds, int removeCount);

	boolean QuitGroup(long cmdCookie, int commandTag, long groupId);

	boolean UpdateGroupName(long cmdCookie, int commandTag, long groupId, String groupName);

	boolean UpdateGroupHeadImg(long cmdCookie, int commandTag, String base64Image, long groupId);
}
