/*
 * Handles a call that cannot go out from a chosen local number. It first asks for the microphone
 * permission, plus the two external-storage permissions below Android 13. It then looks up that
 * number's PhoneBean through CallPlanDao and shows a dialog that offers either renewal in
 * PrivatePhoneNumberManagerActivity or a call through another stored number with the same country
 * code. callFromPhoneNumber and callByLocalNumber follow the same path: when requestPermissions
 * returns false each one stops, and its onGranted callback runs the flow again with the same
 * arguments. callByLocalNumber hands over to callFromPhoneNumber when the number is not stored for
 * the current user, and in that case callFromPhoneNumber ends in showNoPhoneDialog. No state is
 * kept between calls; each call reloads its lists.
 */
package app.chat;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import app.core2.AppSession;
import app.db2.CallPlanDao;
import app.dialog2.MessageDialog;
import app.more.PromptDialog;
import app.permission.PermissionManager;
import app.resources.ResourceIds3;
import app.util.CMTracer;
import app.solrarex.PhoneNumberUtil;

import java.util.ArrayList;

import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.telvivex.PrivateCallActivity;
import ws.cysano.im.ui.telvivex.PrivatePhoneNumberManagerActivity;
import ws.cysano.im.ui.telvivex.PrivatePhoneNumberSelectToUseActivity;

public abstract class BriveToCallHelper {

    /**
     * Entry point used by the onGranted callback of callFromPhoneNumber. It forwards every
     * argument unchanged and in the same order, so localNumber arrives as uuid and number arrives
     * as title.
     */
    public static void retryCall(int userId, String localNumber, String number, Activity activity, String targetNumber, String targetCountryCode)
    {
        callFromPhoneNumber(userId, localNumber, number, activity, targetNumber, targetCountryCode);
    }

    /**
     * Unlike BriveToDialogs.showUsedUpDialog, this neither notifies the pending source nor
     * logs analytics.
     */
    public static void showNoPhoneDialog(Context context)
    {
        MessageDialog dialog = new MessageDialog(context);
        dialog.setTitle(ResourceIds3.dialog_title);
        dialog.showMessageText(context.getResources().getString(ResourceIds3.numbers_used_up_message));
        dialog.setCancelButton(ResourceIds3.cancel, null);
        // The final copy lets the anonymous listener below capture the non-final context
        // parameter.
        final Context fContext = context;
        dialog.setConfirmButton(context.getResources().getString(ResourceIds3.renew_number), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(fContext, PrivatePhoneNumberManagerActivity.class);
                fContext.startActivity(intent);
            }
        });

        dialog.show();
    }

    /**
     * 申请麦克风权限后，提示续费该号码，或改用同一国家的其他号码拨打
     */
    public static void callFromPhoneNumber(int userId, final String uuid, final String title, final Activity activityFr, final String targetNumber, final String targetCountryCode) {

        // Below Android 13 the two external-storage permissions are requested along with
        // RECORD_AUDIO; from Android 13 on, only the microphone is asked for.
        String[] callPermission;
        if (PermissionManager.isAndroid13OrLater()) {
            callPermission = new String[]{Manifest.permission.RECORD_AUDIO};
        } else {
            callPermission = new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        }
        // Only a true return lets the method go on now. On false it returns, and a later grant
        // re-enters through retryCall; a denial ends the flow with nothing shown.
        if (!PermissionManager.getInstance().requestPermissions("ShowPrivateUnusablePhone", "microphone",
                true, callPermission, new PermissionManager.PermissionCallback() {

                    @Override
                    public void onGranted(PermissionManager.PermissionResult permissionResult) {
                        // retryCall puts uuid back into the uuid slot and title back into title,
                        // so the second pass sees exactly the arguments of the first.
                        retryCall(userId, uuid, title, activityFr, targetNumber, targetCountryCode);
                    }

                    @Override
                    public void onDenied(PermissionManager.PermissionResult permissionResult, boolean neverAskAgain) {
                    }
                }, activityFr)) {
            return;
        }

        // The lookup is keyed by the userId argument turned into a decimal string, plus uuid. A
        // null result means that number is not stored for that user.
        PhoneBean phoneToExpire = CallPlanDao.getPhoneBean( userId+"",uuid);

        final Activity activity = activityFr;

        if (null == phoneToExpire) {

            CMTracer.info("BriveToCallDialog", "generateDialogForOutOfUse Get phoneBean empty = "+uuid);

            // With no stored bean there is no country code to filter by, so only the generic renew
            // dialog is offered.
            showNoPhoneDialog(activity);
            return;
        }


        // The name and national number are joined without a space, unlike the dialogs in
        // BriveToDialogs.
        final String message = activity.getString(ResourceIds3.number_expired_message,
                phoneToExpire.displayName+phoneToExpire.formatNationalNumber());

        // Unlike the lookup above, the candidate list is read for AppSession's current user rather
        // than the userId argument, using the "query_min" list key.
        final ArrayList<PhoneBean> localNumbers = CallPlanDao.getPhoneList(String.valueOf(AppSession.getInstance().getCurrentUserId()), "query_min");

        // Keeps only candidates whose country code equals the expired number's; for example, a
        // bean with countryCode 44 leaves only the other 44 numbers.
        final ArrayList<PhoneBean> filteredLocalNumbers = PhoneNumberUtil.filterByCountryCode(phoneToExpire.countryCode, localNumbers);

        // With nothing to switch to, the MessageDialog offers only renew and "not now". Returning
        // here means the three-button prompt below is never built.
        if (0 == filteredLocalNumbers.size()) { //如果没有该国家的可用号码，直接提示去获取号码
            MessageDialog dialog = new MessageDialog(activity);
            dialog.setTitle(ResourceIds3.dialog_title);
            dialog.showMessageText(message);

            dialog.setConfirmButton(ResourceIds3.renew_number, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, PrivatePhoneNumberManagerActivity.class);
                    activity.startActivity(intent);
                }
            });
            dialog.setCancelButton(ResourceIds3.not_now, null);
            dialog.show();
            return;
        }

        // At least one same-country number exists at this point, so the prompt adds a "call with
        // other number" choice beside renew and cancel.
        PromptDialog dialog = new PromptDialog(activity);
        dialog.setTitle(ResourceIds3.dialog_title);
        dialog.setMessageText(message);

        dialog.setPositiveButton(ResourceIds3.renew_number,
                new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(activity,
                                PrivatePhoneNumberManagerActivity.class);
                        activity.startActivity(intent);
                    }
                });

        dialog.setNegativeButton(ResourceIds3.call_with_other_number, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The size is at least 1 here. With exactly one match the call starts at once in
                // PrivateCallActivity, with the destination number and its country code plus the
                // match's number and its country code, converted with String.valueOf (44 becomes
                // "44").
                if (filteredLocalNumbers.size() == 1) {
                    {
                        Intent intent = new Intent(activity, PrivateCallActivity.class);
                        intent.putExtra("phoneNumber", targetNumber);
                        intent.putExtra("targetCountryCode", targetCountryCode);
                        intent.putExtra("localNumber", filteredLocalNumbers.get(0).phoneNumber);
                        intent.putExtra("localCountryCode", String.valueOf(filteredLocalNumbers.get(0).countryCode));
                        activity.startActivity(intent);
                    }
                } else {
                    // With two or more matches the user picks one in
                    // PrivatePhoneNumberSelectToUseActivity. It is started for a result, so the
                    // choice returns to the activity's onActivityResult under request code 19;
                    // extra_dest_type is fixed at 2.
                    Intent intent = new Intent(activity, PrivatePhoneNumberSelectToUseActivity.class);
                    intent.putExtra("title", "query_min");
                    intent.putParcelableArrayListExtra("phone_list", filteredLocalNumbers);
                    intent.putExtra("extra_dest_type", 2);
                    intent.putExtra("extra_dest_phone_number", targetNumber);
                    activity.startActivityForResult(intent, 19);
                }
            }
        });

        dialog.setNeutralButton(ResourceIds3.cancel, null);

        dialog.show();
    }


    /**
     * 用本地号码呼出；本地无此号码时交给 callFromPhoneNumber 处理
     * @param localNumber 已经被使用过的本地号码
     * @param activity
     */
    public static void callByLocalNumber(final String localNumber, final String from, final String targetCountryCode, final Activity activity) {

        // Same permission set as callFromPhoneNumber, chosen by Android version.
        String[] callPermission;
        if (PermissionManager.isAndroid13OrLater()) {
            callPermission = new String[]{Manifest.permission.RECORD_AUDIO};
        } else {
            callPermission = new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        }
        // On false the method returns; a later grant calls callByLocalNumber again with the same
        // four arguments, while a denial does nothing.
        if (!PermissionManager.getInstance().requestPermissions("ShowPrivateUnusableDlg", "microphone",
                true, callPermission, new PermissionManager.PermissionCallback() {

                    @Override
                    public void onGranted(PermissionManager.PermissionResult permissionResult) {
                        callByLocalNumber(localNumber, from, targetCountryCode, activity);
                    }

                    @Override
                    public void onDenied(PermissionManager.PermissionResult permissionResult, boolean neverAskAgain) {
                        // do nothing
                    }
                }, activity)) {
            return;
        }

        // There is no user id parameter here, so both this lookup and the list below use
        // AppSession's current user.
        PhoneBean phoneToExpire = CallPlanDao.getPhoneBean(String.valueOf(AppSession.getInstance().getCurrentUserId()), localNumber);

        //以防本地无这个号码
        if (null == phoneToExpire) {
            // Hands over with localNumber as uuid, an empty title and from as the destination.
            // callFromPhoneNumber repeats the lookup with the same user id string and number, so
            // unless the stored data changes in between, it also finds nothing and ends in
            // showNoPhoneDialog.
            callFromPhoneNumber(AppSession.getInstance().getCurrentUserId(), localNumber,"", activity, from, targetCountryCode);
            return;
        }

        // The message text matches callFromPhoneNumber's, with the name and national number joined
        // without a space.
        final String message = activity.getString(ResourceIds3.number_expired_message,
                phoneToExpire.displayName+phoneToExpire.formatNationalNumber());

        final ArrayList<PhoneBean> localNumbers = CallPlanDao.getPhoneList(String.valueOf(AppSession.getInstance().getCurrentUserId()), "query_min");

        final ArrayList<PhoneBean> filteredLocalNumbers = PhoneNumberUtil.filterByCountryCode(phoneToExpire.countryCode, localNumbers);

        if (0 == filteredLocalNumbers.size()) { //如果没有该国家的可用号码，直接提示去获取号码
            MessageDialog dialog = new MessageDialog(activity);
            dialog.setTitle(ResourceIds3.dialog_title);
            dialog.showMessageText(message);

            dialog.setConfirmButton(ResourceIds3.renew_number, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, PrivatePhoneNumberManagerActivity.class);
                    activity.startActivity(intent);
                }
            });
            dialog.setCancelButton(ResourceIds3.not_now, null);
            dialog.show();
            return;
        }

        PromptDialog dialog = new PromptDialog(activity);
        dialog.setTitle(ResourceIds3.dialog_title);
        dialog.setMessageText(message);

        dialog.setPositiveButton(ResourceIds3.renew_number,
                new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(activity,
                                PrivatePhoneNumberManagerActivity.class);
                        activity.startActivity(intent);
                    }
                });

        dialog.setNegativeButton(ResourceIds3.call_with_other_number, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Here the from argument is the number being called. It fills "phoneNumber" for a
                // single match and "extra_dest_phone_number" for the chooser.
                if(filteredLocalNumbers.size() == 1){
                    {
                        Intent intent = new Intent(activity, PrivateCallActivity.class);
                        intent.putExtra("phoneNumber", from);
                        intent.putExtra("targetCountryCode", targetCountryCode);
                        intent.putExtra("localNumber", filteredLocalNumbers.get(0).phoneNumber);
                        intent.putExtra("localCountryCode", String.valueOf(filteredLocalNumbers.get(0).countryCode));
                        activity.startActivity(intent);
                    }
                }else{
                    Intent intent = new Intent(activity, PrivatePhoneNumberSelectToUseActivity.class);
                    intent.putExtra("title", "query_min");
                    intent.putParcelableArrayListExtra("phone_list", filteredLocalNumbers);
                    intent.putExtra("extra_dest_type", 2);
                    intent.putExtra("extra_dest_phone_number", from);
                    activity.startActivityForResult(intent, 19);
                }
            }
        });

        dialog.setNeutralButton(ResourceIds3.cancel, null);

        dialog.show();
    }

}
