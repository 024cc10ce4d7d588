/*
 * Collects card details in a payment form, checks and formats them as they are typed, and sends an
 * encrypted purchase request through the native client. The field named `from` chooses which
 * checks run, which command tag (13, 14, 15, 16 or 21) is sent, and which result goes back to the
 * caller. A timer task and a broadcast receiver race for the outcome: the task shows a timeout
 * after 30 seconds, and the receiver cancels the task when a result broadcast arrives. On success
 * the receiver saves local records, shows a success dialog, and posts `finishRunnable`, which sets
 * the activity result and closes the screen.
 */
package ws.cysano.im.ui.purchase;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core.base.config.AppSettings;
import app.core.base.config.braintree.keys.PaymentKeys;
import app.core.base.config.braintree.model.AddressInfo;
import app.core.base.config.braintree.model.BuyInfo;
import app.core.base.config.braintree.model.DeviceData;
import app.core.base.config.braintree.model.PayInfo;
import app.core.base.config.braintree.util.AesUtil;
import app.crypto2.Base64Util;
import app.core.base.config.braintree.util.ProductHelper;
import app.data.Country;
import app.core.base.config.discount.CreditCardDiscount;
import app.core.base.config.friend.QueryDefaults;
import app.core.base.dao.GiftDao;
import app.core.base.dao.PrivateNumberDao;
import app.core.base.report.ErrorReporter;
import app.chat.group.ChatGroupHelper;
import app.core.base.ui.dialog.CommonDialog;
import app.billing3.SkuMapper;
import app.secretary.SecretaryAlarms;
import app.core.base.ui.feature.advanced.state.AdvancedState;
import app.core.base.util.CardEncryptor;
import app.util.ClickGuard;
import app.core.base.util.CommonUtil;
import app.core.base.util.CountryCodeUtil;
import app.util.LoadingDialog;
import app.core.common.util.LogUtil;
import app.util.StringUtil;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.BrainTreePurchaseParam;
import ws.cysano.im.JucoreAdp.Types.DataStructs.Callplan;
import ws.cysano.im.R;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.telvivex.bean.CodeBean;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.others.CountryListActivity;
import ws.cysano.im.ui.others.advancedversion.AdvancedVersionActivity;
import ws.cysano.im.ui.telvivex.BasePrivateActivity;
import ws.cysano.im.ui.telvivex.PrivateInterimActivity;
import ws.cysano.im.ui.telvivex.PrivatePackageDetailsActivity;

public class BrainTreePurchaseActivity extends BasePrivateActivity implements View.OnClickListener, View.OnFocusChangeListener, TextView.OnEditorActionListener {

    private static final String TAG = "BrainTreePurchaseActivity";

    /**
     * The caller's screen name, read in `readIntentExtras`. It is dereferenced without a null
     * check there and in `onPurchaseClicked` and `submitPayment`, so the "from" extra has to be
     * present.
     */
    private String from = "";
    private String planId = "";
    private String productId = "";
    private String price = "";
    private String coupon = "";
    /**
     * Starts at 1. The receiver changes it only for a new number bought with error code 0: it
     * becomes 0, or 2 when `orderNumberErrCode` is non-zero. A code-7 result keeps 1.
     */
    private int orderStatus = 1;
    private CodeBean codeBean;
    private boolean isRenew;
    private boolean primaryFlag;
    /**
     * Holds -1 until a result broadcast supplies "command_tag". `finishRunnable` then uses it to
     * choose the result intent, matching the tag that `submitPayment` sent.
     */
    private int commandTag = -1;

    private LoadingDialog loadingDialog;

    private EditText cardNumberEdit;
    private EditText expirationDateEdit;
    private EditText cvvCodeEdit;
    private EditText fullNameEdit;
    private EditText postalCodeEdit;
    private TextView postalCodeText;
    private TextView cvvExplanationText;
    private TextView countryShowText;
    private ImageView backImage;
    private Button buyButton;
    private CreditCardDiscount creditCardDiscount;

    /**
     * Set to a new `Country` in `readIntentExtras` and replaced by the selection from the country
     * list. Postal-code checks stay false until a country with a `domainName` is picked.
     */
    private Country country;
    /**
     * Chooses whether a new number's call plan comes from the sms, minutes and validity extras or
     * from the comma-separated description resources.
     */
    private boolean multiCountryNumberTag;
    private String smsCount;
    private String telTime;
    private String validity;
    private String fullName = "";
    private Timer timer;
    private PayTimeoutTask timeoutTask;
    private String receiverUserId = "";
    private String orderAction = "";
    private int orderNumberErrCode = -1;
    private ChatGroup chatGroup = null;
    private TextView showErrorText;
    public Dialog successDialog;
    /**
     * Starts true. It becomes false after a failed or unfinished payment, or whenever the error
     * text is shown. `onBackPressed` reads it to decide whether to add the "AndroidPayAlert"
     * extra.
     */
    private boolean canSubmit = true;

    /**
     * Handles the result broadcast for a card payment. It stops the pending timeout, clears the
     * global paying and waiting flags, and then branches on "errCode". Codes 0 and 7 save local
     * state according to the command tag. The listed failure codes show a dialog. Any other code
     * only closes the loading dialog.
     */
    private BroadcastReceiver payResultReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ws.cysano.im.model.constant.WAIT_CREDITCARD".equals(action)) {
                // Cancelling the timeout first keeps `PayTimeoutTask` from showing a timeout
                // dialog after the real answer has arrived.
                if (timeoutTask != null) {
                    try {
                        timeoutTask.cancel();
                        timeoutTask = null;
                    } catch (Exception e) {
                        LogUtil.info(TAG, "task cancell:" + e.toString());
                    }
                }
                int errorCode = intent.getIntExtra("errCode", -1);
                int cmdCookie = intent.getIntExtra("cmdCookie", -1);
                commandTag = intent.getIntExtra("command_tag", -1);
                LogUtil.info(TAG, "receive errorCode:" + errorCode + ", cmdCookie" + cmdCookie + ", commandTag" + commandTag);
                AppSettings.getInstance().brainTreePaying = false;
                AppSettings.getInstance().brainTreeWaiting = false;
                switch (errorCode) {
                    case 0:
                    case 7:
                        productId = intent.getStringExtra("productId");
                        // Tag 13 is a number purchase. A renewal only updates the stored number. A
                        // new purchase also saves a call plan and a phone record built from
                        // `codeBean`.
                        if (commandTag == 13) {
                            if (isRenew) {
                                reportPurchaseAttempt();
                            } else {
                                orderNumberErrCode = intent.getIntExtra("orderNumberErrCode", -1);
                                coupon = intent.getStringExtra("coupon");
                                // Only a code-0 result sets `orderStatus`. For example, errCode 0
                                // with orderNumberErrCode 5 gives 2, while errCode 7 leaves the
                                // starting value 1.
                                if (errorCode == 0) {
                                    orderStatus = 0;

                                    if (orderNumberErrCode != 0) {
                                        orderStatus = 2;
                                    }
                                }
                                if (multiCountryNumberTag) {
                                    buildCallPlanFromLocalInfo();
                                } else {
                                    buildCallPlanFromDescTags();
                                }
                                savePhoneBean();
                            }
                        } else if (commandTag == 15) {
                            ProductHelper productHelper = new ProductHelper();
                            orderNumberErrCode = intent.getIntExtra("orderNumberErrCode", -1);

                            LogUtil.info(TAG, "Brain tree purchase receiver(chooseGift): orderNumberErrCode:" + orderNumberErrCode
                                    + ", receiverUserId:" + receiverUserId + ", productId:" + productId);
                            if (orderNumberErrCode == 0) {
                                GiftDao.saveGiftRecord(0, productId, receiverUserId, context);

                                chatGroup = ChatGroupHelper.createJoinGroup(
                                        Long.parseLong(receiverUserId), new SkuMapper().getPlanTier(productId), context);
                                SecretaryAlarms.scheduleGiftAlarm(new SkuMapper().getPlanTitle(context, productId), Long.parseLong(receiverUserId),
                                        true, context);
                            } else if (orderNumberErrCode == 34) {
                                if (productHelper.isBalanceProduct(productId)) {
                                    queryBalance();
                                }
                                if (productHelper.isAdvancedProduct(productId) && !AdvancedState.isActivated()) {
                                    productHelper.markAdvancedPurchased(context, productId);
                                    queryFriendProductPurchased();
                                }
                                SecretaryAlarms.scheduleGiftAlarm(new SkuMapper().getPlanTitle(context, productId), Long.parseLong(receiverUserId),
                                        false, context);
                            }
                            // `finishRunnable` puts `chatGroup` into the result intent, so an
                            // empty group stands in when neither branch created one.
                            if (chatGroup == null) {
                                chatGroup = new ChatGroup();
                            }
                        } else if (commandTag == 16) {
                            ProductHelper productHelper = new ProductHelper();
                            orderNumberErrCode = intent.getIntExtra("orderNumberErrCode", -1);

                            LogUtil.info(TAG, "Brain tree purchase receiver(advencedToFriend): orderNumberErrCode:"
                                    + orderNumberErrCode + ", receiverUserId:" + receiverUserId + ", productId:" + productId);
                            if (orderNumberErrCode == 0) {
                                GiftDao.saveGiftRecord(0, productId, receiverUserId, context);

                                chatGroup = ChatGroupHelper.createJoinGroup(
                                        Long.parseLong(receiverUserId), new SkuMapper().getPlanTier(productId), context);
                                SecretaryAlarms.scheduleGiftAlarm(new SkuMapper().getPlanTitle(context, productId), Long.parseLong(receiverUserId),
                                        true, context);
                            } else if (orderNumberErrCode == 34) {
                                if (productHelper.isAdvancedProduct(productId) && !AdvancedState.isActivated()) {
                                    productHelper.markAdvancedPurchased(context, productId);
                                    queryFriendProductPurchased();
                                }
                                SecretaryAlarms.scheduleGiftAlarm(new SkuMapper().getPlanTitle(context, productId), Long.parseLong(receiverUserId),
                                        false, context);
                            }
                            if (chatGroup == null) {
                                chatGroup = new ChatGroup();
                            }
                        }
                        break;
                    case 1:
                    case 3:
                    case 60:
                    case 61:
                    case 63:
                    case 64:
                        showPayFailDialog(errorCode);
                        break;
                    case 9001:    //block
                        showPayFailDialog(errorCode);
                        break;
                    case 9002:    //black list
                        showPayFailDialog(errorCode);
                        break;
                    case -1:
                        showPayFailDialog(errorCode);
                        break;
                    default:
                        break;
                }
                dismissLoadingDialog();
                // On success the screen stays up for one second with the success dialog, and then
                // `finishRunnable` closes it. If the activity is already finishing, no dialog is
                // shown and `canSubmit` is set to false.
                if(errorCode == 0 || errorCode == 7){
                    if(!BrainTreePurchaseActivity.this.isFinishing()){
                        canSubmit = true;
                        BrainTreePurchaseActivity.this.showSuccessDialog();
                        handler.postDelayed(finishRunnable, 1000);
                    } else {
                        canSubmit = false;
                    }

                }else{
                    canSubmit = false;
                }
            }
        }
    };

    /**
     * Created during field initialisation, so it posts to the thread that builds the activity.
     * That lets `finishRunnable` touch views and dialogs after its delay.
     */
    public Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };
    /**
     * Runs one second after a successful result. It dismisses the success dialog, builds the
     * result for the tag that was paid, and finishes. A new number bought with a coupon opens the
     * interim screen instead of setting a result. Any other tag, or a tag-13 caller other than the
     * two named screens, finishes with no result set.
     */
    private Runnable finishRunnable = new Runnable() {
        public void run() {
            dismissSuccessDialog();
            if (commandTag == 13) {
                if (from.equals("PrivatePackageDetailsActivity")) {
                    if (!StringUtil.isEmpty(coupon)) {
                        startPrivateInterimActivity(coupon, codeBean.phoneNumber, productId);
                    } else {
                        Intent i = new Intent(BrainTreePurchaseActivity.this, PrivatePackageDetailsActivity.class);
                        i.putExtra("go_to", 1);
                        i.putExtra("is_braintree", true);
                        i.putExtra("orderStatus", orderStatus);
                        setResult(RESULT_OK, i);
                    }
                } else if (from.equals("PrivateRenewActivity")) {
                    Intent i = new Intent();
                    i.putExtra("is_braintree", true);
                    i.putExtra("command_tag", 5);
                    i.putExtra("needToFinish", true);
                    setResult(RESULT_OK, i);
                }
            } else if (commandTag == 14) {
                Intent i = new Intent();
                setResult(RESULT_OK, i);
            } else if (commandTag == 15) {
                Intent i = new Intent();
                i.putExtra("orderNumberErrCode", orderNumberErrCode);
                i.putExtra("get_chatgroup", chatGroup);
                setResult(RESULT_OK, i);
            } else if (commandTag == 16) {
                Intent i = new Intent();
                i.putExtra("orderNumberErrCode", orderNumberErrCode);
                i.putExtra("get_chatgroup", chatGroup);
                setResult(RESULT_OK, i);
            } else if (commandTag == 21) {
                Intent i = new Intent();
                setResult(RESULT_OK, i);
            }

            finish();
        }
    };
    /**
     * Only the length is checked: 12 to 19 characters once spaces are removed. For example, "4111
     * 1111 1111 1111" becomes 16 characters and passes, while an empty field fails.
     */
    private boolean isCardNumberValid() {
        boolean result = true;
        String cardNum = cardNumberEdit.getText().toString().trim();
        if (!StringUtil.isEmpty(cardNum)) {
            cardNum = cardNum.replaceAll(" ", "");
            if (cardNum.length() < 12 || cardNum.length() > 19) {
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }
    /**
     * Scheduled on `timer` by `submitPayment` for 30 seconds and cancelled when a result broadcast
     * arrives. It runs on the timer's thread, so the dialog itself is posted to the UI thread in
     * `showPayTimeoutDialog`.
     */
    private class PayTimeoutTask extends TimerTask {

        @Override
        public void run() {
            // Acts only while the loading dialog is still up. A payment that has already ended in
            // a result or a local error shows no timeout.
            if (loadingDialog != null && loadingDialog.isShowing() && !isFinishing()) {
                loadingDialog.dismiss();
                showPayTimeoutDialog();
            }
        }

    }
    /**
     * Regroups the card number into blocks of four separated by spaces and keeps the cursor after
     * the same digit. `beforeTextChanged` records the old length and space count. `onTextChanged`
     * copies the new text into `buffer` and decides whether to format. `afterTextChanged` rewrites
     * the field.
     */
    private TextWatcher cardNumberWatcher = new TextWatcher() {
        int lengthBefore = 0;
        int lengthAfter = 0;
        boolean formatPending = false;
        int cursor = 0;
        char[] chars;
        StringBuffer buffer = new StringBuffer();
        int spaceCount = 0;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            lengthAfter = s.length();
            buffer.append(s.toString());

            // Formats only when the length changed and the text is longer than three characters.
            // The `setText` in `afterTextChanged` re-enters this watcher while `formatPending` is
            // still true, so that nested call clears the flag and does not format again.
            if (lengthAfter != lengthBefore && lengthAfter > 3 && !formatPending) {
                formatPending = true;
            } else {
                formatPending = false;
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            lengthBefore = s.length();
            if (buffer.length() > 0) {
                buffer.delete(0, buffer.length());
            }
            spaceCount = 0;
            for (int i = 0; i < s.length(); i++) {
                if (s.charAt(i) == ' ') {
                    spaceCount++;
                }
            }

        }

        @Override
        public void afterTextChanged(Editable s) {
            try {
                if (formatPending) {
                    cursor = cardNumberEdit.getSelectionEnd();
                    int spaces = 0;
                    // Strips every space, so text that was pasted or edited in the middle is
                    // regrouped from scratch.
                    for (int i = 0; i < buffer.length(); ) {
                        if (buffer.charAt(i) == ' ') {
                            buffer.deleteCharAt(i);
                        } else {
                            i++;
                        }
                    }
                    // Spaces go in as the loop walks the growing buffer: index 4 for the first,
                    // then 9, 14 and 19, each counting the spaces already added. For example,
                    // "123456789" becomes "1234 5678 9".
                    for (int i = 0; i < buffer.length(); i++) {
                        if (i == 4 || i == 9 || i == 14 || i == 19) {
                            buffer.insert(i, ' ');
                            spaces++;
                        }
                    }
                    // The cursor moves only by the number of new spaces. Typing the fifth digit
                    // turns "1234" into "1234 5", and the cursor moves from 5 to 6. Deleting the
                    // last digit of "1234 5" leaves "1234", and the cursor is clamped from 5 to 4
                    // below.
                    if (spaces > spaceCount) {
                        cursor += (spaces - spaceCount);
                    }
                    chars = new char[buffer.length()];
                    buffer.getChars(0, buffer.length(), chars, 0);
                    String cardnumberStr = buffer.toString();
                    if (cursor > cardnumberStr.length()) {
                        cursor = cardnumberStr.length();
                    } else if (cursor < 0) {
                        cursor = 0;
                    }
                    cardNumberEdit.setText(cardnumberStr);
                    Selection.setSelection(cardNumberEdit.getText(), cursor);
                    formatPending = false;
                }
            } catch (Exception e) {
                LogUtil.info(TAG, "card num exception:" + e.toString());
            }
        }
    };
    /**
     * Inserts a slash after the month using the same before, on and after handshake as the card
     * watcher. Formatting starts once there are more than one character. There is no exception
     * guard around the rewrite here.
     */
    private TextWatcher expirationDateWatcher = new TextWatcher() {
        int lengthBefore = 0;
        int lengthAfter = 0;
        boolean formatPending = false;
        int cursor = 0;
        char[] chars;
        StringBuffer buffer = new StringBuffer();
        int spaceCount = 0;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            lengthAfter = s.length();
            buffer.append(s.toString());

            if (lengthAfter != lengthBefore && lengthAfter > 1 && !formatPending) {
                formatPending = true;
            } else {
                formatPending = false;
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            lengthBefore = s.length();

            if (buffer.length() > 0) {
                buffer.delete(0, buffer.length());
            }

            spaceCount = 0;
            for (int i = 0; i < s.length(); i++) {
                if (s.charAt(i) == '/') {
                    spaceCount++;
                }
            }

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (formatPending) {
                cursor = expirationDateEdit.getSelectionEnd();
                int spaces = 0;
                for (int i = 0; i < buffer.length(); ) {
                    if (buffer.charAt(i) == '/') {
                        buffer.deleteCharAt(i);
                    } else {
                        i++;
                    }
                }
                // Only index 2 gets a slash. For example, typing the third digit of "123" gives
                // "12/3", and the cursor moves from 3 to 4 because one slash was added where there
                // had been none.
                for (int i = 0; i < buffer.length(); i++) {
                    if (i == 2) {
                        buffer.insert(i, '/');
                        spaces++;
                    }
                }
                if (spaces > spaceCount) {
                    cursor += (spaces - spaceCount);
                }
                chars = new char[buffer.length()];
                buffer.getChars(0, buffer.length(), chars, 0);
                String cardnumberStr = buffer.toString();
                if (cursor > cardnumberStr.length()) {
                    cursor = cardnumberStr.length();
                } else if (cursor < 0) {
                    cursor = 0;
                }
                expirationDateEdit.setText(cardnumberStr);
                Selection.setSelection(expirationDateEdit.getText(), cursor);
                formatPending = false;
            }
        }
    };
    /**
     * Cuts the postal code to 5 characters for a US country and to 6 for a CN country. The
     * `setText` re-enters this watcher, but the shorter text no longer exceeds the limit, so it
     * stops there. Nothing is cut until a country is picked.
     */
    private TextWatcher postalCodeWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (country == null || StringUtil.isEmpty(country.domainName)) {
                return;
            }
            String postalCodeToCheck = editable.toString().trim();
            if (country.domainName.equals("US")) {
                if (postalCodeToCheck.length() > 5) {
                    postalCodeEdit.setText(postalCodeToCheck.subSequence(0, 5));
                    postalCodeEdit.setSelection(5);
                }
            } else if (country.domainName.equals("CN")) {
                if (postalCodeToCheck.length() > 6) {
                    postalCodeEdit.setText(postalCodeToCheck.subSequence(0, 6));
                    postalCodeEdit.setSelection(6);
                }
            }

        }
    };
    private TextWatcher cvvWatcher = new TextWatcher() {
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
        }

    };
    private TextWatcher fullNameWatcher = new TextWatcher() {
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };



    /**
     * Builds the views, reads the extras and then attaches listeners in that order.
     * `bindListeners` needs the views, and it also registers the result receiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_private_credit_card);
        bindViews();
        readIntentExtras();
        bindListeners();

    }

    private void bindViews() {
        cardNumberEdit = (EditText) findViewById(R.id.card_num_edittext);
        expirationDateEdit = (EditText) findViewById(R.id.expiration_date_edittext);
        cvvCodeEdit = (EditText) findViewById(R.id.cvv_code_edittext);
        fullNameEdit = (EditText) findViewById(R.id.full_name_edittext);
        postalCodeEdit = (EditText) findViewById(R.id.postal_code_edittext);
        cvvExplanationText = (TextView) findViewById(R.id.cvv_explation_text);
        countryShowText = (TextView) findViewById(R.id.country_show_text);
        showErrorText = (TextView) findViewById(R.id.show_error_text);
        postalCodeText = (TextView) findViewById(R.id.postal_code_text);
        backImage = (ImageView) findViewById(R.id.iv_back);
        buyButton = (Button) findViewById(R.id.btn_buy_package);
        showErrorText.setText("");
        loadingDialog = new LoadingDialog(BrainTreePurchaseActivity.this);
        loadingDialog.setCancelable(false);
        loadingDialog.setCanceledOnTouchOutside(false);

        // The success dialog is built once here and only shown or dismissed later. That way the
        // receiver never inflates views while handling a result.
        successDialog = createPaySuccessDialog(this);
    }
    private void readIntentExtras() {
        country = new Country();
        timer = new Timer();
        from = getIntent().getStringExtra("from");
        price = getIntent().getStringExtra("price");
        planId = getIntent().getStringExtra("planId");
        // Number purchases and renewals need the "code_bean" extra, because its display name is
        // overwritten at once. The number is marked primary only when none is stored yet. Gift and
        // friend flows instead read the receiver and the order action.
        if (from.equals("PrivatePackageDetailsActivity") || from.equals("PrivateRenewActivity")) {
            isRenew = getIntent().getBooleanExtra("is_renew", false);
            codeBean = getIntent().getParcelableExtra("code_bean");
            codeBean.displayName = PrivateNumberDao.nextDisplayName();
            primaryFlag = !PrivateNumberDao.hasPrimaryNumber();
        } else if (from.equals("ChooseFriendToUseActivity") || from.equals("GiftChooseActivity")) {
            receiverUserId = getIntent().getStringExtra("receiver_user_id");
            orderAction = getIntent().getStringExtra("orderAction");
        } else if (from.equals("CloudPackageInfoActivity")) {
        } else if (from.equals("CloudPackageRefillUpgradeNewActivity")) {

        }
        LogUtil.info(TAG, "FROM：" + from + "isRenew:" + isRenew + "codeBean is null?" + (codeBean == null));
        smsCount = getIntent().getStringExtra("sms_count");
        telTime = getIntent().getStringExtra("tel_time");
        validity = getIntent().getStringExtra("valid");
        multiCountryNumberTag = getIntent().getBooleanExtra("multi_country_number_tag", false);
        creditCardDiscount = (CreditCardDiscount)getIntent().getSerializableExtra("CreditCardDiscount");
    }
    /**
     * Saves a call plan from the "tel_time", "sms_count" and "valid" extras, which must parse as
     * ints, unless the same user, number and plan is already stored. Unknown plan ids get the mini
     * plan name.
     */
    private void buildCallPlanFromLocalInfo() {
        String userName = String.valueOf(AppSettings.getInstance().getUserId());
        String phoneNumber = getIntent().getStringExtra("phone_number");
        if (PrivateNumberDao.hasCallplan(userName, phoneNumber, planId)) {
            return;
        }
        Callplan cp = new Callplan();

        cp.phoneNum = getIntent().getStringExtra("phone_number");

        if ("CM_AND_IAP_FENMENIX_01".equals(planId)) {
            cp.planName = getString(R.string.Key_5065_Mini_Plan);
        } else if ("CM_AND_NEWCALLINGPLAN_04".equals(planId)) {
            cp.planName = getString(R.string.Key_5065_Mini_Plan);
        } else if ("CM_AND_NEWCALLINGPLAN_03".equals(planId)) {
            cp.planName = getString(R.string.private_three_months_package);
        } else if ("CM_AND_NEWCALLINGPLAN_02".equals(planId)) {
            cp.planName = getString(R.string.Key_5031_call_plan_180day);
        } else if ("CM_AND_NEWCALLINGPLAN_01".equals(planId)) {
            cp.planName = getString(R.string.Key_5065_Unlimited_Plan);
        } else {
            cp.planName = getString(R.string.Key_5065_Mini_Plan);
        }
        cp.productId = planId;
        cp.maxTotalMinutes = Integer.parseInt(telTime);
        cp.maxTotalTexts = Integer.parseInt(smsCount);
        cp.expiration = Integer.parseInt(validity);
        // The end time is in seconds: now plus validity days times 86400. For example, "30" adds
        // 2,592,000. The product is int arithmetic, so it fits only for validities under 24,856
        // days.
        cp.endTime = (System.currentTimeMillis() / 1000) + Integer.parseInt(validity) * 24 * 60 * 60;

        PrivateNumberDao.saveCallplan(userName, cp);
    }
    private void buildCallPlanFromDescTags() {
        String userName = String.valueOf(AppSettings.getInstance().getUserId());
        String phoneNumber = getIntent().getStringExtra("phone_number");
        if (PrivateNumberDao.hasCallplan(userName, phoneNumber, planId)) {
            return;
        }
        Callplan cp = new Callplan();

        cp.phoneNum = getIntent().getStringExtra("phone_number");

        // Each description resource is split on commas. Fields 1, 2 and 3 are read as minutes,
        // texts and days, and field 0 is not used here. A resource with fewer than four fields
        // makes the index throw.
        String[] descTagStrings = null;
        if ("CM_AND_IAP_FENMENIX_01".equals(planId)) {
            descTagStrings = getString(R.string.private_one_desc_package_old_tag).split(",");
            cp.planName = getString(R.string.Key_5065_Mini_Plan);
        } else if ("CM_AND_IAP_NEW_FENMENIX_01".equals(planId)) {
            descTagStrings = getString(R.string.private_one_desc_package_tag).split(",");
            cp.planName = getString(R.string.Key_5065_Mini_Plan);
        } else if ("CM_AND_IAP_NEW_FENMENIX_01_UPGRADE".equals(planId)) {
            descTagStrings = getString(R.string.private_one_desc_package_upgrade_tag).split(",");
            cp.planName = getString(R.string.small_package);
        } else if ("CM_AND_IAP_FENMENIX_03".equals(planId)) {
            descTagStrings = getString(R.string.private_three_desc_package_tag).split(",");
            cp.planName =  getString(R.string.private_three_months_package);
        } else if ("CM_AND_IAP_NEW_FENMENIX_06".equals(planId)) {
            descTagStrings = getString(R.string.private_six_desc_package_tag).split(",");
            cp.planName = getString(R.string.Key_5031_call_plan_180day);
        } else if ("CM_AND_IAP_NEW_FENMENIX_06_UPGRADE".equals(planId)) {
            descTagStrings = getString(R.string.private_six_desc_package_upgrade_tag).split(",");
            cp.planName = getString(R.string.Key_5031_call_plan_180day);
        } else if ("CM_AND_IAP_FENMENIX_11".equals(planId)) {
            descTagStrings = getString(R.string.private_year_desc_package_tag).split(",");
            cp.planName = getString(R.string.Key_5065_Unlimited_Plan);
        } else {
            descTagStrings = getString(R.string.private_one_desc_package_upgrade_tag).split(",");
            cp.planName =  getString(R.string.small_package);
        }
        cp.productId = planId;
        cp.maxTotalMinutes = Integer.parseInt(descTagStrings[1].toString());
        cp.maxTotalTexts = Integer.parseInt(descTagStrings[2].toString());
        cp.expiration = Integer.parseInt(descTagStrings[3].toString());
        cp.endTime = (System.currentTimeMillis() / 1000) + Integer.parseInt(descTagStrings[3].toString()) * 24 * 60 * 60;

        PrivateNumberDao.saveCallplan(userName, cp);
    }
    /**
     * Copies the purchased number from `codeBean` into a stored phone record. It carries the
     * `orderStatus`, coupon and product id that the receiver just set, so it must run after those
     * assignments.
     */
    private void savePhoneBean() {
        PhoneBean phoneBean = new PhoneBean();

        phoneBean.countryCode = codeBean.countryCode;
        phoneBean.areaCode = codeBean.areaCode;
        phoneBean.phoneNumber = codeBean.phoneNumber;
        phoneBean.payType = 1;
        phoneBean.primaryFlag = primaryFlag;
        phoneBean.displayName = codeBean.displayName;
        phoneBean.orderStatus = orderStatus;
        phoneBean.coupon = coupon;
        phoneBean.productId = productId;
        phoneBean.callPlanState = 3;
        phoneBean.provision = 15;
        phoneBean.prettyNumber = codeBean.prettyNumber;
        phoneBean.createTime = System.currentTimeMillis();
        phoneBean.syncState = 0;
        phoneBean.providerId = codeBean.providerId;

        // A "CA" number gets a fixed package service id. Other numbers take the bean's value, with
        // null stored as an empty string.
        if (codeBean.isoCountryName != null && codeBean.isoCountryName.equals("CA")) {
            phoneBean.packageServiceId = "CM00001";
        } else {
            phoneBean.packageServiceId = (codeBean.packageServiceId == null) ? "" : codeBean.packageServiceId;
        }

        PrivateNumberDao.savePhoneNumber(String.valueOf(AppSettings.getInstance().getUserId()), phoneBean);

    }

    public void queryFriendProductPurchased() {
        Jucore hugenativeAdapter = Jucore.getInstance();
        hugenativeAdapter.getClientInstance().QueryFriendProductPurchased(0, 3, 6754958L,
               AppSettings.getInstance().getCurrentUser(true).userId, QueryDefaults.FRIEND_PRODUCT_FILTER);
    }

    /**
     * Requests the balance from the native client. A throw only closes the loading dialog. Either
     * way, `checkNetworkState` shows a network error while the server is disconnected.
     */
    private void queryBalance() {
        try {
            Jucore.getInstance().getBriveToInst().GetMyBalance(0, 3);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.error(TAG, e.getMessage());
            handleRequestFailure();
        }
        checkNetworkState();
    }

    private void openCvvExplanation() {
        Intent i = new Intent(BrainTreePurchaseActivity.this, BrainTreeCVVExplanationActivity.class);
        startActivity(i);
    }

    /**
     * Request code 101 is matched in `onActivityResult`. The current country is passed only once
     * one with a domain has been chosen, so the first visit opens with nothing preselected.
     */
    private void openCountryList() {
        Intent intent = new Intent(BrainTreePurchaseActivity.this, CountryListActivity.class);
        intent.putExtra("tag", "BrainTreePurchaseActivity");
        if (!StringUtil.isEmpty(country.domainName)) {
            intent.putExtra("country", country);
        }
        startActivityForResult(intent, 101);
    }

    private void bindListeners() {
        cvvExplanationText.setOnClickListener(this);
        findViewById(R.id.cvv_code_text).setOnClickListener(this);
        backImage.setOnClickListener(this);
        buyButton.setOnClickListener(this);
        countryShowText.setOnClickListener(this);

        cardNumberEdit.addTextChangedListener(cardNumberWatcher);
        cardNumberEdit.setOnFocusChangeListener(this);
        cardNumberEdit.setOnEditorActionListener(this);
        // With the done action and `onEditorAction` returning false, the editor's default handling
        // of done still runs for each field.
        cardNumberEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);

        expirationDateEdit.addTextChangedListener(expirationDateWatcher);
        expirationDateEdit.setOnFocusChangeListener(this);
        expirationDateEdit.setOnEditorActionListener(this);
        expirationDateEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);

        cvvCodeEdit.setOnFocusChangeListener(this);
        cvvCodeEdit.setOnEditorActionListener(this);
        cvvCodeEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        cvvCodeEdit.addTextChangedListener(cvvWatcher);

        fullNameEdit.setOnFocusChangeListener(this);
        fullNameEdit.setOnEditorActionListener(this);
        fullNameEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        fullNameEdit.addTextChangedListener(fullNameWatcher);

        postalCodeEdit.addTextChangedListener(postalCodeWatcher);
        postalCodeEdit.setOnFocusChangeListener(this);
        postalCodeEdit.setOnEditorActionListener(this);
        postalCodeEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);


        IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.WAIT_CREDITCARD");
        // This is the only registration of `payResultReceiver`. `onDestroy` unregisters it.
        safeRegisterReceiver(payResultReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // `Timer.cancel` drops any scheduled timeout and stops the timer thread. `submitPayment`
        // cannot schedule after this.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timeoutTask != null) {
            try {
                timeoutTask.cancel();
                timeoutTask = null;
            } catch (Exception e) {
                LogUtil.info(TAG, "task cancell:" + e.toString());
            }
        }

        // `unregisterReceiver` throws IllegalArgumentException for a receiver that is not
        // registered, and that case is only logged.
        try {
            unregisterReceiver(payResultReceiver);
        } catch (IllegalArgumentException e) {
            LogUtil.info(TAG, "unRegRec:" + e.toString());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        ClickGuard.reset();
    }

    @Override
    public void onClick(View v) {
        if (v == null){
            return;
        }
        switch (v.getId()) {
            case R.id.btn_buy_package:
                // `ClickGuard` gets a 3000 window keyed on this button's id, and a press it
                // reports as fast is dropped. That keeps one form from being paid twice.
                if (ClickGuard.isFastClick(3000, R.id.btn_buy_package)) {
                    return;
                }
                LogUtil.info(TAG, "pay btn clicked!");
                // The name is read before focus is cleared because `isFullNameValid` checks this
                // field, not the edit text. Clearing focus then triggers `onFocusChange`, which
                // recolours each field.
                fullName = fullNameEdit.getText().toString().trim();
                fullNameEdit.clearFocus();
                cardNumberEdit.clearFocus();
                expirationDateEdit.clearFocus();
                cvvCodeEdit.clearFocus();
                postalCodeEdit.clearFocus();
                onPurchaseClicked();
                break;
            case R.id.cvv_code_text:
                openCvvExplanation();
                break;
            case R.id.country_show_text:
                CommonUtil.hideKeyboard(BrainTreePurchaseActivity.this, v);
                // The loading dialog covers the screen while the country list opens. The 101
                // branch of `onActivityResult` dismisses it whatever the result.
                showLoadingDialog();
                openCountryList();
                break;
            case R.id.iv_back:
                BrainTreePurchaseActivity.this.onBackPressed();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 101) {
            dismissLoadingDialog();
            if (resultCode == RESULT_OK) {
                Country country = (Country) data.getSerializableExtra("country");
                this.country = country;
                if (country == null || StringUtil.isEmpty(this.country.domainName)) {
                    return;
                }
                // The Chinese country name is shown only when the configured locale's country is
                // CN. Every other locale gets the English name.
                if (getResources().getConfiguration().locale.getCountry().equalsIgnoreCase("CN")) {
                    countryShowText.setText(this.country.chineseName);
                } else {
                    countryShowText.setText(this.country.englishName);
                }

                if (this.country.domainName.equals("US")) {
                    postalCodeText.setText(getResources().getString(R.string.private_card_zip_code));
                } else {
                    postalCodeText.setText(getResources().getString(R.string.private_card_postal_code));
                }
                if (postalCodeEdit != null) {
                    postalCodeEdit.clearFocus();
                }
                // A postal code that is already typed is checked again so its colour follows the
                // new country's rules. For example, "123456" turns red when US is picked.
                String postalCodeToCheck = postalCodeEdit.getText().toString().trim().replaceAll(" ", "");
                if (!StringUtil.isEmpty(postalCodeToCheck)) {
                    setPostalCodeColor(isPostalCodeValid(this.country));
                }
            }

        }
    }

    /**
     * Shows the loading dialog, then either sends the payment or marks the invalid fields. Route
     * checks stop quietly when the plan id is empty, or when the code bean is missing for number
     * purchases. A disconnected server only shows the network message.
     */
    private void onPurchaseClicked() {
        LogUtil.info(TAG, "onClick Purchase");
        showLoadingDialog();
        if (isFormValid()) {
            setErrorVisible(false);
            if ((from.equals("PrivatePackageDetailsActivity") || from.equals("PrivateRenewActivity"))
                    && (StringUtil.isEmpty(planId) || codeBean == null)) {
                dismissLoadingDialog();
                return;
            }
            if (from.equals("AdvancedVersionActivity") && StringUtil.isEmpty(planId)) {
                dismissLoadingDialog();
                return;
            }
            if ((from.equals("CloudPackageInfoActivity") || from.equals("CloudPackageRefillUpgradeNewActivity")) && StringUtil.isEmpty(planId)) {
                dismissLoadingDialog();
                return;
            }
            if (AppSettings.getInstance().serverConnected) {
                submitPayment();
            } else {
                dismissLoadingDialog();
                checkNetworkState();
            }
        } else {
            setCardNumberColor(isCardNumberValid());
            setExpirationDateColor(isExpirationDateValid());
            setCvvColor(isCvvValid());
            setFullNameColor(isFullNameValid());
            setPostalCodeColor(isPostalCodeValid(country));
            // Each colour setter above overwrites the shared error text, so the last one alone
            // would decide it. This call resets the text from the combined check.
            setErrorVisible(!isFormValid());
            dismissLoadingDialog();
        }
    }

    private void showLoadingDialog() {
        if (loadingDialog != null && !loadingDialog.isShowing() && !isFinishing()) {
            loadingDialog.show();
        }
    }
    private void showSuccessDialog(){
        if(successDialog != null && !isFinishing() && !successDialog.isShowing()){
            successDialog.show();
        }
    }
    private void dismissSuccessDialog(){
        if(successDialog != null && !isFinishing() && successDialog.isShowing()){
            successDialog.dismiss();
        }
    }
    /**
     * The form passes only when all five checks pass. The postal check uses the currently chosen
     * country.
     */
    private boolean isFormValid() {
        boolean result = true;
        boolean isPostalCodeValid = isPostalCodeValid(country);
        if (!isExpirationDateValid() || !isCardNumberValid()|| !isCvvValid()
                || !isFullNameValid()|| !isPostalCodeValid) {
            result = false;
        }
        return result;
    }

    /**
     * Expects exactly "MM/YY" with a slash. The month must be 1 to 12 and the year 0 or more. For
     * example, "07/29" passes, "13/29" fails on the month, and "0729" fails for lack of a slash.
     */
    private boolean isExpirationDateValid() {
        boolean result = true;
        String expirationDate = expirationDateEdit.getText().toString().trim();
        if (!StringUtil.isEmpty(expirationDate) && expirationDate.contains("/")) {
            if (expirationDate.length() != 5) {
                result = false;
            } else {
                int month = Integer.parseInt(expirationDate.split("/")[0].toString());
                int year = Integer.parseInt(expirationDate.split("/")[1].toString());
                if (month <= 0 || month >= 13 || year < 0) {
                    result = false;
                }
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * A CVV needs at least three characters after trimming. No upper bound or digit check is
     * applied.
     */
    private boolean isCvvValid() {
        boolean result = true;
        String cvv = cvvCodeEdit.getText().toString().trim();
        if (StringUtil.isEmpty(cvv)) {
            result = false;
        } else {
            if (cvv.length() <= 2) {
                result = false;
            }
        }
        return result;
    }
    private boolean isFullNameValid() {
        boolean result = true;
        if (StringUtil.isEmpty(fullName)) {
            return false;
        } else if (fullName.length() <= 0) {
            return false;
        }
        return result;
    }

    /**
     * A US code must be exactly 5 digits and a CN code exactly 6 digits, after spaces are removed.
     * Any other country accepts any non-empty code. For example, "94105" passes for US and "9410"
     * fails. Without a chosen country every code fails.
     */
    private boolean isPostalCodeValid(Country country) {
        boolean result = true;
        String postalCodeToCheck = postalCodeEdit.getText().toString().trim().replaceAll(" ", "");
        if (country == null || StringUtil.isEmpty(postalCodeToCheck)
                || StringUtil.isEmpty(country.domainName) || postalCodeToCheck.length() <= 0) {
            return false;
        } else {
            String postCode = country.domainName;
            if (StringUtil.isEmpty(postCode)) {
                return false;
            }
            if (postCode.equals("US")) {
                result = postalCodeToCheck.length() == 5 && StringUtil.isNumeric(postalCodeToCheck);
            } else if (postCode.equals("CN")) {
                result = postalCodeToCheck.replaceAll(" ", "").length() == 6 && (StringUtil.isNumeric(postalCodeToCheck)) && postalCodeToCheck.length() == 6;
            } else if (postalCodeToCheck.length() <= 0) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Starts the 30-second timeout, marks payment as in progress, and builds two payloads. One is
     * a parameter object with each card field encrypted separately. The other is a JSON `BuyInfo`
     * holding the plain card data, which is AES-encrypted as a whole and Base64-encoded. It then
     * sends the payload with the command tag that matches `from`. Any exception goes to
     * `buyError`.
     */
    private void submitPayment() {
        LogUtil.info(TAG, "all params is ok");
        timeoutTask = new PayTimeoutTask();
        timer.schedule(timeoutTask, 30000);
        BrainTreePurchaseParam param = null;
        try {
            String cardNumber = cardNumberEdit.getText().toString().trim().replaceAll(" ", "");
            String cvvCode = cvvCodeEdit.getText().toString().trim().replaceAll(" ", "");
            String expirationDate = expirationDateEdit.getText().toString().trim();
            String postalCodeToCheck = postalCodeEdit.getText().toString().trim();
            AppSettings.getInstance().brainTreePaying = true;
            AppSettings.getInstance().brainTreeWaiting = true;
            param = new BrainTreePurchaseParam();
            BuyInfo buyInfo = new BuyInfo();
            buyInfo.userName = AppSettings.getInstance().loginAccount.userName;
            buyInfo.userId = AppSettings.getInstance().loginAccount.userId;
            buyInfo.productId = planId;
            param.productId = buyInfo.productId;
            buyInfo.quantity = 1;
            param.quantity = buyInfo.quantity;

            // `price` must parse as a `BigDecimal`. The parameter object gets a float copy, so for
            // example "9.99" becomes about 9.98999977.
            buyInfo.amount = new BigDecimal(price);
            param.amount = (float) buyInfo.amount.doubleValue();
            buyInfo.currency = "USD";
            param.currency = buyInfo.currency;
            // The ISO country comes from the number's country code when there is one. Otherwise it
            // comes from country code 1.
            if(codeBean != null && codeBean.countryCode != 0){
               String isoCountryCode = CountryCodeUtil.getIsoCode(codeBean.countryCode);
               LogUtil.info(TAG, "avery countryShort:" + isoCountryCode);
               buyInfo.isoCountryCode = isoCountryCode;
               param.isoCountryCode = isoCountryCode;
            }else{
                buyInfo.isoCountryCode = CountryCodeUtil.getIsoCode(1);
                param.isoCountryCode = buyInfo.isoCountryCode;
            }
            buyInfo.couponId = 0L;
            param.couponId = buyInfo.couponId;
            buyInfo.couponCode = 0L;
            param.couponCode = buyInfo.couponCode;

            buyInfo.platform = "Android";
            param.platform = buyInfo.platform;
            buyInfo.discounted = false;
            // Apply the credit card discount to the order price
            if(creditCardDiscount != null && creditCardDiscount.discount > 0 && creditCardDiscount.couponId > 0 && creditCardDiscount.lifeTime > 0){
                buyInfo.couponId = creditCardDiscount.couponId;
                double dPrice = param.amount;
                 // For example, price 9.99 with a 20 percent discount gives about 9.98999977 × 0.8
                 // = 7.99199981. The US-locale pattern below writes this as "7.99200", with a dot
                 // as the separator whatever the device locale.
                 double dPriceResult = dPrice * (1.0 - creditCardDiscount.discount / 100.0f);
                DecimalFormat decimalFormat;
                try{
                    decimalFormat = (DecimalFormat) DecimalFormat.getInstance(Locale.US);
                    decimalFormat.applyPattern("#.00000");
                    String sPrice = decimalFormat.format(dPriceResult);
                    LogUtil.info(TAG, "price = " + sPrice + " couponId = " + creditCardDiscount.couponId + " discount = " + creditCardDiscount.discount
                    + " lifeTime = " + creditCardDiscount.lifeTime);
                    buyInfo.amount = new BigDecimal(sPrice);
                    buyInfo.discounted = true;
                }catch (Exception e){
                    buyError(e);
                    return;
                }
            }
            PayInfo payInfo = new PayInfo();
            payInfo.number = cardNumber;
            param.number = CardEncryptor.getInstance().encrypt(payInfo.number);
            payInfo.cvv = cvvCode;
            param.cvv = CardEncryptor.getInstance().encrypt(payInfo.cvv);
            payInfo.month = expirationDate.split("/")[0].toString();
            param.month = CardEncryptor.getInstance().encrypt(payInfo.month);
            payInfo.year = expirationDate.split("/")[1].toString();
            param.year = CardEncryptor.getInstance().encrypt(payInfo.year);

            DeviceData data = new DeviceData();
            // The session id is a random UUID with its hyphens removed, giving 32 hex characters.
            // The same id goes into both payloads.
            data.sessionId = UUID.randomUUID().toString().replaceAll("-", "");
            data.merchantId = "FRAUD_MERCHANT_ID";
            payInfo.deviceData = data;
            param.deviceData = CommonUtil.buildDeviceData(data.sessionId, "FRAUD_MERCHANT_ID").toString();
            payInfo.fullName = fullName;
            // Only the country code and postal code carry values. The other address fields are
            // sent as empty strings.
            AddressInfo addressInfo = new AddressInfo();
            addressInfo.streetAddress = "";
            addressInfo.extendedAddress = "";
            addressInfo.locality = "";
            addressInfo.region = "";
            addressInfo.company = "";
            addressInfo.countryCode = country.domainName;
            addressInfo.postalCode = postalCodeToCheck;
            payInfo.address = addressInfo;

            buyInfo.payInfo = payInfo;
            String buyInfoString = CommonUtil.toJson(buyInfo);
            param.buyInfo = Base64Util.encode(AesUtil.encrypt(buyInfoString.getBytes(), PaymentKeys.BUY_INFO_KEY));
            // The tags 13, 14, 15, 16 and 21 chosen here come back as "command_tag" in the result
            // broadcast, and the receiver and `finishRunnable` branch on them. The friend route
            // matches any `from` ending in its screen name, not only an exact match.
            if (from.equals("PrivatePackageDetailsActivity") || from.equals("PrivateRenewActivity")) {
                param.action = CommonUtil.getPurchaseAction(codeBean, isRenew);
                Jucore.getInstance().getClientInstance().PurchaseByBrainTree(new ProductHelper().getProductCode(planId), 13, param);
            } else if (from.equals(AdvancedVersionActivity.ACTIVITY_NAME)) {
                param.action = "";
                Jucore.getInstance().getClientInstance().PurchaseByBrainTree(new ProductHelper().getProductCode(planId), 14, param);
            } else if (from.equals("GiftChooseActivity")) {
                param.action = orderAction;
                Jucore.getInstance().getClientInstance().PurchaseByBrainTree(new ProductHelper().getProductCode(planId), 15, param);
            } else if (from.endsWith("ChooseFriendToUseActivity")) {
                param.action = orderAction;
                Jucore.getInstance().getClientInstance().PurchaseByBrainTree(new ProductHelper().getProductCode(planId), 16, param);
            } else if (from.equals("CloudPackageInfoActivity") || from.equals("CloudPackageRefillUpgradeNewActivity")) {
                param.action = "";
                Jucore.getInstance().getClientInstance().PurchaseByBrainTree(new ProductHelper().getProductCode(planId), 21, param);
            }
        } catch (Exception e) {
        	 buyError(e);
			}
    }
    
    /**
     * Handles a local failure before anything reaches the server. It logs, reports the exception
     * text, and closes the loading dialog so the form can be used again.
     */
    private void buyError(Exception e){
    	LogUtil.info(TAG, "buyInfo  error->" + e.toString());
        ErrorReporter.report(this, "brain tree purchase", "信用卡购买本地过程失败", e.toString(), 0);
        dismissLoadingDialog();
        e.printStackTrace();
    }

    private void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing() && !isFinishing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        return false;
    }

    /**
     * Gaining focus clears a field's red colour. Losing focus checks that field alone and colours
     * it. Each call also rewrites the shared error text for that field alone.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if(v == null){
            return;
        }
        switch (v.getId()) {
            case R.id.card_num_edittext:
                if (!hasFocus) {
                    setCardNumberColor(isCardNumberValid());
                } else {
                    setCardNumberColor(true);
                }
                break;
            case R.id.expiration_date_edittext:
                if (!hasFocus) {
                    setExpirationDateColor(isExpirationDateValid());
                } else {
                    setExpirationDateColor(true);
                }
                break;
            case R.id.cvv_code_edittext:
                if (!hasFocus) {
                    setCvvColor(isCvvValid());
                } else {
                    setCvvColor(true);
                }
                break;
            case R.id.full_name_edittext:
                if (!hasFocus) {
                    fullName = fullNameEdit.getText().toString().trim();
                    setFullNameColor(isFullNameValid());
                } else {
                    setFullNameColor(true);
                    // On focus gain the trimmed saved name replaces the field text, and the cursor
                    // goes to its end.
                    if (fullName.length() > 0) {
                        fullNameEdit.setText(fullName);
                        fullNameEdit.setSelection(fullName.length());
                    }
                }
                break;
            case R.id.postal_code_edittext:
                if (!hasFocus) {
                    setPostalCodeColor(isPostalCodeValid(country));
                } else {
                    setPostalCodeColor(true);
                }
                break;
        }
    }

    private void startPrivateInterimActivity(String coupon, String phoneNumber, String planId) {
        Intent i = new Intent(BrainTreePurchaseActivity.this, PrivateInterimActivity.class);
        i.putExtra("coupon", coupon);
        i.putExtra("phone_number", phoneNumber);
        // The interim screen is told the number is special when the bean says so or the plan is
        // one of the four listed ids.
        i.putExtra("is_pretty_number", codeBean.prettyNumber
                || "CM_AND_IAP_FENMENIX_06".equals(planId)
                || "CM_AND_IAP_NEW_FENMENIX_06".equals(planId) || "CM_AND_IAP_FENMENIX_11".equals(planId) || "CM_AND_IAP_NEW_FENMENIX_06_UPGRADE".equals(planId));
        startActivity(i);
    }

    private void reportPurchaseAttempt() {
        PrivateNumberDao.updateRenewedNumber(String.valueOf(AppSettings.getInstance().getUserId()),
                getIntent().getStringExtra("phone_number"));
    }

    private void showPayTimeoutDialog() {
        // Called from the timer thread, so dialog creation is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CommonDialog dialog = new CommonDialog(BrainTreePurchaseActivity.this);
                dialog.setTitle(R.string.private_credit_card_pay_time_out_title);
                dialog.setMessage(R.string.private_credit_card_pay_time_out_content);
                dialog.setPositiveButton(R.string.ok, null);
                dialog.show();
            }
        });
    }

    private void showPayFailDialog(int errorCode) {
        if(!isFinishing()){
            CommonDialog dialog = new CommonDialog(BrainTreePurchaseActivity.this);
            dialog.setTitle(R.string.private_credit_card_pay_fail_title);
            // Each failure code gets its own message followed by a formatted code line. For
            // example, 64 shows the quota message and 9001 the block message. A code outside these
            // lists gets a dialog with a title and no message.
            if (errorCode == 1 || errorCode == 3 || errorCode == 60 || errorCode == 61 || errorCode == 63 || errorCode == -1) {
                dialog.setMessage(getResources().getString(R.string.private_credit_card_pay_fail_content) + getResources().getString(R.string.private_credit_card_errorcode, errorCode));
            } else if (errorCode == 64) {
                dialog.setMessage(getResources().getString(R.string.private_credit_card_pay_ExceedQuota) + getResources().getString(R.string.private_credit_card_errorcode, errorCode));
            } else if (errorCode == 9001) {    //block
                dialog.setMessage(getResources().getString(R.string.private_credit_card_pay_block) + getResources().getString(R.string.private_credit_card_errorcode, errorCode));
            } else if (errorCode == 9002) {    //blacklist
                dialog.setMessage(getResources().getString(R.string.private_credit_card_pay_black_list) + getResources().getString(R.string.private_credit_card_errorcode, errorCode));
            }
            dialog.setPositiveButton(R.string.ok, null);
            dialog.show();
        }

    }

    private void setFullNameColor(boolean isFullNameValid) {
        if (isFullNameValid) {
            fullNameEdit.setTextColor(getResources().getColor(R.color.black));
            setErrorVisible(false);
        } else {
            fullNameEdit.setTextColor(getResources().getColor(R.color.credit_card_error_notice));
            setErrorVisible(true);
        }
    }

    private void setCardNumberColor(boolean isCardNumberValid) {
        if (isCardNumberValid) {
            cardNumberEdit.setTextColor(getResources().getColor(R.color.black));
            setErrorVisible(false);
        } else {
            cardNumberEdit.setTextColor(getResources().getColor(R.color.credit_card_error_notice));
            setErrorVisible(true);
        }
    }

    private void setExpirationDateColor(boolean isExpirationDateValid) {
        if (isExpirationDateValid) {
            expirationDateEdit.setTextColor(getResources().getColor(R.color.black));
            setErrorVisible(false);
        } else {
            expirationDateEdit.setTextColor(getResources().getColor(R.color.credit_card_error_notice));
            setErrorVisible(true);
        }
    }

    private void setCvvColor(boolean isCvvValid) {
        if (isCvvValid) {
            cvvCodeEdit.setTextColor(getResources().getColor(R.color.black));
            setErrorVisible(false);
        } else {
            cvvCodeEdit.setTextColor(getResources().getColor(R.color.credit_card_error_notice));
            setErrorVisible(true);
        }
    }

    private void setPostalCodeColor(boolean isPostalCodeValid) {
        if (isPostalCodeValid) {
            postalCodeEdit.setTextColor(getResources().getColor(R.color.black));
            setErrorVisible(false);
        } else {
            postalCodeEdit.setTextColor(getResources().getColor(R.color.credit_card_error_notice));
            setErrorVisible(true);
        }
    }

    /**
     * Showing the error also sets `canSubmit` to false, so a later back press returns the
     * "AndroidPayAlert" extra. Hiding the error leaves `canSubmit` unchanged.
     */
    private void setErrorVisible(boolean isVisible) {
        if (isVisible) {
            canSubmit = false;
            showErrorText.setText(getResources().getString(R.string.private_card_show_error_text));
        } else {
            showErrorText.setText("");
        }
    }

    @Override
    public void onBackPressed() {
        // When the last payment attempt failed or the form showed an error, the caller is given a
        // result flag before the screen closes.
        if(!canSubmit){
            Intent i = new Intent();
            i.putExtra("AndroidPayAlert", true);
            setResult(RESULT_OK, i);
        }
        finish();
        super.onBackPressed();
    }

    public Dialog createPaySuccessDialog(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.kexin_braintree_paysuccess_dialog,null);
        LinearLayout layout = (LinearLayout)view.findViewById(R.id.dialog_view);
        // The dialog cannot be cancelled, and its layout fills the window. `finishRunnable` is
        // what dismisses it.
        Dialog dialog = new Dialog(context, R.style.braintree_pay_success_dialog);
        dialog.setCancelable(false);
        dialog.setContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        return dialog;
    }

    /** The balance request threw: the loading dialog goes, as for any failed request. */
    private void handleRequestFailure() {
        dismissLoadingDialog();
    }

    /** Tells the user that the network is down while the server is not connected. */
    private void checkNetworkState() {
        if (!AppSettings.getInstance().serverConnected) {
            // The error shows only while the server is disconnected. A balance failure with the
            // server connected stays silent apart from the dismissed loading dialog.
            app.util.FileUtils.showNetworkError(this);
        }
    }
}
