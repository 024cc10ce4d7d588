/*
 * Implements TelviVexCallback by turning a PhoneBean plus a few overriding arguments into one
 * TelviVexSettingParam and passing it to Jucore's TelviVexSetting. The four single-phone methods
 * log the param and send with arguments 4 and 3. batchUpdatePhones adds filter settings, sends
 * with 0 and either 8 or -1, and after a successful send re-syncs the silent and suspend flags
 * through PhoneNumberHelper.
 */
package app.callforward;

import java.util.ArrayList;

import app.util.CMTracer;

import app.filter.FilterSettingBuilder;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Types.DataStructs.TelviVexSettingParam;
import ws.cysano.im.telvivex.bean.PhoneBean;

/**
 * Every method copies a PhoneBean into a TelviVexSettingParam, overriding some fields from
 * its arguments, and sends it. Booleans go out as 1 or 0. The result is false only when the send
 * throws.
 */
public class TelviVexSettingUpdater implements TelviVexCallback {
    @Override
    public boolean updatePhone(int defaultGreetings, String voicemailId, PhoneBean phone) {
        TelviVexSettingParam param = new TelviVexSettingParam();
        param.phoneNumber = phone.phoneNumber;
        param.displayName = phone.displayName;
        param.primaryFlag = phone.primaryFlag ? 1 : 0;
        param.silentFlag = phone.silentFlag ? 1 : 0;
        param.suspendFlag = phone.suspendFlag ? 1 : 0;
        param.callForwardFlag = phone.callForwardFlag ? 1 : 0;
        param.forwardNumber = phone.forwardNumber;
        param.forwardCountryCode = phone.forwardCountryCode;
        param.forwardDestCode = phone.forwardDestCode;
        param.useVoicemail = phone.useVoicemail;
        param.defaultGreetings = defaultGreetings;
        param.autoSMSReply = phone.autoSMSReply;
        param.voicemailId = voicemailId;
        param.autoSMSContent = phone.autoSMSContent;

        // The trace records number, forward flag, forward number, voicemail use, voicemail id and
        // greeting mode before the send, so it is written even when the send then fails.
        CMTracer.info("pnum", "使用的号码--"
                + param.phoneNumber + " 是否设置了转移" + param.callForwardFlag
                + " 转移号码-" + param.forwardNumber + " 是否使用了语音邮箱 "
                + param.useVoicemail + "语音邮箱的路径url "
                + param.voicemailId + " 设置的语音方式：" + param.defaultGreetings);

        // 发送
        try {
            // Any exception is printed and turned into false, with no retry. The bean is not
            // updated here either way.
            Jucore.getInstance().getBriveToInst().TelviVexSetting(4, 3, param);
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public boolean setDefaultPhone(boolean callForwardFlag, PhoneBean defaultPhone) {
        TelviVexSettingParam param = new TelviVexSettingParam();
        param.phoneNumber = defaultPhone.phoneNumber;
        param.displayName = defaultPhone.displayName;
        param.primaryFlag = defaultPhone.primaryFlag ? 1 : 0;
        param.silentFlag = defaultPhone.silentFlag ? 1 : 0;
        param.suspendFlag = defaultPhone.suspendFlag ? 1 : 0;
        param.callForwardFlag = callForwardFlag ? 1 : 0;
        param.forwardNumber = defaultPhone.forwardNumber;
        param.forwardCountryCode = defaultPhone.forwardCountryCode;
        param.forwardDestCode = defaultPhone.forwardDestCode;
        param.useVoicemail = defaultPhone.useVoicemail;
        param.defaultGreetings = defaultPhone.defaultGreetings;
        param.autoSMSReply = defaultPhone.autoSMSReply;
        param.voicemailId = defaultPhone.voicemailId;
        param.autoSMSContent = defaultPhone.autoSMSContent;

        CMTracer.info("pnum", "使用的号码--"
                + param.phoneNumber + " 是否设置了转移" + param.callForwardFlag
                + " 转移号码-" + param.forwardNumber + " 是否使用了语音邮箱 "
                + param.useVoicemail + "语音邮箱的路径url "
                + param.voicemailId + " 设置的语音方式：" + param.defaultGreetings);

        // 发送
        try {
            Jucore.getInstance().getBriveToInst().TelviVexSetting(4, 3, param);
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }

        return true;
    }

    @Override
    public boolean addPhone(int forwardCountryCode, int forwardDestCode, String forwardNumber, PhoneBean phone) {
        TelviVexSettingParam param = new TelviVexSettingParam();
        param.phoneNumber = phone.phoneNumber;
        param.displayName = phone.displayName;
        param.primaryFlag = phone.primaryFlag ? 1 : 0;
        param.silentFlag = phone.silentFlag ? 1 : 0;
        param.suspendFlag = phone.suspendFlag ? 1 : 0;
        param.callForwardFlag = 1;
        param.forwardNumber = forwardNumber;
        param.forwardCountryCode = forwardCountryCode;
        param.forwardDestCode = forwardDestCode;
        param.useVoicemail = phone.useVoicemail;
        param.defaultGreetings = phone.defaultGreetings;
        param.autoSMSReply = phone.autoSMSReply;
        param.voicemailId = phone.voicemailId;
        param.autoSMSContent = phone.autoSMSContent;

        CMTracer.info("pnum", "使用的号码--"
                + param.phoneNumber + " 是否设置了转移" + param.callForwardFlag
                + " 转移号码-" + param.forwardNumber + " 是否使用了语音邮箱 "
                + param.useVoicemail + "语音邮箱的路径url "
                + param.voicemailId + " 设置的语音方式：" + param.defaultGreetings);

        // 发送
        try {
            Jucore.getInstance().getBriveToInst().TelviVexSetting(4, 3, param);
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public boolean deletePhone(int useVoicemail, PhoneBean phone) {
        TelviVexSettingParam param = new TelviVexSettingParam();
        param.phoneNumber = phone.phoneNumber;
        param.displayName = phone.displayName;
        param.primaryFlag = phone.primaryFlag ? 1 : 0;
        param.silentFlag = phone.silentFlag ? 1 : 0;
        param.suspendFlag = phone.suspendFlag ? 1 : 0;
        param.callForwardFlag = phone.callForwardFlag ? 1 : 0;
        param.forwardNumber = phone.forwardNumber;
        param.forwardCountryCode = phone.forwardCountryCode;
        param.forwardDestCode = phone.forwardDestCode;
        param.useVoicemail = useVoicemail;
        param.defaultGreetings = phone.defaultGreetings;
        param.autoSMSReply = phone.autoSMSReply;
        param.voicemailId = phone.voicemailId;
        param.autoSMSContent = phone.autoSMSContent;

        CMTracer.info("pnum", "使用的号码--"
                + param.phoneNumber + " 是否设置了转移" + param.callForwardFlag
                + " 转移号码-" + param.forwardNumber + " 是否使用了语音邮箱 "
                + param.useVoicemail + "语音邮箱的路径url "
                + param.voicemailId + " 设置的语音方式：" + param.defaultGreetings);

        // 发送
        try {
            Jucore.getInstance().getBriveToInst().TelviVexSetting(4, 3, param);
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }

        return true;
    }

    @Override
    public boolean batchUpdatePhones(PhoneBean phone, ArrayList allowList, ArrayList blockList, int forceFlag, boolean isForceAll) {
        TelviVexSettingParam param = new TelviVexSettingParam();
        param.phoneNumber = phone.phoneNumber;
        param.displayName = phone.displayName;
        param.primaryFlag = phone.primaryFlag ? 1 : 0;
        param.silentFlag = phone.silentFlag ? 1 : 0;
        param.suspendFlag = phone.suspendFlag ? 1 : 0;
        param.callForwardFlag = phone.callForwardFlag ? 1 : 0;
        param.forwardNumber = phone.forwardNumber;
        param.forwardCountryCode = phone.forwardCountryCode;
        param.forwardDestCode = phone.forwardDestCode;
        param.useVoicemail = phone.useVoicemail;
        param.defaultGreetings = phone.defaultGreetings;
        param.autoSMSReply = phone.autoSMSReply;
        param.voicemailId = phone.voicemailId;
        param.autoSMSContent = phone.autoSMSContent;

        FilterSettingBuilder builder = new FilterSettingBuilder();
        param.filterSetting = builder.buildFilterSettings(phone, allowList, blockList, forceFlag);

        try {
            // The first argument is 0 here. The second argument is 8 when isForceAll is set,
            // otherwise -1.
            Jucore.getInstance().getBriveToInst().TelviVexSetting(0, isForceAll ? 8 : -1, param);
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }

        // Reached only after a successful send. Forwarding is reported as off and registration as
        // on, and the result of this call is ignored, so the method returns true even if the
        // re-sync fails.
        PhoneNumberHelper helper = new PhoneNumberHelper();
        helper.checkForwardSetting(phone.silentFlag, phone.suspendFlag, false, true, phone.phoneNumber);

        return true;
    }
}
