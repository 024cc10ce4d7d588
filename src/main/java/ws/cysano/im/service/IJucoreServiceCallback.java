package ws.cysano.im.service;

import ws.cysano.im.JucoreAdp.Types.DataStructs.IncomingMessage;
import ws.cysano.im.model.friends.Friend;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.ui.chat.nativechat.DownloadAdapter;

public interface IJucoreServiceCallback {

    public void newMessage(ChatGroupMessage msg, ChatGroup chatGroup, DownloadAdapter adapter,
                           IncomingMessage incomeMessage);

    public void newCmdMessage();

    public void newCmdMessage(long senderID, int cmdInt);

    public void newCmdMessageNumsChange(int theNumsCode);

    public void newFriendRequest(int msgId, Friend friend);

    public void newFriendInviteIn(String toID, Friend friend);

    public void newVoipCallMessage(int msgId, Friend friend);

    public void newMissedVoipCallNoti(Friend from);

    public void newFriendInviteResponse(String toID, boolean isAccepted, Friend friend);

    public void newFriendResponse(int msgId, boolean result, Friend friend);

    public void newFriendDelete(long deletedFriendUserID);

    public void beDeactived(long userId);

    public void newBriveToMsgNumsChange(int theNumsCode, ChatGroup chatGroup);

    public boolean briveToBlockVerifyUserInfo(byte isVerity);

    public boolean briveToSendSmsReturnStatus(byte sendSmsStatus, long msgId);

    public boolean briveToSendSmsExtentMax(byte blockType);

}
