package ws.cysano.im.ui.contacts;

public class ContactsDetailsEditActivity1 extends ws.cysano.im.ui.view.BaseActivity {
}
