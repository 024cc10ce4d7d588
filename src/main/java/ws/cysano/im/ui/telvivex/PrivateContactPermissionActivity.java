/*
 * Lets the user switch a private number between an everyone-allowed setting and a
 * specified-numbers setting, and choose voicemail or default handling for it. The activity loads
 * the stored PhoneBean for the number passed in the intent and keeps the row choice in a
 * WhitelistSettings object, which it also registers with the session's call settings. Saving
 * stores the bean locally, merges pending session list changes into the stored white list, and
 * sends everything through TelviVexSettingUpdater. It then waits for a broadcast carrying command
 * tag 8, while a five-second timer task offers retry or abandon if the loading dialog is still
 * open.
 */
package ws.cysano.im.ui.telvivex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.db2.CallPlanDao;
import app.db2.TelviVexWhiteBlackListTableOperation;

import app.core2.AppSession;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import app.dialog2.MessageDialog;

import app.callforward.TelviVexCallback;
import app.callforward.TelviVexSettingUpdater;

import app.util.LoadingDialog;
import app.util.PhoneUtils;

import ws.cysano.im.telvivex.bean.PhoneBean;

import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import resources.ResourceLayouts;

import app.filter.WhitelistSettings;
import app.blacklist.BlackListEntry;

public class PrivateContactPermissionActivity extends BasePrivateActivity implements View.OnClickListener {
   public RelativeLayout firstRow;
   public RelativeLayout secondRow;
   public RelativeLayout thirdRow;
   /**
    * Created in initFields and shared with the session's call settings under phoneNumber; the row
    * views are only a mirror of its two flags.
    */
   public WhitelistSettings rowState;
   public ImageView voicemailCheck;
   public ImageView defaultCheck;
   public PhoneBean phoneBean;
   public TelviVexCallback settingsSaver;
   public String phoneNumber;
   /**
    * Runs DialogTimeoutTask off the UI thread; cancelled in onDestroy.
    */
   public Timer timer = new Timer();
   /**
    * Registered in onCreate and set to null once unregistered, so unregisterPrivateReceiver skips
    * a second unregister.
    */
   public BroadcastReceiver receiver = new BroadcastReceiver() {
      @Override public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if ("ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM".equals(action)) {
            int tag = intent.getIntExtra("command_tag", 0);
            int errCode = intent.getIntExtra("errCode", -1);
            // Success needs both command tag 8, which submitSettings sends, and error code 0; both
            // extras default to values that fail this test when absent.
            if (tag == 8 && errCode == 0) {
               // finish still runs when the dialog is already gone, but the session list is
               // committed and cleared only while the dialog was showing.
               if (dialog != null) {
                  if (dialog.isShowing()) {
                     dialog.dismiss();
                     // the list has been accepted by the server
                     AppSession.getInstance().getCallSettings().refreshList(phoneNumber, 1);
                     AppSession.getInstance().getCallSettings().clearNumber(phoneNumber);
                  }
               }
               finish();

            } else if ("ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM".equals(action)) {
               // For any other tag or a nonzero error code, the repeated action test is already
               // true, so this branch runs and stores the in-memory bean when the status extra is
               // true.
               boolean status = intent.getBooleanExtra("param_staus", false);
               if (status) {
                  CallPlanDao.savePhoneNumber(String.valueOf(AppSession.getInstance().getCurrentUserId()), phoneBean);
               }
            }

         }
      }
   };

   /**
    * Runs only after initFields found a bean, because it reads phoneBean.mode; updateRows comes
    * after all three rows are assigned since it may call selectDefaultOption, which touches each
    * of them.
    */
   private void initViews() {
      firstRow = (RelativeLayout) findViewById(ResourceIds2.private_forwarding_children_telephone_layout);
      firstRow.setOnClickListener(this);
      secondRow = (RelativeLayout) findViewById(ResourceIds2.private_forwarding_children_set_telephone_default);
      secondRow.setOnClickListener(this);
      thirdRow = (RelativeLayout) findViewById(ResourceIds2.private_forwarding_children_set_up_set_permissions_telephone_layout);
      thirdRow.setOnClickListener(this);
      updateRows();

      voicemailCheck = (ImageView) findViewById(ResourceIds2.private_forwarding_children_only_voicemail_check);
      defaultCheck = (ImageView) findViewById(ResourceIds2.private_forwarding_set_children_up_only_default_check);
      // mode 0 sends calls to voicemail, mode 1 is the default handling
      if (phoneBean.mode == 0) {
         voicemailCheck.setVisibility(View.VISIBLE);
         defaultCheck.setVisibility(View.GONE);
      } else {
         voicemailCheck.setVisibility(View.GONE);
         defaultCheck.setVisibility(View.VISIBLE);
      }
   }

   private void registerTelviVexReceiver() {
      IntentFilter filter = new IntentFilter("ws.cysano.im.model.constant.SET_PRIVATE_NUMBER_PARAM");
      PhoneUtils.registerNotExportedReceiver(this, receiver, filter);
   }

   /**
    * finish here does not stop the method, so settingsSaver is still created; onCreate checks
    * phoneBean again to skip initViews.
    */
   private void initFields() {
      phoneNumber = getIntent().getStringExtra("phone_number");
      rowState = new WhitelistSettings(this, phoneNumber);
      AppSession.getInstance().getCallSettings().putSettings(phoneNumber, rowState);
      phoneBean = CallPlanDao.getPhoneBean(String.valueOf(AppSession.getInstance().getCurrentUserId()),
            phoneNumber);
      if (phoneBean == null) {
         finish();
      }

      settingsSaver = new TelviVexSettingUpdater();
   }

   /**
    * The row's second child is shown exactly when the everyone flag is set.
    */
   public final void updateFirstRow() {
      if (rowState.getEveryoneAllowed()) {
         firstRow.getChildAt(1).setVisibility(View.VISIBLE);
      } else {
         firstRow.getChildAt(1).setVisibility(View.GONE);
      }
   }

   /**
    * The third row, which opens the number list, exists on screen only while the specify flag is
    * set.
    */
   public final void updateThirdRow() {
      if (rowState.getSpecifyAllowed()) {
         thirdRow.setVisibility(View.VISIBLE);
      } else {
         thirdRow.setVisibility(View.GONE);
      }
   }

   public final void updateSecondRow() {
      if (rowState.getSpecifyAllowed()) {
         secondRow.getChildAt(1).setVisibility(View.VISIBLE);
      } else {
         secondRow.getChildAt(1).setVisibility(View.GONE);
      }
   }

   /**
    * Not cancelable, so only the receiver or the timeout task closes it.
    */
   public final void initProgressDialog() {
      dialog = new LoadingDialog(this);
      dialog.setIndeterminate(true);
      dialog.setCancelable(false);
   }

   /**
    * Returns false at once for everyone-allowed; otherwise it overlays session entries on the
    * stored type 1 list: status 1 entries are appended, any other status removes the first stored
    * entry with the same phone number and country code. Example: stored [A], session [A with
    * status 2] gives an empty list and true.
    */
   public final boolean leavesWhiteListEmpty() {
      if (rowState.getEveryoneAllowed()) {
         return false;
      }

      ArrayList<BlackListEntry> dbWhiteList =
            TelviVexWhiteBlackListTableOperation.getWhiteBlackListByTypeAndPhone(1, phoneNumber);
      ArrayList<BlackListEntry> whiteList = AppSession.getInstance().getCallSettings().getItems(1, phoneNumber);
      if (whiteList != null && whiteList.size() > 0) {
         for (BlackListEntry s : whiteList) {
            if (s.getStatus() == 1) {
               dbWhiteList.add(s);
            } else {
               for (int i = 0; i < dbWhiteList.size(); i++) {
                  BlackListEntry bl = dbWhiteList.get(i);
                  if (bl.getSpecifyPhoneNumber().equals(s.getSpecifyPhoneNumber()) && bl.getSpecifyCountryCode()
                        .equals(s.getSpecifyCountryCode())) {
                     dbWhiteList.remove(i);
                     break;
                  }
               }
            }
         }
      }

      if (dbWhiteList == null || dbWhiteList.isEmpty()) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * When neither flag is set it forces the everyone-allowed option and returns false, so
    * updateRows skips its own updates, as selectDefaultOption has already set all three rows.
    */
   public final boolean hasSelection() {
      if (rowState.getEveryoneAllowed() == false && rowState.getSpecifyAllowed() == false) {
         selectDefaultOption();
         return false;
      }

      return true;
   }

   public final void updateRows() {
      if (!this.hasSelection()) {
         return;
      }
      updateFirstRow();
      updateSecondRow();
      updateThirdRow();
   }

   /**
    * Called from the timer thread, hence the hop to the UI thread before building the dialog.
    */
   public final void showSetNumberFailedDialog() {
      runOnUiThread(new Runnable() {
         @Override public void run() {
            MessageDialog messageDialog = new MessageDialog(PrivateContactPermissionActivity.this);
            messageDialog.setTitle(ResourceIds3.submit_timeout_title);
            messageDialog.showMessage(ResourceIds3.submit_timeout_message);
            messageDialog.setConfirmButton(ResourceIds3.ok_button, new View.OnClickListener() {
               @Override public void onClick(View v) {
                  // Abandoning drops the session's pending changes for this number before closing.
                  AppSession.getInstance().getCallSettings().clearNumber(phoneNumber);
                  finish();
               }
            });

            // Retry reopens the loading dialog and resubmits, which schedules a fresh timeout.
            messageDialog.setCancelButton(ResourceIds3.retry_button, new View.OnClickListener() {
               @Override public void onClick(View v) {
                  if (dialog != null) {
                     if (dialog.isShowing() == false) {
                        dialog.show();
                     }
                  }
                  submitSettings();
               }
            });
            messageDialog.show();
         }
      });
   }

   /**
    * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered;
    * that case is ignored.
    */
   public final void unregisterPrivateReceiver() {
      BroadcastReceiver receiver = this.receiver;
      if (receiver != null) {
         try {
            unregisterReceiver(receiver);
            this.receiver = null;
         } catch (IllegalArgumentException e) {
         }
      }
   }

   public final void submitWithProgress() {
      if (dialog != null) {
         if (dialog.isShowing() == false) {
            dialog.show();
         }
      }
      submitSettings();
   }

   /**
    * Reads the bean from the store, not the field, and returns without sending or scheduling a
    * timeout when none is stored.
    */
   public final void submitSettings() {
      PhoneBean phoneBean;
      String userId = String.valueOf(AppSession.getInstance().getCurrentUserId());
      phoneBean = CallPlanDao.getPhoneBean(userId, phoneNumber);
      if (phoneBean == null) {
         return;
      }

      // merge the locally changed entries into the stored white list
      ArrayList<BlackListEntry> dbWhiteList =
            TelviVexWhiteBlackListTableOperation.getWhiteBlackListByTypeAndPhone(1, phoneNumber);
      ArrayList<BlackListEntry> whiteList = (ArrayList<BlackListEntry>) dbWhiteList.clone();
      ArrayList<BlackListEntry> sessionEntries = AppSession.getInstance().getCallSettings().getItems(1, phoneNumber);
      // Matching uses equals. Example: stored [A, B], session [A status 2, C status 1, B status 1]
      // gives [B, C]; B is not added twice, and entries with other statuses that are not stored
      // are ignored.
      for (BlackListEntry l : sessionEntries) {
         boolean isInList = false;
         for (BlackListEntry s : dbWhiteList) {
            if (s.equals(l)) {
               if (2 == l.getStatus()) {
                  whiteList.remove(s);
               }
               isInList = true;
            }
         }
         if (!isInList && 1 == l.getStatus()) {
            whiteList.add(l);
         }
      }
      // The type 2 list is sent as stored, with no session changes applied.
      ArrayList<BlackListEntry> dbBlackList =
            TelviVexWhiteBlackListTableOperation.getWhiteBlackListByTypeAndPhone(2, phoneNumber);

      // Tag 8 here is the tag the receiver treats as success.
      new
            TelviVexSettingUpdater().batchUpdatePhones(phoneBean, whiteList, dbBlackList, 8,
                                                            true);

      // Each call, including every retry, schedules another 5000 ms task on the same timer.
      timer.schedule(new DialogTimeoutTask(), 5000L);

   }

   /**
    * Its single extra button submits with progress; dismissing the dialog by other means sends
    * nothing.
    */
   public final void showConfirmDialog() {
      MessageDialog messageDialog = new MessageDialog(this);
      messageDialog.setTitle(ResourceIds3.empty_whitelist_title);
      messageDialog.showMessage(ResourceIds3.empty_whitelist_message);
      messageDialog.setExtraButton(ResourceIds3.confirm_button, new View.OnClickListener() {
         @Override public void onClick(View v) {
            submitWithProgress();
         }
      });
      messageDialog.show();
   }

   /**
    * Title button and back both save; the two mode rows change only phoneBean.mode in memory until
    * saved.
    */
   @Override public void onClick(View v) {
      Intent intent = new Intent();

      int id = v.getId();
      if (id == ResourceIds2.main_title_button) {
         onSaveClicked();
      } else if (id == ResourceIds2.private_forwarding_children_telephone_layout) {
         selectDefaultOption();
      } else if (id == ResourceIds2.private_forwarding_children_set_telephone_default) {
         this.toggleOption();
      } else if (id == ResourceIds2.private_forwarding_set_children_up_only_default_layout) {
         voicemailCheck.setVisibility(View.GONE);
         defaultCheck.setVisibility(View.VISIBLE);
         phoneBean.mode = 1;
      } else if (id == ResourceIds2.private_forwarding_children_only_voicemail) {
         voicemailCheck.setVisibility(View.VISIBLE);
         defaultCheck.setVisibility(View.GONE);
         phoneBean.mode = 0;
         // Switching to voicemail sets useVoicemail to 1 and calls deletePhone only on the first
         // change, not when it is already 1.
         if (1 != phoneBean.useVoicemail) {
            phoneBean.useVoicemail = 1;
            settingsSaver.deletePhone(1, phoneBean);
         }
      } else if (id == ResourceIds2.private_forwarding_children_set_up_set_permissions_telephone_layout) {
         intent.setClass(PrivateContactPermissionActivity.this, PrivateSetNumListActivity.class);
         intent.putExtra("phone_number", getIntent().getStringExtra("phone_number"));
         intent.putExtra("type", 1);
         startActivity(intent);
      }
   }

   /**
    * The loading dialog is built before initFields because finish there can still leave later
    * callbacks reading the dialog field.
    */
   @Override public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Back goes through the same save path as the title button instead of leaving directly.
      this.addBackCallback(() -> {
         onSaveClicked();
      });

      this.requestWindowFeature(Window.FEATURE_NO_TITLE);
      setContentView(ResourceLayouts.private_set_contact_permission);
      findViewById(ResourceIds2.main_title_button).setOnClickListener(this);
      findViewById(ResourceIds2.private_forwarding_children_only_voicemail).setOnClickListener(this);
      findViewById(ResourceIds2.private_forwarding_set_children_up_only_default_layout).setOnClickListener(this);
      registerTelviVexReceiver();
      this.setTitleText(this.getString(ResourceIds3.contact_permission_title));
      initProgressDialog();
      initFields();
      // initFields has already called finish when no bean exists; returning avoids reading
      // phoneBean.mode in initViews.
      if (phoneBean == null) {
         return;
      }
      initViews();
   }

   /**
    * Timer.cancel discards the scheduled timeout, so no failure dialog appears after destruction.
    */
   @Override public void onDestroy() {
      super.onDestroy();
      unregisterPrivateReceiver();
      timer.cancel();
   }

   @Override public void onResume() {
      super.onResume();

   }

   public final void onSaveClicked() {
      String userId = String.valueOf(AppSession.getInstance().getCurrentUserId());
      // The bean, including its mode, is saved locally first whichever branch runs, so the submit,
      // which reads the stored bean, sends the mode chosen here.
      CallPlanDao.savePhoneNumber(userId, phoneBean);
      // With an empty list the user must confirm, and meanwhile the rows and rowState are switched
      // to everyone-allowed.
      if (leavesWhiteListEmpty()) {
         showConfirmDialog();
         selectDefaultOption();
      } else {
         submitWithProgress();
      }
   }

   /**
    * Sets the views and both flags directly, so the screen and rowState agree without calling the
    * update methods.
    */
   public final void selectDefaultOption() {
      firstRow.getChildAt(1).setVisibility(View.VISIBLE);
      secondRow.getChildAt(1).setVisibility(View.GONE);
      thirdRow.setVisibility(View.GONE);

      rowState.setEveryoneAllowed(true);
      rowState.setSpecifyAllowed(false);
   }

   /**
    * Toggles the specify option: if it is on, falls back to everyone-allowed; if off, clears the
    * everyone flag and turns specify on.
    */
   public final void toggleOption() {
      if (rowState.getSpecifyAllowed()) {
         selectDefaultOption();
      } else {
         firstRow.getChildAt(1).setVisibility(View.GONE);

         rowState.setEveryoneAllowed(false);
         // This branch runs only when the flag is false, so it always sets it to true.
         rowState.setSpecifyAllowed(!rowState.getSpecifyAllowed());
         updateSecondRow();
         updateThirdRow();
      }
   }

   // Fires when the server has not answered the submit in time.
   public class DialogTimeoutTask extends TimerTask {
      @Override public void run() {

         if (dialog != null) {
            if (dialog.isShowing()) {
               dialog.dismiss();
               showSetNumberFailedDialog();
            }
         }

      }
   }

}
