/*
 * Runs a swipeable set of pages with a title bar and a row of up to seven dot indicators, where
 * the page count and visible dots depend on PackageUtil checks and an optional "onlySticker"
 * extra. onCreate picks PAGE_COUNT, bindViews looks up the views and hides surplus dots, and
 * initPages builds the adapter and jumps to the requested page. The requested "PageIndex" is
 * shifted down into adapter positions, and onPageSelected shifts positions back up to pick one of
 * seven titles. The dot row is shown while the user drags and is hidden after a delay through
 * hideHandler.
 */
package ws.cysano.im.ui.others.advancedversion;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.ui.fragments.AdvancedVerPagerAdapter;
import res.Drawables;
import resources.Ids;
import resources.Layouts;
import resources.Strings;
import app.util.PackageUtil;

import ws.cysano.im.ui.view.BaseFragmentActivity;

public class AdvancedVerSetActivity extends BaseFragmentActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {
	public ViewPager viewPager;
	public TextView titleView;
	public LinearLayout linearLayout;
	/**
	 * Holds one slot per indicator id looked up in bindViews (indicator0 to indicator6), so the
	 * length must match those seven ids.
	 */
	public ImageView[] pageIndicators = new ImageView[7];
	public AdvancedVerPagerAdapter pagerAdapter;
	public boolean isOnlySticker = false;
	/**
	 * Static, so a value set here is shared by every instance; when no branch in onCreate matches,
	 * it keeps whatever value it last had.
	 */
	public static int PAGE_COUNT = 6;

	/**
	 * Hides the indicator row when it receives a message with what == 1, which only scheduleHide
	 * posts.
	 */
	public Handler hideHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				linearLayout.setVisibility(View.GONE);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(Layouts.advancedVerSet);
		if (PackageUtil.isKexinApp(this)) {
			// PAGE_COUNT is set before bindViews and initPages because both read it indirectly
			// through updateIndicators and onPageSelected.
			PAGE_COUNT = 4;
		} else if (PackageUtil.isVaultApp(this)) {
			if (PackageUtil.isUserInactive(this)) {
				PAGE_COUNT = 3;
			} else {
				PAGE_COUNT = 4;
			}

		} else if (PackageUtil.isNewVersion(this)) {
			PAGE_COUNT = 6;
		}
		// bindViews must run first because initPages uses titleView, viewPager and pageIndicators.
		bindViews();
		initPages();
	}

	private void initPages() {
		Intent intent = getIntent();
		if (intent != null) {
			isOnlySticker = intent.getBooleanExtra("onlySticker", false);
			if (isOnlySticker) {
				// Sticker-only mode shows a single page, so every dot is hidden and the sticker
				// title replaces the default one.
				PAGE_COUNT = 1;
				pageIndicators[0].setVisibility(View.GONE);
				pageIndicators[1].setVisibility(View.GONE);
				pageIndicators[2].setVisibility(View.GONE);
				pageIndicators[3].setVisibility(View.GONE);
				pageIndicators[4].setVisibility(View.GONE);
				pageIndicators[5].setVisibility(View.GONE);
				pageIndicators[6].setVisibility(View.GONE);
				titleView.setText(Strings.stickerPageTitle);
			}
		}

		pagerAdapter = new AdvancedVerPagerAdapter(this, getSupportFragmentManager(), isOnlySticker);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(this);

		if (intent != null) {
			int index = intent.getIntExtra("PageIndex", 0);

			// Maps the incoming logical page number to an adapter position; for example, with
			// isVaultApp and an active user, PageIndex 5 becomes 3, and with isNewVersion,
			// PageIndex 4 becomes 3.
			if (PackageUtil.isKexinApp(this) && index > 3) {
				index -= 3;
			} else if (PackageUtil.isVaultApp(this)) {
				if (PackageUtil.isUserInactive(this)) {
					if (index > 3)
						index = index - 3;
				}
				if (!PackageUtil.isUserInactive(this)) {
					if (index > 3)
						index = index - 2;
				}
			} else if (PackageUtil.isNewVersion(this)) {
				if (index > 0) {
					index -= 1;
				}
			}
			viewPager.setCurrentItem(index);
			updateIndicators(index);
			// Shows the dots briefly after opening, then hides them after one second.
			scheduleHide(1000);
		} // if
	}

	private void bindViews() {
		viewPager = (ViewPager) findViewById(Ids.pager);
		titleView = (TextView) findViewById(Ids.title);
		titleView.setText(Strings.pageTitle0);
		linearLayout = (LinearLayout) findViewById(Ids.indicatorLayout);
		pageIndicators[0] = (ImageView) findViewById(Ids.indicator0);
		pageIndicators[1] = (ImageView) findViewById(Ids.indicator1);
		pageIndicators[2] = (ImageView) findViewById(Ids.indicator2);
		pageIndicators[3] = (ImageView) findViewById(Ids.indicator3);
		pageIndicators[4] = (ImageView) findViewById(Ids.indicator4);
		pageIndicators[5] = (ImageView) findViewById(Ids.indicator5);
		pageIndicators[6] = (ImageView) findViewById(Ids.indicator6);
		if (PackageUtil.isKexinApp(this)) {
			pageIndicators[4].setVisibility(View.GONE);
			pageIndicators[5].setVisibility(View.GONE);
			pageIndicators[6].setVisibility(View.GONE);
		} else if (PackageUtil.isVaultApp(this)) {
			pageIndicators[4].setVisibility(View.GONE);
			pageIndicators[5].setVisibility(View.GONE);
			pageIndicators[6].setVisibility(View.GONE);
			if (PackageUtil.isUserInactive(this)) {
				pageIndicators[3].setVisibility(View.GONE);
			}
		} else if (PackageUtil.isNewVersion(this)) {
			pageIndicators[6].setVisibility(View.GONE);
		}
	}

	public final void scheduleHide(int time) {
		// remove all pending hide messages before rescheduling
		hideHandler.removeMessages(1);

		Message m = hideHandler.obtainMessage(1);
		hideHandler.sendMessageDelayed(m, time);
	}

	public final void updateIndicators(int index) {
		// Takes the fixed seven-dot loop unless isNewVersion or isUserInactive holds; in the other
		// case only PAGE_COUNT + 1 dots are updated, and an index outside the range leaves every
		// dot unchanged.
		if (!PackageUtil.isNewVersion(this) && !PackageUtil.isUserInactive(this)) {
			if (index <= 6 && index >= 0) {
				for (int i = 0; i < 7; ++i) {
					if (i == index) {
						pageIndicators[i].setImageResource(Drawables.indicatorSelected);
					} else {
						pageIndicators[i].setImageResource(Drawables.indicatorNormal);
					}
				} // for
			} // if
		} else {
			if (index <= PAGE_COUNT && index >= 0) {
				for (int i = 0; i < PAGE_COUNT + 1; ++i) {
					if (i == index) {
						pageIndicators[i].setImageResource(Drawables.indicatorSelected);
					} else {
						pageIndicators[i].setImageResource(Drawables.indicatorNormal);
					}
				} // for
			} // if
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// State 1 is ViewPager.SCROLL_STATE_DRAGGING, so the dots reappear while dragging and are
		// hidden 500 ms after the pager settles or goes idle.
		if (state == 1) {
			linearLayout.setVisibility(View.VISIBLE);
		} else {
			scheduleHide(500);
		}
	}

	@Override
	public void onPageSelected(int index) {
		int curIndex = index;

		// Converts an adapter position back into a logical title index; for example, PAGE_COUNT 4
		// without isVaultApp turns position 1 into 4 (pageTitle4), and PAGE_COUNT 6 turns position
		// 2 into 3.
		if (PAGE_COUNT == 3) {
			if (index > 0) {
				index += 3;
			}
		} else if (PAGE_COUNT == 4) {
			if (PackageUtil.isVaultApp(this)) {
				if (index > 1) {
					index += 2;
				}
			} else {
				if (index > 0) {
					index = index + 3;
				}
			}
		} else if (PAGE_COUNT == 6) {
			if (index > 0) {
				index = index + 1;
			}
		}

		int titleId = 0;
		switch (index) {
		case 0:
			titleId = Strings.pageTitle0;
			break;
		case 1:
			titleId = Strings.pageTitle1;
			break;
		case 2:
			titleId = Strings.pageTitle2;
			break;
		case 3:
			titleId = Strings.pageTitle3;
			break;
		case 4:
			titleId = Strings.pageTitle4;
			break;
		case 5:
			titleId = Strings.pageTitle5;
			break;
		case 6:
			titleId = Strings.stickerPageTitle;
			break;
		}

		// A zero titleId means the index matched no case, so both the title and the dots stay as
		// they were; the dots use the unshifted adapter position.
		if (titleId != 0) {
			titleView.setText(titleId);
			updateIndicators(curIndex);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Only the back view is handled; clicks on any other view are ignored.
		if (id == Ids.back) {
			finish();
		}
	}
}
