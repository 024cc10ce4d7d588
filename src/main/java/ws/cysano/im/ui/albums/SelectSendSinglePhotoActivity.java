package ws.cysano.im.ui.albums;

public class SelectSendSinglePhotoActivity extends ws.cysano.im.ui.view.BaseActivity {
}
