/*
 * Binds Callplan records held in a Vector to rows of the phone_list_item layout for a list built
 * on ItemAdapter. setItems swaps in a copy of the data and notifies the list. For each row, the
 * inner CallplanHolder looks up its child views, fills in the number and the remaining usage, and
 * then applyEmptyStyle recolors the row and replaces its status and button text. The shared
 * clickListener goes on the row and on the button, each tagged with its Callplan under the view's
 * own id so the listener can read the record back.
 */
package app.phone.list;

import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Vector;

import app.util.StringHelper;
import app.dialog2.ItemAdapter;
import app.resources.ColorRes;
import app.resources.ResourceIds;
import resources.ViewIdRes;
import resources.StringRes;
import resources.LayoutRes;
import app.fenmenix.text.CallingPlans;
import app.fenmenix.text.PackageGroupManager;
import app.product.PaySubsHelper;
import phone.number.PhoneNumberFormatUtil;

import ws.cysano.im.JucoreAdp.Types.DataStructs.Callplan;

public class CallplanAdapter extends ItemAdapter {
    public View.OnClickListener clickListener;
    public Context context;
    public Paint paint;
    /**
     * Raw Vector that is expected to hold only Callplan objects; getItem casts each element, so
     * any other type throws ClassCastException when its row is bound.
     */
    public Vector items = new Vector();
    public final String emptyText = "- - - - - - ";

    public CallplanAdapter(Context context) {
        super(context, LayoutRes.phone_list_item);
        this.context = context;
        this.paint = new Paint();
    }

    @Override
    public ItemAdapter.ViewHolder createViewHolder(View view) {
        return new CallplanAdapter.CallplanHolder(view);
    }

    /**
     * Vector.get throws ArrayIndexOutOfBoundsException for an index outside 0..getCount()-1, so
     * the list must not ask for rows past the current size.
     */
    @Override
    public Callplan getItem(int i) {
        return (Callplan) items.get(i);
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * The adapter keeps its own copy of the caller's vector. The copy is taken before clear() runs
     * on the old vector, so passing the vector already held keeps its items.
     */
    public void setItems(Vector items) {
        Vector copy = new Vector(items);
        this.items.clear();
        this.items = copy;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    /**
     * Builds a new CallplanHolder over the given row view to reach its children, so it works on
     * any view inflated from phone_list_item. bindView calls it last, so its status text, button
     * text and colors replace whatever the earlier steps set. Clearing the compound drawables
     * removes any icon left on a reused button view.
     */
    public final void applyEmptyStyle(View view) {
        CallplanAdapter.CallplanHolder holder = new CallplanHolder(view);

        holder.numberView.setTextColor(this.context.getResources().getColor(ColorRes.empty_item_text));
        holder.statusView.setTextColor(this.context.getResources().getColor(ColorRes.empty_item_text));
        holder.statusView.setBackground(this.context.getResources().getDrawable(ResourceIds.status_bg_empty));
        holder.statusView.setText(this.context.getString(StringRes.status_empty));
        holder.detailLayout.setBackground(this.context.getResources().getDrawable(ResourceIds.detail_bg_empty));
        holder.buttonView.setTextColor(this.context.getResources().getColor(ColorRes.dimmed_text));
        holder.buttonView.setText(this.context.getString(StringRes.button_empty));
        holder.buttonView.setCompoundDrawables(null, null, null, null);
    }

    /**
     * Inner class, so bindView can reach the outer adapter's items, context and clickListener
     * through CallplanAdapter.this.
     */
    public class CallplanHolder extends ItemAdapter.ViewHolder {
        public RelativeLayout rowLayout;
        public RelativeLayout detailLayout;
        public RelativeLayout badgeLayout;
        public RelativeLayout footerLayout;
        public TextView numberView;
        public TextView titleView;
        public TextView statusView;
        public TextView usageView;
        public TextView buttonView;
        public TextView extraView;
        public ImageView iconView;
        public ImageView warningIcon;
        public ImageView chevronIcon;
        public ImageView arrowView;

        public CallplanHolder(View view) {
            super(view);
            this.titleView = (TextView) view.findViewById(ViewIdRes.item_title);
            this.numberView = (TextView) view.findViewById(ViewIdRes.item_number);
            this.statusView = (TextView) view.findViewById(ViewIdRes.item_status);
            this.usageView = (TextView) view.findViewById(ViewIdRes.item_usage);
            this.buttonView = (TextView) view.findViewById(ViewIdRes.item_button);
            this.iconView = (ImageView) view.findViewById(ViewIdRes.item_icon);
            this.rowLayout = (RelativeLayout) view.findViewById(ViewIdRes.item_row);
            this.detailLayout = (RelativeLayout) view.findViewById(ViewIdRes.item_detail);
            this.badgeLayout = (RelativeLayout) view.findViewById(ViewIdRes.item_badge);
            this.arrowView = (ImageView) view.findViewById(ViewIdRes.item_arrow);
            this.footerLayout = (RelativeLayout) view.findViewById(ViewIdRes.item_footer);
            this.extraView = (TextView) view.findViewById(ViewIdRes.item_expiry);
            this.warningIcon = (ImageView) view.findViewById(ViewIdRes.item_warning);
            this.chevronIcon = (ImageView) view.findViewById(ViewIdRes.item_chevron);
        }

        @Override
        public void bindView(int index, View convertView, ViewGroup parent) {
            Callplan item = CallplanAdapter.this.getItem(index);

            // The background is reset on every bind because row views are reused, and a recycled
            // row may still carry another item's look.
            this.rowLayout.setBackgroundResource(ColorRes.item_background);
            // The key is the row's own view id, so a listener can fetch the Callplan with
            // getTag(view.getId()).
            this.rowLayout.setTag(this.rowLayout.getId(), item);
            this.rowLayout.setOnClickListener(CallplanAdapter.this.clickListener);

            this.warningIcon.setVisibility(View.GONE);
            this.titleView.setVisibility(View.VISIBLE);
            this.titleView.setText(CallplanAdapter.this.context.getString(StringRes.plan_title));
            // An empty or null number leaves the text blank rather than passing it to the
            // formatter.
            if(!StringHelper.isEmpty(item.phoneNum)) {
                this.numberView.setText(PhoneNumberFormatUtil.formatInternational(item.phoneNum));
            }
            else {
                this.numberView.setText("");
            }

            // A record with status 99 hides the whole row and skips the usage and style steps.
            // Because views are reused, the setVisibility(VISIBLE) below is needed to show again a
            // row that was hidden for an earlier item.
            if (item.status == 99) {
                convertView.setVisibility(View.GONE);
                return;
            }

            convertView.setVisibility(View.VISIBLE);

            // Remaining counts are the allowance minus incoming and outgoing use. For example,
            // maxTotalMinutes 100 with 20 in and 30 out gives mins 50. No lower bound is applied,
            // so overuse gives a negative number.
            int mins = item.maxTotalMinutes - item.usedMinutesIn - item.usedMinutesOut;
            int msgs = item.maxTotalTexts - item.usedTextsIn - item.usedTextsOut;

            try {
                // These products show minutes only. A null productId throws here, and the catch
                // then clears usageView.
                boolean unlimitedText = PaySubsHelper.isCallplan11Product(item.productId)
                     || item.productId.equals("CM_AND_NEWCALLINGPLAN_01")
                     || PaySubsHelper.isCallplan11Prefix(item.productId)
                     || (PaySubsHelper.isArGroupPrefix(item.productId) && item.maxTotalTexts == -1);
                // Minute-only plans show only mins. Plans matched by neither the minute-only test
                // nor the callplan-19 tests show texts and minutes, and the callplan-19 plans fall
                // through to the group format.
                if (unlimitedText) {
                    String usageText = CallplanAdapter.this.context.getString(StringRes.minutes_usage_format, mins);
                    this.usageView.setText(usageText);
                } else if (!PaySubsHelper.isCallplan19Product(item.productId)
                         && !PaySubsHelper.isCallplan19Prefix(item.productId)) {
                    // Plans that CallingPlans recognises have both counts formatted by
                    // toHundredsString. Other plans show the raw integers.
                    if (CallingPlans.isAnyPlanOrGroup(item.productId)) {
                        String usageText = CallplanAdapter.this.context.getString(StringRes.usage_hundreds_format,
                                CallingPlans.toHundredsString(msgs), CallingPlans.toHundredsString(mins));
                        this.usageView.setText(usageText);
                    } else {
                        String usageText = CallplanAdapter.this.context.getString(StringRes.usage_format,
                                String.valueOf(msgs), String.valueOf(mins));
                        this.usageView.setText(usageText);
                    }
                } else {
                    // The group name comes from PackageGroupManager's loaded group. If that group
                    // is null, the resulting NullPointerException is caught below and the usage
                    // text is cleared.
                    String usageText = CallplanAdapter.this.context.getString(StringRes.group_usage_format,
                            PackageGroupManager.getInstance().loadGroup().name, String.valueOf(mins));
                    this.usageView.setText(usageText);
                }
            } catch (Exception e) {
                e.printStackTrace();
                this.usageView.setText("");
            }

            // Runs after the usage text, so this call restyles the row without touching usageView.
            // The button is tagged after the style is applied, and like the row it uses its own id
            // as the key.
            CallplanAdapter.this.applyEmptyStyle(convertView);
            this.buttonView.setTag(this.buttonView.getId(), item);
            this.buttonView.setOnClickListener(CallplanAdapter.this.clickListener);
        }
    }
}
