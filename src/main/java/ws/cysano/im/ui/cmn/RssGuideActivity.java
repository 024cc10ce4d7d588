/*
 * First-run guide for the RSS reader. Creating it adds the built-in sources through RssSourceTable
 * and sets AppSession's isActive and isConnected flags; onDestroy clears both. The back key is
 * swallowed, so the start button is the only way forward: it opens RssNewsListActivity and
 * finishes the guide.
 */
package ws.cysano.im.ui.cmn;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import app.core2.AppSession;

import app.db2.RssSourceTable;

import app.resources.ResourceIds2;
import app.resources.ResourceIdsGroupG;

import ws.cysano.im.ui.view.CmnBaseActivity;

public class RssGuideActivity extends CmnBaseActivity implements View.OnClickListener{
	public Button startButton = null;
	
	private void markGuideShown(){
		RssSourceTable.initBuiltInRss(this);
		AppSession.getInstance().isActive = true;
		AppSession.getInstance().isConnected = true;
	}
	
	private void initViews(){
		setContentView(ResourceIdsGroupG.rss_guide);
		startButton = (Button) findViewById(ResourceIds2.rss_guide_start_btn);
	}
	
	private void bindListeners(){
		startButton.setOnClickListener(this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initViews();
		
		markGuideShown();
		
		bindListeners();
	}

	@Override
	public void onClick(View v) {
		if(v == startButton){
			Intent i = new Intent(this, RssNewsListActivity.class);
			startActivity(i);
			finish();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Also runs after the start button is tapped, because finish destroys this activity, so
		// the flags are false once the news list is showing.
		AppSession.getInstance().isActive = false;
		AppSession.getInstance().isConnected = false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(KeyEvent.KEYCODE_BACK == keyCode){
			// Returning true consumes the back key, so the guide cannot be closed without tapping
			// start.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
