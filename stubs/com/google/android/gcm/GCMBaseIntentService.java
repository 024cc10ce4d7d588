package com.google.android.gcm;

import android.app.IntentService;
import android.content.Intent;

/**
 * Stand-in for the old GCM client library's GCMBaseIntentService (see GCMRegistrar): hands the
 * GCM intents it is sent to the app's callbacks, registration answers and messages alike.
 */
public abstract class GCMBaseIntentService extends IntentService {

    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService");
    }

    protected abstract void onRegistered(android.content.Context context, String registrationId);

    protected abstract void onUnregistered(android.content.Context context, String registrationId);

    protected abstract void onMessage(android.content.Context context, Intent intent);

    protected abstract void onError(android.content.Context context, String errorId);

    protected void onDeletedMessages(android.content.Context context, int total) {
    }

    protected boolean onRecoverableError(android.content.Context context, String errorId) {
        return true;
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (ACTION_REGISTRATION.equals(intent.getAction())) {
            String error = intent.getStringExtra("error");
            String registrationId = intent.getStringExtra("registration_id");
            String unregistered = intent.getStringExtra("unregistered");
            if (error != null) {
                if ("SERVICE_NOT_AVAILABLE".equals(error)) {
                    onRecoverableError(this, error);
                } else {
                    onError(this, error);
                }
            } else if (unregistered != null) {
                onUnregistered(this, unregistered);
            } else if (registrationId != null) {
                onRegistered(this, registrationId);
            }
        } else if (ACTION_RECEIVE.equals(intent.getAction())) {
            if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
                onDeletedMessages(this, intent.getIntExtra("total_deleted", 0));
            } else {
                onMessage(this, intent);
            }
        }
    }
}
