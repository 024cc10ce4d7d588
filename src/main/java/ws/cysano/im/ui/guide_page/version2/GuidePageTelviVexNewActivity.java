/*
 * Shows a full-screen guide by handing the layout's container to a GuidePageController and calling
 * show on it once the content view exists.
 */
package ws.cysano.im.ui.guide_page.version2;

import android.os.Bundle;
import android.view.Window;
import android.widget.RelativeLayout;

import guide.GuidePageController;

import resources.Layouts;
import resources.ViewIds;

import ws.cysano.im.ui.view.BaseActivity;

public class GuidePageTelviVexNewActivity extends BaseActivity {
	public RelativeLayout rlRealContainer;
	public GuidePageController mGuideHelper;


	private void initViews() {
		rlRealContainer = (RelativeLayout) this
				.findViewById(ViewIds.guideContainer);
		mGuideHelper = new GuidePageController(this,rlRealContainer);
		mGuideHelper.show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, as Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(Layouts.guidePageTelviVexNew);
		// Runs after setContentView, because the container it looks up only exists once the layout
		// is inflated.
		initViews();
	}
	
}
