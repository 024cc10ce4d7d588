package ws.cysano.im.ui.facebook;

public class FacebookFriend {
}
