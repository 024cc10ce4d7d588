package ws.cysano.im.ui.passwordmanager;

public class PasswordCreateActivity extends ws.cysano.im.ui.view.BaseActivity {
}
