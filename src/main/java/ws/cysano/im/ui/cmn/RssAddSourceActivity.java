/*
 * Form for adding a custom RSS source by name and URL. onCreate builds the views before binding
 * listeners, because the listeners reach the header button through the layout set in initViews.
 * Saving checks the fields, adds a scheme if needed, writes the source through RssSourceTable and
 * returns RESULT_OK; RssEditSourceActivity starts this screen with request code 65282 and reloads
 * its list when it returns.
 */
package ws.cysano.im.ui.cmn;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.db2.RssSourceTable;

import app.rss.RssSource;

import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.resources.ResourceIdsGroupG;

import ws.cysano.im.ui.view.ClickRelativelayout;
import ws.cysano.im.ui.view.CmnBaseActivity;

public class RssAddSourceActivity extends CmnBaseActivity implements View.OnClickListener{
	/**名称输入框*/
	public EditText nameInput = null;
	/**Url输入框*/
	public EditText urlInput = null;
	/**保存按钮*/
	public Button saveButton = null;

	/**标题*/
	public ClickRelativelayout headerLayout = null;
	/**标题文字*/
	public TextView titleText = null;
	/**标题右侧按钮*/
	public Button rightButton = null;

	private void initViews(){
		setContentView(ResourceIdsGroupG.rss_add_source);

		nameInput = (EditText) findViewById(ResourceIds2.rss_add_name_input);
		urlInput = (EditText) findViewById(ResourceIds2.rss_add_url_input);
		saveButton = (Button) findViewById(ResourceIds2.rss_add_save_btn);

		//标题部分
		RelativeLayout publicLayout = (RelativeLayout) findViewById(ResourceIds2.rss_add_header);
		// setBtn links the header layout to its back button; bindListeners later gets that button
		// back through getBtn.
		headerLayout = (ClickRelativelayout) publicLayout.findViewById(ResourceIds2.header_back_layout);
		headerLayout.setBtn((Button)publicLayout.findViewById(ResourceIds2.header_back_btn));
		titleText = (TextView) publicLayout.findViewById(ResourceIds2.header_title_text);
		rightButton = (Button) publicLayout.findViewById(ResourceIds2.header_right_btn);
		titleText.setText(getString(ResourceIds3.rss_add_source_title));
		// INVISIBLE hides the right header button but keeps its space, so the title stays where
		// the layout puts it.
		rightButton.setVisibility(View.INVISIBLE);
	}

	private void bindListeners(){
		saveButton.setOnClickListener(this);
		headerLayout.getBtn().setOnClickListener(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initViews();

		bindListeners();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == ResourceIds2.rss_add_save_btn){
			String name = nameInput.getText().toString();
			String url = urlInput.getText().toString();
			// Only completely empty fields are rejected; a name or URL made only of spaces still
			// gets through.
			if(name == null || url == null || "".equals(name) || "".equals(url)){
				Toast.makeText(this, getString(ResourceIds3.rss_source_empty), Toast.LENGTH_LONG).show();
				return;
			}
			RssSource rss = new RssSource();
			rss.name = name;
			rss.url = url;
			if(!url.startsWith("http://") && !url.startsWith("https://")){
				rss.url = "http://" + url;
			}
			// On failure the screen stays open with a toast, so the typed input is kept for
			// another try.
			boolean isSuccess = RssSourceTable.saveRssSource(rss, this);
			if(isSuccess){
				this.setResult(RESULT_OK);
				finish();
			} else {
				Toast.makeText(this, getString(ResourceIds3.rss_source_save_failed), Toast.LENGTH_LONG).show();
			}
		} else if(id == ResourceIds2.header_back_btn) {
			finish();
		}
	}
}
