/*
 * Base fragment that, while started, listens for connection broadcasts and shows or refreshes a
 * network bar in its root view. It also restarts the lock timer on a touch-down, logs each screen
 * start and routes permission requests through the shared PermissionManager. onStart registers the
 * receiver and onStop removes it, so the bar reacts only while the fragment is visible; onDestroy
 * repeats the removal as a fallback.
 */
package app.dialog2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.MotionEvent;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.analytics.Analytics2;
import app.core3.BroadcastActions;
import app.permission.PermissionManager;
import app.util.CMTracer;
import app.util.PhoneUtils;

import ws.cysano.im.ui.view.BaseActivity;

public class BaseFragment extends Fragment {
	/**
	 * Singleton permission helper that both starts requests and receives the results forwarded
	 * from onRequestPermissionsResult, so both paths must use this same instance.
	 */
	private PermissionManager connectionManager=PermissionManager.getInstance();

	private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
		public void onReceive(Context context,
				Intent intent) {
			if ("action_disconnect_5_times".equals(intent.getAction())) {
				// Every branch casts getView() to ViewGroup, so the fragment's root view must be a
				// ViewGroup and must still exist when a broadcast arrives.
				NetworkBarHelper.showNetworkBar((ViewGroup) getView(),true);
			} else if (BroadcastActions.connectState.equals(intent.getAction())) {
				NetworkBarHelper.refreshNetworkBar((ViewGroup) getView(),false);
			} else if ("action_manual_connecting".equals(intent.getAction())) {
				NetworkBarHelper.showNetworkBar((ViewGroup) getView(),false);
			} else if ("action_manual_connect_delay_result".equals(intent.getAction())) {
				NetworkBarHelper.refreshNetworkBar((ViewGroup) getView(),true);
			}
		}
	};

	private void registerReceivers()
	{
		IntentFilter filter = new IntentFilter(
				"action_disconnect_5_times");
		filter.addAction(BroadcastActions.connectState);
		filter.addAction("action_manual_connecting");
		filter.addAction("action_manual_connect_delay_result");
		// Runs on every onStart. The receiver is unregistered in onStop.
		PhoneUtils.registerNotExportedReceiver(getActivity(), connectionReceiver, filter);
	}
	/**
	 * Restarts the lock timer on the first finger down and always returns false, so the caller
	 * treats the event as not consumed.
	 */
	public boolean handleTouch(MotionEvent ev){
		int action = ev.getActionMasked();

		switch (action){
			case MotionEvent.ACTION_DOWN:{
				BaseActivity.restartLockTimer();
				break;
			}
			default:{
				break;
			}
		}
		return false;
	}

	public void onConnectionReset() {
	};

	/**
	 * Returns true when every listed permission is already granted; otherwise it starts a request
	 * and returns false, and the outcome arrives later through the callback.
	 */
	public boolean checkAndRequestPermission(String annotation, String reason, boolean neverAskAgain, String[] permissions, PermissionManager.PermissionCallback callback){
		if(PermissionManager.anyPermissionMissing(getContext(),permissions)){
			connectionManager.startRequest(annotation,getActivity(),reason,neverAskAgain,permissions,callback);
			return false;
		}
		return true;
	}

	public void onClearScreen() {
		BaseActivity.resetLockTimer();
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// unregisterReceiver throws when the receiver is not registered, as after onStop has
			// already run; the empty catch absorbs that exception.
			getActivity().unregisterReceiver(connectionReceiver);
		} catch (Exception e) {

		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		connectionManager.onRequestPermissionsResult(getActivity(),requestCode,permissions,grantResults);
	}

	@Override
	public void onStart() {
		super.onStart();
		registerReceivers();
		CMTracer.info("#### UI SWITCH #### onStart", getClass().getSimpleName() + "," + getClass().getPackage());
		Analytics2.logScreen(getActivity());
	}

	@Override
	public void onStop() {
		try {
			getActivity().unregisterReceiver(connectionReceiver);
		} catch (Exception e) {

		}
		super.onStop();
	}
}
