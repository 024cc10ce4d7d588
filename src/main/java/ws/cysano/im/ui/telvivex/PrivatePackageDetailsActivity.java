package ws.cysano.im.ui.telvivex;

/**
 * Details and purchase of one calling package for a single-country number. The screen is the
 * same as the multi-country one, which reads the package from the same extras ("planId", "price",
 * "title", "tel_time", "sms_count", "valid", "phone_number", "code_bean").
 */
public class PrivatePackageDetailsActivity extends PrivateMCPackageDetailsActivity {
}
