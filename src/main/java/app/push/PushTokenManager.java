/*
 * Chooses a push provider and keeps its code in the static pushProvider, which the other methods
 * branch on; the active token is sent to the Jucore client. loadPushProvider starts the flow: the
 * task reads the stored code before running, looks up the SIM country in the background, then
 * fixes the provider and calls checkPushAccount. That step moves JPush users to Parse and, for FCM
 * with no token yet, requests one asynchronously into GcmConfig.gcmToken. registerPushToken is
 * separate and sends nothing until a token exists and the client is ready.
 */
package app.push;

import android.content.Context;
import android.os.Build;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import app.core2.AppSession;
import app.data.Country;
import app.db2.AppPreferences;
import task.BackgroundTask;
import app.util.CMTracer;
import app.util.PhoneSmsUtil;
import app.util.StringHelper;

import ws.cysano.im.JucoreAdp.Jucore;

public abstract class PushTokenManager {
    // 0: none, 2: GCM/FCM, 3: JPush, 4: Parse, 5: Baidu
    public static int pushProvider;

    public static void initPush(Context context) {

    }

    public static void checkPushAccount(Context context) {

        String token = currentPushToken();

        // JPush is not kept: the code is switched to Parse and saved, and the token logged here is
        // still the JPush one.
        if (pushProvider == 3) {
            CMTracer.info("checkPushAccount", "jpush PushToken :+" + token);
            CMTracer.info("checkPushAccount", "switch to Parse push!");
            pushProvider = 4;

            savePushProvider(context, 4);

        }

        if (pushProvider == 2) {
            CMTracer.info("checkPushAccount", "gcm PushToken :+" + token);

            // The FCM token arrives later on the listener, and this method does not register it.
            // registerPushToken sends nothing for FCM until the listener has stored a token.
            if (token.equals("")) {
                FirebaseInstanceId.getInstance().getInstanceId()
                        .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                            @Override
                            public void onComplete(Task<InstanceIdResult> task) {
                                if (!task.isSuccessful()) {
                                    CMTracer.info("PushSetting", "getInstanceId failed" + task.getException());
                                    return;
                                }

                                // Get new Instance ID token
                                String newToken = task.getResult().getToken();
                                CMTracer.info("PushSetting", "get token:" + newToken);

                                GcmConfig.gcmToken = newToken;
                            }
                        });
            }
        }

    }

    // determine push provider in background
    public static void loadPushProvider(Context context) {
        new PushProviderTask(context).execute(new Void[0]);
    }

    /**
     * Returns null for provider 0 or any unknown code, and also for Parse until its token is set.
     */
    public static String currentPushToken() {
        if (pushProvider == 3) {
            return AppVersionUtil.jpushToken;
        } else if (pushProvider == 2) {
            return GcmConfig.gcmToken;
        } else if (pushProvider == 4) {
            return ParseTokenState.parseToken;
        } else if (pushProvider == 5) {
            return BaiduTokenState.baiduToken;
        }

        return null;
    }

    public static boolean isGcmTokenRegistered(Context context) {
        String tokenState = AppPreferences.getString2("gcmTokenRegOnServer", context);
        return tokenState.equals("true");
    }

    /**
     * Provider 0 or an unknown code always reads as unregistered; setPushTokenRegistered likewise
     * writes nothing for them.
     */
    public static boolean isPushTokenRegistered(Context context) {
        if (pushProvider == 3) {
            return AppVersionUtil.isJPushRegistered(context);
        } else if (pushProvider == 2) {
            return isGcmTokenRegistered(context);
        } else if (pushProvider == 4) {
            return ParseTokenState.isParseTokenRegistered(context);
        } else if (pushProvider == 5) {
            return BaiduTokenState.isBaiduTokenRegistered(context);
        }
        return false;
    }

    public static void registerPushToken() {

        String token = currentPushToken();

        CMTracer.info("PushSetting", "registPushToken:" + token + ",Jucore.initDone:" + Jucore.initDone + ",isOnline:" + AppSession.getInstance().isIdle);

        if (!StringHelper.isNullOrEmpty(token)) {
            // A JPush token is sent only if it contains "CysaNo_"; the other providers need just a
            // non-empty token.
            if (pushProvider != 3 || token.contains("CysaNo_")) {
                // Sending also requires Jucore to be initialised, the session idle flag to be set
                // and a client instance to exist. Otherwise nothing is sent, and nothing here
                // retries.
                if (Jucore.initDone && AppSession.getInstance().isIdle && !StringHelper.isNullOrEmpty(token) && Jucore.getInstance().getClientInstance() != null) {

                    // append app variant suffix to the token
                    if (AppSession.appPackageName.equals("ws.cysano.excmn")) {
                        token =  token + ".comcovermecmn" ;
                    } else if (AppSession.appPackageName.equals("ws.cysano.sentry")) {
                        token =   token + ".sentry";
                    }else if(AppSession.appPackageName.equals("ws.cysano.safetex")){
                        token = token +".safetex";
                    }

                    CMTracer.info("pushToken","pushToken:"+token);

                    // The prefix goes on after the variant suffix. For example, FCM token "abc" in
                    // ws.cysano.sentry is registered as "FCM.abc.sentry".
                    if (pushProvider == 2) {
                        // FCM tokens are registered with "FCM." prefix and service type 6
                        String fcmToken = "FCM." + token;
                        Jucore.getInstance().getClientInstance().RegistPushToken(0, 0, fcmToken, 6);
                    } else {
                        // Other providers pass their own code as the service type; for example,
                        // Baidu passes 5.
                        Jucore.getInstance().getClientInstance().RegistPushToken(0, 0, token, pushProvider);
                    }
                }
            }
        }

    }

    public static void setPushTokenRegistered(Context context, boolean success) {
        if (pushProvider == 3) {
            AppVersionUtil.setJPushRegistered(context,success);
        } else if (pushProvider == 2) {
            setGcmTokenRegistered(context,success);
        } else if (pushProvider == 4) {
            ParseTokenState.setParseTokenRegistered(context,success);
        } else if (pushProvider == 5) {
            BaiduTokenState.setBaiduTokenRegistered(context,success);
        }
    }

    public static void setGcmTokenRegistered(Context context, boolean success) {
        AppPreferences.putString2("gcmTokenRegOnServer", String.valueOf(success), context);
    }

    public static void savePushProvider(Context context, int provider) {
        CMTracer.info("PushSetting", "setPushProvider:" + provider);
        AppPreferences.putString2("push_provider", String.valueOf(provider), context);
    }

    public static class PushProviderTask extends BackgroundTask {

        public Context context;

        public PushProviderTask(Context context) {
            this.context = context;
        }

        @Override
        public Object doInBackground(Object... params) {
            return fetchCountry((Void[]) params);
        }

        @Override
        public void onPostExecute(Object result) {
            handleCountry((Country) result);
        }

        @Override
        public void onPreExecute() {
            // Maps the stored text to a provider code. A missing or unrecognised value becomes 0,
            // which handleCountry later replaces.
            String provider = AppPreferences.getString2("push_provider", context);
            CMTracer.info("PushSetting", "getPushProvider provider:" + provider + ",VERSION.SDK_INT:" + Build.VERSION.SDK_INT);

            if (provider.equals(String.valueOf(3))) {
                pushProvider = 3;
            } else if (provider.equals(String.valueOf(2))) {
                pushProvider = 2;
            } else if (provider.equals(String.valueOf(4))) {
                pushProvider = 4;
            } else if (provider.equals(String.valueOf(5))) {
                pushProvider = 5;
            } else {
                pushProvider = 0;
            }

        }

        /**
         * Called from doInBackground, so the SIM country lookup stays off the thread that runs the
         * pre and post steps.
         */
        public Country fetchCountry(Void... params) {
            return PhoneSmsUtil.getSimCountry(context);
        }

        /**
         * With no country, the loaded provider stays as it is and checkPushAccount is skipped.
         * Otherwise, provider 0 becomes Baidu (5) for a CN SIM or FCM (2) elsewhere, and any
         * stored choice is overridden to Baidu for CN. For example, a stored "2" with a CN SIM is
         * saved as 5. Other countries keep a stored non-zero code.
         */
        public void handleCountry(Country country) {
            if (country == null) {
                CMTracer.info("PushSetting", "country:null");
                return;
            }
            CMTracer.info("PushSetting", "country:" + country.toString());
            if (pushProvider == 0) {

                if (country.domainName.equals("CN")) {// 中国 baidu
                    pushProvider = 5;
                } else {
                    pushProvider = 2;
                }
                savePushProvider(context, pushProvider);
            } else {
                if (country.domainName.equals("CN") && pushProvider != 5) {
                    pushProvider = 5;
                    savePushProvider(context, pushProvider);
                }
            }
            checkPushAccount(context);

        }

    }

}
