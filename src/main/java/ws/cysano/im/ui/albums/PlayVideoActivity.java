package ws.cysano.im.ui.albums;

public class PlayVideoActivity extends ws.cysano.im.ui.view.BaseActivity {
}
