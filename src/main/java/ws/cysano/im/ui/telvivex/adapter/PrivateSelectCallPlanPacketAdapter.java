/*
 * Binds a list of call-plan products to rows of an Android list view. getView reuses recycled row
 * views, keeping their four text views in a ViewHolder tag, then initItemData fills them from the
 * product at that row position. The enInput flag, set in the constructor or by setEnInput, chooses
 * the currency symbol shown before each price.
 */
package ws.cysano.im.ui.telvivex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Vector;

import ws.cysano.im.JucoreAdp.Types.DataStructs.VirtualProduct;
import ws.cysano.im.R;

public class PrivateSelectCallPlanPacketAdapter extends BaseAdapter {
	private Vector<VirtualProduct> productList = new Vector<VirtualProduct>();
	private boolean enInput;

	public void setEnInput(boolean enInput) {
		this.enInput = enInput;
		// Redraws the visible rows so their prices pick up the new currency symbol.
		notifyDataSetChanged();
	}

	private Context context;

	public PrivateSelectCallPlanPacketAdapter(Boolean enInput,
			Vector<VirtualProduct> productsFromServer, Context context) {
		// Keeps the caller's vector itself, so later changes to it show up in the count and the
		// rows.
		this.productList = productsFromServer;
		this.context = context;
		this.enInput = enInput;
	}

	@Override
	public int getCount() {
		return this.productList.size();
	}

	@Override
	public Object getItem(int position) {

		return this.productList.get(position);
	}

	@Override
	public long getItemId(int position) {

		// The position doubles as the id, so an id does not stay with a product if the list is
		// reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder = null;

		// A new row is inflated and its views are looked up once; a recycled row carries its
		// ViewHolder in its tag, which skips the lookups.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.callplan_packet_child_item, null);
			viewHolder.mName_TextView = (TextView) convertView
					.findViewById(R.id.tv_callplan_time_show);
			viewHolder.mBestNotice_TextView = (TextView) convertView
					.findViewById(R.id.tv_best_callplan_notice);
			viewHolder.mPrice_TextView = (TextView) convertView
					.findViewById(R.id.tv_callplan_price);
			viewHolder.mPackageDetail_TextView = (TextView) convertView
					.findViewById(R.id.tv_callplan_package_detail);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		initItemData(position, convertView, viewHolder);
		return convertView;
	}

	private void initItemData(int position, View convertView,
			ViewHolder viewHolder) {

		VirtualProduct product = productList.get(position);

		viewHolder.mName_TextView.setText(product.name);

		// A negative text count marks a package shown with the "best" notice
		if (product.texts < 0) {
			viewHolder.mBestNotice_TextView.setVisibility(View.VISIBLE);
			viewHolder.mPackageDetail_TextView.setText(context.getResources()
					.getString(R.string.private_best_notice_desc_package,
							product.minutes));
		} else {
			// INVISIBLE keeps the notice's space, so a recycled row that showed the notice keeps
			// its height but hides the notice.
			viewHolder.mBestNotice_TextView.setVisibility(View.INVISIBLE);
			viewHolder.mPackageDetail_TextView.setText(context
					.getResources().getString(
							R.string.private_nomal_desc_package,
							product.minutes, product.texts));
		}

		// True puts "$" before the price and false puts "¥"; the price is appended as it is.
		if (enInput) {
			viewHolder.mPrice_TextView.setText("$" + product.price);
		} else {
			viewHolder.mPrice_TextView.setText("¥" + product.price);
		}
	}

	class ViewHolder {
		TextView mName_TextView;
		TextView mBestNotice_TextView;
		TextView mPrice_TextView;
		TextView mPackageDetail_TextView;
	}
}
