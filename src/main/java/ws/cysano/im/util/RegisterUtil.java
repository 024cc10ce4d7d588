package ws.cysano.im.util;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import app.core3.BroadcastActions;
import app.util.CMTracer;
import crypto.CryptoUtil;
import app.util.FileUtils;
import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.ResponseTimeout.CmdCookieAndTag;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ActivationCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.LoginCmd;
import ws.cysano.im.JucoreAdp.Types.DataStructs.RegisterCmd;

/**
 * Registration of a vault-only device, which has no phone number: the same device request as the
 * set-up screen sends. The vault callback hands each answer on here: the register answer's code
 * activates the device, the activation logs it in, and a failure is told to the waiting screens.
 */
public abstract class RegisterUtil {
    public static final String TAG = "RegisterUtil";

    /** Set while this device request is on its way, so that the answers of other screens' requests are left to them. */
    private static volatile boolean registering;

    /**
     * Sends a fresh public key with the device details. The answer comes back through the client
     * callback's OnRegisterResponse.
     */
    public static void registerProcess(Context context) {
        CryptoUtil cryptoUtil = new CryptoUtil();
        cryptoUtil.generateMyKeyPair(2048, context);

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
        registering = true;
        if (!Jucore.getInstance().getClientInstance().RegisterDevice(CmdCookieAndTag.getIncCmdCookie(),
                CmdCookieAndTag.getIncCmdTag(), c)) {
            registering = false; // not sent: the core is not connected
        }
    }

    public static void recordState(String state, Context context) {
        CMTracer.info(TAG, "register state: " + state);
        if ("responseFailed".equals(state) && registering) {
            registering = false;
            BroadcastActions.sendBroadcast("notifyActivityRegisterFailed", context);
        }
    }

    public static void recordStateWithData(String state, Context context, Bundle data) {
        CMTracer.info(TAG, "register state: " + state + " " + data);
        if (!registering) {
            return;
        }
        if ("onRegisterResponseOk".equals(state)) {
            ActivationCmd c = new ActivationCmd();
            c.confirmCode = data.getInt("returnedActiveCode");
            Jucore.getInstance().getClientInstance().Activation(CmdCookieAndTag.getIncCmdCookie(),
                    CmdCookieAndTag.getIncCmdTag(), c);
        } else if ("onActivationResponseOk".equals(state)) {
            registering = false;
            if (data.getInt("errorCode") != 0) {
                BroadcastActions.sendBroadcast("notifyActivityRegisterFailed", context);
                return;
            }
            LoginCmd c = new LoginCmd();
            c.enum_PRESENCE = 2;
            c.presenceMessage = "";
            Jucore.getInstance().getClientInstance().Login(0, 0, c);
        }
    }
}
