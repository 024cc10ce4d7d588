/*
 * Shows phone numbers as rows that summarize each number's remaining calls, texts and days, plus a
 * separate SIM row variant. setItemsWithQuery copies new items into the adapter's own list, stores
 * a query mode and triggers a refresh. NumberHolder.bindView reads the item at its position
 * together with the query mode, then picks one of three outcomes: a SIM row, a hidden row for a
 * number without a positive expiry, or a full row whose count text, status text and layouts depend
 * on the plan code. Clicks on the row and on the call button both go to one shared clickListener,
 * which can identify the number from the item stored as a tag under each view's own id.
 */
package app.phone.list;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.fenmenix.text.CallingPlans;
import app.fenmenix.text.PackageGroupManager;
import app.dialog2.ItemAdapter;
import app.product.PaySubsHelper;
import app.resources.ColorRes;
import resources.LayoutIds;
import app.resources.ResourceIds;
import resources.StringIds;
import resources.ViewIds;
import app.util.DateUtil;
import app.util.StringHelper;

import ws.cysano.im.telvivex.bean.PhoneBean;

public class NumberListAdapter
extends ItemAdapter {
    /**
     * Shared by row clicks and call button clicks and read during bind, so it must be set before
     * rows are bound.
     */
    public View.OnClickListener clickListener;
    public Context adapterContext;
    public List<PhoneBean> items = new ArrayList<>();
    /**
     * Query mode that bindView compares with "query_text" and "query_min". It starts as "" and
     * must not be null, because bindView calls equals on it.
     */
    public String query;

    public NumberListAdapter(Context context) {
        super(context, LayoutIds.numberListItem);
        this.adapterContext = context;
        this.query = "";
    }


    /**
     * Each of the three layout helpers wraps the row in a fresh NumberHolder to look up its views,
     * then sets visibility. This one shows the primary layout with the count hidden;
     * showPrimaryLayout shows the primary layout with the count; showSecondaryLayout shows the
     * secondary layout with the count.
     */
    public final void hideSecondaryLayout(View view) {
        NumberHolder holder = new NumberHolder(view);
        holder.primaryLayout.setVisibility(View.VISIBLE);
        holder.secondaryLayout.setVisibility(View.GONE);
        holder.countView.setVisibility(View.GONE);
    }

    private void showPrimaryLayout(View view) {
        NumberHolder holder = new NumberHolder(view);
        holder.primaryLayout.setVisibility(View.VISIBLE);
        holder.secondaryLayout.setVisibility(View.GONE);
        holder.countView.setVisibility(View.VISIBLE);
    }

    public final void showSecondaryLayout(View view) {
        NumberHolder holder = new NumberHolder(view);
        holder.primaryLayout.setVisibility(View.GONE);
        holder.secondaryLayout.setVisibility(View.VISIBLE);
        holder.countView.setVisibility(View.VISIBLE);
    }

    @Override
    public ViewHolder createViewHolder(View view) {
        return new NumberHolder(view);
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public PhoneBean getItem(int position) {
        return this.items.get(position);
    }

    public void setClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * Copies the given items into the list the adapter already owns, so later changes to newItems
     * do not reach the adapter. It then stores the query and notifies observers so the rows
     * rebind.
     */
    public void setItemsWithQuery(List<PhoneBean> newItems, String query) {
        this.items.clear();
        this.items.addAll(newItems);
        this.query = query;
        this.notifyDataSetChanged();
    }



    public class NumberHolder extends ViewHolder {
        public TextView countView;
        public TextView callButton;
        public ImageView iconView;
        public TextView nameView;
        public TextView numberView;
        public TextView queryBackgroundView;
        public RelativeLayout primaryLayout;
        public RelativeLayout secondaryLayout;
        public TextView secondaryText;
        public TextView statusView;
        public RelativeLayout topLayout;
        public ImageView badgeView;

        public NumberHolder(View view) {
            super(view);
            this.nameView = (TextView) view.findViewById(ViewIds.listNameText);
            this.numberView = (TextView) view.findViewById(ViewIds.listNumberText);
            this.statusView = (TextView) view.findViewById(ViewIds.statusText);
            this.countView = (TextView) view.findViewById(ViewIds.countText);
            this.callButton = (TextView) view.findViewById(ViewIds.actionText);
            this.iconView = (ImageView) view.findViewById(ViewIds.listIcon);
            this.topLayout = (RelativeLayout) view.findViewById(ViewIds.rowLayout);
            this.primaryLayout = (RelativeLayout) view.findViewById(ViewIds.primaryLayout);
            this.queryBackgroundView = (TextView) view.findViewById(ViewIds.queryBackground);
            this.secondaryLayout = (RelativeLayout) view.findViewById(ViewIds.secondaryLayout);
            this.secondaryText = (TextView) view.findViewById(ViewIds.secondaryText);
            this.badgeView = (ImageView) view.findViewById(ViewIds.badgeIcon);
        }

        @Override
        public void bindView(int position, View view, ViewGroup parent) {
            // Whether the call button stays visible once the row is bound.
            boolean showCallButton = false;
            PhoneBean item = NumberListAdapter.this.getItem(position);
            // Storing the item under the view's own id lets clickListener work out which number
            // was tapped; for state 0 the call button gets the same tag below.
            this.topLayout.setTag(this.topLayout.getId(),
                    item);
            this.topLayout.setOnClickListener(NumberListAdapter.this.clickListener);
            if(StringHelper.isEmpty(item.displayName)) {
                this.nameView.setVisibility(View.GONE);
            }
            else {
                this.nameView.setVisibility(View.VISIBLE);
                this.nameView.setText(item.displayName);
            }
            // Rows without a positive expiry are hidden further down, so a reused row is made
            // visible again first.
            view.setVisibility(View.VISIBLE);
            this.numberView.setVisibility(View.VISIBLE);
            if(!StringHelper.isEmpty(item.phoneNumber)) {
                if(item.isInternational()) {
                    this.numberView.setText(item.getInternationalNumber());
                } else {
                    this.numberView.setText(item.formatNationalNumber());
                }
            }
            else {
                this.numberView.setText("");
            }

            // Every filter string other than "is_show_sim", including an empty one, takes the
            // number path; "is_show_sim" takes the SIM row path near the end.
            if(StringHelper.isEmpty(item.filterString) || !item.filterString.equals("is_show_sim")) {
                // Provisional only: the last steps of the method set the call button's visibility
                // from showCallButton.
                this.callButton.setVisibility(View.VISIBLE);
                long expireTime = (long) item.expireTime;
                if(expireTime > 0) {
                    int subscriptionType = item.subscriptionType;
                    int retentionDays = item.retentionDays;
                    try {
                        // && binds tighter than ||, so the sortOrder of -1 is required only in the
                        // isArGroupPrefix case. Call-plan-11 products and
                        // "CM_AND_NEWCALLINGPLAN_01" match whatever their sortOrder.
                        if(PaySubsHelper.isCallplan11Product(item.planCode) || item.planCode.equals("CM_AND_NEWCALLINGPLAN_01")
                                || PaySubsHelper.isArGroupPrefix(item.planCode) && item.sortOrder == -1) {
                            String text = NumberListAdapter.this.adapterContext.getString(StringIds.callMinutesLeft, new Object[]{String.valueOf(subscriptionType)});
                            SpannableStringBuilder builder = new SpannableStringBuilder(text);
                            // Highlights the first occurrence of the count, one character for
                            // counts up to 9 and two for 10. If the number is not in the text,
                            // start is -1 and setSpan throws into the catch below.
                            if(subscriptionType <= 10) {
                                int start = text.indexOf(String.valueOf(subscriptionType));
                                int length = subscriptionType == 10 ? 2 : 1;
                                builder.setSpan(new ForegroundColorSpan(Color.RED), start, start + length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                            }

                            this.countView.setText(builder);
                        }
                        else if(PaySubsHelper.isCallplan16To18(item.planCode) || PaySubsHelper.isCallplan19Prefix(item.planCode)
                                || PaySubsHelper.isSpecialPlan(item.sortOrder, item.planCode)) {
                            Object[] args = new Object[2];
                            // The group name comes from the group PackageGroupManager loads; only
                            // the minute count is shown beside it, with no highlight.
                            args[0] = PackageGroupManager.getInstance().loadGroup().name;
                            args[1] = String.valueOf(subscriptionType);
                            String text = NumberListAdapter.this.adapterContext.getString(StringIds.groupMinutesLeft, args);
                            this.countView.setText(text);
                        }
                        else if(CallingPlans.isAnyPlanOrGroup(item.planCode)) {
                            // Both counts pass through CallingPlans.toHundredsString, texts first
                            // and minutes second, with no highlight.
                            this.countView.setText(NumberListAdapter.this.adapterContext.getString(StringIds.usageSummary,
                                    CallingPlans.toHundredsString(retentionDays), CallingPlans.toHundredsString(subscriptionType)));
                        }
                        else {
                            // Formatted with the texts count (retentionDays) first and the minutes
                            // count (subscriptionType) second.
                            String text = NumberListAdapter.this.adapterContext.getString(StringIds.textsAndMinutesLeft, new Object[]{String.valueOf(retentionDays), String.valueOf(subscriptionType)});
                            SpannableStringBuilder builder = new SpannableStringBuilder(text);
                            // Highlight counts of ten or less in red, right before their unit label.
                            if(subscriptionType <= 10) {
                                // Example: if the minutes label starts at index 14, end is 13, so
                                // a count of 7 colours index 12 and a count of 10 colours indexes
                                // 11 to 12. If the label is missing, end is -2 and the guard skips
                                // the span.
                                int end = text.indexOf(NumberListAdapter.this.adapterContext.getString(StringIds.minutesUnit)) - 1;
                                int offset = subscriptionType == 10 ? 2 : 1;
                                if(end - offset >= 0) {
                                    builder.setSpan(new ForegroundColorSpan(Color.RED), end - offset, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                                }
                                // A low count shows the call button even when the span was
                                // skipped.
                                showCallButton = true;
                            }

                            // The texts count follows the same rule, located by its own unit
                            // label.
                            if(retentionDays <= 10) {
                                int end = text.indexOf(NumberListAdapter.this.adapterContext.getString(StringIds.textsUnit)) - 1;
                                int offset = retentionDays == 10 ? 2 : 1;
                                if(end - offset >= 0) {
                                    builder.setSpan(new ForegroundColorSpan(Color.RED), end - offset, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                                }
                                showCallButton = true;
                            }

                            this.countView.setText(builder);
                        }
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                    }

                    if(PaySubsHelper.isArGroupPrefix(item.planCode)) {
                        this.statusView.setText(PaySubsHelper.getPrivateNumDescription(item, NumberListAdapter.this.adapterContext));
                    }
                    else {
                        // This part is outside the try. The day count comes from
                        // DateUtil.msToDays, and when it is three or less the first character
                        // where that number appears is coloured red. Example: a count of 2 colours
                        // the "2".
                        int days = DateUtil.msToDays(expireTime);
                        String text = NumberListAdapter.this.adapterContext.getString(StringIds.daysLeft, new Object[]{days});
                        if(days <= 3) {
                            SpannableStringBuilder builder = new SpannableStringBuilder(text);
                            int start = text.indexOf(String.valueOf(days));
                            builder.setSpan(new ForegroundColorSpan(Color.RED), start, start + 1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                            this.statusView.setText(builder);
                            // A short day count shows the call button unless PaySubsHelper reports
                            // that a purchase sync is needed.
                            if(!PaySubsHelper.isPurchaseSyncNeeded(item.sortOrder, item.planCode)) {
                                showCallButton = true;
                            }
                        }
                        else {
                            this.statusView.setText(text);
                        }
                    }

                    // Only state 0 sets the icon, the call button's tag and listener, the status
                    // colour and the layout choice; for any other state these views keep what they
                    // already had.
                    if(item.state == 0) {
                        if(item.primaryFlag) {
                            this.iconView.setVisibility(View.VISIBLE);
                            this.iconView.setImageResource(ResourceIds.iconActivePrimary);
                        }
                        else {
                            this.iconView.setVisibility(View.GONE);
                        }

                        this.callButton.setVisibility(View.VISIBLE);
                        this.callButton.setTag(this.callButton.getId(), item);
                        this.callButton.setOnClickListener(NumberListAdapter.this.clickListener);
                        this.statusView.setTextColor(NumberListAdapter.this.adapterContext.getResources().getColor(ColorRes.statusText));
                        // Suspended numbers get the secondary layout and no query background.
                        // Otherwise the background follows the query mode, and any other mode
                        // leaves it unchanged.
                        if(item.suspendFlag) {
                            NumberListAdapter.this.showSecondaryLayout(view);
                        }
                        else {
                            NumberListAdapter.this.showPrimaryLayout(view);
                            if(NumberListAdapter.this.query.equals("query_text")) {
                                this.queryBackgroundView.setBackgroundResource(ResourceIds.queryTextBackground);
                            }
                            else if(NumberListAdapter.this.query.equals("query_min")) {
                                this.queryBackgroundView.setBackgroundResource(ResourceIds.queryMinBackground);
                            }
                        }

                    }
                }
                else {
                    // A number whose expiry is zero or negative collapses its whole row, and
                    // nothing else on it is changed.
                    view.setVisibility(View.GONE);
                }
            }
            else {
                // The SIM row gets the primary layout without the count, no call listener and the
                // SIM icon. Its number line shows only when a name is present.
                NumberListAdapter.this.hideSecondaryLayout(view);
                this.callButton.setOnClickListener(null);
                this.iconView.setImageResource(ResourceIds.iconSim);
                if(!StringHelper.isEmpty(item.displayName)) {
                    this.numberView.setVisibility(View.VISIBLE);
                }
                else {
                    this.numberView.setVisibility(View.GONE);
                }

                if(NumberListAdapter.this.query.equals("query_text")) {
                    this.queryBackgroundView.setBackgroundResource(ResourceIds.queryTextBackground);
                }

                this.callButton.setVisibility(View.GONE);
            }

            // This line decides the call button on every path. The button is visible only if a low
            // minutes or texts count or a short day count set showCallButton, so the SIM row
            // always ends with it hidden.
            this.callButton.setVisibility(showCallButton ? View.VISIBLE : View.GONE);
            // The query background view ends hidden on every bind, after its background was chosen
            // above.
            this.queryBackgroundView.setVisibility(View.GONE);
            // Only the last row hides its badge; other rows keep the badge visibility from their
            // layout or from an earlier bind.
            if(position == NumberListAdapter.this.getCount() - 1) {
                this.badgeView.setVisibility(View.GONE);
            }
        }
    }

}
