package slides;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The views of one banner page: its picture, then its title and subtitle, in the order the page
 * layout holds them.
 */
public class BannerHolder extends RecyclerView.ViewHolder {

    public ImageView imageView;
    public TextView titleView;
    public TextView subtitleView;

    public BannerHolder(View view, Context context) {
        super(view);
        collect(view);
        if (titleView == null) {
            titleView = new TextView(context);
        }
        if (subtitleView == null) {
            subtitleView = new TextView(context);
        }
        if (imageView == null) {
            imageView = new ImageView(context);
        }
    }

    private void collect(View view) {
        if (view instanceof ImageView && imageView == null) {
            imageView = (ImageView) view;
        } else if (view instanceof TextView) {
            if (titleView == null) {
                titleView = (TextView) view;
            } else if (subtitleView == null) {
                subtitleView = (TextView) view;
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i));
            }
        }
    }
}
