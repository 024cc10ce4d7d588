/*
 * Banner carousel adapter for the com.youth.banner library. onCreateHolder inflates one page
 * layout per holder, and onBindView passes each BannerItem to bindItem, which sets the holder's
 * image resource, title and subtitle.
 */
package ui.banner;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.youth.banner.adapter.BannerAdapter;

import slides.BannerHolder;
import slides.BannerItem;

import java.util.List;

import app.resources.ResourceIdsGroupG;

public class BannerImageAdapter extends BannerAdapter<BannerItem, BannerHolder> {
    public BannerImageAdapter(List<BannerItem> items) {
        super(items);
    }

    @Override
    public BannerHolder onCreateHolder(ViewGroup viewGroup, int index) {
        // attachToRoot is false, so the parent supplies layout parameters while the banner adds
        // the view itself.
        View view = LayoutInflater.from(viewGroup.getContext())
                                  .inflate(ResourceIdsGroupG.resourceIdLowerS2, viewGroup, false);

        return new BannerHolder(view, viewGroup.getContext());
    }

    @Override
    public void onBindView(BannerHolder holder, BannerItem item, int index, int count) {
        bindItem(holder, item, index, count);
    }

    public void bindItem(BannerHolder holder, BannerItem item, int index, int count) {
        holder.imageView.setImageResource(item.imageResId);
        holder.titleView.setText(item.title);
        holder.subtitleView.setText(item.subtitle);
    }
}
