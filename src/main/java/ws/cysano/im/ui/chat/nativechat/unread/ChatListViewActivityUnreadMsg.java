package ws.cysano.im.ui.chat.nativechat.unread;

public class ChatListViewActivityUnreadMsg extends ws.cysano.im.ui.view.BaseActivity {
}
