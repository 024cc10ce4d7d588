/*
 * Watches the phone's call state and records in callIntercepted and pendingNumber whether a
 * ringing call's number belongs to a hidden contact. startListening registers PhoneCallListener
 * with the TelephonyManager and starts the PhotoDeleteWatcher singleton, and stopListening undoes
 * both. On ringing the listener also broadcasts chatTalkActivityCallIn and, during an app voice
 * call, posts what 15 to handlers 100 and 110. On idle it resets callIntercepted and the ringing
 * flag, then posts what 16 to the same handlers after 500 ms.
 */
package app.core3;

import android.content.Context;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import app.core2.AppSession;
import app.db2.HiddenContactDao2;
import app.migration.IntentExtras;
import app.util.AppStateUtil;
import app.util.CMTracer;
import app.util.HandlerRegistry;
import app.util.PackageUtil;
import app.util.TelviVexUtil;
import app.util.StringHelper;

public class CallInterceptor {

	public Context context;
	public TelephonyManager telephonyManager;
	public final String accessCodeTitleLocalized = "您的CoverMe激活码";
	public final String accessCodeTitle = "Your CysaNo access code";
	/**
	 * Set while ringing when the number matches a hidden contact, and reset when the call goes
	 * idle.
	 */
	public boolean callIntercepted;
	/**
	 * Digits of the last matched number; idle does not clear it.
	 */
	public String pendingNumber;
	public String callState = "";
	public boolean inCall = false;
	public boolean ringing = false;
	private PhoneCallListener phoneCallListener;

	/*
	 * Constructor
	 */
	public CallInterceptor(Context context2) {
		this.context = context2;
		initTelephony();
	}

	/**
	 * 拿到系统电话管理
	 */

	public final void initTelephony() {
		telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * 开启监听器
	 */
	public void startListening() {
		// Any exception from creating or registering the listener is dropped, and the photo
		// watcher still starts.
		try {
			phoneCallListener = new PhoneCallListener(context);
			telephonyManager.listen(phoneCallListener,
					PhoneStateListener.LISTEN_CALL_STATE);
		} catch (Exception e) {
		}

		PhotoDeleteWatcher.getInstance().startWatching();
	}

	/**
	 * Unregisters only when a listener is held and then nulls it, so a second call skips that
	 * part; the photo watcher is stopped either way.
	 */
	public void stopListening() {
		if (phoneCallListener != null) {
			telephonyManager.listen(phoneCallListener,
					PhoneStateListener.LISTEN_NONE);
			phoneCallListener = null;
		}
		PhotoDeleteWatcher.getInstance().stopWatching();
	}

	/**
	 * 定义一个呼叫状态监听器
	 * 
	 */
	public class PhoneCallListener extends PhoneStateListener {

		public Context context;

		public PhoneCallListener(Context context2) {
			this.context = context2;

		}

		/**
		 * 呼叫状态发生改变时调用 CALL_STATE_RINGING:响铃状态:有来电响起的状态
		 */
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {

			AppSession appSession;

			// While migration is flagged, apps other than the isExCmnApp variant ignore every
			// state change and skip the super call too.
			if (!PackageUtil.isExCmnApp(context)
					&& IntentExtras.isDataMigrating) {

				CMTracer.info("Holder",
						"I am in dataMigrating, do not inteceptor the call "
								+ incomingNumber + ",with state:" + state);
				return;
			}
			String number_real = null;
			switch (state) {
			case TelephonyManager.CALL_STATE_RINGING:
				String number = incomingNumber;
				BroadcastActions.sendBroadcast(
						BroadcastActions.chatTalkActivityCallIn, context);

				appSession = AppSession.getOrCreateInstance(context);
				appSession.getImageCache().ringing = true;

				if (appSession.getImageCache().voipCalling) {
					CMTracer.info("Holder", "AppVOIPCalling");

					Message msgCancel = new Message();
					msgCancel.what = 15;
					HandlerRegistry.sendMessage(100,
							msgCancel);

					Message msgEnd = new Message();
					msgEnd.what = 15;
					HandlerRegistry.sendMessage(110,
							msgEnd);

				} else if (appSession.getImageCache().pstnCalling) {
					CMTracer.info("Holder", "AppPSTNCalling end call");
				}

				// Null or empty numbers, and numbers left empty after extractDigits, return before
				// any check and skip the super call.
				if (number == null || "".equals(number)) {
					return;
				}

				number_real = TelviVexUtil.extractDigits(number);

				if (StringHelper.isEmpty(number_real)) {
					return;
				}

				// When isMultiSelect is false or the session is not loaded, a hidden contact under
				// any authority is intercepted. When loaded with the lock screen shown, a private
				// or other-authority match is intercepted. When loaded without it, a number found
				// only under another authority sets the flag to false, and nothing is set
				// otherwise.
				callState = "RINGING";

				// check if the number of the incoming call should be
				// intercepted;
				if (appSession.isMultiSelect) {
					CMTracer.info("Holder",
							"intercept call, cysano runs foreground");
					// login is complete
					if (appSession.isLoaded) {
						if (AppStateUtil.isLockScreenShown()) {

							if (HiddenContactDao2.findPrivateContactByPhone(
									number_real, context) != null) {
								CallInterceptor.this.callIntercepted = true;
								CallInterceptor.this.pendingNumber = number_real;
							} else if (HiddenContactDao2.findOtherAuthorityContactByPhone(
									number_real, context) != null) {
								CallInterceptor.this.callIntercepted = true;
								CallInterceptor.this.pendingNumber = number_real;
							}

						} else {
							if (HiddenContactDao2.findPrivateContactByPhone(
									number_real, context) == null
									&& HiddenContactDao2.findOtherAuthorityContactByPhone(
											number_real, context) != null) {
								CallInterceptor.this.callIntercepted = false;
							}
						}
						// login is incomplete
					} else {
						if (HiddenContactDao2
								.findContactByPhoneAnyAuthority(number_real,
										context) != null) {
							CallInterceptor.this.callIntercepted = true;
							CallInterceptor.this.pendingNumber = number_real;
						}
					}
				} else {
					CMTracer.info("Holder",
							"intercept call, cysano runs background");
					if (HiddenContactDao2
							.findContactByPhoneAnyAuthority(number_real,
									context) != null) {
						CallInterceptor.this.callIntercepted = true;
						CallInterceptor.this.pendingNumber = number_real;
					}
				}

				break;

			// Off-hook only sets a session flag; callIntercepted keeps its ringing value until
			// idle.
			case TelephonyManager.CALL_STATE_OFFHOOK:
				appSession = AppSession.getOrCreateInstance(context);
				appSession.getImageCache().offHook = true;
				break;

			/**
			 * CALL_STATE_IDLE:默认状态:挂断和无来电的状态
			 */
			case TelephonyManager.CALL_STATE_IDLE:
				// Uses getInstance rather than getOrCreateInstance, so it expects the session
				// created during ringing or earlier.
				appSession = AppSession.getInstance();
				appSession.getImageCache().ringing = false;

				if (CallInterceptor.this.callIntercepted) {
					CallInterceptor.this.callIntercepted = false;

				}

				// The delayed what 16 goes out only while a profile is loaded.
				if (AppSession.getInstance().getMyProfile() != null) {
					Message msg = new Message();
					msg.what = 16;

					HandlerRegistry
							.sendMessageDelayed(100,
									msg, 500L);

					Message msgEnd = new Message();
					msgEnd.what = 16;
					HandlerRegistry
							.sendMessageDelayed(110,
									msgEnd, 500L);
				}

				break;

			}
			super.onCallStateChanged(state, incomingNumber);
		}

	}

}
