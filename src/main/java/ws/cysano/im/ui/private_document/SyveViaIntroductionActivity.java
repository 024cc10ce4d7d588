package ws.cysano.im.ui.private_document;

public class SyveViaIntroductionActivity extends ws.cysano.im.ui.view.BaseActivity {
}
