/*
 * Lists the backup database files from OtherHelper.getBackupDbFiles and restores the one the user
 * taps, after a confirmation dialog. When the helper returns null, no list is set up and a prompt
 * text is shown instead.
 */
package ws.cysano.im.ui.dbrestore;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.TextView;

import ws.cysano.im.R;
import ws.cysano.im.ui.view.MyDialog;
import ws.cysano.im.ui.view.StretchListView;
import ws.cysano.im.util.OtherHelper;

public class DBRestoreActivity extends Activity {
	
	private TextView mPromptTextView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dbrestore_layout);
		mPromptTextView = (TextView) findViewById(R.id.dbrestore_prompt_text);
		String[] data = getData();
		if (data != null) {
			DBRestoreAdapter adapter = new DBRestoreAdapter(this, data);
			StretchListView listView = (StretchListView) findViewById(R.id.dbrestore_listview);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The file name is read back from the row's text view, so that text must be
					// exactly the name restoreDb expects.
					final String fileName = ((TextView) view.findViewById(R.id.dbrestore_item)).getText().toString();
					MyDialog dialog = new MyDialog(DBRestoreActivity.this);
					dialog.setTitle(R.string.attention);
					dialog.setMessage(R.string.dbrestore_backup_prompt);
					dialog.setPositiveButton(R.string.ok, new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							// The restore runs on the UI thread, and the completion dialog appears
							// only after restoreDb returns.
							OtherHelper.restoreDb(DBRestoreActivity.this, fileName);
							MyDialog dialog = new MyDialog(DBRestoreActivity.this);
							dialog.setTitle(R.string.attention);
							dialog.setMessage(R.string.dbrestore_backup_completion);
							dialog.setSinglePositiveButton(R.string.ok, null);
							dialog.show();
						}
					});
					dialog.setNegativeButton(R.string.cancel, null);
					dialog.show();
				}
			});
			listView.setAdapter(adapter);
		} else {
			// The prompt is shown only for a null result; an empty array still builds an empty
			// list.
			mPromptTextView.setVisibility(View.VISIBLE);
		}
	}

	private String[] getData() {
		return OtherHelper.getBackupDbFiles();
	}
}
