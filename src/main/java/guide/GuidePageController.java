/*
 * Builds a three-page swipe guide inside a given root layout and keeps a row of page dots in step
 * with the swiped page. show() inflates the pages once, looks up their child views, fills them
 * with texts and icons picked by the host activity's type, and hands the same page list to a
 * GuidePagerAdapter set on the ViewPager. Every call to show() then binds the close buttons to
 * that adapter and registers a page listener whose onPageSelected feeds setCurrentPage, which
 * moves the disabled dot or hides the dots on the last page. The other methods depend on the
 * pages, views, adapter and dots that show() sets up.
 */
package guide;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import app.gdpr.GdprUtils;
import resources.DrawableIds;
import resources.LayoutIds;
import resources.StringIds;
import resources.ViewIds;

import ws.cysano.im.ui.call.CallHistoryManagerActivity;
import ws.cysano.im.ui.chat.nativechat.ChatActivity;
import ws.cysano.im.ui.guide_page.version2.GuidePageTelviVexNewActivity;
import ws.cysano.im.ui.newfriends.FriendActivity;
import ws.cysano.im.ui.vault.SafeboxActivity;

public class GuidePageController {
	public ViewPager pager;
	public GuidePagerAdapter adapter;
	/**
	 * Holds the three inflated page views in swipe order; the adapter is given this same list, so
	 * both work on one page set.
	 */
	public List pages;
	/**
	 * Index of the page whose dot is shown disabled; initDots sets it to 0 and setCurrentPage
	 * updates it on each page change.
	 */
	public int currentPage;

	public LinearLayout dotLayout;
	public TextView indicatorText;
	/**
	 * One dot per page, taken in order from the children of dotLayout; the current page's dot is
	 * the disabled one.
	 */
	public ImageView[] dots;

	public RelativeLayout rootView;

	public TextView titleText1;
	public ImageView iconImage1;
	public TextView descText1;
	public Button closeButton1;

	public TextView titleText2;
	public ImageView iconImage2;
	public TextView descText2;
	public Button closeButton2;

	public TextView titleText3;
	public Button actionButton3;
	public Button closeButton3;

	public Activity activity;

	public RelativeLayout pageContainer;

	/**
	 * Null until the first show(), which uses their nullness to decide whether to run its
	 * inflate-and-bind setup.
	 */
	public View firstPage;
	public View secondPage;
	public View thirdPage;

	public GuidePageController(Activity activity, RelativeLayout rootView) {
		this.activity = activity;
		this.rootView = rootView;
	}

	/**
	 * Needs the page views and the adapter from show(). The adapter is the shared listener, and
	 * its onClick finishes only GuidePageTelviVexNewActivity.
	 */
	public final void bindCloseButtons() {
		// Runs on each show(); setOnClickListener replaces any earlier listener, so repeated calls
		// leave one listener per button.
		closeButton1.setOnClickListener(adapter);
		closeButton2.setOnClickListener(adapter);
		closeButton3.setOnClickListener(adapter);
	}

	public final void initDots() {
		// dotLayout must hold at least as many ImageView children as there are pages, since child
		// i becomes the dot for page i.
		dotLayout = (LinearLayout) rootView.findViewById(ViewIds.guideDotLayout);
		indicatorText = (TextView) rootView.findViewById(ViewIds.guideIndicatorText);
		dots = new ImageView[pages.size()];

		for (int index = 0; index < pages.size(); index++) {
			dots[index] = (ImageView) dotLayout.getChildAt(index);
			// All dots start enabled so that the one disabled next is the only marked dot.
			dots[index].setEnabled(true);
		}

		currentPage = 0;
		dots[currentPage].setEnabled(false);

		dotLayout.setVisibility(View.VISIBLE);
		indicatorText.setVisibility(View.VISIBLE);
	}

	public void show() {
		// The three pages are assigned together below, so once setup has run this is skipped and
		// only the listeners are rebound.
		if (firstPage == null || secondPage == null || thirdPage == null) {
			LayoutInflater layoutInflater = LayoutInflater.from(activity);
			firstPage = layoutInflater.inflate(
					LayoutIds.guidePageFirst, null);
			secondPage = layoutInflater.inflate(
					LayoutIds.guidePageSecond, null);
			thirdPage = layoutInflater.inflate(
					LayoutIds.guidePageThird, null);

			// Order matters: findPageViews fills the view fields that applyActivityTexts writes
			// to, and both need the pages just inflated.
			findPageViews();
			applyActivityTexts();

			pages = new ArrayList();
			pages.add(firstPage);
			pages.add(secondPage);
			pages.add(thirdPage);

			pageContainer = (RelativeLayout) rootView
					.findViewById(ViewIds.guidePageContainer);

			// The adapter shares the pages list and adds or removes these same views in the pager.
			adapter = new GuidePagerAdapter(pages, activity, pageContainer);

			pager = (ViewPager) rootView.findViewById(ViewIds.guideViewPager);
			pager.setAdapter(adapter);

			// Placed after pages is filled because the dots array is sized from pages.size().
			initDots();
		}

		bindCloseButtons();
		// ViewPager keeps a single listener set this way, so the one from an earlier show() is
		// replaced, not added to.
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {

			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				setCurrentPage(position);
			}
		});
	}

	public final void findPageViews() {
		// The three pages reuse one close-button id, so each lookup is scoped to its own page
		// view; the third page has only a title and buttons.
		titleText1 = (TextView) firstPage.findViewById(ViewIds.guideFirstTitle);
		iconImage1 = (ImageView) firstPage.findViewById(ViewIds.guideFirstIcon);
		descText1 = (TextView) firstPage.findViewById(ViewIds.guideFirstDesc);
		closeButton1 = (Button) firstPage.findViewById(ViewIds.guideCloseButton);

		titleText2 = (TextView) secondPage.findViewById(ViewIds.guideSecondTitle);
		iconImage2 = (ImageView) secondPage.findViewById(ViewIds.guideSecondIcon);
		descText2 = (TextView) secondPage.findViewById(ViewIds.guideSecondDesc);
		closeButton2 = (Button) secondPage.findViewById(ViewIds.guideCloseButton);

		titleText3 = (TextView) thirdPage.findViewById(ViewIds.guideThirdTitle);
		actionButton3 = (Button) thirdPage.findViewById(ViewIds.guideThirdActionButton);
		closeButton3 = (Button) thirdPage.findViewById(ViewIds.guideCloseButton);
	}

	// The page dots are hidden on the last page.
	public final void setCurrentPage(int position) {
		// Example with three pages: from page 0 to 1, dots[1] is disabled and dots[0] re-enabled;
		// moving on to 2 hides the dots and leaves dots[1] disabled; back to 1 shows them again,
		// disables dots[1] again and enables dots[2].
		if (position >= 0 && position <= pages.size() - 2
				&& currentPage != position) {
			dotLayout.setVisibility(View.VISIBLE);
			indicatorText.setVisibility(View.VISIBLE);
			dots[position].setEnabled(false);
			dots[currentPage].setEnabled(true);
			currentPage = position;
		} else if (position == pages.size() - 1) {
			dotLayout.setVisibility(View.GONE);
			indicatorText.setVisibility(View.GONE);
			currentPage = position;
		} else {
			// Reached for a repeat of the current position or one outside 0 to size-1; the index
			// is recorded and the dots are left as they are.
			currentPage = position;
		}
	}

	/**
	 * Only these five activity types get texts; any other activity keeps the layout defaults.
	 * Close buttons are shown only for GuidePageTelviVexNewActivity, the only type the
	 * adapter's close click finishes.
	 */
	public final void applyActivityTexts() {
		// Must run after findPageViews, since each branch writes to the fields it fills; the
		// call-history, friend and TelviVex branches take the second description from GdprUtils
		// instead of a string resource.
		if (activity instanceof ChatActivity) {
			titleText1.setText(StringIds.guideChatFirstTitle);
			iconImage1.setBackgroundResource(DrawableIds.guideChatFirstIcon);
			descText1.setText(StringIds.guideChatFirstDesc);

			titleText2.setText(StringIds.guideNumberSecondTitle);
			iconImage2.setBackgroundResource(DrawableIds.guideNumberSecondIcon);
			descText2.setText(StringIds.guideChatSecondDesc);

			titleText3.setText(StringIds.guideThirdTitle);
			actionButton3.setText(StringIds.guideThirdAction);

		} else if (activity instanceof CallHistoryManagerActivity) {
			titleText1.setText(StringIds.guideNumberFirstTitle);
			iconImage1.setBackgroundResource(DrawableIds.guideNumberFirstIcon);
			descText1.setText(StringIds.guideCallFirstDesc);

			titleText2.setText(StringIds.guideNumberSecondTitle);
			iconImage2.setBackgroundResource(DrawableIds.guideNumberSecondIcon);
			descText2.setText(GdprUtils.getThirdValue(activity));

			titleText3.setText(StringIds.guideThirdTitle);
			actionButton3.setText(StringIds.guideThirdAction);

		} else if (activity instanceof FriendActivity) {
			titleText1.setText(StringIds.guideNumberFirstTitle);
			iconImage1.setBackgroundResource(DrawableIds.guideNumberFirstIcon);
			descText1.setText(StringIds.guideNumberFirstDesc);

			titleText2.setText(StringIds.guideNumberSecondTitle);
			iconImage2.setBackgroundResource(DrawableIds.guideNumberSecondIcon);
			descText2.setText(GdprUtils.getThirdValue(activity));

			titleText3.setText(StringIds.guideThirdTitle);
			actionButton3.setText(StringIds.guideThirdAction);

		} else if (activity instanceof SafeboxActivity) {
			// The vault guide uses one title for both of its first two pages and its own action
			// label on the third.
			titleText1.setText(StringIds.guideVaultTitle);
			iconImage1.setBackgroundResource(DrawableIds.guideVaultFirstIcon);
			descText1.setText(StringIds.guideVaultFirstDesc);

			titleText2.setText(StringIds.guideVaultTitle);
			iconImage2.setBackgroundResource(DrawableIds.guideVaultSecondIcon);
			descText2.setText(StringIds.guideVaultSecondDesc);

			titleText3.setText(StringIds.guideThirdTitle);
			actionButton3.setText(StringIds.guideVaultThirdAction);

		} else if (activity instanceof GuidePageTelviVexNewActivity) {
			titleText1.setText(StringIds.guideNumberFirstTitle);
			iconImage1.setBackgroundResource(DrawableIds.guideNumberFirstIcon);
			descText1.setText(StringIds.guideNumberFirstDesc);
			closeButton1.setVisibility(View.VISIBLE);

			titleText2.setText(StringIds.guideNumberSecondTitle);
			iconImage2.setBackgroundResource(DrawableIds.guideNumberSecondIcon);
			descText2.setText(GdprUtils.getThirdValue(activity));
			closeButton2.setVisibility(View.VISIBLE);

			titleText3.setText(StringIds.guideThirdTitle);
			actionButton3.setText(StringIds.guideThirdAction);
			closeButton3.setVisibility(View.VISIBLE);

		}
	}
}
