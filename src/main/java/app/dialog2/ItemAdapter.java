/*
 * Base list adapter that inflates one layout per row and keeps a ViewHolder in each row view's
 * tag, so recycled rows are rebound instead of re-inflated; subclasses supply the holder and the
 * item data.
 */
package app.dialog2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public abstract class ItemAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private int layoutResId;
	protected Context context;

	public ItemAdapter(Context context, int layoutResId) {
		super();
		inflater = LayoutInflater.from(context);
		this.layoutResId = layoutResId;
		this.context = context;
	}

	@Override
	public long getItemId(int i) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public final View getView(int index, View convertView, ViewGroup viewGroup) {
		ViewHolder holder;
		if (convertView == null) {
			// The row is inflated without a parent, and the new holder's constructor stores itself
			// in the view's tag, which the else branch reads back for recycled views.
			convertView = inflater.inflate(layoutResId, null);
			holder = createViewHolder(convertView);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.bindView(index,convertView, viewGroup);
		return convertView;
	}

	public abstract ViewHolder createViewHolder(View convertView);

	public abstract class ViewHolder {
		public ViewHolder(View convertView) {
			convertView.setTag(this);
		}

		public abstract void bindView(int index,View convertView,
				ViewGroup viewGroup);
	}
}
