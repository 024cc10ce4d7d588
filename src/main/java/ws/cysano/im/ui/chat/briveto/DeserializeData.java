package ws.cysano.im.ui.chat.briveto;

public class DeserializeData {
}
