/*
 * Shows a four-page swipeable guide and closes it either from a close button on any page or when
 * the pager reports a slide-out. initPages inflates each layout, wires its close button to this
 * activity's onClick and appends it to the pager. It then rebuilds fixed text views on the first
 * three pages so that ContactSearchUtil sets icons into their text. Only the slide-out path plays
 * the custom exit transition; the buttons just finish.
 */
package ws.cysano.im.ui.contacts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import app.resources.AnimRes;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsGroupG;
import app.search.ContactSearchUtil;

import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.HorizontalPager;

/**
 * 功能：联系人引导页
 */
public class ContactNavigationActivity extends BaseActivity implements View.OnClickListener {

	public HorizontalPager pager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ResourceIdsGroupG.contactNavigation);

		// The pager must be found before initPages runs, because initPages adds every page to it.
		pager = (HorizontalPager) findViewById(ResourceIds2.navigationPager);
		initPages();

		pager.setExitListener(new HorizontalPager.SlideExitListener() {

			@Override
			public void exit() {
				finish();
				// The transition is overridden right after finish so that it replaces the default
				// one for this exit.
				applyExitAnimation();
			}

		});

	}

	public final void initPages() {
		// The array order is the page order in the pager; every one of these layouts needs a
		// Button with id navigationClose, or the listener call below throws on a null view.
		int[] pagesId = { ResourceIdsGroupG.contactNavigationPage1, ResourceIdsGroupG.contactNavigationPage2, ResourceIdsGroupG.contactNavigationPage3, ResourceIdsGroupG.contactNavigationPage4 };

		View[] pages = new View[pagesId.length];
		for (int i = 0; i < pages.length; i++) {
			// Inflated with no parent view, then attached to the pager by addView.
			pages[i] = LayoutInflater.from(this).inflate(pagesId[i], null);
			Button closeView = (Button) pages[i].findViewById(ResourceIds2.navigationClose);
			closeView.setOnClickListener(this);
			pager.addView(pages[i]);
		}

		// 第一页 两个
		TextView addView = (TextView) pages[0].findViewById(ResourceIds2.navigationText1);
		CharSequence fulltext = addView.getText();
		// Each text view's current text is read and replaced by the spannable built from it, with
		// the icon resource and the view passed along; the fourth page keeps its texts as
		// inflated.
		CharSequence span = ContactSearchUtil.buildIconSpannable(fulltext.toString(), ResourceIds.navigationIcon1, this, addView);
		addView.setText(span);

		TextView addView1 = (TextView) pages[0].findViewById(ResourceIds2.navigationText2);
		fulltext = addView1.getText();
		span = ContactSearchUtil.buildIconSpannable(fulltext.toString(), ResourceIds.navigationIcon2, this, addView1);
		addView1.setText(span);

		// 第二页 三个
		addView = (TextView) pages[1].findViewById(ResourceIds2.navigationText1);
		fulltext = addView.getText();
		span = ContactSearchUtil.buildIconSpannable(fulltext.toString(), ResourceIds.navigationIcon1, this, addView);
		addView.setText(span);

		addView1 = (TextView) pages[1].findViewById(ResourceIds2.navigationText2);
		fulltext = addView1.getText();
		span = ContactSearchUtil.buildIconSpannable(fulltext.toString(), ResourceIds.navigationIcon2, this, addView1);
		addView1.setText(span);

		TextView addView2 = (TextView) pages[1].findViewById(ResourceIds2.navigationText3);
		fulltext = addView2.getText();
		span = ContactSearchUtil.buildIconSpannable(fulltext.toString(), ResourceIds.navigationIcon3, this, addView2);
		addView2.setText(span);

		// 第三页 三个

		addView = (TextView) pages[2].findViewById(ResourceIds2.navigationText1);
		fulltext = addView.getText();
		span = ContactSearchUtil.buildIconSpannable(fulltext.toString(), ResourceIds.navigationIcon1, this, addView);
		addView.setText(span);

		addView1 = (TextView) pages[2].findViewById(ResourceIds2.navigationText2);
		fulltext = addView1.getText();
		span = ContactSearchUtil.buildIconSpannable(fulltext.toString(), ResourceIds.navigationIcon2, this, addView1);
		addView1.setText(span);

		addView2 = (TextView) pages[2].findViewById(ResourceIds2.navigationText3);
		fulltext = addView2.getText();
		span = ContactSearchUtil.buildIconSpannable(fulltext.toString(), ResourceIds.navigationIcon3, this, addView2);
		addView2.setText(span);

	}

	/**
	 * 退出时播放动画
	 */
	public final void applyExitAnimation() {
		overridePendingTransition(AnimRes.navigationExitIn, AnimRes.navigationExitOut);
	}

	@Override
	public void onClick(View v) {
		finish();
	}

}
