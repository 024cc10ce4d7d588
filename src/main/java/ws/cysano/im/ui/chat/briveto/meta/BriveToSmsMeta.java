package ws.cysano.im.ui.chat.briveto.meta;

public class BriveToSmsMeta {
}
