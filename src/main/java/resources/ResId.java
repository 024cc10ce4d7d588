package resources;

import ws.cysano.im.R;

/**
 * Holds view id resource ids, copied once, when the class loads, from the generated R. The
 * fields are static but not final, so readers get the value at run time.
 */
public abstract class ResId {
    public static int backBtn = R.id.backBtn;
    public static int backButton = R.id.backButton;
    public static int cardLayout = R.id.cardLayout;
    public static int checkIcon1 = R.id.checkIcon1;
    public static int countdownTextView = R.id.countdownTextView;
    public static int moreTextLinkView = R.id.moreTextLinkView;
    public static int newPhoneNumberView = R.id.newPhoneNumberView;
    public static int numberListLayout = R.id.numberListLayout;
    public static int numberSelectButton = R.id.numberSelectButton;
    public static int peopleSelectedTextView = R.id.peopleSelectedTextView;
    public static int privacyPolicyLink = R.id.privacyPolicyLink;
    public static int serviceNumberView = R.id.serviceNumberView;
    public static int termsOfUseLink = R.id.termsOfUseLink;
    public static int testStampLayout1 = R.id.testStampLayout1;
    public static int trialBannerLayout = R.id.trialBannerLayout;
    public static int upgradeNowBtn = R.id.upgradeNowBtn;
    public static int vipOption1Layout = R.id.vipOption1Layout;
    public static int vipOption2Layout = R.id.vipOption2Layout;
    public static int vipOptionBgLayout = R.id.vipOptionBgLayout;
    public static int vipOptionDurationView = R.id.vipOptionDurationView;
    public static int vipOptionLabelView = R.id.vipOptionLabelView;
    public static int vipOptionPriceView = R.id.vipOptionPriceView;
    public static int vipPriceView1 = R.id.vipPriceView1;
    public static int vipSelectedMark = R.id.vipSelectedMark;
}
