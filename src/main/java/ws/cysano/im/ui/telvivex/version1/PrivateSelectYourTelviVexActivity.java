/*
 * Lists phone numbers for an area code and lets the user pick one. initData sends a number request
 * through Jucore tagged 27 behind a non-cancelable dialog. The receiver takes the
 * GET_ORDER_PRIVATE_NUMBER reply, drops numbers the user already owns on a worker thread, then
 * fills the adapter on the main thread. An empty or failed reply triggers one retry with area code
 * "0". Tapping a number either opens the confirm screen at once for "CA" entries or sends a status
 * check, and the CHECK_PRIVATE_NUMBER reply then opens the confirm screen or shows a toast.
 */
package ws.cysano.im.ui.telvivex.version1;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import app.analytics.PurchaseNumberHelper;
import app.core2.AppSession;
import app.db2.CallPlanDao;
import app.db2.CountryCodeDatabase;
import app.db2.UsAreaCodeDb;
import app.telvivex.gift.GiftTrialManager;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import resources.ResourceIds4;
import app.util.CMTracer;
import app.util.PhoneUtils;

import telvivex.adapter.PhoneNumberAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.telvivex.bean.CodeBean;
import ws.cysano.im.ui.telvivex.BasePrivateActivity;

/**
 * The activity is its own click listener for the back and scroll-to-top views and its own item
 * listener for the number list.
 */
public class PrivateSelectYourTelviVexActivity extends BasePrivateActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Phone number list
     */
    public ListView listView;

    /**
     * Phone number adapter
     */
    public PhoneNumberAdapter adapter;

    /**
     * If has result
     */
    public boolean hasResults = false;

    /**
     * If it is first request
     */
    public boolean firstRequest = true;

    /**
     * The area code of searched phone number
     */
    public String areaCode;

    /**
     * Free chance
     */
    public int freeChance = 0;

    /**
     * Selected bean
     */
    public CodeBean selectedBean;
    /**
     * Created at construction, so it posts to the main thread; the filtering thread in the
     * receiver uses it to reach the adapter.
     */
    public Handler handler = new Handler();

    /**
     * Finish the UI.
     */
    private void finishUI() {
        // The retention screen opens only when a non-empty number list has arrived and the gift
        // manager allows it, carrying the latest areaCode; finish runs in every case.
        if (hasResults && GiftTrialManager.getInstance().isSelectedOrderAllowed()) {
            Intent intent = new Intent(PrivateSelectYourTelviVexActivity.this, PrivateVanityNumberDetentionActivity.class);
            intent.putExtra("areaCode", areaCode);
            startActivity(intent);
        }
        finish();
    }

    /**
     * Init view.
     */
    private void initView() {
        listView = (ListView) findViewById(ResourceIds2.selectNumberListView);
    }

    /**
     * Scroll to top.
     */
    private void scrollToTop() {
        // A smooth scroll can stop short on a long list, so after 100 ms the list jumps straight
        // to the top if the first visible row is still not 0.
        listView.smoothScrollToPosition(0);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (listView.getFirstVisiblePosition() > 0) {
                    listView.setSelection(0);
                }
            }
        }, 100);
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ResourceIds2.backButton) {
            finishUI();
        } else if (id == ResourceIds2.scrollToTopView) {
            scrollToTop();
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // System back goes through the same finishUI path as the on-screen back button.
        addBackCallback(this::finishUI);
        setContentView(ResourceIds4.PRIVATE_ACTIVITY_SELECT_YOURPRIVATE_NUMBER_G);
        findViewById(ResourceIds2.backButton).setOnClickListener(this);
        findViewById(ResourceIds2.scrollToTopView).setOnClickListener(this);
        setTitleText(this.getString(ResourceIds3.selectNumberTitle));

        // initView must come first because registerListener and initData both use listView, and
        // the receiver is registered before initData sends the request so the reply broadcast can
        // be delivered.
        initView();

        registerListener();

        initData();

        PurchaseNumberHelper.recordPurchaseNumberDefault("select_nums_view");
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    public void onDestroy() {
        // Removes the receiver that registerListener added in onCreate.
        super.onDestroy();

        //Unregister the broadcast receiver
        unregisterReceiver(receiver);
    }

    /**
     * Register listener.
     */
    private void registerListener() {
        listView.setOnItemClickListener(this);

        // Both reply actions share one receiver, which then ignores any broadcast whose
        // command_tag is not 27, the tag every request here sends.
        IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.GET_ORDER_PRIVATE_NUMBER");
        filter.addAction("ws.cysano.im.model.constant.CHECK_PRIVATE_NUMBER");
        PhoneUtils.registerNotExportedReceiver(this, receiver, filter);
    }

    /**
     * Init data.
     */
    private void initData() {
        // getPrivateNumbers parses this with Integer.parseInt, so a missing or non-numeric extra
        // throws there and is caught, dismissing the dialog.
        areaCode = getIntent().getStringExtra("areaCode");
        adapter = new PhoneNumberAdapter(this);
        listView.setAdapter(adapter);
        showDialog();
        // The dialog stays up until a reply or failure dismisses it, and the receiver drops
        // broadcasts whenever isDialogEnabled() is false.
        dialog.setCancelable(false);
        getPrivateNumbers();
    }

    /* (non-Javadoc)
     * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        checkNumber(position);
    }

    private void checkNumber(int position) {
        if (adapter != null) {
            selectedBean = adapter.getItem(position);
            if (selectedBean != null) {
                showDialog();
                //Check Canada number
                if (selectedBean.isoCountryName != null && selectedBean.isoCountryName.equals("CA")) {
                    PurchaseNumberHelper.recordPurchaseNumber("select_num_in_number");
                    Intent intent = new Intent(this, PrivateConfirmActivity.class);
                    intent.putExtras(getIntent());
                    intent.putExtra("code_bean", selectedBean);
                    startActivity(intent);
                    dismissDialog();
                    return;
                }

                try {
                    // The 27 passed next is the command tag the receiver checks before acting on
                    // the CHECK_PRIVATE_NUMBER reply.
                    long handle = 0;
                    Jucore.getInstance().getBriveToInst()
                            .CheckNumberStatus(handle,
                                    27,
                                    selectedBean.countryCode, selectedBean.areaCode,
                                    selectedBean.phoneType, selectedBean.phoneNumber);
                } catch (Exception e) {
                    e.printStackTrace();
                    CMTracer.error("PrivateSelectYourTelviVexActivity", e.getMessage());
                    dismissDialog();
                }
                showErrorDialog();
            }
        }
    }

    private void jumpDirectly() {
        PurchaseNumberHelper.recordPurchaseNumber("select_num_in_number");
        Intent intent = new Intent(PrivateSelectYourTelviVexActivity.this, PrivateConfirmActivity.class);
        intent.putExtras(getIntent());
        // Only this path, reached after a successful status check, marks the number as a US phone
        // for the confirm screen.
        intent.putExtra("isUsPhone", true);
        intent.putExtra("code_bean", selectedBean);
        startActivity(intent);
    }

    public final void getPrivateNumbers() {
        try {
            long handle = 0;
            // The parsed code picks the request form: a Canadian area code uses the overload
            // ending in a boolean, anything else sends a list of nearby US codes. In both, a code
            // string of six or more characters puts 40823 in the fifth argument, and a shorter one
            // puts -1 there.
            int remoteAreaCode = Integer.parseInt(areaCode);
            if (CountryCodeDatabase.getInstance().isCanadaAreaCode(remoteAreaCode)) {
                // Canadian number
                Jucore.getInstance().getBriveToInst().RequestTelviVex(handle,
                        27,
                        1,
                        remoteAreaCode,
                        (areaCode.length() >= 6 ? 40823 : -1),
                        true);
            } else {
                // Code 0, set by checkAnotherArea for the retry, sends an empty nearby list
                // instead of a database lookup.
                Vector<Integer> nearByCodes = remoteAreaCode == 0 ? new Vector<Integer>() : UsAreaCodeDb.getInstance().getNearbyCodes(areaCode);
                Jucore.getInstance().getBriveToInst().RequestTelviVex(handle,
                        27,
                        1,
                        remoteAreaCode,
                        (areaCode.length() >= 6 ? 40823 : -1),
                        nearByCodes,
                        0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            CMTracer.error("PrivateSelectYourTelviVexActivity", ex.getMessage());
            dismissDialog();
        }
        showErrorDialog();
    }

    /**
     * Retry once with area code 0 when no numbers were found.
     */
    public final void checkAnotherArea() {
        // firstRequest allows exactly one retry: say "415" returns nothing, the request repeats
        // with "0"; if that also comes back empty or failed, the dialog just closes over an empty
        // list.
        if (firstRequest) {
            firstRequest = false;
            areaCode = "0";
            getPrivateNumbers();
        } else {
            dismissDialog();
        }
    }

    //region Broadcast Receiver
    public BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // A broadcast without command_tag reads as 0 and is ignored like any other tag that is
            // not 27.
            int subCommandTag = intent.getIntExtra("command_tag", 0);

            if (!isDialogEnabled() || subCommandTag != 27) {
                return;
            }

            String action = intent.getAction();
            if ("ws.cysano.im.model.constant.GET_ORDER_PRIVATE_NUMBER".equals(action)) {
                boolean result;
                result = intent.getBooleanExtra("result", false);
                if (result) {
                    // The list comes from the shared AppSession, and the filter below removes
                    // owned numbers from that same list in place.
                    List<CodeBean> strings = AppSession.getInstance().sortedList;
                    if (strings != null && !strings.isEmpty()) {
                        hasResults = true;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                freeChance = intent.getIntExtra("freechance", 0);
                                //check if already own phone number should filter
                                List<String> phoneList = CallPlanDao.getMyPhoneNumbers();
                                // Walking from the end means removing index i never shifts an
                                // entry that is still to be checked.
                                for (int i = strings.size() - 1; i >= 0; i--) {
                                    if (phoneList.contains(strings.get(i).phoneNumber)) {
                                        strings.remove(i);
                                    }
                                }

                                // The adapter is updated only on the main thread, after the
                                // owned-number filter has finished.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        List<CodeBean> codes = new ArrayList<>();
                                        for (CodeBean codeBean : strings) {
                                            // areaCode ends as the area code of the last bean,
                                            // which finishUI later passes to the retention screen.
                                            areaCode = String.valueOf(codeBean.areaCode);
                                            codeBean.codeType = freeChance;
                                            codeBean.cityName = PhoneUtils.capitalizeWords(codeBean.cityName);
                                            codes.add(codeBean);
                                        }
                                        adapter.setCodes(codes);
                                    }
                                });
                            }
                        }).start();
                        // The dialog closes at once, before the worker thread finishes, so further
                        // tag-27 broadcasts may be ignored while the list is still being filtered.
                        dismissDialog();
                    } else {
                        checkAnotherArea();
                    }
                } else {
                    // A failed request clears any list already shown before the retry or final
                    // dismissal.
                    adapter.setCodes(new ArrayList<CodeBean>());
                    checkAnotherArea();
                }
            } else if ("ws.cysano.im.model.constant.CHECK_PRIVATE_NUMBER".equals(action)) {
                // The check reply always closes the dialog first, so the toast or the next screen
                // appears without it.
                dismissDialog();
                if (intent.getBooleanExtra("result", false)) {
                    jumpDirectly();
                } else {
                    int errCode = intent.getIntExtra("errCode", -1);
                    // -1 is also the default when errCode is absent, so a failure without a code
                    // shows the network message; a failure with errCode 0 shows nothing.
                    if (errCode == -1 || errCode == -2) {
                        Toast.makeText(context, ResourceIds3.networkErrorText, Toast.LENGTH_LONG).show();
                    } else if (errCode != 0) {
                        Toast.makeText(context, ResourceIds3.checkNumberErrorText, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    };
    //endregion
}
