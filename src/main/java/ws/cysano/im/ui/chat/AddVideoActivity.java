/*
 * Shows a four-item list dialog over an otherwise empty activity and turns the choice into a
 * result string for the caller: chooseVideo, chooseHiddenVideo or takeVideo, each logged as an
 * analytics event. The cancel item finishes without setting a result.
 */
package ws.cysano.im.ui.chat;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import app.analytics.Analytics;
import app.dialog2.ListPickerDialog;

import ws.cysano.im.ui.view.BaseActivity;

import app.resources.ResourceIds3;

public class AddVideoActivity extends BaseActivity {
	public ListPickerDialog dialog;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog = new ListPickerDialog(this, new ChoiceListener());
		// Cancelling the dialog finishes the activity too, so the empty activity is not left
		// behind.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		String item1 = getResources().getString(ResourceIds3.videoAlbumItem);
		String item2 = getResources().getString(ResourceIds3.videoVaultItem);
		String item3 = getResources().getString(ResourceIds3.takeVideoItem);
		String item4 = getResources().getString(ResourceIds3.videoCancelItem);

		dialog.setItems(new String[] { item1, item2, item3, item4 });
		dialog.show();
	}

	public class ChoiceListener implements DialogInterface.OnClickListener {
		public Intent result = null;

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// which is the item index in the order passed to setItems. Index 3, the cancel item,
			// hits default, so no result is set, and every choice ends by finishing the activity.
			switch (which) {
				case 0:// from album
					result = new Intent();
					result.putExtra("result", "chooseVideo");
					AddVideoActivity.this.setResult(RESULT_OK, result);
					Analytics.trackEvent("message", "chat_video_album_click");
					break;
				case 1:// from hidden video manager
					result = new Intent();
					result.putExtra("result", "chooseHiddenVideo");
					AddVideoActivity.this.setResult(RESULT_OK, result);
					Analytics.trackEvent("message", "chat_video_vault_click");
					break;
				case 2:
					result = new Intent();
					result.putExtra("result", "takeVideo");
					AddVideoActivity.this.setResult(RESULT_OK, result);
					Analytics.trackEvent("message", "chat_video_take_click");
					break;
				default:
					break;
			}
			AddVideoActivity.this.finish();
		}
	}
}
