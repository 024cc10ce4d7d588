/*
 * Runs Android runtime permission requests through one shared instance and reports each step to
 * analytics. A request enters through requestPermissions or requestPermissionsWithDialog, which
 * store the event prefix, source, callback and permissions in instance fields. checkAndRequest
 * then asks the system only for ungranted permissions, and onRequestPermissionsResult turns the
 * answer into per-permission listener calls and a final onGranted or onDenied. init fills the maps
 * of the package's dangerous permissions that allDeclared and buildPermissionNames read; until it
 * runs, allDeclared reports false for every request. Permanent denials can lead to
 * showSettingsDialog, which sends the user to the app's system settings page.
 */
package app.permission;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ws.cysano.im.ui.KexinApp;

import app.resources.ArrayIds;
import app.resources.ResourceIds3;
import app.analytics.Analytics;
import androidx.core.content.ContextCompat;

public class PermissionManager {

    /**
     * Per-request state: callback, eventPrefix, showDialog, requiredPermissions, source and
     * dialogCallback are overwritten by each startRequest call, so only the latest request's
     * callback receives results.
     */
    public PermissionCallback callback;
    public String eventPrefix = "";
    public boolean showDialog = false;

    public String[] requiredPermissions;
    /**
     * Permissions denied in the last system answer; set only when at least one was rejected, and
     * otherwise it keeps its old value.
     */
    public String[] rejectedPermissions;

    public String source = "";

    public DialogCallback dialogCallback;

    /**
     * Filled by init: permission name to PermissionInfo for every requested permission with the
     * dangerous protection bit. permissionGroups maps the same names to their group name string.
     */
    public Map permissionInfos;
    public Map permissionGroups;

    /**
     * Request code passed to Activity.requestPermissions; onRequestPermissionsResult ignores any
     * other code.
     */
    public static final int REQUEST_CODE_PERMISSIONS = 12;
    /**
     * True from the moment checkAndRequest asks the system until the matching result arrives in
     * onRequestPermissionsResult.
     */
    public static boolean requesting = false;
    /**
     * Static, so it outlives single requests; init replaces it only when given a non-null
     * listener.
     */
    public static PermissionListener listener;

    public interface PermissionListener {
        /**
         * Called once per permission in a system result, with code 1 for granted, 2 for denied
         * with a rationale allowed, or 4 for denied with no rationale.
         */
        void onPermissionResult(String eventPrefix, String permission, int result, Activity activity);

        /**
         * Called for each permission listed in the settings dialog when the user chooses to open
         * settings.
         */
        void onPermissionReset(String eventPrefix, String permission);
    }

    public static PermissionListener getListener() {
        return listener;
    }

    // Returns true when the fine location permission is granted.
    public static boolean hasFineLocationPermission(Context context) {
        return !isPermissionMissing(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    // Returns true below Android 13 or when the notification permission is granted.
    public static boolean hasNotificationPermission(Context context) {
        return !isAndroid13OrLater() || !isPermissionMissing(context, Manifest.permission.POST_NOTIFICATIONS);
    }


    // Holds the shared instance.
    public abstract static class InstanceHolder {
        /**
         * Created when the holder class is first loaded; the public constructor still allows
         * separate instances, which share only the static fields.
         */
        public static PermissionManager instance = new PermissionManager();

        public static PermissionManager getInstance() {
            return instance;
        }
    }

    public static PermissionManager getInstance() {
        return InstanceHolder.getInstance();
    }

    public PermissionManager() {
    }

    public static boolean isPermissionCheckEnabled() {
        // Always true, so every guard in this class that tests it passes and permission checks
        // always run.
        return true;
    }

    public static boolean isAndroid13OrLater() {
        // TIRAMISU is API level 33; below it POST_NOTIFICATIONS is not a runtime permission.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }

    public static boolean isPermissionMissing(Context context, String permission) {
        return isPermissionCheckEnabled() &&
                ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED;
    }

    public static boolean anyPermissionMissing(Context context, String[] permissions) {
        // A null or empty array counts as nothing missing, so callers get false.
        if (isPermissionCheckEnabled() && permissions != null && permissions.length > 0) {
            // Return true as soon as one permission is missing.
            for (String permission : permissions) {
                if (isPermissionMissing(context, permission)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Request for permissions that are not granted yet.
     * @param source The source, used in log report.
     * @param eventPrefix The event prefix. will be used in log report.
     * @param showDialog Whether show dialog to request the permission.
     * @param permissions The permissions.
     * @param callback The callback that receives the request result.
     * @param activity The activity to attach with the permission dialog.
     * @return Whether has permission now.
     */
    public boolean requestPermissions(String source, String eventPrefix, boolean showDialog,
                                      String[] permissions, PermissionCallback callback, final Activity activity) {
        // When nothing is missing, no request starts and the callback is not called; the caller
        // acts on the true result directly. False also comes back when startRequest rejects a null
        // argument, and then no callback ever fires.
        if (true == anyPermissionMissing(activity, permissions)) {
            startRequest(source, activity, eventPrefix, showDialog, permissions, callback);
            return false;
        }

        return true;
    }

    /**
     * Request for permissions that are not granted yet.
     * @param source The source, used in log report.
     * @param eventPrefix The event prefix. will be used in log report.
     * @param showDialog Whether show dialog to request the permission.
     * @param permissions The permissions.
     * @param callback The callback that receives the request result.
     * @param dlgCallback The callback that receives the dialog result.
     * @param activity The activity to attach with the permission dialog.
     * @return Whether has permission now.
     */
    public boolean requestPermissionsWithDialog(String source, String eventPrefix, boolean showDialog,
                                                String[] permissions, PermissionCallback callback,
                                                DialogCallback dlgCallback, final Activity activity) {
        // Same as requestPermissions, but the dialog callback is required too; a null one makes
        // startRequestWithDialog return without requesting.
        if (true == anyPermissionMissing(activity, permissions)) {
            startRequestWithDialog(source, activity, eventPrefix, showDialog, permissions, callback, dlgCallback);
            return false;
        }

        return true;
    }

    public final void showSettingsDialog(final Context context, final String[] permissions) {
        // Looks up the app_name string by name at runtime; a missing resource gives 0 and keeps
        // the fallback name.
        int strId = context.getResources().getIdentifier("app_name", "string", context.getPackageName());
        String appName = "ExampleApp";
        if (strId > 0) {
            appName = context.getString(strId);
        }

        // The entries of this array must line up index by index with the group list in
        // buildPermissionNames.
        String[] permissionNames = context.getResources().getStringArray(ArrayIds.permission_names);

        String strPerms = buildPermissionNames(permissionNames, permissions);
        String strSettings = context.getString(ResourceIds3.permission_settings_name);
        // The format takes four arguments and the permission names are passed twice, so the bold
        // spans below use lastIndexOf and mark only the last occurrence of each text.
        String message = context.getString(ResourceIds3.permission_dialog_message, new Object[]{appName, strPerms, strSettings, strPerms});
        SpannableString spString = SpannableString.valueOf(message);
        // Each bold span is set only when its text is non-empty.
        if (strSettings.length() > 0) {
            int boldStart = message.lastIndexOf(strSettings);
            spString.setSpan(new StyleSpan(Typeface.BOLD), boldStart, boldStart + strSettings.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (strPerms.length() > 0) {
            int boldStart = message.lastIndexOf(strPerms);
            spString.setSpan(new StyleSpan(Typeface.BOLD), boldStart, boldStart + strPerms.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // setCancelable(false) leaves the settings button and the back key, caught by the key
        // listener, as the only ways to close the dialog.
        new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Light_Dialog)
                .setTitle(ResourceIds3.permission_dialog_title)
                .setMessage(spString)
                .setCancelable(false)
                .setNegativeButton(ResourceIds3.permission_open_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The event name is eventPrefix plus the suffix; for example, prefix chat
                        // gives chat_d_permission_dlg_open_settings.
                        logPermissionEvent(context, "_d_permission_dlg_open_settings");

                        openAppSettings(context);
                        // Listener resets run after the settings screen is launched, once per
                        // permission shown, using the eventPrefix field as it stands at click
                        // time.
                        if (getListener() != null) {
                            if (permissions != null && permissions.length > 0) {
                                for (String permission : permissions) {
                                    getListener().onPermissionReset(eventPrefix, permission);
                                }
                            }
                        }

                        // dialogCallback is read at click time, so it belongs to whichever request
                        // last set it; plain startRequest sets it to null.
                        if (dialogCallback != null) {
                            dialogCallback.onOpenSettings();
                        }
                    }
                }).setOnKeyListener(new DialogInterface.OnKeyListener() {
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // The back key is consumed here: cancel callback, dismiss, then log, and
                        // returning true stops default handling. Other keys fall through with
                        // false.
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            if (dialogCallback != null) {
                                dialogCallback.onCancel();
                            }

                            dialog.dismiss();
                            logPermissionEvent(context, "_d_permission_dlg_back_press");
                            return true;
                        }

                        return false;
                    }
                }).show();

    }

    public void openAppSettings(Context con) {
        Intent intent = new Intent();
        // Opens this package's app details page in system settings through a package: URI.
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.setData(Uri.fromParts("package", con.getPackageName(), null));

        con.startActivity(intent);
    }

    public final void reportError(Context context) {
        // Logs an error event labeled with the current eventPrefix and source; the context
        // argument is not used.
        Analytics.trackLabeledEvent("error", eventPrefix, source, 0);
    }

    public final void reportGrantedPermissions() {
        // Sends one success event per matching entry, so asking for both read and write storage
        // logs the photos event twice; unmatched permissions log nothing.
        if (requiredPermissions != null && requiredPermissions.length > 0) {
            for (int i = 0; i < requiredPermissions.length; i++) {
                String permission = requiredPermissions[i];
                if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission)
                        || Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
                    Analytics.trackEvent("permission", "photos_permission_su");
                } else if (Manifest.permission.READ_CONTACTS.equals(permission)
                        || Manifest.permission.WRITE_CONTACTS.equals(permission)) {
                    Analytics.trackEvent("permission", "contacts_permission_su");
                } else if (Manifest.permission.CAMERA.equals(permission)) {
                    Analytics.trackEvent("permission", "camera_permission_su");
                } else if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
                    Analytics.trackEvent("permission", "location_permission_su");
                }
            }
        }
    }

    public final void logPermissionEvent(Context context, String eventSuffix) {
        // The event name is eventPrefix followed by the suffix, with source as the label.
        Analytics.trackLabeledEvent("permission", new StringBuffer(eventPrefix).append(eventSuffix).toString(), source, 0);
    }


    public final void logSystemDialogShown(Activity activity) {
        Analytics.trackLabeledEvent("permission", new StringBuffer(eventPrefix).append("_sys_permission_dlg").toString(), source, 0);
    }

    public final void logSystemDialogResult(Activity activity, String result) {
        Analytics.trackLabeledEvent("permission", new StringBuffer(eventPrefix).append(result).toString(), source, 0);

        if ("_sys_permission_dlg_allow" == result) {
            reportGrantedPermissions();
        }
    }

    public void init(Context con, PermissionListener permListener) {
        if (permListener != null) {
            // A null listener keeps the previous one.
            listener = permListener;
        }

        // Reused maps are cleared, so a second init drops entries from the earlier run.
        if (null == permissionInfos) {
            permissionInfos = new HashMap();
            permissionGroups = new HashMap();
        } else {
            permissionInfos.clear();
            permissionGroups.clear();
        }

        PackageManager pkgManager = con.getPackageManager();
        PackageInfo pkgInfo = null;
        try {
            // GET_PERMISSIONS fills requestedPermissions; a failed lookup is printed and leaves
            // both maps empty.
            pkgInfo = pkgManager.getPackageInfo(con.getPackageName(), PackageManager.GET_PERMISSIONS);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (pkgInfo != null) {
            for (String pPermission : pkgInfo.requestedPermissions) {
                PermissionInfo pInfo = null;
                try {
                    // Permission names the system does not know give no info and are skipped.
                    pInfo = pkgManager.getPermissionInfo(pPermission, PackageManager.GET_META_DATA);
                } catch (PackageManager.NameNotFoundException e) {
                }

                // Only dangerous permissions are kept, so allDeclared rejects any normal or
                // undeclared permission.
                if (null != pInfo && (pInfo.protectionLevel & PermissionInfo.PROTECTION_DANGEROUS) != 0) {
                    permissionInfos.put(pPermission, pInfo);
                    permissionGroups.put(pPermission, pInfo.group);
                }
            }
        }
    }

    /**
     * Returns true at the first permission whose platform info carries the dangerous bit, whether
     * or not this package declares it.
     */
    public final boolean hasDangerousPermission(Context con, String[] permissions) {
        try {
            for (String pPermission : permissions) {
                PackageManager pkgManager = con.getPackageManager();
                PermissionInfo pInfo = pkgManager.getPermissionInfo(pPermission, PackageManager.GET_META_DATA);
                if ((pInfo.protectionLevel & PermissionInfo.PROTECTION_DANGEROUS) != 0) {
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return false;
    }

    public boolean canShowPermissionDialog() {
        // True only when isNewStorage is set and onMediaMountedException is not, both read from
        // the KexinApp instance.
        return KexinApp.getInstance().isNewStorage && (!KexinApp.getInstance().onMediaMountedException);
    }

    public final boolean isPermissionInGroup(String permission, String permissionGroup) {
        // Hard-coded mapping used by buildPermissionNames when group names from the package give
        // no match. MICROPHONE and RECORD_AUDIO are treated as one group, as are PHONE and
        // READ_PHONE_STATE.
        if ("STORAGE".equals(permissionGroup)) {
            if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission)
                    || Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
                return true;
            }
        } else if ("LOCATION".equals(permissionGroup)) {
            if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
                return true;
            }
        } else if ("MICROPHONE".equals(permissionGroup) || "RECORD_AUDIO".equals(permissionGroup)) {
            if (Manifest.permission.RECORD_AUDIO.equals(permission)) {
                return true;
             }
        } else if ("PHONE".equals(permissionGroup) || "READ_PHONE_STATE".equals(permissionGroup)) {
            if (Manifest.permission.READ_PHONE_STATE.equals(permission) || Manifest.permission.CALL_PHONE.equals(permission)) {
                return true;
            }
        } else if ("CAMERA".equals(permissionGroup)) {
            if (Manifest.permission.CAMERA.equals(permission)) {
                return true;
            }
        } else if ("SMS".equals(permissionGroup)) {
            // No permission is matched for the SMS group.
        } else if ("CONTACTS".equals(permissionGroup)) {
            if (Manifest.permission.READ_CONTACTS.equals(permission) || Manifest.permission.WRITE_CONTACTS.equals(permission)) {
                return true;
            }
        } else if ("POST_NOTIFICATIONS".equals(permissionGroup)) {
            if (Manifest.permission.POST_NOTIFICATIONS.equals(permission)) {
                return true;
            }
        } else if ("READ_MEDIA_AUDIO".equals(permissionGroup)) {
            if (Manifest.permission.READ_MEDIA_AUDIO.equals(permission)) {
                return true;
            }
        }

        return false;
    }

    public final String buildPermissionNames(String[] permissionNames, String[] permissions) {
        // Index i here selects permissionNames[i], so this order must match the permission_names
        // array resource. Example: a group name ending in CAMERA hits index 5 and appends
        // permissionNames[5].
        final String[] groups = new String[]{"STORAGE", "LOCATION", "RECORD_AUDIO", "READ_PHONE_STATE", "READ_PHONE_NUMBERS", "CAMERA", "SMS", "CONTACTS", "POST_NOTIFICATIONS", "READ_MEDIA_AUDIO"};

        StringBuffer messageBuffer = new StringBuffer();
        // Names are joined with a full-width comma, and a name already in the buffer is not added
        // again.
        if (permissions != null && permissions.length > 0) {
            // Warning, this function only works when permissions belong to the package's dangerous permissions.
            for (String permission : permissions) {
                // Check map contains this key.
                if (permissionGroups.containsKey(permission)) {
                    for (int i = 0; i < groups.length ; i++) {
                        // The first pass matches the group string stored by init by suffix; for
                        // example, android.permission-group.LOCATION ends with LOCATION and gives
                        // index 1.
                        if (((String)permissionGroups.get(permission)).endsWith(groups[i])) {
                            if (!messageBuffer.toString().contains(permissionNames[i])) {
                                if (messageBuffer.length() > 0) {
                                    messageBuffer.append("，");
                                }
                                messageBuffer.append(permissionNames[i]);
                            }
                            // break stops at the first matching group, so each permission adds at
                            // most one name.
                            break;
                        }
                    }
                }
            }

            // The second pass runs only when no group suffix matched, and uses isPermissionInGroup
            // instead. READ_PHONE_NUMBERS has no case there, so index 4 is never chosen in this
            // pass.
            if (messageBuffer.length() == 0) {
                for (String permission : permissions) {
                    // Check map contains this key.
                    if (permissionGroups.containsKey(permission)) {
                        for (int i = 0; i < groups.length ; i++) {
                            if (isPermissionInGroup(permission, groups[i])) {
                                if (!messageBuffer.toString().contains(permissionNames[i])) {
                                    if (messageBuffer.length() > 0) {
                                        messageBuffer.append("，");
                                    }
                                    messageBuffer.append(permissionNames[i]);
                                }
                                break;
                            }
                        }
                    }
                }
            }
        }

        // The result is empty when no permission was found by init or none maps to a group.
        if (messageBuffer.length() > 0) {
            return messageBuffer.toString();
        }

        return "";
    }

    public boolean allDeclared(String[] permissions) {
        // Null maps mean init has not run, which makes checkAndRequest treat the request as
        // undeclared.
        if (null == permissionInfos) {
            return false;
        }

        // An empty array passes; every listed permission must be one of the package's dangerous
        // permissions found by init.
        for (String pPermission : permissions) {
            if (!permissionInfos.containsKey(pPermission)) {
                return false;
            }
        }

        return true;
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_PERMISSIONS: {
                // The flag is cleared before anything else, so it drops even if a callback below
                // throws.
                requesting = false;
                // Result codes: 1 granted, 2 denied but can be asked again, 4 denied permanently.
                int rcode = 0;
                List<String> rejectedPerms = new ArrayList<String>();
                int neverAsk = 0;
                boolean storageDenied = false;
                // rcode is set afresh in every branch. Example: results [GRANTED, DENIED], where
                // the second cannot show a rationale, give the listener 1 then 4, record the
                // second permission as rejected and set neverAsk.
                for (int i = 0; i < grantResults.length; ++i) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        rcode = 1;
                    } else {
                        // A denial with no rationale allowed is taken as a permanent denial.
                        if (isPermissionCheckEnabled() && activity.shouldShowRequestPermissionRationale(permissions[i])) {
                            rcode = 2;
                            rejectedPerms.add(permissions[i]);
                            if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(permissions[i]) || Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[i])) {
                                storageDenied = true;
                            }
                        } else {
                            rcode = 4;
                            rejectedPerms.add(permissions[i]);
                            neverAsk = 1;
                            if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(permissions[i]) || Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[i])) {
                                storageDenied = true;
                            }
                        }
                    }

                    if (listener != null) {
                        listener.onPermissionResult(eventPrefix, permissions[i], rcode, activity);
                    }
                }

                // Any rejection decides the outcome, and one permanent denial makes the whole
                // result neverAsk even if others were only denied once.
                if (rejectedPerms.size() > 0) {
                    rejectedPermissions = rejectedPerms.toArray(new String[rejectedPerms.size()]);

                    if (0 != neverAsk) {
                        // The settings dialog shows only when the request asked for it.
                        if (isPermissionCheckEnabled() && showDialog) {
                            showSettingsDialog(activity, rejectedPermissions);
                            logPermissionEvent(activity, "_d_permission_dlg");
                        }

                        // storageDenied is true if any read or write external storage permission
                        // was rejected. Deny events are logged only when a callback is set.
                        if (null != callback) {
                            PermissionResult res = new PermissionResult();
                            res.storageDenied = storageDenied;
                            callback.onDenied(res, true);
                            logSystemDialogResult(activity, "_sys_permission_dlg_deny_forever");
                        }
                    } else {
                        if (null != callback) {
                            PermissionResult res = new PermissionResult();
                            res.storageDenied = storageDenied;
                            callback.onDenied(res, false);
                            logSystemDialogResult(activity, "_sys_permission_dlg_deny");
                        }
                    }
                } else {
                    // Empty results mean the system interaction was interrupted; this is logged as
                    // an error and reported as a plain denial with an empty result.
                    if (grantResults.length == 0) {
                        reportError(activity);
                        if (null != callback) {
                            PermissionResult res = new PermissionResult();
                            callback.onDenied(res, false);

                        }
                    } else if (null != callback) {
                        // Every permission was granted, and the result object passed here is null.
                        callback.onGranted(null);
                        logSystemDialogResult(activity, "_sys_permission_dlg_allow");
                    }
                }
            }

            break;

            default:
                break;
        }
    }

    public void startRequest(final String source, final Activity activity, final String eventPrefix, final boolean showDialog,
                              final String[] permissions, final PermissionCallback callback) {
        // Any null argument drops the request after a log line, and no callback fires.
        if (activity == null || eventPrefix == null || permissions == null || callback == null) {
            Log.i("PermissionMgr", "PermissionMgr===not null so return");
            return;
        }

        this.eventPrefix = eventPrefix;
        this.source = source;
        this.showDialog = showDialog;
        this.requiredPermissions = permissions;
        this.callback = callback;
        // Cleared so that dialog callbacks from an earlier requestPermissionsWithDialog call do
        // not fire for this request.
        this.dialogCallback = null;

        checkAndRequest(activity);
    }

    public void startRequestWithDialog(final String source, final Activity activity, final String eventPrefix, final boolean showDialog,
                                        final String[] permissions, final PermissionCallback callback, final DialogCallback dlgCallback) {
        if (activity == null || eventPrefix == null || permissions == null || callback == null || dlgCallback == null) {
            Log.i("PermissionMgr", "PermissionMgr===not null so return");
            return;
        }

        this.eventPrefix = eventPrefix;
        this.source = source;
        this.showDialog = showDialog;
        this.requiredPermissions = permissions;
        this.callback = callback;
        this.dialogCallback = dlgCallback;

        checkAndRequest(activity);
    }

    /**
     * Undeclared permissions are handled first, because only permissions found by init are sent to
     * the system. Then only ungranted ones are requested, and if none remain the callback gets
     * onGranted at once.
     */
    public final void checkAndRequest(final Activity activity) {
        if (isPermissionCheckEnabled()) {
            if (false == allDeclared(requiredPermissions)) {
                Log.e("PermissionMgr", "err: find permission not belong to pkg");

                // When the undeclared set includes a dangerous permission, the request ends as a
                // permanent denial with a null result; if none is dangerous, it returns with no
                // callback at all.
                if (hasDangerousPermission(activity, requiredPermissions)) {
                    if (showDialog) {
                        showSettingsDialog(activity, requiredPermissions);
                    }

                    if (null != callback) {
                        callback.onDenied(null, true);
                    }
                }

                return;
            }

            List<String> needRequested = new ArrayList<String>();
            for (String permission : requiredPermissions) {
                if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    needRequested.add(permission);
                }
            }

            if (needRequested.size() > 0) {
                requesting = true;
                // The answer is handled by onRequestPermissionsResult under
                // REQUEST_CODE_PERMISSIONS, and the callback is not called here.
                activity.requestPermissions(needRequested.toArray(new String[needRequested.size()]), REQUEST_CODE_PERMISSIONS);
                logSystemDialogShown(activity);
                return;
            }
        }

        // Reached when every permission is already granted.
        if (null != callback) {
            callback.onGranted(null);
        }
    }

    /**
     * Unlike anyPermissionMissing, this keeps scanning and returns every ungranted permission;
     * null or empty input gives an empty list.
     */
    public List getMissingPermissions(Context context, String[] permissions) {
        List<String> missing = new ArrayList<String>();
        if (isPermissionCheckEnabled() && permissions != null && permissions.length > 0) {
            // Find all missing permissions.
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
        }
        return missing;
    }

    /**
     * onDenied gets neverAsk true for permanent denials and for undeclared dangerous permissions,
     * and in the latter case the result is null.
     */
    public interface PermissionCallback {
        public void onGranted(PermissionResult result);
        public void onDenied(PermissionResult result, boolean neverAsk);
    }

    public static class PermissionResult {
        /**
         * Set when a read or write external storage permission was among those denied.
         */
        public boolean storageDenied;
    }

    public interface DialogCallback {
        public void onOpenSettings();
        public void onCancel();
    }

}
