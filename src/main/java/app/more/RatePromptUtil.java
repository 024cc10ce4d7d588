/*
 * Decides whether to show a rate-the-app prompt or a hide tip, and shows them. The prompt is
 * offered only on the googleplay channel, after five logins counted since the last version change,
 * and only if the user has some stored data; the "later" button re-arms it after seven days.
 * Preference keys link the methods: updateLoginCount writes LoginSuccessFrequency,
 * showCommentDialog and its buttons write Have_Show_Commentdialog and Show_Commentdialog_Time, and
 * shouldShowCommentDialog reads all of them.
 */
package app.more;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;

import app.alerts.PremiumCloudFlow;
import app.analytics.Analytics;
import app.config.AppPaths;
import app.core2.AppSession;
import app.data.PhoneRecord;
import app.db2.AlbumDataTable;
import app.db2.AppPreferences;
import app.db2.NoteTable;
import app.db2.PasswordTableOperation;
import app.dialog2.MessageDialog;
import app.resources.ResourceIds3;
import app.util.CMTracer;
import app.util.DateUtil;
import app.util.FileUtils2;
import app.util.StringHelper;

import java.io.File;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class RatePromptUtil {
	public static boolean shouldShowCommentDialog() {
		Context context = AppSession.getInstance().getContext();
		if (context == null) {
			return false;
		}
		String channel = FileUtils2.getChannel(context);
		// getChannel must not return null here. The match ignores case, so "GooglePlay" also
		// passes.
		channel = channel.toLowerCase();
		if ("googleplay".equals(channel) == false) {
			return false;
		}
		// the hide tip takes precedence over the rate prompt
		if (shouldShowTipDialog()) {
			return false;
		}
		long showTime = AppPreferences.getLong2("Show_Commentdialog_Time", context);
		// 7*24*60*60*1000 = 604,800,000 ms, and the l suffix makes the product a long. This check
		// runs before the shown flag, so after "later" the prompt returns a week on even though
		// showCommentDialog already set that flag. "Rate it" and "don't rate" store 0, which turns
		// this path off.
		if (showTime != 0 && System.currentTimeMillis() >= showTime + (7 * 24 * 60 * 60 * 1000l)) {//7天
			return true;
		}
		// skip if the rate prompt has already been shown
		boolean have_Show_Commentdialog = AppPreferences.getBoolean2("Have_Show_Commentdialog", context);
		if (have_Show_Commentdialog) {
			return false;
		}
		// updateLoginCount caps this counter at 5, so the check passes once five logins have been
		// counted since the last upgrade.
		int login_frequency = AppPreferences.getInt2("LoginSuccessFrequency", context);
		if (login_frequency < 5) {
			return false;
		}
		// Evaluated left to right with short-circuiting, so cleanupAndCheckItems, which deletes
		// rows, runs only when every earlier check fails.
		return hasStoredItemsA() || hasStoredItemsB() || hasType1Records() || hasType4Records() || cleanupAndCheckItems() || hasCountRecords() || hasLocalManifest();
	}

	public static boolean shouldShowTipDialog() {
		Context context = AppSession.getInstance().getContext();
		String time = DateUtil.formatDate(new Date(System.currentTimeMillis()));
		final boolean showTip = AppPreferences.getBooleanDefaultTrue("showTip", context);
		String registTime = AppPreferences.getString2("RegistTime", context);
		// The dates are compared as strings with compareTo. The tip is considered only when the
		// stored registration string sorts before today's and showTip, which defaults to true, is
		// false.
		if (registTime.compareTo(time) < 0) {
			if (showTip){
				return false;
			}
		} else {
			return false;
		}
		// Runs the same data checks as the rate prompt, except the contact list.
		return hasStoredItemsA() || hasType1Records() || hasType4Records() || cleanupAndCheckItems() || hasCountRecords() || hasLocalManifest();
	}

	/**
	 * Shows the rate prompt only when neither flag is set.
	 * @param cond1
	 * @param cond2
	 * @param context
	 */
	public static void showCommentDialogIfNeeded(boolean cond1, boolean cond2, Context context){
		if(cond1 || cond2){
			//do nothing
		}else{
			showCommentDialog(context);
		}
	}

	public static boolean hasStoredItemsA(){
		AbstractCollection friends = AppSession.getInstance().getOwnedFriends();
		return friends != null && friends.isEmpty() == false;
	}

	public static boolean hasStoredItemsB(){
		AbstractCollection contacts = AppSession.getInstance().getContactList();
		return contacts != null && contacts.isEmpty() == false;
	}

	/**
	 * Deletes every note whose areaCode is blank, keyed by its phoneType, then re-reads the list
	 * and reports whether any notes remain.
	 */
	public static boolean cleanupAndCheckItems(){
		Context context = AppSession.getInstance().getContext();
		List<PhoneRecord> records = NoteTable.getNoteList2(context);

		for (int i = 0; i < records.size();i++){
			PhoneRecord r = records.get(i);
			if (StringHelper.isBlank(r.areaCode)) {
				NoteTable.deleteNote(r.phoneType, context);
			}
		}

		records = NoteTable.getNoteList2(context);

		return records != null && !records.isEmpty();
	}

	public static boolean hasCountRecords(){
		Context context = AppSession.getInstance().getContext();
		String userId = String.valueOf(AppSession.getInstance().getCurrentUserId());
		int rows = PasswordTableOperation.queryPasswordCount(userId, context);
		return rows > 0;
	}

	public static boolean hasType1Records(){
		String userId = String.valueOf(AppSession.getInstance().getCurrentUserId());
		ArrayList list = AlbumDataTable.listAlbumDataByAuthority(userId, "1", AppSession.getInstance().getContext());
		return list != null && list.size() > 0;
	}

	public static boolean hasType4Records(){
		String userId = String.valueOf(AppSession.getInstance().getCurrentUserId());
		ArrayList list = AlbumDataTable.listAlbumDataByAuthority(userId, "4", AppSession.getInstance().getContext());
		return list != null && list.size() > 0;
	}

	public static boolean hasLocalManifest(){
		final String absolutePath = AppPaths.basePath + String.valueOf(AppSession.getInstance().getCurrentUserId());
		final File dir = new File(absolutePath);

		// Counts files ending in .manifest in the per-user folder named by basePath plus the user
		// id.
		final int count = FileUtils2.countFilesWithSuffix(dir, ".manifest");
		return count > 0;
	}

	public static void showHideDialog(final Context context){
		if(context == null){
			return;
		}
		MessageDialog dialog = new MessageDialog(context);
		dialog.setTitle(ResourceIds3.hide_dialog_title);
		dialog.showMessage(ResourceIds3.hide_dialog_message);
		dialog.setConfirmButton(ResourceIds3.confirm, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PremiumCloudFlow.getInstance().openPremiumScreen(context);
			}
		});
		dialog.setCancelButton(ResourceIds3.cancel, null);
		dialog.show();
		AppSession.getInstance().setMainDialogState("showHideDialogOnMain", true);
		// Setting showTip to true makes shouldShowTipDialog return false for as long as it stays
		// true.
		AppPreferences.putBoolean2("showTip", true, context);
	}

	public static void showCommentDialog(final Context context){
		if(context == null){
			return;
		}
		PromptDialog alertDialog = new PromptDialog(context);
		alertDialog.setTitle(ResourceIds3.show_rate_dialog_title);
		alertDialog.setMessageRes(ResourceIds3.show_rate_dialog_subtitle);
		alertDialog.setPositiveButton(ResourceIds3.rate_it, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppPreferences.putLong2("Show_Commentdialog_Time", 0, context);
				Intent pullIntent = new Intent();
				pullIntent.setAction(Intent.ACTION_VIEW);
				String url = context.getText(ResourceIds3.show_rate_url).toString();
				if (url != null){
					// The placeholder package name in the URL resource is replaced with this app's
					// package name.
					url = url.replace("com.example.app", context.getPackageName());
					pullIntent.setData(Uri.parse(url));
					context.startActivity(pullIntent);
				}
				Analytics.logEvent("cm_other", "rate_dialog_click_rate");
			}
		});
		alertDialog.setNegativeButton(ResourceIds3.rate_later, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppPreferences.putLong2("Show_Commentdialog_Time", System.currentTimeMillis(), context);
				Analytics.logEvent("cm_other", "rate_dialog_click_later");
			}
		});
		alertDialog.setNeutralButton(ResourceIds3.dont_rate, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppPreferences.putLong2("Show_Commentdialog_Time", 0, context);
				Analytics.logEvent("cm_other", "rate_dialog_click_no");
			}
		});

		// context must be an Activity. The shown flag below is set even when the activity is
		// finishing and the dialog is skipped.
		boolean isFinishing = ((Activity) context).isFinishing();
		if(isFinishing == false){
			CMTracer.info("RemindCommentUtil","!((Activity)context).isFinishing(): true");
			alertDialog.show();
			Analytics.logEvent("cm_other", "rate_dialog_show");
		}else{
			CMTracer.info("RemindCommentUtil", "!((Activity)context).isFinishing(): false");
		}
		AppPreferences.putBoolean2("Have_Show_Commentdialog", true, context);
	}

	/**
	 * Check if app has been upgraded to new version, if yes, reset the
	 * LoginSuccessFrequency in sharedPref, then count this login
	 */
	public static void updateLoginCount() {
		Context context = AppSession.getInstance().getContext();
		if (context == null) {
			return;
		}
		String newVersionName = getVersionName(context);
		String oldVersionName = AppPreferences.getString2("VersionName", context);
		// Any difference from the stored version name resets the login counter and the shown flag.
		if (newVersionName.equals(oldVersionName) == false) {// upgrade
			AppPreferences.putString2("VersionName", newVersionName, context);
			AppPreferences.putInt2("LoginSuccessFrequency", 0, context);
			AppPreferences.putBoolean2("Have_Show_Commentdialog", false, context);
		}
		int login_frequency = AppPreferences.getInt2("LoginSuccessFrequency", context);
		// Counting stops at 5. For example, after an upgrade the counter goes from 0 to 1 on this
		// login and reaches 5 on the fifth, which matches the threshold in
		// shouldShowCommentDialog.
		if (login_frequency < 5) {
			login_frequency++;
			AppPreferences.putInt2("LoginSuccessFrequency", login_frequency, context);
		}
	}

	/** Get the app's version name of the current version. */
	public static String getVersionName(Context context) {
		// Never returns null: a null context, an empty or missing versionName, or a lookup
		// exception all give "", so callers can call equals on the result.
		String version = "";
		if (context == null) {
			return "";
		}
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pinfo = pm.getPackageInfo(context.getPackageName(), 0);
			version = pinfo.versionName;
			if (version != null && version.length() > 0) {
				return version;
			} else {
				return "";
			}
		} catch (PackageManager.NameNotFoundException e) {
		} catch (RuntimeException e) {
		}
		return version;
	}
}
