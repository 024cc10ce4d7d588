/*
 * Shows a title-less screen built around a scroll view and returns that view to the top each time
 * the screen comes back to the foreground.
 */
package ws.cysano.im.ui.chat.nativechat;

import android.os.Bundle;
import android.view.Window;
import android.widget.ScrollView;

import java.util.ArrayList;

import ws.cysano.im.R;

import ws.cysano.im.ui.view.BaseActivity;

public class ChatFaceStick extends BaseActivity {
	public ScrollView scrollView;
	
	private void initViews() {
		scrollView = (ScrollView) findViewById(R.id.gifGridview);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.chat_stick_gridview);

		initViews();
		ArrayList<String> gifsList = new ArrayList<String>();
		for (int i = 1; i < 41; i++) {
			if (i < 10) {
				gifsList.add("Aa" + "100" + i + "s" + ".png");
			} else {
				gifsList.add("Aa" + "10" + i + "s" + ".png");
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so a scroll position left from an earlier visit is reset to the
		// top.
		scrollView.smoothScrollTo(0, 0);
	}

}
