/*
 * Reads the Google Play install referrer, stores it in preferences and then tells the caller it is
 * done. fetchReferrer opens an InstallReferrerClient connection. The setup callback, the
 * disconnect callback and a failed connection attempt all end in closeConnection. closeConnection
 * shares an AtomicBoolean with them, so the connection is ended and the caller's callback runs at
 * most once. storeReferrer keeps a referrer only if it is non-blank and at most 4096 characters
 * long, and marks it as coming from Google Play.
 */
package app.analytics;

import android.content.Context;
import android.os.RemoteException;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import app.db2.AppPreferences;

import app.util.CMTracer;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class InstallReferrerHelper {

    public interface ReferrerCallback {
        void onComplete();
    }

    public static void fetchReferrer(final Context context, final ReferrerCallback callback) {
        // With no context there is nothing to query, but the callback still runs so that the
        // caller's follow-up work goes ahead.
        if (context == null) {
            notifyComplete(callback);
            return;
        }
        // The application context is captured because the listener may store preferences after
        // this method has returned.
        final Context appContext = context.getApplicationContext();

        final InstallReferrerClient client = InstallReferrerClient.newBuilder(appContext).build();
        final AtomicBoolean finished = new AtomicBoolean(false);

        try {
            client.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                        try {
                            ReferrerDetails details = client.getInstallReferrer();
                            saveReferrer(details == null ? null : details.getInstallReferrer());
                        } catch (RemoteException e) {
                            CMTracer.info("PlayInstallReferrer",
                                    "Unable to read the Google Play install referrer: " + e);
                        }
                    } else {
                        CMTracer.info("PlayInstallReferrer",
                                "Google Play install referrer unavailable, response=" + responseCode);
                    }
                    // Reached for every response code and after a failed read, so the callback
                    // fires whether or not a referrer was saved.
                    finish();
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                    // A disconnect also completes the flow. If setup already finished, the shared
                    // flag turns this call into a no-op.
                    finish();
                }

                private void saveReferrer(String installReferrer) {
                    storeReferrer(appContext, installReferrer);
                }

                private void finish() {
                    closeConnection(client, finished, callback);
                }
            });
        } catch (RuntimeException e) {
            CMTracer.info("PlayInstallReferrer",
                    "Unable to connect to the Google Play install referrer service: " + e);
            closeConnection(client, finished, callback);
        }
    }

    public static void closeConnection(InstallReferrerClient client, AtomicBoolean finished,
                                        ReferrerCallback callback) {
        // compareAndSet lets only the first caller through. For example, a setup callback followed
        // by a disconnect gives one endConnection and one onComplete.
        if (!finished.compareAndSet(false, true)) {
            return;
        }
        // Errors while ending the connection are swallowed so that the callback still runs.
        try {
            client.endConnection();
        } catch (RuntimeException ignored) {
        }
        notifyComplete(callback);
    }

    public static void notifyComplete(ReferrerCallback callback) {
        if (callback != null) {
            callback.onComplete();
        }
    }

    public static void storeReferrer(Context context, String installReferrer) {
        // A null, whitespace-only or over-4096-character referrer leaves any earlier stored values
        // unchanged.
        if (installReferrer == null
                || installReferrer.trim().length() == 0
                || installReferrer.length() > 4096) {
            CMTracer.info("PlayInstallReferrer",
                    "Google Play returned an empty or oversized install referrer.");
            return;
        }

        AppPreferences.putString2("installRefer", installReferrer, context);
        AppPreferences.putBoolean2("installReferFromGooglePlay", true, context);
    }
}
