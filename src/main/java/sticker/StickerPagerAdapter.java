/*
 * Pages a fixed list of prebuilt views. instantiateItem adds the view at the given position to the
 * pager and returns that view as the page key, so isViewFromObject is a plain identity check and
 * destroyItem removes that same view.
 */
package sticker;

import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

public class StickerPagerAdapter extends PagerAdapter {

    public List pageViews;

    public StickerPagerAdapter(List pageViews) {
        this.pageViews = pageViews;
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);

    }

    @Override
    public int getCount() {
        return pageViews.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // Keeps the default, which reports every page as unchanged, so notifyDataSetChanged alone
        // leaves existing pages in place.
        return super.getItemPosition(object);
    }

    @Override
    public Object instantiateItem(View container, int position) {
        ((ViewPager) container).addView((View) pageViews.get(position));
        return pageViews.get(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

}
