package ws.cysano.im.util;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import app.util.CMTracer;
import crypto.CryptoUtil;
import app.util.FileUtils;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.JucoreAdp.Types.DataStructs.RegisterCmd;

/**
 * Registration of a vault-only device, which has no phone number: the same device request as the
 * set-up screen sends, and a trace of each registration answer.
 */
public abstract class RegisterUtil {
    public static final String TAG = "RegisterUtil";

    /**
     * Sends a fresh public key with the device details. The answer comes back through the client
     * callback's OnRegisterResponse.
     */
    public static void registerProcess(Context context) {
        CryptoUtil cryptoUtil = new CryptoUtil();
        cryptoUtil.generateMyKeyPair(1024, context);

        RegisterCmd c = new RegisterCmd();
        c.countryCode = 0;
        c.areaCode = 0;
        c.deviceOSVer = Build.VERSION.SDK;
        c.deviceName = Build.DISPLAY;
        if (FileUtils.isPadDevice(context)) {
            c.deviceModel = "Pad_" + Build.MODEL;
        } else {
            c.deviceModel = "Phone_" + Build.MODEL;
        }
        // Android
        c.osType = 2;
        c.wholephoneNum = null;
        c.reaskActiveCode = 0;
        c.enum_activecode_through = 0;
        c.enum_activecode_language = 0;
        c.publicKey = cryptoUtil.getMyPubKeyBase64();

        CMTracer.info(TAG, "registerProcess");
        Jucore.getInstance().getClientInstance().RegisterDevice(CmdCookieAndTag.getIncCmdCookie(),
                CmdCookieAndTag.getIncCmdTag(), c);
    }

    public static void recordState(String state, Context context) {
        CMTracer.info(TAG, "register state: " + state);
    }

    public static void recordStateWithData(String state, Context context, Bundle data) {
        CMTracer.info(TAG, "register state: " + state + " " + data);
    }
}
