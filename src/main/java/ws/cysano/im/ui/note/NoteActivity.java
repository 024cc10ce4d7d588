/*
 * Shows the current user's notes in a searchable list and lets the user create or edit a note in
 * NewNoteActivity or delete one through a long-press menu. When launched with the "fromchat" extra
 * equal to 100, a tap instead writes the note out encrypted and returns its path and title to the
 * caller. onResume rebuilds everything each time: it deletes notes with empty text, reloads the
 * list, updates the title count and empty view, and installs a new adapter. The "fromchat" value
 * travels from onResume to onItemClick through the list view's tag. A PIN broadcast reporting
 * wrong input closes the screen.
 */
package ws.cysano.im.ui.note;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import app.alerts.CloudAlertManager;
import app.config.AppPaths;
import app.core2.AppSession;
import app.data.PhoneRecord;
import app.db2.NoteTable;
import app.dialog2.MessageDialog;
import app.zaltator.ZaltaTorHelper;
import app.guide2.GuideManager;
import app.notes.EncryptedFileWriter;
import app.notes.NoteAdapter;
import app.premium.FeatureGate;
import app.storage.MediaPathBuilder;
import app.util.CMTracer;
import app.util.ClickGuard;
import app.util.PhoneUtils;
import app.util.StringHelper;

import java.util.List;

import ws.cysano.im.R;
import ws.cysano.im.ui.view.BaseActivity;

public class NoteActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	public RelativeLayout noteLayout;
	public TextView filterView;
	public SearchView searchView;

	public ListView noteListView;
	public TextView emptyView;
	
	public TextView titleView;

	public NoteAdapter noteAdapter;

	public AlertDialog actionDialog;
	/**
	 * Row position saved by onItemLongClick and read later by showDeleteConfirm, because the menu
	 * and confirm dialogs do not carry the position themselves.
	 */
	public int selectedPosition;

	/**
	 * Finishes the activity when a PIN broadcast has input_correct false; a broadcast without that
	 * extra also counts as false and closes the screen.
	 */
	public BroadcastReceiver pinReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("ws.cysano.im.model.constant.ACTION_PIN".equals(action)) {
				boolean isInputCorrect = intent.getBooleanExtra(
						"input_correct", false);
				if (!isInputCorrect) {
					finish();
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_note);
		findViewById(R.id.title_left_btn).setOnClickListener(this);
		initViews();
		ZaltaTorHelper.verifyZaltaTor(this, 255, 4);
		// Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
		// this activity instance.
		registerPinReceiver();
	}
	
	private void registerPinReceiver() {
		PhoneUtils.registerNotExportedReceiver(this, pinReceiver,
				new IntentFilter("ws.cysano.im.model.constant.ACTION_PIN"));
	}

	private void initViews() {
		noteLayout = (RelativeLayout) findViewById(R.id.add_note_layout);
		noteLayout.setOnClickListener(this);
		noteLayout.setVisibility(View.VISIBLE);
		findViewById(R.id.title_layout).setBackgroundResource(
				R.drawable.title_bar_background);
		titleView = (TextView) findViewById(R.id.title_textview);

		emptyView = (TextView) findViewById(R.id.note_nocontent_textview);
		noteListView = (ListView) findViewById(R.id.note_listview);
		noteListView.setOnItemClickListener(this);
		noteListView.setOnItemLongClickListener(this);

		filterView = (TextView) findViewById(R.id.filter_empty_view);

		searchView = (SearchView) findViewById(R.id.serach_view);

		// SearchView's internal child views are found at runtime by their framework id names, and
		// each one is restyled in turn: query text size and color, plate background, edit frame
		// background, and the search and close icons.
		int id = searchView.getContext().getResources()
				.getIdentifier("android:id/search_src_text", null, null);
		TextView textView = (TextView) searchView.findViewById(id);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		textView.setTextColor(getResources().getColor(R.color.search_text_color));

		id = searchView.getContext().getResources()
				.getIdentifier("android:id/search_plate", null, null);
		View searchPlate = searchView.findViewById(id);
		searchPlate.setBackgroundColor(Color.TRANSPARENT);

		id = searchView.getContext().getResources()
				.getIdentifier("android:id/search_edit_frame", null, null);
		View editFrame = searchView.findViewById(id);
		editFrame.setBackgroundResource(R.drawable.search_edit_frame_background);

		id = searchView.getContext().getResources()
				.getIdentifier("android:id/search_mag_icon", null, null);
		ImageView magIcon = (ImageView) searchView.findViewById(id);
		magIcon.setImageResource(R.drawable.search_icon);

		id = searchView.getContext().getResources()
				.getIdentifier("android:id/search_close_btn", null, null);
		ImageView closeIcon = (ImageView) searchView.findViewById(id);
		closeIcon.setImageResource(R.drawable.search_close_icon);

		// set search listener
		searchView.setOnQueryTextListener(new SearchQueryListener());

	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 2 is used for both the new-note and edit-note launches; clearing the query
		// with submit true drops any list filter, and RESULT_OK from the editor closes this screen
		// too.
		if (requestCode == 2) {
			searchView.setQuery("", true);
			if (resultCode == RESULT_OK) {
				finish();
			}
		}
	}

	@Override
	public void onClick(View v) {

		// Rapid repeated taps, as judged by ClickGuard, are dropped before any branch runs.
		if (ClickGuard.isFastClick()) {
			return;
		}

		int id = v.getId();
		if (id == R.id.title_left_btn) {
			finish();
		} else if (id == R.id.add_note_layout) {
			// Without premium features, a new note is allowed only while NoteTable reports room
			// for the current user; otherwise the premium guide opens and no editor is started.
			if (!FeatureGate.hasPremiumFeatures() && 
					!NoteTable.hasRoomForNote(this, AppSession.getInstance().getCurrentUserId())) {
				GuideManager.startPremiumGuide("B5", this);
				return;
			}

			Intent intent = new Intent();
			intent.setClass(this, NewNoteActivity.class);
			startActivityForResult(intent, 2);

		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(pinReceiver);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Taps that ClickGuard treats as repeats within an 800 window are ignored, so one note is
		// not opened or returned twice.
		if (ClickGuard.isRepeatClick(800L)) {
			return;
		}
		if (parent.getId() == R.id.note_listview) {
			PhoneRecord pd = noteAdapter.getItem(position);

			// The tag was set from the "fromchat" extra in onResume, which runs before the list
			// can be tapped.
			if ((Integer) (parent.getTag()) == 100) {// opened from a chat: hand the note back to it
				// A note with no stored path gets a new one built under NOTE_DIR, kept in remark
				// so the same path is used for writing, saving and the result.
				if (StringHelper.isEmpty(pd.remark)) {
					MediaPathBuilder mediaPathBuilder = new MediaPathBuilder();
					mediaPathBuilder.initSourceDirPath(AppPaths.NOTE_DIR);
					pd.remark = mediaPathBuilder.sourceVideoPath;
				}
				// The note text (areaCode) is written encrypted to that path; if writing fails,
				// nothing is saved or returned and the activity stays open.
				if (!EncryptedFileWriter.writeEncrypted(pd.areaCode, pd.remark)) {
					return;
				}
				// Saving first means the stored note keeps the path just assigned; the caller then
				// gets that path and the note title (countryCode).
				NoteTable.updateNote2(pd, this);
				Intent i = new Intent();
				i.putExtra("returnchatpath", pd.remark);
				i.putExtra("returnchattitle", pd.countryCode);
				setResult(RESULT_OK, i);
				finish();
			} else {
				Intent i = new Intent();
				// Otherwise the editor opens for this note, identified by its phoneType, under the
				// same request code 2 handled in onActivityResult.
				i.putExtra("noteID", pd.phoneType);
				i.setClass(this, NewNoteActivity.class);
				startActivityForResult(i, 2);
			}
		}

	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		if (parent.getId() == R.id.note_listview) {
			PhoneRecord pd = noteAdapter.getItem(position);

			selectedPosition = position;

			// Item order matters: index 0 is delete and index 1 is cancel, matching the cases in
			// actionClickListener.
			String[] items = {
					getResources().getString(R.string.mainmenu_delete_text),
					getResources().getString(R.string.cancel_text) };

			actionDialog = new AlertDialog.Builder(this).setTitle(pd.areaCode)
					.setItems(items, actionClickListener).show();
			return true;
		}
		return false;
	}

	public DialogInterface.OnClickListener actionClickListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case 0:
				actionDialog.dismiss();
				// The delete confirmation appears only when CloudAlertManager did not show an
				// alert this time; if an alert was shown, this press deletes nothing.
				boolean alertShown = CloudAlertManager.getInstance()
						.showCmnAlertIfDue(NoteActivity.this);
				if (!alertShown) {
					showDeleteConfirm();
				}
				break;
			case 1:
				// Cancel only closes the menu.
				actionDialog.dismiss();
			default:
				break;
			}

		}

	};

	@Override
	public void onResume() {

		super.onResume();
		// Defaults to 0 when the extra is absent; 100 hides the add-note row and is stored as the
		// list tag for onItemClick.
		int fromChat = getIntent().getIntExtra("fromchat", 0);
		if (fromChat == 100) {
			noteLayout.setVisibility(View.GONE);
		}
		noteListView.setTag(fromChat);
		// drop notes whose text is empty
		List<PhoneRecord> mNoteList = NoteTable.getNoteList2(this);
		// Deletion happens in the database, not in mNoteList, so the loop indices stay valid; the
		// list is read again afterwards to drop the deleted entries.
		for(int i=0;i<mNoteList.size();i++){
			PhoneRecord pd = mNoteList.get(i);
			String text = pd.areaCode ;
			CMTracer.debug("NoteActivity", "mNoteList--->i:"+i+",id:"+pd.phoneType);
			if(StringHelper.isEmpty(text)){
				NoteTable.deleteNote(pd.phoneType, this);
				
			}
		}


		mNoteList = NoteTable.getNoteList2(this);
		// With no notes the title has no count; with, say, 3 notes it reads the base title
		// followed by "(3)".
		if(mNoteList == null || mNoteList.isEmpty()){
			titleView.setText(R.string.notification_content_text);
			emptyView.setVisibility(View.VISIBLE);
			noteListView.setVisibility(View.GONE);
		}else{
			titleView.setText(getResources().getString(R.string.notification_content_text) + "(" +mNoteList.size()+")");
			emptyView.setVisibility(View.GONE);
			noteListView.setVisibility(View.VISIBLE);
			
		}
		
		// A fresh adapter is made on every resume, so edits made in NewNoteActivity appear on
		// return.
		noteAdapter = new NoteAdapter(this, mNoteList, filterView, noteListView);
		noteListView.setAdapter(noteAdapter);

		// Text filtering must be enabled for SearchQueryListener's setFilterText calls to narrow
		// the list.
		noteListView.setTextFilterEnabled(true);
	}

	/**
	 * Filters the list as the query changes: empty text clears the filter, and other text becomes
	 * the list's filter text.
	 */
	public class SearchQueryListener implements SearchView.OnQueryTextListener {

		@Override
		public boolean onQueryTextChange(String newText) {

			if (TextUtils.isEmpty(newText)) {
				noteListView.clearTextFilter();
			} else {
				noteListView.setFilterText(newText);

				// Passing an INVISIBLE display hint makes AbsListView dismiss its own filter
				// popup, so only the SearchView shows the query.
				noteListView.dispatchDisplayHint(View.INVISIBLE);

			}
			return true;
		}

		@Override
		public boolean onQueryTextSubmit(String query) {
			// Returning false leaves submission to the SearchView's default handling; filtering
			// already happened while typing.
			return false;
		}

	}
	
	/**
	 * The button labeled delete_password_yes is attached through setCancelButton and performs the
	 * delete, while the cancel_text button gets a null listener and only closes the dialog.
	 */
	public final void showDeleteConfirm() {
		// Captured once as final, so the click handler deletes this exact note even if
		// selectedPosition changes before the button is pressed.
		final PhoneRecord pd = noteAdapter.getItem(selectedPosition);
		MessageDialog deleteDialog = new MessageDialog(this);
		deleteDialog.setTitle(R.string.delete_text);
		deleteDialog.showMessageText(getString(R.string.mark_spam_confirm_tip));
		deleteDialog.setCancelButton(R.string.delete_password_yes, 
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						NoteTable.deleteNote(pd.phoneType, NoteActivity.this);
						List<PhoneRecord> list = NoteTable.getNoteList2(NoteActivity.this);

						if(list == null || list.isEmpty()){
							titleView.setText(R.string.notification_content_text);
							emptyView.setVisibility(View.VISIBLE);
							noteListView.setVisibility(View.GONE);
						}else{
							titleView.setText(getResources().getString(R.string.notification_content_text) + "(" +list.size()+")");
							emptyView.setVisibility(View.GONE);
							noteListView.setVisibility(View.VISIBLE);
							
						}
						// After a delete the adapter gets the reloaded list in place, and the
						// title and empty view follow the same rule as onResume.
						noteAdapter.updateNotes(list);
						noteAdapter.notifyDataSetChanged();

					}
				});
		deleteDialog.setConfirmButton(R.string.cancel_text, null);
		deleteDialog.show();
	}

}
