/*
 * Binds pages the same way as the code-built image adapter. The difference is that each page view
 * is built by BannerUtils.getView from a layout resource and cast to ImageView.
 */
package app.banner;

import android.view.ViewGroup;
import android.widget.ImageView;

import com.youth.banner.adapter.BannerAdapter;
import com.youth.banner.util.BannerUtils;

import java.util.List;

import app.resources.ResourceIdsGroupG;

public class ResourceBannerAdapter extends BannerAdapter<BannerItem, BannerImageHolder> {

    public ResourceBannerAdapter(List data) {
        super(data);
    }

    public void bindImage(BannerImageHolder holder, BannerItem data, int position, int size) {
        holder.imageView.setImageResource(data.imageRes);
    }

    @Override
    public BannerImageHolder onCreateHolder(ViewGroup parent, int viewType) {
        // The root of that layout must be an ImageView, or this cast throws ClassCastException
        // when the carousel asks for a page.
        ImageView imageView = (ImageView) BannerUtils.getView(parent, ResourceIdsGroupG.bannerImage);
        return new BannerImageHolder(imageView);
    }

    @Override
    public void onBindView(BannerImageHolder holder, BannerItem data, int position, int size) {
        bindImage(holder, data, position, size);
    }
}
