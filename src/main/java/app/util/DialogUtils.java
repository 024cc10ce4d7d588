/*
 * Builds and shows the app's dialogs: phone-number pickers, subscription and purchase prompts,
 * permission rationales, payment results, update prompts and the second-password error flow. Plain
 * dialogs are built by inflating a layout into a Dialog with the custom style, wiring buttons that
 * dismiss and call a caller-supplied callback, then calling setDialogWidth before show(). Other
 * dialogs are configured through MessageDialog, PromptDialog or SizedDialog. Most of the
 * layout-based builders catch any exception and return null, so callers must handle a null dialog.
 * Some methods record state in AppSession or SettingDao, and button handlers launch activities,
 * start downloads or open URLs.
 */
package app.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapters.BaseRecyclerAdapter;
import app.analytics.Analytics;
import app.callbacks.UpdateCallback;
import app.core2.AppSession;
import app.db2.AppPreferences;
import app.db2.CallPlanDao;
import app.db2.SettingDao;
import app.alerts.PremiumCloudFlow;
import app.chat.view2.WebLinkMovement;
import app.contact.SystemContactsAccess;
import app.dialog2.MessageDialog;
import app.events.PayDialogClosedEvent;
import app.more.PromptDialog;
import callback.ConfirmCallback;
import app.numbers.NumberNotice;
import app.permission.PermissionCallback;
import app.permission.PermissionManager;
import app.phone.list.CallsRecyclerAdapter;
import app.resources.ColorRes;
import resources.LayoutIds;
import app.resources.ResourceIds;
import resources.StringIds;
import app.resources.StyleIds;
import resources.ViewIds;
import app.subscription.SizedDialog;
import app.superpassword.SuperPasswordUtils;
import app.update2.ApkDownloadThread;
import eventbus.EventBusHelper;

import java.util.List;

import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.KexinApp;
import ws.cysano.im.ui.login_registe.SetupPasswordActivity;
import ws.cysano.im.ui.my_account.ForgotMainPasswordActivity;
import ws.cysano.im.ui.my_account.ReSetSuperPasswordFirstActivity;
import ws.cysano.im.ui.my_account.SetSuperPasswordAlertActivity;
import ws.cysano.im.ui.others.advancedversion.cloud.AdvancedVersionCloudAlertAllActivity;
import ws.cysano.im.ui.telvivex.PrivatePhoneNumberDetailsActivity;
import ws.cysano.im.ui.telvivex.PrivatePhoneNumberManagerActivity;
import ws.cysano.im.ui.telvivex.PrivateSelectPhoneNumberActivity;
import ws.cysano.im.ui.subs.SubsNumberDetailsActivity;

/**
 * Holds only static members; because it is abstract it cannot be instantiated directly, so every
 * entry point is called on the class itself.
 */
public abstract class DialogUtils {
    /**
     * Shared flag read only by showHtmlDialog: it is set to true before that dialog is built and
     * cleared only by its close button, so later calls do nothing until the user taps close.
     */
    public static boolean isDialogShowing = false;

    /**
     * Shows a bottom-anchored, full-width list of phone numbers. Tapping a PhoneBean row opens
     * PrivatePhoneNumberDetailsActivity for that number, and can also finish the calling activity.
     * Returns the shown dialog, or null if any step of building it throws.
     */
    public static Dialog showPhoneNumberPicker(final Activity activity, List phoneNumbers, final boolean finishOnSelect) {
        try {
            View mDialogView = LayoutInflater.from(activity).inflate(LayoutIds.dialogPhoneNumbers, null);
            final Dialog dialog = new Dialog(activity, StyleIds.customDialog);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setContentView(mDialogView);
            // The bottom animation and gravity make the sheet slide up from the screen edge
            // instead of appearing centred like the dialogs that use setDialogWidth.
            dialog.getWindow().setWindowAnimations(StyleIds.bottomDialogAnimation);
            dialog.getWindow().setGravity(Gravity.BOTTOM);
            Display windowManager = dialog.getWindow().getWindowManager().getDefaultDisplay();
            // The window attributes are taken here and edited, but they are only applied at the
            // setAttributes call just before show(), so the full display width takes effect on
            // first display.
            WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
            // Uses the whole display width in pixels, not the 87% used by setDialogWidth.
            layoutParams.width = windowManager.getWidth();
            RecyclerView listView = (RecyclerView) mDialogView.findViewById(ViewIds.phoneNumberList);
            listView.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.VERTICAL, false));
            mDialogView.findViewById(ViewIds.closeListButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            BaseRecyclerAdapter mAdapter = new CallsRecyclerAdapter(activity);
            listView.setAdapter(mAdapter);
            // Rows come straight from the caller's list; items of any type can be shown, but only
            // PhoneBean rows lead anywhere when clicked.
            mAdapter.replaceItems(phoneNumbers);
            mAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(int position, Object clickedItem) {
                    // A null item or an item that is not a PhoneBean skips navigation, but the
                    // dialog is still dismissed below.
                    if (clickedItem != null) {
                        if (clickedItem instanceof PhoneBean) {
                            // A failure while starting the details screen is swallowed so that the
                            // dismiss after this block still runs.
                            try {
                                Intent intent = new Intent(activity, PrivatePhoneNumberDetailsActivity.class);
                                intent.putExtra("phone_number", ((PhoneBean) clickedItem).phoneNumber);
                                activity.startActivity(intent);
                                // When finishOnSelect is true the caller is finished right after
                                // the details screen is started, so the back button does not
                                // return to it.
                                if (finishOnSelect) {
                                    activity.finish();
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                    dialog.dismiss();
                }
            });
            dialog.getWindow().setAttributes(layoutParams);
            dialog.show();
            return dialog;
        } catch (Exception e) {
        }
        // Reached only when building or showing the dialog threw; the caller gets null instead of
        // an exception.
        return null;
    }

    /**
     * Shows the subscription-number dialog with a titled message in which one part is drawn in a
     * highlight color. Buy calls onBuy and skip calls onSkip, each before the dismiss. Returns the
     * dialog, or null on any failure.
     */
    public static Dialog showSubsNumberSpanDialog(final Context context, final SubsNumberDetailsActivity.PurchaseCallback purchaseCallback) {
        try {
            View mDialogView = LayoutInflater.from(context).inflate(LayoutIds.dialogSubsNumber, null);
            final Dialog dialog = new Dialog(context, StyleIds.customDialog);
            TextView tx_dialog_title = (TextView) mDialogView.findViewById(ViewIds.titleText);
            tx_dialog_title.setText(context.getString(StringIds.subsNumberTitle));
            TextView tx_dialog_msg = (TextView) mDialogView.findViewById(ViewIds.messageText);

            try {
                String content = context.getString(StringIds.subsNumberMessage);
                SpannableString ss = new SpannableString(content);
                // The highlight starts right after the prefix string and runs for the length of
                // the highlight string. For example, a 12-character prefix and a 6-character
                // highlight color characters 12 to 17 of the message.
                int nextStart = context.getString(StringIds.subsNumberMessagePrefix).length();
                int secondStart = context.getString(StringIds.subsNumberHighlight).length();
                // The span range assumes the message text starts with the prefix and then the
                // highlight. If the range falls outside the message, setSpan throws and the catch
                // below shows the message uncolored.
                ss.setSpan(new ForegroundColorSpan(Color.parseColor("#FF721A")), nextStart, nextStart + secondStart, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                tx_dialog_msg.setText(ss);
            } catch (Exception e) {
                e.printStackTrace();
                tx_dialog_msg.setText(context.getString(StringIds.subsNumberMessage));
            }


            View tx_confirm = mDialogView.findViewById(ViewIds.confirmButton);
            tx_confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // purchaseCallback is called without a null check, so callers must always pass
                    // one.
                    purchaseCallback.onBuy();
                    dialog.dismiss();
                }
            });
            View tx_cancel = mDialogView.findViewById(ViewIds.cancelButton);
            tx_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    purchaseCallback.onSkip();
                    dialog.dismiss();
                }
            });
            dialog.setCanceledOnTouchOutside(false);
            dialog.setContentView(mDialogView);
            // setDialogWidth runs after setContentView and before show(), the same order used by
            // every builder that sizes through it.
            setDialogWidth(context, dialog);
            dialog.show();
            return dialog;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Uses the same layout and buy/skip wiring as showSubsNumberSpanDialog, but does not set the
     * title or message, so the text from the layout itself is shown. Returns null on failure.
     */
    public static Dialog showSubsDetailsDialog(final Context context, final SubsNumberDetailsActivity.PurchaseCallback purchaseCallback) {
        try {
            View mDialogView = LayoutInflater.from(context).inflate(LayoutIds.dialogSubsNumber, null);
            final Dialog dialog = new Dialog(context, StyleIds.customDialog);
            View tx_confirm = mDialogView.findViewById(ViewIds.confirmButton);
            tx_confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    purchaseCallback.onBuy();
                    dialog.dismiss();
                }
            });

            View tx_cancel = mDialogView.findViewById(ViewIds.cancelButton);
            tx_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    purchaseCallback.onSkip();
                    dialog.dismiss();
                }
            });

            dialog.setCanceledOnTouchOutside(false);
            dialog.setContentView(mDialogView);
            setDialogWidth(context, dialog);
            dialog.show();
            return dialog;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Chooses between three dialogs. Users with a call plan get a MessageDialog. Other users get a
     * PromptDialog when the SIM is ready, or a MessageDialog when it is not. The send-from-SIM
     * option, which opens the SMS composer for number, appears only when PhoneSmsUtil reports the
     * SIM ready.
     */
    public static void showTelviVexDialog(final Activity activity, final String number) {
        // The current user id is turned into a string by concatenation, because the call-plan
        // lookup is keyed by a string.
        boolean existPriNumber = CallPlanDao.isCallPlanUser(AppSession.getInstance().getCurrentUserId() + "");
        boolean simState = PhoneSmsUtil.isSimReady(activity);
        if (existPriNumber) {
            final MessageDialog dialog = new MessageDialog(activity);
            dialog.setTitle(StringIds.telviVexTitle);
            dialog.showMessage(StringIds.telviVexExistsMessage);
            // With a ready SIM the user gets two choices: manage private numbers, or send from the
            // SIM.
            if (simState) {
                dialog.setConfirmButton(StringIds.managePrivateNumbers, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity, PrivatePhoneNumberManagerActivity.class);
                        activity.startActivity(intent);
                    }
                });

                dialog.setCancelButton(StringIds.sendFromSim, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PhoneSmsUtil.openSmsComposeWithNumber(activity, number);
                    }
                });
            } else {
                // Without a ready SIM only the manage option is offered, through the single extra
                // button.
                dialog.setExtraButton(StringIds.managePrivateNumbers, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity, PrivatePhoneNumberManagerActivity.class);
                        activity.startActivity(intent);
                    }
                });
            }

            dialog.show();
        } else if (simState) {
            // Non-plan users with a ready SIM get three buttons: a dismiss-only cancel, select a
            // private number, and send from SIM.
            final PromptDialog dialog = new PromptDialog(activity);
            dialog.setTitle(StringIds.telviVexTitle);
            dialog.setMessageText(NumberNotice.getMessage(activity));
            // The positive slot is labelled cancel and has a null listener, so it only closes the
            // dialog.
            dialog.setPositiveButton(StringIds.cancel, null);
            dialog.setNegativeButton(StringIds.selectTelviVex, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, PrivateSelectPhoneNumberActivity.class);
                    activity.startActivity(intent);
                }
            });
            dialog.setNeutralButton(StringIds.sendFromSim, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PhoneSmsUtil.openSmsComposeWithNumber(activity, number);
                }
            });
            dialog.show();
        } else {
            // Non-plan users without a ready SIM see the same notice text but can only cancel or
            // go to number selection.
            final MessageDialog dialog = new MessageDialog(activity);
            dialog.setTitle(StringIds.telviVexTitle);
            dialog.showMessageText(NumberNotice.getMessage(activity));
            dialog.setConfirmButton(StringIds.cancel, null);
            dialog.setCancelButton(StringIds.selectTelviVex, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, PrivateSelectPhoneNumberActivity.class);
                    activity.startActivity(intent);
                }
            });
            dialog.show();
        }
    }

    /**
     * Shows a rationale dialog with the given message and a header image chosen by typePermission.
     * Grant calls onGranted and deny calls onDenied, each after the dismiss. Returns nothing; any
     * failure while building is swallowed and no dialog appears.
     */
    public static void showPermissionDialog(String msg, int typePermission, final Context context, final PermissionCallback permissionCallback) {
        try {
            View mDialogView = LayoutInflater.from(context).inflate(LayoutIds.dialogPermission, null);
            final Dialog dialog = new Dialog(context, StyleIds.customDialog);
            TextView tx_dialog_msg = (TextView) mDialogView.findViewById(ViewIds.permissionMessageText);
            tx_dialog_msg.setText(msg);
            View v_line = mDialogView.findViewById(ViewIds.permissionHeader);
            // Type 1 and type 2 each have their own header, and every other value, including the 3
            // passed for notifications, gets the third header.
            if (1 == typePermission) {
                v_line.setBackgroundResource(ResourceIds.permissionHeaderFirst);
            } else if (2 == typePermission) {
                v_line.setBackgroundResource(ResourceIds.permissionHeaderSecond);
            } else {
                v_line.setBackgroundResource(ResourceIds.permissionHeaderThird);
            }

            View tx_confirm = mDialogView.findViewById(ViewIds.grantButton);
            tx_confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Dismissing before the callback lets the callback open another dialog or
                    // screen without this one still on top. A null callback is allowed and just
                    // closes the dialog.
                    dialog.dismiss();
                    if (permissionCallback != null) {
                        permissionCallback.onGranted();
                    }
                }
            });
            View tx_cancel = mDialogView.findViewById(ViewIds.denyButton);
            tx_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    if (permissionCallback != null) {
                        permissionCallback.onDenied();
                    }
                }
            });
            dialog.setCanceledOnTouchOutside(false);
            dialog.setContentView(mDialogView);
            setDialogWidth(context, dialog);
            dialog.show();
        } catch (Exception e) {
        }

    }

    /**
     * Shows a titled notice with a single OK button. Tapping it calls callback.onConfirm, if a
     * callback was given, and then dismisses.
     */
    public static void showConfirmDialog(final Activity activity, final ConfirmCallback callback) {
        SizedDialog.DialogBuilder builder = new SizedDialog.DialogBuilder(activity);
        // The OK action is attached through setCancelButton, so it fills the builder's cancel slot
        // even though it is labelled OK.
        SizedDialog alert = builder.setTitle(activity.getString(StringIds.noticeTitle)).setMessage(activity.getString(StringIds.noticeMessage)).setCancelButton(activity.getString(StringIds.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (callback != null) {
                    callback.onConfirm();
                }
                dialog.dismiss();
            }
        }).create();
        alert.show();
    }

    /**
     * Shows HTML text whose links are handled by WebLinkMovement. The dialog cannot be cancelled
     * with back or an outside touch, so the close button is the only way out. Calls made while
     * isDialogShowing is true are ignored.
     */
    public static void showHtmlDialog(final Context context, String htmlDesc) {
        if (!isDialogShowing) {
            try {
                // The flag is set before anything can fail, so a second call made while this one
                // is still building is also ignored.
                isDialogShowing = true;
                View mDialogView = LayoutInflater.from(context).inflate(LayoutIds.dialogHtmlMessage, null);
                final Dialog dialog = new Dialog(context, StyleIds.customDialog);
                View tx_confirm = mDialogView.findViewById(ViewIds.htmlCloseButton);
                tx_confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The flag is cleared before dismiss, so a new HTML dialog can be shown as
                        // soon as this one closes.
                        isDialogShowing = false;
                        dialog.dismiss();
                    }
                });
                TextView tx_dialog_title = (TextView) mDialogView.findViewById(ViewIds.htmlMessageText);
                // A link movement method is needed for taps on links produced by Html.fromHtml to
                // be handled instead of ignored.
                tx_dialog_title.setMovementMethod(WebLinkMovement.getInstance(context));
                tx_dialog_title.setLinkTextColor(context.getResources().getColor(ColorRes.linkColor));
                tx_dialog_title.setText(Html.fromHtml(htmlDesc));
                dialog.setCanceledOnTouchOutside(false);
                dialog.setContentView(mDialogView);
                setDialogWidth(context, dialog);
                dialog.setCancelable(false);
                dialog.show();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Shows the notification rationale only when PermissionManager reports the permission missing
     * and the last showing is old enough. It passes the callback through to showPermissionDialog.
     */
    public static void showNotificationPermissionDialog(Activity activity, PermissionCallback permissionCallback) {
        if (!PermissionManager.hasNotificationPermission(activity)) {
            // Stored under a fixed settings key as epoch milliseconds, the same units as
            // System.currentTimeMillis.
            long time = SettingDao.getLongSetting("permissionPostNotificationDialogShowTime", activity);
            long nowTime = System.currentTimeMillis();
            // show at most once every three days
            if (nowTime - time >= 3 * 24 * 60 * 60 * 1000L) {
                // The timestamp is saved before the dialog is shown, so the waiting period runs
                // from the showing whatever the user chooses. Example: if it was last shown at
                // time T, a call at T plus two days gives 172,800,000 ms, which is below
                // 259,200,000, so nothing is shown.
                SettingDao.saveLongSetting("permissionPostNotificationDialogShowTime", nowTime, activity);
                // Type 3 selects the third header in showPermissionDialog.
                DialogUtils.showPermissionDialog(activity.getString(StringIds.notificationPermissionMessage),
                        3, activity, permissionCallback);
            }
        }
    }

    /**
     * Shows a premium-required notice that back cannot close. Confirm opens the premium screen
     * through PremiumCloudFlow, and cancel has no extra action.
     */
    public static void showNonCancelableDialog(final Activity activity) {
        final MessageDialog dialog = new MessageDialog(activity);
        dialog.setTitle(StringIds.premiumTitle);
        dialog.showMessage(StringIds.premiumRequiredMessage);
        dialog.setCancelable(false);
        dialog.setConfirmButton(StringIds.premiumRequiredButton, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PremiumCloudFlow.getInstance().openPremiumScreen(activity);
            }
        });
        dialog.setCancelButton(StringIds.cancel, null);
        dialog.show();
    }

    /**
     * Shows the payment-result dialog with three outcome buttons mapped to onStart, onFailure and
     * onComplete. It records in AppSession that the dialog was shown, and returns the dialog or
     * null if building it threw.
     */
    public static Dialog showPayCompleteDialog(Context context, final String desc, final UpdateCallback callback) {
        try {
            View mDialogView = LayoutInflater.from(context).inflate(LayoutIds.dialogPayComplete, null);
            final Dialog dialog = new Dialog(context, StyleIds.customDialog);

            TextView tx_dialog_content = (TextView) mDialogView.findViewById(ViewIds.messageText);
            tx_dialog_content.setText(desc);

            View tx_confirm = mDialogView.findViewById(ViewIds.startButton);
            tx_confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each of the three buttons posts PayDialogClosedEvent, dismisses, and only
                    // then calls its callback method, so event subscribers hear of the close
                    // before the callback runs. A null callback is allowed.
                    EventBusHelper.postEvent(new PayDialogClosedEvent());
                    dialog.dismiss();
                    if (callback != null) {
                        callback.onStart();
                    }
                }
            });

            View tx_cancel = mDialogView.findViewById(ViewIds.failureButton);
            tx_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EventBusHelper.postEvent(new PayDialogClosedEvent());
                    dialog.dismiss();
                    if (callback != null) {
                        callback.onFailure();
                    }
                }
            });

            View tx_confirm1 = mDialogView.findViewById(ViewIds.completeButton);
            tx_confirm1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EventBusHelper.postEvent(new PayDialogClosedEvent());
                    dialog.dismiss();
                    if (callback != null) {
                        callback.onComplete();
                    }
                }
            });

            // Back and outside touches are both disabled, so one of the three buttons is the only
            // way to close the dialog and fire the event.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            dialog.setContentView(mDialogView);
            setDialogWidth(context, dialog);
            dialog.show();
            // The state flag is set only after a successful show(); nothing in this class sets it
            // back to false.
            AppSession.getInstance().setMainDialogState("showPayCompleteView", true);
            return dialog;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Offers to set a login password. Confirm logs an analytics event and opens
     * SetupPasswordActivity with the CreateNewPassword marker. Returns the dialog, or null when
     * the activity is missing or finishing or building fails.
     */
    public static Dialog showSetPasswordDialog(final Activity activity) {
        try {
            // Showing a dialog on a finishing activity would attach a window to an activity that
            // is going away, so this returns early instead.
            if (activity == null || activity.isFinishing()) {
                return null;
            }
            View mDialogView = LayoutInflater.from(activity).inflate(LayoutIds.dialogSetPassword, null);
            final Dialog dialog = new Dialog(activity, StyleIds.customDialog);
            View tx_confirm = mDialogView.findViewById(ViewIds.confirmButton);
            tx_confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The click event is logged before the activity starts, so it is recorded even
                    // if starting the activity throws.
                    Analytics.logEvent("skipPassword", "set_password_window_click",
                            null, 0L);
                    Intent intent = new Intent(activity, SetupPasswordActivity.class);
                    intent.putExtra("activity", "CreateNewPassword");
                    activity.startActivity(intent);
                    dialog.dismiss();
                }
            });
            View tx_cancel = mDialogView.findViewById(ViewIds.cancelButton);
            tx_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            dialog.setCanceledOnTouchOutside(false);
            dialog.setContentView(mDialogView);
            setDialogWidth(activity, dialog);
            dialog.show();
            // The show event is logged only after show() returns, so a failed show is never
            // counted.
            Analytics.logEvent("skipPassword", "set_password_window_show", null,
                    0L);
            return dialog;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Shows one message with a single button that calls onBuy and then dismisses. Unlike the other
     * layout dialogs it never calls setDialogWidth, so its width comes from the dialog style and
     * layout. Returns null on failure.
     */
    public static Dialog showMessageDialog(Context context, String desc, final SubsNumberDetailsActivity.PurchaseCallback purchaseCallback) {
        try {
            View mDialogView = LayoutInflater.from(context).inflate(LayoutIds.dialogSingleMessage, null);
            final Dialog dialog = new Dialog(context, StyleIds.customDialog);
            TextView tx_dialog_msg = (TextView) mDialogView.findViewById(ViewIds.singleMessageText);
            tx_dialog_msg.setText(desc);

            View tx_confirm = mDialogView.findViewById(ViewIds.singleConfirmButton);
            tx_confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // purchaseCallback is called without a null check and must be supplied.
                    purchaseCallback.onBuy();
                    dialog.dismiss();
                }
            });

            dialog.setCanceledOnTouchOutside(false);
            dialog.setContentView(mDialogView);
            dialog.show();
            return dialog;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Shows the advanced cloud prompt. Confirm calls confirmCallback.onConfirm and then dismisses,
     * while cancel only dismisses. Returns the dialog, or null on failure.
     */
    public static Dialog showAdvancedCloudDialog(Context context, final AdvancedVersionCloudAlertAllActivity.ConfirmCallback confirmCallback) {
        try {
            View mDialogView = LayoutInflater.from(context).inflate(LayoutIds.dialogAdvancedCloud, null);
            final Dialog dialog = new Dialog(context, StyleIds.customDialog);

            View tx_confirm = mDialogView.findViewById(ViewIds.confirmButton);
            tx_confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    confirmCallback.onConfirm();
                    dialog.dismiss();
                }
            });
            View tx_cancel = mDialogView.findViewById(ViewIds.cancelButton);
            tx_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            dialog.setCanceledOnTouchOutside(false);
            dialog.setContentView(mDialogView);
            setDialogWidth(context, dialog);
            dialog.show();
            return dialog;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Sizes a dialog to 87% of the default display's width and centres it, with height wrapping
     * its content. Callers use it after setContentView and before show(). Failures are printed and
     * otherwise ignored, so the dialog keeps its style size.
     */
    public static void setDialogWidth(Context context, Dialog dialog) {
        try {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                    .getMetrics(displayMetrics);
            WindowManager.LayoutParams lpDialog = dialog.getWindow().getAttributes();
            // The cast to int truncates. For example, a 1080-pixel-wide display gives 1080 × 0.87
            // = 939.6, so the dialog is 939 pixels wide.
            lpDialog.width = (int) (displayMetrics.widthPixels * 0.87);
            lpDialog.gravity = Gravity.CENTER;
            lpDialog.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            // Applies the edited attributes object to the dialog's window, so the new width and
            // gravity take effect.
            dialog.onWindowAttributesChanged(lpDialog);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows an untitled message with a single OK button that only dismisses. Like
     * showConfirmDialog, it puts the OK action in the builder's cancel slot.
     */
    public static void showAlertDialog(String message, Activity activity) {
        SizedDialog.DialogBuilder builder = new SizedDialog.DialogBuilder(activity);
        SizedDialog alert = builder.setMessage(message).setCancelButton(
                activity.getString(StringIds.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        alert.show();
    }

    /**
     * Suggests an update. OK sends the user to the store or download flow through goToAppStore,
     * cancel does nothing more, and AppSession records that the recommendation was shown.
     */
    public static void showRecommendDialog(final Activity activity) {
        final MessageDialog dialog = new MessageDialog(activity);
        dialog.setTitle(StringIds.promptTitle);
        dialog.showMessage(StringIds.updateMessage);
        dialog.setConfirmButton(StringIds.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToAppStore(activity);
            }
        });
        // The listener does nothing, so tapping cancel has no effect beyond what MessageDialog
        // does with its buttons itself.
        dialog.setCancelButton(StringIds.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        dialog.show();
        // The flag is set right after show(), whether or not the user later acts on the dialog.
        AppSession.getInstance().setMainDialogState("showRecommendDialog", true);
    }

    /**
     * Shows the same update text and buttons as showRecommendDialog, but records its showing in
     * AppSession under a different key.
     */
    public static void showForceUpdateDialog(final Activity activity) {
        KexinApp.debugEnabled = true;
        final MessageDialog dialog = new MessageDialog(activity);
        dialog.setTitle(StringIds.promptTitle);
        dialog.showMessage(StringIds.updateMessage);
        dialog.setConfirmButton(StringIds.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToAppStore(activity);
            }
        });
        dialog.setCancelButton(StringIds.cancel, null);
        dialog.show();
        AppSession.getInstance().setMainDialogState("showForceDialog", true);
    }

    /**
     * Calls onGranted straight away when contacts can be read. Otherwise it shows the rationale
     * with header type 1 and a message chosen by sceneFlag, and the callback then receives the
     * user's answer from showPermissionDialog.
     */
    public static void checkPermissionWithMessage(Activity activity, PermissionCallback callback, int sceneFlag) {
        if (SystemContactsAccess.hasReadContactsPermission(activity)) {
            if (callback != null) {
                callback.onGranted();
            }
            // Returning here means no dialog is shown when the permission is already held.
            return;
        }

        // sceneFlag values 1 to 4 each pick a message. Any other value leaves this empty, and the
        // dialog still appears with no message text.
        String message = "";
        if (1 == sceneFlag) {
            message = activity.getString(StringIds.permissionMessageScene1);
        } else if (2 == sceneFlag) {
            message = activity.getString(StringIds.permissionMessageScene2);
        } else if (3 == sceneFlag) {
            message = activity.getString(StringIds.permissionMessageScene3);
        } else if (4 == sceneFlag) {
            message = activity.getString(StringIds.permissionMessageScene4);
        }
        showPermissionDialog(message, 1, activity, callback);
    }

    /**
     * Calls onGranted straight away when PermissionManager reports the fine-location permission.
     * Otherwise it shows the rationale with header type 2, with text only when sceneFlag is 1.
     */
    public static void checkNotificationPermission(Activity activity, PermissionCallback callback, int sceneFlag) {
        if (PermissionManager.hasFineLocationPermission(activity)) {
            if (callback != null) {
                callback.onGranted();
            }
            return;
        }

        // Only sceneFlag 1 has a message; every other value shows the dialog with empty text.
        String message = "";
        if (1 == sceneFlag) {
            message = activity.getString(StringIds.secondaryPermissionMessage);
        }
        showPermissionDialog(message, 2, activity, callback);
    }

    /**
     * Delegates entirely to openAppStore.
     */
    public static void goToAppStore(Activity activity) {
        openAppStore(activity);
    }

    public static void showActionDialog(final Activity activity) {
        final MessageDialog dialog = new MessageDialog(activity);
        dialog.setTitle(StringIds.premiumTitle);
        dialog.showMessage(StringIds.premiumActionMessage);
        dialog.setConfirmButton(StringIds.premiumActionButton, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PremiumCloudFlow.getInstance().openPremiumScreen(activity);
            }
        });
        dialog.setCancelButton(StringIds.cancel, null);
        dialog.show();
    }

    /**
     * For the GooglePlay channel, opens the update URL configured for that channel with a VIEW
     * intent. For every other channel, it starts an in-app APK download thread.
     */
    public static void openAppStore(Activity activity) {
        if ("GooglePlay".equals(FileUtils.getChannelName(activity))) {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            String url = new ChannelConfigReader().getUpdate(activity, FileUtils.getChannelName(activity));
            // An empty or missing configured URL means nothing happens at all, and no fallback
            // download starts.
            if (!StringHelper.isEmpty(url)) {
                Uri uri = Uri.parse(url);
                intent.setData(uri);
                activity.startActivity(intent);
            }
        } else {
            // The thread gets the application context rather than the activity, so the download
            // does not hold a reference to the activity.
            ApkDownloadThread apkDownloadThread = new ApkDownloadThread(activity.getApplicationContext());
            apkDownloadThread.start();
        }
    }

    /**
     * Shows a premium notice whose confirm button opens the premium screen through
     * PremiumCloudFlow; cancel only closes.
     */
    public static void showLogoutDialog(final Activity activity) {
        final MessageDialog dialog = new MessageDialog(activity);
        dialog.setTitle(StringIds.premiumTitle);
        dialog.showMessage(StringIds.premiumMessage);
        dialog.setConfirmButton(StringIds.premiumButton, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PremiumCloudFlow.getInstance().openPremiumScreen(activity);
            }
        });
        dialog.setCancelButton(StringIds.cancel, null);
        dialog.show();
    }

    /**
     * Shows a prompt that can send the user to the store's subscription management page. Failures
     * while building are swallowed.
     */
    public static void showManageSubscriptionsDialog(final Context context) {
        try {
            View mDialogView = LayoutInflater.from(context).inflate(LayoutIds.dialogManageSubscriptions, null);
            final Dialog dialog = new Dialog(context, StyleIds.customDialog);
            View cancel_btn = mDialogView.findViewById(ViewIds.dismissButton);
            cancel_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });

            View open_btn = mDialogView.findViewById(ViewIds.openSubscriptionsButton);
            open_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog is dismissed before the URL opens, so it is already gone when the
                    // user returns.
                    dialog.dismiss();
                    PhoneUtils.openUrl("https://play.google.com/store/account/subscriptions", context);
                }
            });
            dialog.setCanceledOnTouchOutside(false);
            dialog.setContentView(mDialogView);
            setDialogWidth(context, dialog);
            dialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Tells the user the second password is locked, with 60 passed as the minutes value in the
     * message. When isLogin is true the user may dismiss or reset. Otherwise there is only a
     * confirm button that closes.
     */
    public static void showSuperPasswordDialog(final Activity activity, boolean isLogin, final String from) {
        final MessageDialog dialog = new MessageDialog(activity);
        dialog.setTitle(StringIds.superPasswordLockedTitle);
        // The number is passed as a string, so the format resource must use a string placeholder
        // for it.
        dialog.showMessageText(activity.getString(StringIds.superPasswordLockedMinutesMessage, 60 + ""));
        if (isLogin) {
            dialog.setCancelButton(StringIds.superPasswordDismiss, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.setConfirmButton(StringIds.resetSuperPassword, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Chooses between two reset screens. The newer process opens
                    // ReSetSuperPasswordFirstActivity directly; the older one opens
                    // ForgotMainPasswordActivity for a result with request code 0 and passes the
                    // caller's from value along.
                    if (SuperPasswordUtils.isNewSetSuperPasswordProcess()) {
                        Intent intent = new Intent(activity, ReSetSuperPasswordFirstActivity.class);
                        activity.startActivity(intent);
                    } else {
                        Intent intent = new Intent(activity, ForgotMainPasswordActivity.class);
                        String source = from;
                        intent.putExtra("from", source);
                        activity.startActivityForResult(intent, 0);
                    }
                }
            });
        } else {
            // Outside login there is nothing to reset from here, so only a single close button is
            // offered.
            dialog.setExtraButton(StringIds.superPasswordConfirm, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
        dialog.show();
    }

    /**
     * Maps a second-password result code to a dialog. Codes 0, 10 and 11 show fixed notices; 7, 8
     * and 9 read counts from extras; 4, 5 and 16 ask for the password; 6 offers to set one. Any
     * other code shows nothing. Reset flows use request code 2 and the set flow uses request code
     * 1.
     */
    public static void showSuperPasswordErrorDialog(int code, final Activity activity, Bundle extras) {
        // Checked first, so no code tries to show a dialog on a missing or finishing activity.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        switch (code) {
            case 0:
                final MessageDialog dialog1 = new MessageDialog(activity);
                dialog1.setTitle(StringIds.superPasswordSetOverflowTitle);
                dialog1.showMessage(StringIds.superPasswordSetOverflowMessage);
                dialog1.setExtraButton(StringIds.ok, null);
                dialog1.show();
                break;
            case 11:
                // Code 11 reuses the login-password prompt rather than building a second-password
                // dialog.
                showSetPasswordDialog(activity);
                break;
            case 10:
                final MessageDialog dialogLock120 = new MessageDialog(activity);
                dialogLock120.setTitle(StringIds.superPasswordOverflowTitle);
                dialogLock120.showMessage(StringIds.superPasswordOverflowMessage);
                dialogLock120.setExtraButton(StringIds.ok, null);
                dialogLock120.show();
                break;
            case 7:
                // extras must be non-null for codes 7, 8 and 9. A missing key makes Bundle.getInt
                // return 0, which is then shown as the count.
                final int SuperpasswordTryLoginleftTimes = extras.getInt("superpasswordTryLoginleftTimes");
                final MessageDialog dialogLock02 = new MessageDialog(activity);
                // The same check chooses between the new-process and old-process wording for title
                // and message in codes 7, 8 and 9, and for the reset button label in codes 8 and
                // 9.
                if (SuperPasswordUtils.isSuperPasswordProcessActive()) {
                    dialogLock02.setTitle(StringIds.newSuperPasswordErrorTitle);
                    dialogLock02.showMessageText(activity.getString(StringIds.newSuperPasswordLeftTimesMessage, SuperpasswordTryLoginleftTimes));
                } else {
                    dialogLock02.setTitle(StringIds.superPasswordErrorTitle);
                    dialogLock02.showMessageText(activity.getString(StringIds.superPasswordLeftTimesMessage, SuperpasswordTryLoginleftTimes));
                }
                dialogLock02.setExtraButton(StringIds.ok, null);
                dialogLock02.show();
                break;
            case 8:
                int leftTimes = extras.getInt("superpasswordTryLoginleftTimes");
                final MessageDialog dialogLock03 = new MessageDialog(activity);
                // Starts at 0 and is always replaced by one of the two reset labels below before
                // setConfirmButton uses it.
                int confirmtextId = 0;
                if (SuperPasswordUtils.isSuperPasswordProcessActive()) {
                    dialogLock03.setTitle(StringIds.newSuperPasswordErrorTitle);
                    dialogLock03.showMessageText(activity.getString(StringIds.newSuperPasswordRetryMessage, leftTimes));
                    confirmtextId = StringIds.newSuperPasswordReset;
                } else {
                    dialogLock03.setTitle(StringIds.superPasswordErrorTitle);
                    dialogLock03.showMessageText(activity.getString(StringIds.superPasswordRetryMessage, leftTimes));
                    confirmtextId = StringIds.superPasswordReset;
                }
                dialogLock03.setConfirmButton(confirmtextId, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Whichever label is shown, the reset always opens
                        // ReSetSuperPasswordFirstActivity for result code 2 with from set to
                        // resetpwd.
                        Intent intent = new Intent(activity, ReSetSuperPasswordFirstActivity.class);
                        intent.putExtra("from", "resetpwd");
                        activity.startActivityForResult(intent, 2);
                    }
                });
                dialogLock03.setCancelButton(StringIds.cancel, null);
                dialogLock03.show();
                break;
            case 9:
                int leftHours = extras.getInt("leftSuperpasswordLoginHours");
                final MessageDialog dialog4 = new MessageDialog(activity);
                dialog4.setTitle(StringIds.superPasswordLockedTitle);
                // The hour count is passed as a string, like the minutes in
                // showSuperPasswordDialog.
                dialog4.showMessageText(activity.getString(StringIds.superPasswordLeftHoursMessage, leftHours + ""));
                int confirmtextId4 = 0;
                if (SuperPasswordUtils.isSuperPasswordProcessActive()) {
                    confirmtextId4 = StringIds.newSuperPasswordReset;
                } else {
                    confirmtextId4 = StringIds.superPasswordReset;
                }
                dialog4.setConfirmButton(confirmtextId4, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity, ReSetSuperPasswordFirstActivity.class);
                        intent.putExtra("from", "resetpwd");
                        activity.startActivityForResult(intent, 2);
                    }
                });
                dialog4.setCancelButton(StringIds.cancel, null);
                dialog4.show();
                break;
            case 4:
                new MessageDialog(activity);
                // falls through to the password input dialog
            case 5:
            case 16:
                // The password prompt shows HTML-formatted guidance, a reset link and a password
                // field.
                final MessageDialog dialog6 = new MessageDialog(activity);
                if (SuperPasswordUtils.isSuperPasswordProcessActive()) {
                    dialog6.showSpannedMessage(Html.fromHtml(activity.getString(StringIds.newSuperPasswordInputMessage)));
                    dialog6.showLinkMessage(activity.getString(StringIds.newSuperPasswordResetLink));
                } else {
                    dialog6.showSpannedMessage(Html.fromHtml(activity.getString(StringIds.superPasswordInputMessage)));
                    dialog6.showLinkMessage(activity.getString(StringIds.superPasswordResetLink));
                }
                final EditText passwordEd = dialog6.showPasswordInput();
                // A tap anywhere in the message area starts the reset flow for request code 2, and
                // the dialog is then dismissed.
                dialog6.messageLayout.setOnClickListener(new View.OnClickListener() { //修改二级密码
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(activity, ReSetSuperPasswordFirstActivity.class);
                        intent.putExtra("from", "resetpwd");
                        activity.startActivityForResult(intent, 2);
                        dialog6.dismiss();
                    }
                });
                // With back disabled, the user leaves through cancel, the reset link, or whatever
                // follows verification.
                dialog6.setCancelable(false);
                // Confirm does not dismiss the dialog, and an empty password does nothing.
                dialog6.setConfirmButton(StringIds.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String password = passwordEd.getText().toString();
                        if (!StringHelper.isEmpty(password)) {
                            // The bound email is read from settings and hashed once before it is
                            // sent along with the password.
                            String email = SettingDao.getStringSetting(AppPreferences.bindedEmailKey,
                                    activity);
                            IClientInstance clientInstance = Jucore.getInstance().getClientInstance();
                            email = clientInstance.MD5Digest(email);
                            // The password is hashed three times in a row, each MD5Digest taking
                            // the previous output as its input, so both values must be hashed the
                            // same way wherever they are compared.
                            password = clientInstance.MD5Digest(password);
                            password = clientInstance.MD5Digest(password);
                            password = clientInstance.MD5Digest(password);
                            // The final hashed password is stored on AppSession before
                            // verification starts, so it is available when the result of the call
                            // below arrives.
                            AppSession.getInstance().region = password;
                            // Starts verification of the hashed email and password through the
                            // client instance; the result is not handled in this method.
                            clientInstance.VeryfyEmailAccount(0, 10, email, password, 0);
                        }
                    }
                });
                dialog6.setCancelButton(StringIds.cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog6.dismiss();
                    }
                });
                dialog6.show();
                break;
            case 6:
                // Shown when no second password exists; confirm opens
                // SetSuperPasswordAlertActivity for result code 1.
                final MessageDialog dialog8 = new MessageDialog(activity);
                dialog8.setTitle(StringIds.superPasswordNotSetTitle);
                dialog8.showMessage(StringIds.superPasswordNotSetMessage);
                dialog8.setCancelButton(StringIds.cancel, null);
                dialog8.setConfirmButton(StringIds.setSuperPassword, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity, SetSuperPasswordAlertActivity.class);
                        activity.startActivityForResult(intent, 1);
                    }
                });
                dialog8.show();
                break;
            // Unknown codes fall here and nothing is shown.
            default:
                break;
        }
    }

    /**
     * Shows a fixed alert with one button whose listener does nothing, so the dialog's own button
     * handling decides whether it closes.
     */
    public static void showSimpleAlert(final Activity activity) {
        final MessageDialog dialog = new MessageDialog(activity);
        dialog.setTitle(StringIds.alertTitle);
        dialog.showMessage(StringIds.alertMessage);
        dialog.setExtraButton(StringIds.alertButton, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        dialog.show();
    }

    /**
     * Shows a fixed prompt whose single button dismisses the dialog explicitly.
     */
    public static void showTitleAlert(final Activity activity) {
        final MessageDialog dialog = new MessageDialog(activity);
        dialog.setTitle(StringIds.promptTitle);
        dialog.showMessage(StringIds.promptMessage);
        dialog.setExtraButton(StringIds.promptConfirm, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
