/*
 * Shows up to five candidate phone numbers from the session's sorted list as selectable rows under
 * a ten-minute countdown, and lets the user lock one before moving on to package selection.
 * onCreate sets up the views, registers one receiver for two broadcast actions, then loads the
 * list and starts the timer. Tapping a row's select button stores its CodeBean in selectedCode and
 * sends a lock request. The receiver's lock-result branch then either opens the package screen
 * with that bean or shows a toast chosen by error code plus a failure dialog. A list broadcast
 * rebuilds the rows from the session list.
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

import app.core2.AppSession;

import app.telvivex.gift.GiftTrialManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import app.dialog2.MessageDialog;

import app.util.CMTracer;
import app.util.PhoneUtils;
import app.util.DateUtil;

import ws.cysano.im.JucoreAdp.CbImplement.CommonRestCall;
import ws.cysano.im.telvivex.bean.CodeBean;
import ws.cysano.im.ui.telvivex.BasePrivateActivity;
import ws.cysano.im.ui.telvivex.PrivateGetAPhoneNumberActivity;
import ws.cysano.im.ui.telvivex.PrivateMCSelectPackageActivity;

import ws.cysano.im.R;

public class PrivateMCVanityNumberDetentionActivity extends BasePrivateActivity implements
    View.OnClickListener, AdapterView.OnItemClickListener {
  /**
   * Holds one inflated item view per shown code; showCodes empties it before adding rows.
   */
  public LinearLayout codeContainer;
  public TextView reselectLink;
  public RelativeLayout cardLayout;

  /**
   * Set from the "freechance" extra of a successful list broadcast and copied into each shown
   * bean's codeType; stays 0 until such a broadcast arrives.
   */
  public int freeChance = 0;

  public TextView countdownText;
  /**
   * Cancelled in onDestroy so its ticks stop updating views once the screen is gone.
   */
  public CountDownTimer countdownTimer;

  /**
   * Created with the activity on the main thread; the receiver's worker thread posts through it so
   * all view changes run on that thread.
   */
  public Handler uiHandler = new Handler();

  /**
   * Set when a select button is tapped, and read again when the lock result arrives to build the
   * next screen's extras.
   */
  public CodeBean selectedCode;
  public ArrayList codeList;
  /**
   * Caps the row count both in loadCodeList and in the list-broadcast path.
   */
  public final int maxShownCodes = 5;

  public boolean isReady = true;

  public int areaCode;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.private_vanity_number_deten_layout);
    findViewById(R.id.close).setOnClickListener(this);

    initViews();
    // Paired with the unregisterReceiver call in onDestroy, so each instance holds exactly one
    // registration.
    registerConnectivityReceiver();

    initFields();

    GiftTrialManager.getInstance().setBalanceAllowed(false);
    PurchaseNumberHelper.recordPurchaseNumberDefault("mc_vanity_detent_view");
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    unregisterReceiver(lockReceiver);
    if (countdownTimer != null) {
      countdownTimer.cancel();
    }
  }

  private void initViews() {

    codeContainer = (LinearLayout) findViewById(R.id.detention_codes_layout);

    reselectLink = (TextView) findViewById(R.id.private_vanity_reselect);
    reselectLink.setOnClickListener(this);

    reselectLink.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); // 下划线
    reselectLink.getPaint().setAntiAlias(true); // 抗锯齿
    reselectLink.setText(getResources().getString(R.string.select_another_num));

    countdownText = (TextView) findViewById(R.id.countdown_text);

    initCardLayout();
  }

  public final void initCardLayout() {
    cardLayout = (RelativeLayout) findViewById(R.id.card_layout);

    // The card is made square, with its height equal to 0.933333 of the screen width. On a 1080 px
    // screen, 1007.99964 truncates to 1007 px. The width itself stays MATCH_PARENT, so the
    // computed width only sets the height.
    double factor = 0.933333;
    int width = (int) (getResources().getDisplayMetrics().widthPixels * factor);
    int height = width;
    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, height);
    cardLayout.setLayoutParams(layoutParams);
  }

  @Override
  public void onClick(View v) {
    int id = v.getId();
    if (id == R.id.close) {
      PurchaseNumberHelper.recordPurchaseNumber("mc_vanity_close");
      Intent intent = new Intent(this, PrivateGetAPhoneNumberActivity.class);
      intent.putExtra("jumpClearTop", true);
      // CLEAR_TOP removes any activities above an existing instance of the target, and finish
      // drops this screen as well.
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(intent);
      finish();

    } else if (id == R.id.select_btn) {
      // The tag is the bean that showCodes attached to this button.
      selectedCode = (CodeBean) v.getTag();
      lockSelectedCode(selectedCode);
    } else if (id == R.id.private_vanity_reselect) {
      PurchaseNumberHelper.recordPurchaseNumber("mc_vanity_reselect");
      finish();
    }
  }

  private void startSelectPackage() {
    if (selectedCode != null) {

      PurchaseNumberHelper.recordPurchaseNumber("select_mc_num_in_vanity");
      Intent i = new Intent(this, PrivateMCSelectPackageActivity.class);
      i.putExtra("phone_number_format", selectedCode.getInternationalNumber());
      i.putExtra("phone_number", selectedCode.phoneNumber);
      i.putExtra("code_bean", (Serializable) selectedCode);
      startActivity(i);
      // Finishing here keeps Back on the package screen from returning to this screen.
      finish();
    }
  }

  private void showLockFailedDialog() {
    MessageDialog d = new MessageDialog(this);
    d.setTitle(R.string.lock_failed);
    d.showMessage(R.string.lock_failed_alter);
    d.setExtraButton(R.string.ok, null);
    d.show();
  }

  private void initFields() {
    Intent intent = getIntent();
    // Defaults to 0 when the caller sends no "areaCode" extra.
    areaCode = intent.getIntExtra("areaCode", 0);
    loadCodeList();
    // Runs for 600000 ms (10 minutes) and ticks each second. For example, 599000 ms left becomes
    // 599 seconds for formatDurationHms. When time runs out the activity closes itself.
    countdownTimer = new CountDownTimer(1000 * 60 * 10, 1000) {

      @Override
      public void onTick(long millisUntilFinished) {
        String dateFormatString = DateUtil.formatDurationHms((int) (millisUntilFinished / 1000));
        countdownText.setText(dateFormatString);
      }

      @Override
      public void onFinish() {
        countdownText.setText("00:00:00");
        finish();
      }
    };
    countdownTimer.start();
  }

  public BroadcastReceiver lockReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Both actions are ignored whenever isDialogEnabled() returns false.
      if (!isDialogEnabled()) {
        return;
      }
      String action = intent.getAction();
      if ("ws.cysano.im.model.constant.GET_ORDER_PRIVATE_NUMBER".equals(action)) {
        boolean result = intent.getBooleanExtra("result", false);
        if (result) {
          final List<CodeBean> codes = AppSession.getInstance().sortedList;
          if (codes != null && !codes.isEmpty()) {
            // The worker only reads the freechance extra and then posts to uiHandler, so the bean
            // changes and the row building happen on the main thread.
            new Thread(new Runnable() {

              @Override
              public void run() {
                freeChance = intent.getIntExtra("freechance", 0);

                uiHandler.post(new Runnable() {

                  @Override
                  public void run() {
                    // Takes the first five beans in session order, unlike loadCodeList, which
                    // prefers category 1 entries from the end.
                    int count = 0;
                    ArrayList list = new ArrayList();
                    for (CodeBean c : codes) {
                      if (count == maxShownCodes) {
                        break;
                      }
                      // These changes are made to the bean objects taken from the session list, so
                      // other readers of that list see the new codeType and capitalized cityName.
                      c.codeType = freeChance;
                      c.cityName = PhoneUtils.capitalizeWords(c.cityName);
                      list.add(c);
                      count++;
                    }
                    showCodes(list);
                  }
                });
              }
            }).start();
          }
        }
        // Runs for both a true and a false result, usually before the posted rebuild has finished.
        dismissDialog();
      } else if ("ws.cysano.im.model.constant.LOCK_PRIVATE_NUMBER".equals(action)) {
        boolean lockSuccessfully = false;
        lockSuccessfully = intent.getBooleanExtra("lock_phone_number", false);
        if (lockSuccessfully) {
          startSelectPackage();
        } else {
          // A missing errCode reads as -1 and so shows the number-exists toast.
          int result = intent.getIntExtra("errCode", -1);
          // 660 shows the select-another toast, 0 shows no toast, -1 and -2 show the number-exists
          // toast, and any other code shows the incompatible toast. The lock-failed dialog follows
          // in every failure case.
          switch (result) {
            case 660:
              Toast.makeText(context, R.string.select_other_num, Toast.LENGTH_LONG).show();
              break;
            case 0:
              break;
            case -1:
            case -2:
              Toast.makeText(context, R.string.lock_phone_number_exist_err, Toast.LENGTH_LONG)
                  .show();
              break;
            default:
              Toast.makeText(context, R.string.err_sms_sp_incompatible, Toast.LENGTH_LONG).show();
              break;
          }

          showLockFailedDialog();
        }
        dismissDialog();
      }
    }
  };

  private void registerConnectivityReceiver() {
    IntentFilter intentFilter = new IntentFilter("ws.cysano.im.model.constant.GET_ORDER_PRIVATE_NUMBER");
    intentFilter.addAction("ws.cysano.im.model.constant.LOCK_PRIVATE_NUMBER");
    // Both actions go to the same receiver, registered as not exported through the PhoneUtils
    // helper.
    PhoneUtils.registerNotExportedReceiver(this, lockReceiver, intentFilter);
  }

  public final void showCodes(ArrayList codeList) {

    // params to show code in list dynamically
    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    // Each row gets a fixed height from a dimension, equal side margins, a small top margin and no
    // bottom margin. One params object is shared by every row.
    param.height = getResources().getDimensionPixelOffset(R.dimen.private_vanity_code_item_height);
    int left = getResources().getDimensionPixelSize(R.dimen.layout_left_margin);
    int top = getResources().getDimensionPixelSize(R.dimen.layout_small_margin_top);
    int right = getResources().getDimensionPixelSize(R.dimen.layout_left_margin);

    int bottom = 0;
    param.setMargins(left, top, right, bottom);

    // Earlier item views are removed first, so each call replaces what is already shown.
    codeContainer.removeAllViews();
    for (Object o : codeList) {
      CodeBean bean = (CodeBean) o;
      View codeItemView = View.inflate(PrivateMCVanityNumberDetentionActivity.this,
          R.layout.private_vanity_code_item, null);
      codeItemView.setLayoutParams(param);

      View selectButton = codeItemView.findViewById(R.id.select_btn);
      selectButton.setOnClickListener(this);

      TextView codeTextView = (TextView) codeItemView.findViewById(R.id.code_text);

      TextView priceTextView = (TextView) codeItemView.findViewById(R.id.price_text);

      codeTextView.setText(bean.getInternationalNumber());

      // The price is random for each row and is drawn again on every showCodes call; it does not
      // come from the bean.
      int price = randomCodePrice();
      priceTextView.setText(getString(R.string.vanity_left_fee_as_price, String.valueOf(price)));

      // The bean is tagged on the button as well as the row, because onClick reads the tag from
      // the clicked button.
      codeItemView.setTag(bean);
      selectButton.setTag(bean);
      codeContainer.addView(codeItemView);
    }
  }

  public final void lockSelectedCode(CodeBean code) {
    if (code != null) {
      // The progress dialog stays up until a lock-result broadcast dismisses it, or until the
      // catch block below does if the call throws.
      showDialog();
      try {

        // Reads the selectedCode field, which onClick has just set to the same bean that was
        // passed in.
        CommonRestCall.lockNumber(selectedCode.phoneNumber, String.valueOf(selectedCode.countryCode),
            String.valueOf(selectedCode.providerId), false);

      } catch (Exception e) {
        e.printStackTrace();
        CMTracer.error("PrivateMCVanityNumberDetentionActivity", e.getMessage());
        dismissDialog();
      }
      showErrorDialog();
    }
  }

  @Override
  public void onItemClick(AdapterView adapter, View arg1, int pos, long id) {
  }

  public final void loadCodeList() {
    // Recreated on every call, so earlier picks do not carry over.
    codeList = new ArrayList();
    ArrayList loadCodes = AppSession.getInstance().sortedList;
    int size = loadCodes.size();
    if (loadCodes.isEmpty()) {
      return;
    }
    // With five or fewer codes, all of them are shown in their original order.
    if (size <= maxShownCodes) {
      codeList.addAll(loadCodes);
    } else {
      // Otherwise it scans from the end for category 1, then fills the remaining slots from the
      // start with category 0. For example, with eight codes where only indices 6 and 3 are
      // category 1, it picks 6 and 3, then the first three category-0 codes. Codes of any other
      // category are never chosen here.
      int count = 0;
      for (int i = size - 1; i >= 0; i--) {
        if (count == maxShownCodes) {
          break;
        }
        CodeBean codeBean = (CodeBean) loadCodes.get(i);
        if (1 == codeBean.category) {
          codeList.add(codeBean);
          count++;
        }
      }
      if (count < maxShownCodes) {
        for (Object object : loadCodes) {
          CodeBean codeBean = (CodeBean) object;
          if (count == maxShownCodes) {
            break;
          }
          if (codeBean.category == 0) {
            codeList.add(codeBean);
            count++;
          }
        }
      }
    }
    showCodes(codeList);
  }

  public final int randomCodePrice() {
    double random = Math.random();
    // Math.random() lies in [0,1), so the price falls between 100 and 499 inclusive. For example,
    // 0.25 gives 200.
    int price = (int) (random * 400 + 100);
    return price;
  }
}
