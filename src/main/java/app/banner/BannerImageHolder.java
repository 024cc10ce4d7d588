/*
 * Wraps a banner page view in a RecyclerView holder, exposing it cast to an ImageView.
 */
package app.banner;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

public class BannerImageHolder extends RecyclerView.ViewHolder {
    public ImageView imageView;

    public BannerImageHolder(View view) {
        super(view);
        imageView = (ImageView) view;
    }
}
