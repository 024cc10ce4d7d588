/*
 * Decides which onboarding guides and prompts to show, using the current AppSession, the settings
 * table and AppPreferences. Most checks combine a live condition, such as owned friends, messages
 * or vault content, with a persisted "once" setting that keeps a guide on after the condition goes
 * away. The mark and reset methods write those settings. Most methods that read the session first
 * check it for null and then return false or do nothing. shouldJumpToAutoNumber and
 * shouldShowAddedSomethingGuide also write settings while answering.
 */
package app.guide2;

import android.content.Context;
import android.content.Intent;

import app.backup3.CloudVaultSettings;
import app.core2.AppSession;
import app.db2.AlbumDataTable;
import app.db2.AppPreferences;
import app.db2.CallPlanDao;
import app.db2.FriendControlMsgTable;
import app.db2.NoteTable;
import app.db2.PasswordTableOperation;
import app.db2.SettingDao;
import app.alerts.PremiumCloudFlow;
import app.circle.StoredMessage;
import app.record2.RecordManifestScanner;
import app.record.RecordScanner;
import app.util.CMTracer;
import app.util.DocumentScanner;
import app.util.FileUtils;
import app.util.StringHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;

import ws.cysano.im.ui.others.advancedversion.PremiumFeaturesChlidActivity;
import ws.cysano.im.ui.others.advancedversion.cloud.AdvancedVersionCloudPremiumActivity;

public abstract class GuideManager {
    public static void initGuideState() {
    }

    /**
     * Returns true at most once while the shown flag stays set. It needs the auto-number guide to
     * be allowed, the flag unset, some user content and a launcher count of exactly 2, and it sets
     * the flag before returning true.
     */
    public static boolean shouldJumpToAutoNumber(Context context){
        if(!canShowAutoNumberGuide(context)){
            return false;
        }
        if(AppPreferences.getBoolean2(AppPreferences.masterPasswordAutoGuideShowedKey,context)){
            return false;
        }
        // Short-circuit order matters here: shouldShowAddedSomethingGuide, which may persist a
        // setting, runs only when there are no friends and no messages.
        if(hasAnyTelviVex()||hasMessages()||shouldShowAddedSomethingGuide()) {

            CMTracer.debug("elleray","auto num:"+AppPreferences.getInt2(AppPreferences.masterPasswordGuideCountLauncherTimesKey,context));
            if(AppPreferences.getInt2(AppPreferences.masterPasswordGuideCountLauncherTimesKey,context)==2) {
                AppPreferences.putBoolean2(AppPreferences.masterPasswordAutoGuideShowedKey, true, context);
                return true;
            }
        }
        return false;

    }
    /**
     * Starts from the current user's pending control messages, then appends one StoredMessage per
     * distinct, non-empty number from the stored JSON array. For example, ["555","555",""] adds a
     * single entry with metaString "555". The HashSet drops duplicates but does not keep the array
     * order.
     */
    public static ArrayList loadRecordedContactNumbers() {
        ArrayList result = new ArrayList();
        AppSession appSession = AppSession.getInstance();
        if(appSession==null){
            return result;
        }
        Context context = appSession.getContext();
        int ownerId = appSession.getCurrentUserId();
        result =FriendControlMsgTable.getPendingMsgsByAuthority(ownerId,context);
        String jsonDataString = SettingDao.getStringSetting(GuideKeys.guideRecordContactsPhoneNumberJsonArrayKey,context);
        // A malformed JSON string or entry is ignored. Because numbers are collected in the set
        // before any is appended, the result then holds only the pending messages.
        try{
            JSONArray jsonArray ;
            if(StringHelper.isEmpty(jsonDataString)){
                jsonArray = new JSONArray();
            }else{
                jsonArray = new JSONArray(jsonDataString);
            }
            HashSet numberSet = new HashSet();
            for (int i = 0; i < jsonArray.length(); i++) {
                String phoneNumber = jsonArray.getString(i);
                if(!StringHelper.isEmpty(phoneNumber)){
                    numberSet.add(phoneNumber);
                }
            }
            if(!numberSet.isEmpty()){
                Iterator<String> iterator = numberSet.iterator();
                while(iterator.hasNext()){
                    String number = iterator.next();
                    StoredMessage storedMessage = new StoredMessage();
                    storedMessage.metaString = number;
                    result.add(storedMessage);
                }
            }
        }catch(Exception e){

        }
        return result;
    }
    /**
     * Opens one of two premium screens. Only the non-cloud screen receives the guide type "B" and
     * the caller's type as extras.
     */
    public static void startPremiumGuide(String type,Context context){
        if(PremiumCloudFlow.getInstance().shouldUseCloudPremium()){
            Intent intent = new Intent(context, AdvancedVersionCloudPremiumActivity.class);
            context.startActivity(intent);
        }else{
            Intent intent = new Intent(context, PremiumFeaturesChlidActivity.class);
            intent.putExtra("Premium_feature_guide_type", "B");
            intent.putExtra("Premium_feature_guide_child_type", type);
            context.startActivity(intent);
        }
    }
    /**
     * True while the user owns any friend. With none, the stored guideAddFriendOnceKey decides,
     * and markAddFriendGuideShown is what sets it true.
     */
    public static boolean shouldShowAddFriendGuide(){
        AppSession appSession = AppSession.getInstance();
        if(appSession!=null){
            Context context = appSession.getContext();
            if(appSession.getOwnedFriends().size()!=0){
                return true;
            }else{
                return SettingDao.isSettingTrue(GuideKeys.guideAddFriendOnceKey,context);
            }
        }
        return false;
    }
    /**
     * A non-empty cloud product id is enough. Otherwise the stored cloud-storage once-flag, set by
     * markCloudStorageGuideShown, decides.
     */
    public static boolean shouldShowNewTelviVexGuide(){
        AppSession appSession = AppSession.getInstance();
        if(appSession!=null){
            Context context = appSession.getContext();
            String productId = CloudVaultSettings.getProductId(context);
            if(!StringHelper.isEmpty(productId)){
                return true;
            }else{
                return SettingDao.isSettingTrue(GuideKeys.guideCloudStorageOnceKey,context);
            }
        }
        return false;
    }
    /**
     * The in-memory flag is checked first, so after markCallGuideShown in this process no settings
     * read happens.
     */
    public static boolean shouldShowCallGuide(){
        AppSession appSession = AppSession.getInstance();
        if(appSession!=null){
            if(GuideKeys.callGuideShown){
                return true;
            }else{
                return SettingDao.isSettingTrue(GuideKeys.guideHaveCallOnceKey,appSession.getContext());
            }
        }
        return false;
    }
    public static boolean shouldShowTelviVexEveryLoginGuide(){
        AppSession appSession = AppSession.getInstance();
        if(appSession!=null){
            Context context = appSession.getContext();
            return SettingDao.isSettingTrue(GuideKeys.guideTelviVexEveryLoginShowKey,context);
        }
        return false;
    }
    public static boolean shouldShowMsgGuide(){
        AppSession appSession = AppSession.getInstance();
        if(appSession!=null){
            return hasMessages();
        }
        return false;
    }
    public static boolean hasAnyTelviVex(){
        AppSession appSession = AppSession.getInstance();
        if(appSession!=null){
            if(appSession.getOwnedFriends().size()!=0){
                return true;
            }else{
                return false;
            }
        }
        return false;
    }
    /**
     * True when the current user has at least one entry under the "query_text" list; a null list
     * counts as none.
     */
    public static boolean hasRecentSearch(){
        ArrayList searchList = CallPlanDao.getPhoneList(String.valueOf(AppSession.getInstance().getCurrentUserId()), "query_text", true);
        return (searchList!=null&&searchList.size()>0);
    }
    public static boolean hasMessages(){
        AppSession appSession = AppSession.getInstance();
        if(appSession!=null){
            return CallPlanDao.getMessageCount(String.valueOf(appSession.getCurrentUserId()))>0;
        }
        return false;
    }
    /**
     * Either any stored phone number or at least one call record for the current user is enough.
     */
    public static boolean hasCallRecords(){
        boolean hasContact = CallPlanDao.hasPhoneNumber();
        List recordList = CallPlanDao.getCallRecords(String.valueOf(AppSession.getInstance().getCurrentUserId()), 1);
        return hasContact||(recordList.size()>0);
    }
    /**
     * Allowed only while no passcode is enabled and the do-not-care click count is below 3. For
     * example, 2 clicks still allow it and 3 do not.
     */
    public static boolean canShowAutoNumberGuide(Context context){
        return !AppSession.getInstance().isPasscodeEnabled()&&AppPreferences.getInt2(AppPreferences.masterPasswordClickDoNotCareTimesKey,context)<3;
    }
    /**
     * Case-insensitive, and both "UK" and "GB" are accepted, so either form of the code matches.
     */
    public static boolean isNorthAmericaOrUk(Context context){
        String _countryCode = FileUtils.getCountryCode(context);
        return "US".equalsIgnoreCase(_countryCode)||"CA".equalsIgnoreCase(_countryCode)||"UK".equalsIgnoreCase(_countryCode)||"GB".equalsIgnoreCase(_countryCode);
    }
    /**
     * Listed records and saved manifests both count, so a vault holding only manifests still has
     * items.
     */
    public static boolean hasVaultItems(){
        RecordScanner recordScanner = new RecordScanner();
        RecordManifestScanner manifestScanner = new RecordManifestScanner();
        ArrayList recordList = recordScanner.listRecords();
        boolean hasAnyDraft = manifestScanner.hasManifests();
        return (recordList!=null&&recordList.size()>0)||hasAnyDraft;
    }
    public static boolean hasPasswordItems(AppSession appSession,Context context){
        ArrayList passwordList = PasswordTableOperation.queryPasswordItems(String.valueOf(appSession.getCurrentUserId()),context);
        return (passwordList!=null&&passwordList.size()>0);
    }
    /**
     * Checks albums, notes, documents, vault records and passwords in that order and stops at the
     * first hit. A hit persists guideAddedSomethingInVaultKey as true, so the method keeps
     * returning true after that content is deleted.
     */
    public static boolean shouldShowAddedSomethingGuide(){
        AppSession appSession = AppSession.getInstance();
        if(appSession!=null){
            Context context = appSession.getContext();
            if(AlbumDataTable.countAlbumData(context)>0||NoteTable.getNoteCount(context)>0|| DocumentScanner.listDocuments().size()>0||hasVaultItems()|| hasPasswordItems(appSession,context)){
                SettingDao.saveBooleanSetting(GuideKeys.guideAddedSomethingInVaultKey, true, appSession.getContext());
                return true;
            }else{
                return SettingDao.isSettingTrue(GuideKeys.guideAddedSomethingInVaultKey,appSession.getContext());
            }
        }
        return false;
    }

    /**
     * Clears three once-flags. The add-friend and cloud-storage ones are the fallbacks read by
     * shouldShowAddFriendGuide and shouldShowNewTelviVexGuide.
     */
    public static void resetAddFriendGuides(){
        AppSession appSession = AppSession.getInstance();
        if(appSession!=null){
            SettingDao.saveBooleanSetting(GuideKeys.guideAddFriendOnceKey, false, appSession.getContext());
            SettingDao.saveBooleanSetting(GuideKeys.guideTelviVexOnceKey, false, appSession.getContext());
            SettingDao.saveBooleanSetting(GuideKeys.guideCloudStorageOnceKey, false, appSession.getContext());
        }
    }
    public static void showTelviVexGuides(){
        AppSession appSession = AppSession.getInstance();
        if(appSession!=null){
            SettingDao.saveBooleanSetting(GuideKeys.guideTelviVexEveryLoginShowKey, true, appSession.getContext());
            // The after-add-friend flag is set only when the add-friend guide applies and the user
            // has no messages yet. The two every-login flags around it are set regardless.
            if(shouldShowAddFriendGuide()&&!hasMessages()){
                SettingDao.saveBooleanSetting(GuideKeys.guideShowTelviVexAfterAddFriendOnceKey, true, appSession.getContext());
            }
            SettingDao.saveBooleanSetting(GuideKeys.guideCloudStorageEveryLoginShowKey, true, appSession.getContext());
        }
    }
    public static void markAddFriendGuideShown(){
        AppSession appSession = AppSession.getInstance();
        if(appSession!=null){
            SettingDao.saveBooleanSetting(GuideKeys.guideAddFriendOnceKey, true, appSession.getContext());
        }
    }
    public static void markCloudStorageGuideShown(){
        AppSession appSession = AppSession.getInstance();
        if(appSession!=null){
            SettingDao.saveBooleanSetting(GuideKeys.guideCloudStorageOnceKey, true, appSession.getContext());
        }
    }
    public static void markCallGuideShown(){
        AppSession appSession = AppSession.getInstance();
        if(appSession!=null){
            // The in-memory flag guards the write, so the setting is saved once per process.
            if(!GuideKeys.callGuideShown){
                GuideKeys.callGuideShown = true;
                SettingDao.saveBooleanSetting(GuideKeys.guideHaveCallOnceKey, true, appSession.getContext());
            }
        }
    }
    public static void markMsgGuideShown(){
        AppSession appSession = AppSession.getInstance();
        if(appSession!=null){
            // Same guard as in markCallGuideShown, applied to the message guide.
            if(!GuideKeys.msgGuideShown){
                GuideKeys.msgGuideShown = true;
                SettingDao.saveBooleanSetting(GuideKeys.guideHaveMsgOnceKey, true, appSession.getContext());
            }
        }
    }
}
