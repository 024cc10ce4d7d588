/*
 * Feeds BannerItem pages to a banner carousel. Each page is created in code as a full-size
 * ImageView, and the item's drawable resource is shown in it.
 */
package app.banner;

import android.view.ViewGroup;
import android.widget.ImageView;

import com.youth.banner.adapter.BannerAdapter;

import java.util.List;

public class ImageBannerAdapter extends BannerAdapter<BannerItem, BannerImageHolder> {

    public ImageBannerAdapter(List data) {
        super(data);
    }

    public void bindImage(BannerImageHolder holder, BannerItem data, int position, int size) {
        // imageRes is an Integer that is unboxed here, so every item bound must carry a non-null
        // resource id or this call throws NullPointerException.
        holder.imageView.setImageResource(data.imageRes);
    }

    @Override
    public BannerImageHolder onCreateHolder(ViewGroup parent, int viewType) {
        ImageView imageView = new ImageView(parent.getContext());
        imageView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
        );
        return new BannerImageHolder(imageView);
    }

    @Override
    public void onBindView(BannerImageHolder holder, BannerItem data, int position, int size) {
        bindImage(holder, data, position, size);
    }
}
