package ws.cysano.im.ui.private_document;

public class DropboxListActivity extends ws.cysano.im.ui.view.BaseActivity {
}
