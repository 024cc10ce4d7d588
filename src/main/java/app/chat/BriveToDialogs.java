/*
 * Handles a local number the user cannot currently use, through two static entry points.
 * showOutOfUseDialog and showNumberChooser record in static fields which flow started
 * (currentSource) and the text waiting to go out (pendingBriveTo). They then pick a dialog by how
 * many of the owner's "query_text" numbers share the blocked number's country code: more than one
 * leads to a chooser activity, exactly one lets the user open the chat from that number directly,
 * and none leaves only renewal. Each renew button calls resetPendingSource, which fires the
 * BriveToNotifier call matching currentSource, and logs an Analytics event before opening
 * PrivatePhoneNumberManagerActivity. openChatWithNumber and openChatWithMcNumber write a refill
 * notification into the chat group, send pendingBriveTo once from the chosen number, clear it and
 * open ChatListViewActivity.
 */
package app.chat;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import app.analytics.Analytics;
import app.analytics.BriveToNotifier;
import app.core2.AppSession;
import app.db2.CallPlanDao;
import app.db2.ChatGroupMessageTable;
import app.dialog2.MessageDialog;
import app.chat3.IncomingMessageHandler;
import app.more.PromptDialog;
import phone.number.PhoneNumberFormatUtil;
import app.resources.ResourceIds3;
import app.util.CMTracer;
import app.util.StringHelper;
import app.solrarex.PhoneNumberUtil;
import app.solrarex.BriveToMessageSender;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.model.messages.ChatGroup;
import ws.cysano.im.model.messages.ChatGroupMessage;
import ws.cysano.im.telvivex.bean.PhoneBean;
import ws.cysano.im.ui.chat.nativechat.ChatListViewActivity;
import ws.cysano.im.ui.telvivex.PrivatePhoneNumberManagerActivity;
import ws.cysano.im.ui.telvivex.PrivatePhoneNumberSelectToUseActivity;

public abstract class BriveToDialogs {

    /**
     * Text held for sending once the user switches number. The two openChat methods send it only
     * when it is non-empty and then reset it to empty, so it goes out at most once each time it is
     * set.
     */
    public static String pendingBriveTo = "";

    public static String fromCallSource = "fromCall";
    public static String fromMsgSource = "fromMsg";
    /**
     * Holds fromCallSource, fromMsgSource or empty. notifyPendingSource matches it with equals, so
     * any other value, including empty, notifies nothing; no code here clears it.
     */
    public static String currentSource="";

    /**
     * Only forwards to notifyPendingSource. currentSource is left as it is, so each later renew
     * click notifies the same source again.
     */
    public static void resetPendingSource()
    {
        notifyPendingSource();
    }

    public static void notifyPendingSource()
    {
        // Empty means no flow was recorded. Each match returns, so at most one notifier runs per
        // call.
        if (StringHelper.isEmpty(currentSource)) {
            return;
        }

        if (fromCallSource.equals(currentSource)) {
            BriveToNotifier.notifyFromCall();
            return;
        }

        if (fromMsgSource.equals(currentSource)) {
            BriveToNotifier.notifyFromMsg();
            return;
        }
    }

    public static ChatGroup createRefillNotification(long dstNumber, long srcNumber, String content, Context context){

        // The group uses type 10, the same value openChatWithNumber passes as the groupType extra
        // to ChatListViewActivity.
        ChatGroup chatGroup = IncomingMessageHandler.buildChatGroupObject(context, dstNumber,
                10, AppSession.getInstance().getCurrentUserId(), srcNumber);

        ChatGroupMessage chatGroupMessage = new ChatGroupMessage();

        // The notification is stamped with the current time in milliseconds and carries dstNumber
        // as a decimal string. It is saved under the group's authorityId and groupType.
        chatGroupMessage.compositeReceiveBriveToRefillNotificationMsg(content,
                dstNumber+"", chatGroup, new Date().getTime(), 105);

        ChatGroupMessageTable.saveMessage(chatGroupMessage, context, chatGroup.authorityId, chatGroup.groupType);

        // The group is returned so the caller can add the pending message to it.
        return chatGroup;
    }

    /**
     * Precondition: remainPhoneList holds at least one entry, which both callers ensure by calling
     * this only when the count is exactly 1. A null phoneToExpire shows nothing.
     */
    public static void showSingleNumberDialog(final PhoneBean phoneToExpire, final List<PhoneBean> remainPhoneList, final String number, final Context context)
    {
        if(null == phoneToExpire){
            return;
        }

        PromptDialog dialog = new PromptDialog(context);
        dialog.setTitle(ResourceIds3.dialog_title);
        dialog.setMessageText(context.getResources().getString(ResourceIds3.number_expired_message,
                phoneToExpire.displayName + " " + phoneToExpire.formatNationalNumber()));

        dialog.setPositiveButton(ResourceIds3.renew_number, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                resetPendingSource();
                Analytics.logEvent("phone_number", "Renewal_package_expire_window_show");
                Intent intent = new Intent(context, PrivatePhoneNumberManagerActivity.class);
                context.startActivity(intent);
            }
        });

        dialog.setNegativeButton(ResourceIds3.use_other_number, new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if(null != remainPhoneList){
                    PhoneBean phone = remainPhoneList.get(0);

                    if(null != phone) {
                        // Uses the first remaining number. A country code accepted by
                        // isCountryCodeValid routes to openChatWithMcNumber, which reformats the
                        // destination before parsing; otherwise openChatWithNumber parses it as
                        // given. The formatted national number becomes the notification text.
                        if (PhoneNumberFormatUtil.isCountryCodeValid(phone.countryCode)) {
                            openChatWithMcNumber(context, number, phone.phoneNumber, phone.formatNationalNumber());
                        } else {
                            openChatWithNumber(context, number, phone.phoneNumber, phone.formatNationalNumber());
                        }
                    }
                }
            }
        });

        dialog.setNeutralButton(ResourceIds3.cancel, null);
        dialog.show();
    }

    /**
     * With no same-country number left, the only choices are renewal or cancel; a null bean shows
     * nothing.
     */
    public static void showNoNumberDialog(final PhoneBean phoneToexpire, final List<PhoneBean> remainPhoneList, final String number, final Context context)
    {
        if(null == phoneToexpire){
            return;
        }

        MessageDialog dialog = new MessageDialog(context);
        dialog.setTitle(ResourceIds3.dialog_title);
        dialog.showMessageText(context.getResources().getString(ResourceIds3.number_expired_message,
                phoneToexpire.displayName + " " + phoneToexpire.formatNationalNumber()));

        dialog.setConfirmButton(ResourceIds3.renew_number, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                resetPendingSource();
                Analytics.logEvent("phone_number", "Renewal_package_expire_window_show");
                Intent intent = new Intent(context, PrivatePhoneNumberManagerActivity.class);
                context.startActivity(intent);
            }
        });

        dialog.setCancelButton(ResourceIds3.cancel, null);
        dialog.show();
    }

    public static void showNumberChooser(int ownerId, PhoneBean srcCallPhoneBean,
                                         String targetNumber, String briveTo, Context context){

        // Always records the message flow as the source, however the chooser was reached.
        currentSource = fromMsgSource;
        pendingBriveTo = briveTo;

        ArrayList<PhoneBean> availablePhoneList = CallPlanDao.getPhoneList(ownerId+"", "query_text");

        // With a null srcCallPhoneBean the list is not filtered. Each of the three dialogs returns
        // at once on a null bean, so nothing is shown while currentSource and pendingBriveTo stay
        // set.
        if(null != srcCallPhoneBean){
            availablePhoneList = PhoneNumberUtil.filterByCountryCode(srcCallPhoneBean.countryCode, availablePhoneList);
        }

        // The three branches cover every possible size: above 1, exactly 1, and 0.
        int numberCount = availablePhoneList.size();

        if(numberCount > 1){
            showMultipleNumbersDialog(srcCallPhoneBean, availablePhoneList, targetNumber, context);
            return;
        }

        if(numberCount == 1){
            showSingleNumberDialog(srcCallPhoneBean, availablePhoneList, targetNumber, context);
            return;
        }

        if(numberCount == 0){
            showNoNumberDialog(srcCallPhoneBean, availablePhoneList, targetNumber, context);
            return;
        }
    }

    public static void showOutOfUseDialog(int ownerId, String srcCallNumbder, String briveTo,
                                          Context context, String targetNumber, String from) {

        // from is expected to be fromCallSource or fromMsgSource; any other value makes the later
        // notify a no-op.
        currentSource = from;
        pendingBriveTo = briveTo;

        PhoneBean srcCallPhoneBean = CallPlanDao.getPhoneBean(ownerId + "", srcCallNumbder);
        ArrayList<PhoneBean> availablePhoneList = CallPlanDao.getPhoneList(ownerId+"", "query_text");

        // Without a stored bean the country code is taken from the number string itself, and an
        // empty or missing list goes straight to the used-up dialog.
        if(null == srcCallPhoneBean){
            CMTracer.info("ChooseBriveToDialog", "generateDialogForOutOfUse Get phoneBean empty = " + srcCallNumbder);
            if (null == availablePhoneList || (null != availablePhoneList && availablePhoneList.isEmpty())) {
                showUsedUpDialog(context);
                return;
            }

            // A parse failure leaves code at 0, which falls to showUsedUpDialog. For example, a
            // country code string of "44" gives 44 and filters to the 44 numbers; if any exist,
            // showUsedUpWithChoiceDialog is shown.
            String countryCode = PhoneNumberUtil.getCountryCodeOf(srcCallNumbder);
            int code = 0;

            try {
                code = Integer.parseInt(countryCode);
            }catch (Exception e){
            }

            if(0 != code){
                ArrayList<PhoneBean> phoneList = PhoneNumberUtil.filterByCountryCode(code, availablePhoneList);

                if(phoneList.size() >= 1){
                    showUsedUpWithChoiceDialog(context, phoneList, targetNumber);
                } else{
                    showUsedUpDialog(context);
                }

            } else {
                showUsedUpDialog(context);
            }

            return;
        }

        // With a stored bean the same size-based dispatch as showNumberChooser runs, but
        // currentSource keeps the caller's from value.
        availablePhoneList = PhoneNumberUtil.filterByCountryCode(srcCallPhoneBean.countryCode,
                availablePhoneList);

        int numberCount = availablePhoneList.size();

        if(numberCount > 1){
            showMultipleNumbersDialog(srcCallPhoneBean, availablePhoneList, targetNumber, context);
            return;
        }

        if(numberCount == 1){
            showSingleNumberDialog(srcCallPhoneBean, availablePhoneList, targetNumber, context);
            return;
        }

        if(numberCount == 0){
            showNoNumberDialog(srcCallPhoneBean, availablePhoneList, targetNumber, context);
            return;
        }
    }

    /**
     * Needs a non-null phoneToExpire. The chooser activity is started without a result, with
     * "ChatListViewActivity" as from and the target number under both "phone_number" and
     * "extra_dest_phone_number".
     */
    public static void showMultipleNumbersDialog(final PhoneBean phoneToExpire,
                                                 final ArrayList<PhoneBean> remainPhoneList,
                                                 final String number,
                                                 final Context context){
        if(null == phoneToExpire){
            return;
        }

        PromptDialog dialog = new PromptDialog(context);
        dialog.setTitle(ResourceIds3.dialog_title);
        dialog.setMessageText(context.getResources().getString(ResourceIds3.number_expired_message, phoneToExpire.displayName+" "+phoneToExpire.formatNationalNumber()));

        dialog.setPositiveButton(ResourceIds3.renew_number, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                resetPendingSource();
                Analytics.logEvent("phone_number", "Renewal_package_expire_window_show");
                Intent intent = new Intent(context, PrivatePhoneNumberManagerActivity.class);
                context.startActivity(intent);
            }
        });

        dialog.setNegativeButton(ResourceIds3.use_other_number, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, PrivatePhoneNumberSelectToUseActivity.class);
                intent.putExtra("from", "ChatListViewActivity");
                intent.putExtra("title", "query_text");
                intent.putParcelableArrayListExtra("phone_list", remainPhoneList);
                intent.putExtra("phone_number", number);
                intent.putExtra("extra_dest_phone_number", number);
                context.startActivity(intent);

            }
        });

        dialog.setNeutralButton(ResourceIds3.cancel, null);
        dialog.show();
    }

    /**
     * Allocates a message id from Jucore's message instance and builds the message for the group
     * with fixed values (1 and 10 among them). It inserts the message through
     * ChatGroupMessageTable and stores the returned row id in id; callers then read jucoreMsgId
     * from the result to send it.
     */
    public static ChatGroupMessage createBriveToMessage(String sender, int receiver,
                                                              String content, String title,int isSelf,
                                                              int receivedFlag, String senderName,
                                                              String receiverName, ChatGroup group) {

        ChatGroupMessage newBriveToMessage = null;

        long msgId = Jucore.getInstance().getMessageInstance().AllocMessageID();

        newBriveToMessage = ChatGroupMessage.getInstance(sender, receiver, 1,
                receiverName, 10,
                receivedFlag, group.id, null,  content, isSelf, title, senderName, msgId);
        newBriveToMessage.id = ChatGroupMessageTable.insertMessage(newBriveToMessage,
                AppSession.getInstance().getContext(), group.authorityId);


        return newBriveToMessage;

    }

    /**
     * Reached when the blocked number has no stored bean and no same-country number can be found;
     * renewal is the only action.
     */
    public static void showUsedUpDialog(Context context)
    {
        MessageDialog dialog = new MessageDialog(context);
        dialog.setTitle(ResourceIds3.dialog_title);
        dialog.showMessageText(context.getResources().getString(ResourceIds3.numbers_used_up_message));

        dialog.setCancelButton(ResourceIds3.cancel,  null);
        final Context fContext = context;
        dialog.setConfirmButton(context.getResources().getString(ResourceIds3.renew_number), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                resetPendingSource();
                Analytics.logEvent("phone_number", "Renewal_package_usedup_window_show");
                Intent intent = new Intent(fContext, PrivatePhoneNumberManagerActivity.class);
                fContext.startActivity(intent);
            }
        });

        dialog.show();
    }


    /**
     * Shown when the blocked number has no stored bean but some numbers share its parsed country
     * code. The other-number path is the same chooser launch as showMultipleNumbersDialog.
     */
    public static void showUsedUpWithChoiceDialog(Context context, final ArrayList<PhoneBean> remainPhoneList, final String number)
    {
        PromptDialog dialog = new PromptDialog(context);
        dialog.setTitle(ResourceIds3.dialog_title);
        dialog.setMessageText(context.getResources().getString(ResourceIds3.numbers_used_up_message));

        final Context fContext = context;
        dialog.setPositiveButton(ResourceIds3.renew_number, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                resetPendingSource();
                Analytics.logEvent("phone_number", "Renewal_package_usedup_window_show");
                Intent intent = new Intent(fContext, PrivatePhoneNumberManagerActivity.class);
                fContext.startActivity(intent);
            }
        });

        dialog.setNegativeButton(ResourceIds3.use_other_number, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(fContext, PrivatePhoneNumberSelectToUseActivity.class);
                intent.putExtra("from", "ChatListViewActivity");
                intent.putExtra("title", "query_text");
                intent.putParcelableArrayListExtra("phone_list", remainPhoneList);
                intent.putExtra("phone_number", number);
                intent.putExtra("extra_dest_phone_number", number);
                fContext.startActivity(intent);

            }
        });

        dialog.setNeutralButton(ResourceIds3.cancel, null);
        dialog.show();
    }

    public static void openChatWithNumber(Context context, String ctpromRequestNumber, String uuid, String localNumberFormatted) {
        // uuid passes through keepDigitsOnly before parsing, but ctpromRequestNumber is parsed as
        // given, so any character in it other than digits and a leading sign throws. Either
        // failure returns without a notification, a message or an opened chat.
        String localNumberDigitsOnly = PhoneNumberUtil.keepDigitsOnly(uuid);

        long localNumber;
        long contactNumber;

        try {
            localNumber = Long.parseLong(localNumberDigitsOnly);
            contactNumber = Long.parseLong(ctpromRequestNumber);
        } catch (NumberFormatException e){
            return ;
        }

        // The formatted local number is the notification text; dstNumber is the contact and
        // srcNumber is the local number.
        ChatGroup chatGroup = createRefillNotification(contactNumber, localNumber, localNumberFormatted, context);

        // The message row is inserted before sending so its jucoreMsgId can be passed to
        // BriveToMessageSender. Clearing pendingBriveTo afterwards stops a second open from
        // sending it again.
        if (!StringHelper.isEmpty(pendingBriveTo) && null != chatGroup) {
            ChatGroupMessage cmsg = createBriveToMessage(pendingBriveTo, 100,
                    pendingBriveTo, "", 0, 3, "0",
                    contactNumber+"", chatGroup);

            BriveToMessageSender.sendMessage(contactNumber+"", pendingBriveTo,
                    cmsg.jucoreMsgId, localNumber+"", 0, "",
                    AppSession.getInstance().getContext());

            pendingBriveTo = "";
        }


        // FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context, and CLEAR_TOP reuses
        // an existing ChatListViewActivity by clearing whatever sits above it. groupId is the
        // destination string as passed in; myBriveTo is the parsed local number.
        Intent intent = new Intent(context, ChatListViewActivity.class);
        intent.putExtra("from", false);
        intent.putExtra("groupType", 10);
        intent.putExtra("groupId", ctpromRequestNumber);
        intent.putExtra("myBriveTo", localNumber);
        intent.putExtra("contactBriveToName", PhoneNumberUtil.formatPhoneNumber(ctpromRequestNumber));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        context.startActivity(intent);
    }

    /**
     * Same steps as openChatWithNumber, except the destination first passes through
     * formatNumberNoSeparator. That formatted string, not the raw one, becomes groupId, and the
     * intent also carries mcNumber true.
     */
    public static void openChatWithMcNumber(Context context, String ctpromRequestNumber, String uuid, String localNumberFormatted) {

        String localNumberDigitsOnly = PhoneNumberUtil.keepDigitsOnly(uuid);

        long publicNumber;
        String contactNumber1;
        long contactNumber2;
        try {
            publicNumber = Long.parseLong(localNumberDigitsOnly);
            //对Mc号码格式化
            contactNumber1 = PhoneNumberFormatUtil.formatNumberNoSeparator(ctpromRequestNumber);
            contactNumber2 = Long.parseLong(contactNumber1);
        } catch (NumberFormatException e) {
            return;
        }

        ChatGroup chatGroup = createRefillNotification(contactNumber2, publicNumber, localNumberFormatted, context);

        if (!StringHelper.isEmpty(pendingBriveTo) && null != chatGroup) {
            ChatGroupMessage cmsg = createBriveToMessage(pendingBriveTo, 100,
                    pendingBriveTo, "", 0, 3, "0",
                    contactNumber2+"", chatGroup);

            BriveToMessageSender.sendMessage(contactNumber2+"", pendingBriveTo,
                    cmsg.jucoreMsgId, publicNumber+"", 0, "",
                    AppSession.getInstance().getContext());

            pendingBriveTo = "";
        }

        Intent intent = new Intent(context, ChatListViewActivity.class);
        intent.putExtra("from", false);
        intent.putExtra("groupType", 10);
        intent.putExtra("groupId", contactNumber1);
        intent.putExtra("myBriveTo", publicNumber);
        intent.putExtra("contactBriveToName",  PhoneNumberFormatUtil.formatNumberNoSeparator(contactNumber1));
        intent.putExtra("mcNumber", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        context.startActivity(intent);
    }


}
