/*
 * Lets the user browse the current user's document folders and pick one file, returning its path
 * and matching manifest path as the result. onCreate wires the back controls, loads the user id
 * and shows the root through showFolder, which reloads the list from DocStorage and sets the
 * title. Tapping a folder descends into it; tapping a file sets RESULT_OK and finishes. A receiver
 * for the PIN action closes the screen when a PIN entry is reported as not correct, and onDestroy
 * unregisters it.
 */
package ws.cysano.im.ui.private_document;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.config.AppPaths;
import app.core2.AppSession;
import app.zaltator.ZaltaTorHelper;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.resources.ResourceIdsGroupG;
import app.util.CMTracer;
import app.util.ClickGuard;
import app.util.PhoneUtils;
import app.util.pair.TaggedValue;

import syvevia.DocListAdapter;
import syvevia.DocStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ws.cysano.im.model.private_doc.SyveViaData;
import ws.cysano.im.ui.view.BaseActivity;

public class SyveViaSelectFileActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	public TextView pathTitle;
	public ListView fileListView;

	public SyveViaData selectedDocument;

	public int userId;
	public String currentPath;
	public DocListAdapter fileAdapter;

	public List<TaggedValue> files = new ArrayList<TaggedValue>();

	public int mode = 0;

	/**
	 * Title rule, ignoring case: the user root shows da_4070, "My Document" under it shows
	 * pdb_4497, and any other folder shows its own name.
	 */
	private void showFolder(String path) {
		File f = new File(path);
		DocStorage ds = new DocStorage(this, path);
		currentPath = path;
		if (path.equalsIgnoreCase(AppPaths.docRootPath + userId)) {
			pathTitle.setText(ResourceIds3.da_4070);
		} else if (currentPath.equalsIgnoreCase(AppPaths.docRootPath + userId + "/My Document")) {
			pathTitle.setText(ResourceIds3.pdb_4497);
		} else {
			pathTitle.setText(f.getName());
		}

		files = ds.listDocs();
		// The cast requires listDocs to return an ArrayList; any other List type would throw
		// ClassCastException.
		ArrayList<TaggedValue> docList = (ArrayList<TaggedValue>) files;

		// The adapter is created on the first call and then fed each new list.
		if (fileAdapter == null) {
			fileAdapter = new DocListAdapter(this, files);
		} else {
			fileAdapter.setDocs(docList);
		}

		fileListView.setAdapter(fileAdapter);
		fileAdapter.notifyDataSetChanged();
	}

	private void loadUserRoot() {

		AppSession appSession = AppSession.getInstance();
		// userId must be set before loadRootFolder, because the root path is built from it.
		userId = appSession.getCurrentUserId();

		loadRootFolder();
	}

	private void loadRootFolder() {
		currentPath = AppPaths.docRootPath + userId;
		showFolder(currentPath);
	}

	public BroadcastReceiver pinReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("ws.cysano.im.model.constant.ACTION_PIN".equals(action)) {
				// A missing extra defaults to false, so such a broadcast also closes the screen.
				boolean pinCorrect = intent.getBooleanExtra("input_correct", false);
				if (!pinCorrect) {
					SyveViaSelectFileActivity.this.finish();
				}
			}
		}
	};

	private void registerPinReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("ws.cysano.im.model.constant.ACTION_PIN");
		PhoneUtils.registerNotExportedReceiver(this, pinReceiver, filter);
	}

	private void initViews() {
		findViewById(ResourceIds2.imgBack).setVisibility(View.VISIBLE);
		((TextView) findViewById(ResourceIds2.tvTitle)).setText(ResourceIds3.cm_117);
		pathTitle = (TextView) findViewById(ResourceIds2.file_title);
		fileListView = (ListView) findViewById(ResourceIds2.lstFileList);
		fileListView.setOnItemClickListener(this);

		RelativeLayout copyOrMoveRltLayout = (RelativeLayout) findViewById(ResourceIds2.rltCopyOrMove);
		copyOrMoveRltLayout.setVisibility(View.GONE);

		ZaltaTorHelper.verifyZaltaTor(this, 255, 8);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		if (ClickGuard.isFastClick()) {
			return;
		}

		int vid = v.getId();
		if (vid == ResourceIds2.imgBack) {
			finish();
		} else if (vid == ResourceIds2.back) {
			// At the root, back leaves the screen; elsewhere it climbs one level, for example from
			// root + "/My Document/Work" to root + "/My Document".
			if (currentPath.equalsIgnoreCase(AppPaths.docRootPath + userId)) {
				finish();
			} else {
				File f = new File(currentPath);
				showFolder(f.getParent());
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		setContentView(ResourceIdsGroupG.activity_private_doc);
		findViewById(ResourceIds2.imgBack).setOnClickListener(this);
		findViewById(ResourceIds2.back).setOnClickListener(this);
		initViews();
		loadUserRoot();
		registerPinReceiver();
	}

	@Override
	public void onDestroy() {
		// Pairs with the registration made in onCreate.
		unregisterReceiver(pinReceiver);
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (parent.getId() == ResourceIds2.lstFileList) {
			CMTracer.error("SyveViaSelectFileActivity", "start onItemClick, position =" + position);
			TaggedValue item = (TaggedValue) fileAdapter.getItem(position);
			SyveViaData currentDocument = (SyveViaData) item.value;
			// Items described as "folder", in any case, are directories whose ownerName holds the
			// path to open.
			if (currentDocument.description.equalsIgnoreCase("folder")) {
				currentPath = currentDocument.ownerName;
				showFolder(currentPath);
			} else {
				selectedDocument = currentDocument;
				Intent intent = new Intent();
				Bundle datas = new Bundle();
				datas.putString("path", selectedDocument.ownerName);
				int pos = selectedDocument.ownerName.length();
				// The manifest path replaces the last four characters; for example, "/a/doc.pdf"
				// becomes "/a/doc.manifest". A path shorter than four characters would throw.
				String manifestName = selectedDocument.ownerName.substring(0, pos - 4) + ".manifest";
				datas.putString("manifestPath", manifestName);
				intent.putExtras(datas);
				this.setResult(RESULT_OK, intent);
				finish();
			}
		}

	}

}
