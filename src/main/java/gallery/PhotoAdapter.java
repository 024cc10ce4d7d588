package gallery;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import photo.PhotoItem;

/**
 * The strip of the latest gallery pictures: a tap picks or drops a picture, five at most, and the
 * handler is told the count (message 1, arg1) after each change.
 */
public class PhotoAdapter extends BaseAdapter {

    private static final int MAX_SELECTED = 5;

    public int selectedCount;

    private final Context context;
    private final ArrayList<String> selectedPaths = new ArrayList<String>();
    private List photos = new ArrayList();
    private Handler handler;
    private int itemLayout;

    public PhotoAdapter(Context context) {
        this.context = context;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setPhotos(List photos) {
        this.photos = photos == null ? new ArrayList() : photos;
    }

    public void setItemLayout(int layoutResId) {
        this.itemLayout = layoutResId;
    }

    public ArrayList<String> getSelectedPaths() {
        return selectedPaths;
    }

    @Override
    public int getCount() {
        return photos.size();
    }

    @Override
    public Object getItem(int position) {
        return photos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return ((PhotoItem) photos.get(position)).getImageId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = itemLayout != 0 ? LayoutInflater.from(context).inflate(itemLayout, parent, false) : new ImageView(context);
        }
        final PhotoItem item = (PhotoItem) photos.get(position);
        ImageView thumb = find(view, ImageView.class);
        if (thumb != null) {
            thumb.setImageBitmap(MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(),
                    item.getImageId(), MediaStore.Images.Thumbnails.MINI_KIND, null));
        }
        final CompoundButton check = find(view, CompoundButton.class);
        if (check != null) {
            check.setChecked(selectedPaths.contains(item.getImagePath()));
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle(item.getImagePath());
                if (check != null) {
                    check.setChecked(selectedPaths.contains(item.getImagePath()));
                }
            }
        });
        return view;
    }

    private void toggle(String path) {
        if (selectedPaths.contains(path)) {
            selectedPaths.remove(path);
        } else if (selectedPaths.size() < MAX_SELECTED) {
            selectedPaths.add(path);
        }
        selectedCount = selectedPaths.size();
        if (handler != null) {
            Message msg = handler.obtainMessage(1);
            msg.arg1 = selectedCount;
            handler.sendMessage(msg);
        }
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
