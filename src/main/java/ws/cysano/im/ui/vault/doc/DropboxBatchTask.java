package ws.cysano.im.ui.vault.doc;

public class DropboxBatchTask {
}
