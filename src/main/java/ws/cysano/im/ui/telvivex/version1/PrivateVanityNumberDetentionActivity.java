/*
 * Offers up to five phone numbers on a retention screen and passes the chosen one to
 * PrivateConfirmActivity. loadNumbers shows cached numbers from AppSession.sortedList or asks the
 * server through requestTelviVex, and numberReceiver handles the replies. Picking a row goes
 * through onNumberSelected: Canadian numbers go straight to confirmation, and others are checked
 * with CheckNumberStatus, whose CHECK_PRIVATE_NUMBER reply calls goToConfirm. Server requests use
 * tag 28, and the receiver ignores any other command_tag. A ten-minute countdownTimer closes the
 * screen when it runs out, and onDestroy unregisters the receiver and cancels the timer.
 */
package ws.cysano.im.ui.telvivex.version1;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.analytics.PurchaseNumberHelper;
import app.db2.CountryCodeDatabase;
import app.db2.UsAreaCodeDb;
import app.telvivex.gift.GiftTrialManager;
import resources.ResDimen;
import resources.ResId;
import resources.ResLayout;
import resources.ResString;
import app.core2.AppSession;
import app.util.DateUtil;
import app.util.PhoneUtils;
import util.Tracer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.telvivex.bean.CodeBean;
import ws.cysano.im.ui.telvivex.BasePrivateActivity;

public class PrivateVanityNumberDetentionActivity extends BasePrivateActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    public RelativeLayout cardLayout;
    public LinearLayout numberListLayout;
    public TextView countdownView;
    public CodeBean selectedCodeBean;
    /**
     * Rows built from the cached list by loadNumbers, which replaces it with a new list on each
     * run.
     */
    public ArrayList availableNumbers;
    public TextView moreLinkView;
    public String areaCode;
    /**
     * Set on a worker thread from the reply's freechance extra. The posted main-thread runnable
     * reads it and copies it into the codeType of every shown item.
     */
    public int freeChanceCount = 0;
    public Handler mainHandler = new Handler();
    /**
     * Caps how many rows one batch adds: both loadNumbers and the fetch reply stop at five.
     */
    public final int maxNumbers = 5;
    /**
     * True until the first failed fetch; it lets retryOrFinish retry exactly once with area code
     * 0.
     */
    public boolean firstLoad = true;

    public BroadcastReceiver numberReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored while isDialogEnabled is false. They are also ignored unless
            // command_tag is 28, the tag this screen passes to RequestTelviVex and
            // CheckNumberStatus.
            if (!isDialogEnabled()) {
                return;
            }

            int command = intent.getIntExtra("command_tag", 0);
            if (28 != command) {
                return;
            }

            String action = intent.getAction();

            if ("ws.cysano.im.model.constant.GET_ORDER_PRIVATE_NUMBER".equals(action)) {
                boolean isSuccess = intent.getBooleanExtra("result", false);

                if (!isSuccess) {
                    retryOrFinish();
                } else {
                    // The reply carries only a success flag, and the numbers themselves come from
                    // AppSession.sortedList. A null or empty list is treated as a failure.
                    final List numbers = AppSession.getInstance().sortedList;
                    if (null == numbers || numbers.isEmpty()) {
                        retryOrFinish();
                        return;
                    }

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            freeChanceCount = intent.getIntExtra("freechance", 0);
                            // UI work is posted back to mainHandler because views may only be
                            // touched on the main thread. Only the first five numbers in the list
                            // are shown, each stamped with freeChanceCount and with its city name
                            // passed through capitalizeWords.
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ArrayList selectedNumbers = new ArrayList();
                                    int count = 0;
                                    for (Iterator iter = numbers.iterator(); iter.hasNext(); ) {
                                        if (count == maxNumbers) {
                                            break;
                                        }

                                        CodeBean item = (CodeBean) iter.next();
                                        item.codeType = freeChanceCount;
                                        item.cityName = PhoneUtils.capitalizeWords(item.cityName);
                                        selectedNumbers.add(item);
                                        count++;
                                    }
                                    addNumberViews(selectedNumbers);
                                }
                            });
                        }
                    }).start();
                    // The progress dialog is dismissed right after the worker starts, not after
                    // the rows appear.
                    dismissDialog();
                }
            } else if ("ws.cysano.im.model.constant.CHECK_PRIVATE_NUMBER".equals(action)) {
                dismissDialog();
                // check 返回
                boolean isSuccess = intent.getBooleanExtra("result", false);
                if (isSuccess) {
                    goToConfirm();
                } else {
                    // errCode defaults to -1 when absent, so a missing code shows the network
                    // message. Both -1 and -2 show that message, any other nonzero code shows the
                    // generic error, and 0 shows nothing.
                    int errCode = intent.getIntExtra("errCode", -1);
                    if (errCode == -2 || errCode == -1) {
                        Toast.makeText(context, ResString.vn_result_reopen_network, Toast.LENGTH_LONG).show();
                    } else if (errCode != 0) {
                        Toast.makeText(context, ResString.setAppLockPasswordErrorClient, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    };

    /**
     * All rows share one LayoutParams instance. Rows are appended, never cleared. Each row's select
     * button tag carries its CodeBean, which onClick reads back.
     */
    private void addNumberViews(ArrayList numbers) {
        int viewWidth = LinearLayout.LayoutParams.WRAP_CONTENT;
        int viewHeight = getResources().getDimensionPixelOffset(ResDimen.PRIVATE_SELECTION_ITEM_HEIGHT);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(viewWidth,
                viewHeight));
        layoutParams.setMargins(getResources().getDimensionPixelSize(ResDimen.PRIVATE_MARGIN_0),
                getResources().getDimensionPixelSize(ResDimen.PRIVATE_MARGIN_5),
                getResources().getDimensionPixelSize(ResDimen.PRIVATE_MARGIN_0), 0);
        for (Iterator iter = numbers.iterator(); iter.hasNext(); ) {
            CodeBean item = (CodeBean) iter.next();
            View numberItem = View.inflate(this, ResLayout.PRIVATE_NUMBER_DETENTION_ITEM, null);
            numberItem.setLayoutParams(layoutParams);
            numberItem.findViewById(ResId.numberSelectButton).setOnClickListener(this);
            TextView numberView = (TextView) numberItem.findViewById(ResId.serviceNumberView);
            TextView peopleTextView = (TextView) numberItem.findViewById(ResId.peopleSelectedTextView);
            numberView.setText(item.formatNationalNumber());
            peopleTextView.setText(getString(ResString.some_people_select_this_number, String.valueOf(
                    randomPurchaseCount())));
            numberItem.findViewById(ResId.numberSelectButton).setTag(item);
            numberListLayout.addView(numberItem);
        }
    }

    /**
     * Null items are ignored. A number whose isoCountryName is "CA" skips the server check and
     * goes straight to PrivateConfirmActivity with this screen's extras plus the item, without the
     * isUsPhone flag that goToConfirm adds. Other numbers are checked with CheckNumberStatus under
     * tag 28, and the answer arrives in numberReceiver.
     */
    private void onNumberSelected(CodeBean item) {
        if (null != item) {
            showDialog();
            // 加拿大号码直接跳转到确认页面
            String countryIsoName = item.isoCountryName;
            if (null != countryIsoName && countryIsoName.equals("CA")) {
                PurchaseNumberHelper.recordPurchaseNumber("select_num_in_vanity");
                Intent nextStepIntent = new Intent(this, PrivateConfirmActivity.class);
                nextStepIntent.putExtras(getIntent());
                nextStepIntent.putExtra("code_bean", item);
                startActivity(nextStepIntent);
                dismissDialog();
                finish();
                return;
            }
            // 调用服务器接口检查号码状态
            try {
                Jucore.getInstance().getBriveToInst().CheckNumberStatus(0, 28,
                        item.countryCode,
                        item.areaCode, item.phoneType, item.phoneNumber);
            } catch (Exception e) {
                e.printStackTrace();
                Tracer.error("PrivateVanityNumberDetentionActivity", e.getMessage());
                dismissDialog();
            }
            showErrorDialog();
        }
    }

    /**
     * With no cached list, a non-cancelable dialog is shown and numbers are fetched. With five or
     * fewer cached, all of them are shown. With more, category 1 items are picked scanning from
     * the end, then category 0 items from the start, until five are chosen. Example: seven items
     * where only the last two are category 1 give those two, last first, plus the first three
     * category 0 items.
     */
    private void loadNumbers() {
        availableNumbers = new ArrayList();
        final List numbers = AppSession.getInstance().sortedList;

        if (numbers == null || numbers.isEmpty()) {
            showDialog();
            dialog.setCancelable(false);
            requestTelviVex();
        } else {
            int size = numbers.size();
            if (size <= maxNumbers) {
                availableNumbers.addAll(numbers);
            } else {
                int count = 0;
                for (int i = numbers.size() - 1; i >= 0; i--) {
                    if (count == maxNumbers)
                        break;
                    CodeBean item = (CodeBean) numbers.get(i);
                    if (1 == item.category) {
                        availableNumbers.add(item);
                        count++;
                    }
                }

                if (count < maxNumbers) {
                    for (Iterator iter = numbers.iterator(); iter.hasNext(); ) {
                        CodeBean item = (CodeBean) iter.next();
                        if (count == maxNumbers)
                            break;
                        if (item.category == 0) {
                            availableNumbers.add(item);
                            count++;
                        }
                    }
                }
            }

            addNumberViews(availableNumbers);
        }
    }

    /**
     * Runs after a successful server check. selectedCodeBean was set by onClick before the check
     * started. This screen's own extras are copied forward, with isUsPhone set to true.
     */
    private void goToConfirm() {
        PurchaseNumberHelper.recordPurchaseNumber("select_num_in_vanity");
        Intent nextStepIntent = new Intent(this, PrivateConfirmActivity.class);
        nextStepIntent.putExtras(getIntent());
        nextStepIntent.putExtra("isUsPhone", true);
        nextStepIntent.putExtra("code_bean", selectedCodeBean);
        startActivity(nextStepIntent);
        finish();
    }

    /**
     * Math.random() returns a value in [0,1), so the cast gives 0 to 399. For 0.5 the result is
     * 200 + 100 = 300.
     */
    private int randomPurchaseCount() {
        // 100 到 499 之间的随机数
        return (int) (Math.random() * 400) + 100;
    }

    private void initViews() {
        numberListLayout = (LinearLayout) findViewById(ResId.numberListLayout);
        moreLinkView = (TextView) findViewById(ResId.moreTextLinkView);
        moreLinkView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        moreLinkView.getPaint().setAntiAlias(true);
        countdownView = (TextView) findViewById(ResId.countdownTextView);
        initPanelLayout();
    }

    /**
     * Parses areaCode, so a null or non-numeric code lands in the catch, which logs it and
     * dismisses the dialog. Canadian area codes use the overload that takes a boolean. Other codes
     * pass a Vector of nearby US area codes, which is empty when the code is 0. Codes of six or
     * more characters send 40823 instead of -1.
     */
    private void requestTelviVex() {
        try {
            int selectedAreaCode = Integer.parseInt(areaCode);
            CountryCodeDatabase dbHelper = CountryCodeDatabase.getInstance();

            if (dbHelper.isCanadaAreaCode(selectedAreaCode)) {
                Jucore.getInstance().getBriveToInst().RequestTelviVex(0, 28,
                        1, selectedAreaCode,
                        areaCode.length() >= 6 ? 40823 : -1, true);
            } else {
                Vector nearbyAreaCodes = selectedAreaCode == 0 ? (new Vector()) : UsAreaCodeDb.getInstance()
                        .getNearbyCodes(areaCode);
                Jucore.getInstance().getBriveToInst().RequestTelviVex(0, 28,
                        1, selectedAreaCode,
                        areaCode.length() >= 6 ? 40823 : -1, nearbyAreaCodes, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Tracer.error("PrivateVanityNumberDetentionActivity", e.getMessage());
            dismissDialog();
        }
        showErrorDialog();
    }

    /**
     * On the first failure the request is sent once more with area code "0", which also sends an
     * empty nearby list. A second failure only dismisses the dialog.
     */
    private void retryOrFinish() {
        if (firstLoad) {
            firstLoad = false;
            areaCode = Short.toString((short) 0);
            requestTelviVex();
        } else {
            dismissDialog();
        }
    }

    private void initPanelLayout() {
        cardLayout = (RelativeLayout) findViewById(ResId.cardLayout);
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // The card's height is 0.933333 of the screen width. On a 1080-pixel-wide screen, 1080 ×
        // 0.933333 ≈ 1007.9996, which truncates to 1007.
        int frameWidth = (int) (screenWidth * 0.933333);
        ViewGroup.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, frameWidth);
        cardLayout.setLayoutParams(params);
    }

    private void initFields() {
        Intent intent = getIntent();
        areaCode = intent.getStringExtra("areaCode");

        // 加载电话号码列表显示
        loadNumbers();

        // The ten-minute limit starts only after the first list has been shown or requested.
        countdownTimer.start();
    }

    private void registerConnectivityReceiver() {
        IntentFilter intentFilter = new IntentFilter("ws.cysano.im.model.constant.GET_ORDER_PRIVATE_NUMBER");
        intentFilter.addAction("ws.cysano.im.model.constant.CHECK_PRIVATE_NUMBER");

        PhoneUtils.registerNotExportedReceiver(this, numberReceiver, intentFilter);
    }

    /**
     * 600000 ms is ten minutes, with a tick each second. Each tick shows the remaining whole
     * seconds through formatDurationHms; for example, 599500 ms gives 599 seconds. When the time
     * runs out, the screen closes.
     */
    public CountDownTimer countdownTimer = new CountDownTimer(600000L, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            int duration = (int) (millisUntilFinished / 1000);
            countdownView.setText(DateUtil.formatDurationHms(duration));
        }

        @Override
        public void onFinish() {
            countdownView.setText("00:00:00");
            finish();
        }
    };

    @Override
    public void onClick(View v) {
        if (ResId.backButton == v.getId()) {
            finish();
        } else if (ResId.numberSelectButton == v.getId()) {
            // The row's tag holds the CodeBean set in addNumberViews. Keeping it in
            // selectedCodeBean lets goToConfirm use it when the server reply arrives.
            selectedCodeBean = (CodeBean) v.getTag();
            onNumberSelected(selectedCodeBean);
        } else if (ResId.moreTextLinkView == v.getId()) {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResLayout.PRIVATE_VANITY_NUMBER_DETENTION);
        initViews();
        // The receiver is registered before initFields, so it is already listening when
        // loadNumbers sends a request.
        registerConnectivityReceiver();
        initFields();

        GiftTrialManager.getInstance().setSelectedOrderAllowed(false);
        PurchaseNumberHelper.recordPurchaseNumberDefault("vanity_detent_view");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in onCreate. The timer is cancelled too, so onFinish can't
        // call finish after the screen is destroyed.
        unregisterReceiver(numberReceiver);
        if (null != countdownTimer)
            countdownTimer.cancel();
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {}
}
