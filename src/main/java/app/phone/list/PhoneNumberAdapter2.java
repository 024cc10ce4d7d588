/*
 * Binds phone numbers into rows showing a name, a number, an expiry line and a status icon chosen
 * from each number's state. setItems adopts the caller's list and notifies observers. For each
 * row, bindView first resets the background, expiry visibility, name colour and number drawable,
 * then fills in the generic name, number and expiry text. A switch on state then overrides the
 * name text, icon and expiry visibility. Because the reset comes first, those reset views never
 * carry over what a reused row showed before.
 */
package app.phone.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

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

public class PhoneNumberAdapter2
extends ItemAdapter {
    public Context adapterContext;
    public List<PhoneBean> items = new ArrayList<>();

    public PhoneNumberAdapter2(Context context) {
        super(context, LayoutIds.phoneNumberItem);
        this.adapterContext = context;
    }

    @Override
    public ViewHolder createViewHolder(View view) {
        return new PhoneNumberHolder(view);
    }

    @Override
    public PhoneBean getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    /**
     * Keeps newItems by reference instead of copying it. When the new list differs from the
     * current one, the current list is cleared first; after the first call that is the caller's
     * earlier list, which gets emptied too. Passing the same list again skips the clear and only
     * notifies.
     */
    public void setItems(List<PhoneBean> newItems) {
        if(this.items != newItems) {
            this.items.clear();
        }
        this.items = newItems;
        this.notifyDataSetChanged();
    }

    public class PhoneNumberHolder extends ViewHolder {
        public TextView expiryView;
        public ImageView flagView;
        public ImageView iconView;
        public TextView nameView;
        public TextView numberView;
        public LinearLayout rowLayout;

        public PhoneNumberHolder(View view) {
            super(view);
            this.nameView = ((TextView) view.findViewById(ViewIds.nameText));
            this.numberView = ((TextView) view.findViewById(ViewIds.numberText));
            this.expiryView = ((TextView) view.findViewById(ViewIds.expiryText));
            this.iconView = ((ImageView) view.findViewById(ViewIds.phoneIcon));
            this.flagView = ((ImageView) view.findViewById(ViewIds.flagIcon));
            this.rowLayout = ((LinearLayout) view.findViewById(ViewIds.rowLayout));
        }

        @Override
        public void bindView(int position, View view, ViewGroup parent) {
            PhoneBean item = PhoneNumberAdapter2.this.getItem(position);
            // The plain background is applied first so a reused row loses any highlight; state 0
            // with routingMode 0 then gets the highlighted one.
            this.rowLayout.setBackgroundResource(ResourceIds.rowBackground);
            if(item.state == 0 && item.routingMode == 0) {
                this.rowLayout.setBackgroundResource(ResourceIds.rowBackgroundHighlight);
            }

            // State 8 shows the custom label and a fixed hint instead of name and number; the
            // range check further down makes its name visible.
            if(item.state == 8) {
                this.nameView.setText(item.customLabel);
                this.numberView.setText(PhoneNumberAdapter2.this.adapterContext.getString(StringIds.labeledNumberHint));
            }
            else {
                if(StringHelper.isEmpty(item.displayName)) {
                    this.nameView.setVisibility(View.GONE);
                }
                else {
                    this.nameView.setVisibility(View.VISIBLE);
                    this.nameView.setText(item.displayName);
                }

                if(!StringHelper.isEmpty(item.phoneNumber)) {
                    this.numberView.setText(item.formatNationalNumber());
                }
                else {
                    this.numberView.setText("");
                }
            }

            // Hidden by default. The switch shows it only for states 2 and 3, and for states 0 and
            // 4 when expireTime is not -0.5, so other states carry the text set here without
            // showing it.
            this.expiryView.setVisibility(View.GONE);
            if(PaySubsHelper.isArGroupPrefix(item.planCode)) {
                this.expiryView.setText(PaySubsHelper.getPrivateNumDescription(item, PhoneNumberAdapter2.this.adapterContext));
                this.expiryView.setTextColor(PhoneNumberAdapter2.this.adapterContext.getResources().getColor(ColorRes.normalText));
            }
            else {
                // The expiry is truncated to long before the test, so a value of 0.7 becomes 0 and
                // counts as expired.
                if(((long)item.expireTime) <= 0) {
                    this.expiryView.setTextColor(PhoneNumberAdapter2.this.adapterContext.getResources().getColor(ColorRes.warningText));
                    this.expiryView.setText(StringIds.expired);
                }
                else {
                    this.expiryView.setTextColor(PhoneNumberAdapter2.this.adapterContext.getResources().getColor(ColorRes.normalText));
                    this.expiryView.setText(PhoneNumberAdapter2.this.adapterContext.getString(StringIds.daysLeft, new Object[]{DateUtil.msToDays(((long)item.expireTime))}));
                }
            }

            // Reset here because state 3 recolours the name; the number drawable is cleared
            // because states 0 and 4 may add the low-balance icon.
            this.nameView.setTextColor(-16777216);
            this.numberView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            // States 1 to 8, except 4, always show the name line; states 0 and 4 keep the
            // visibility chosen from displayName.
            if(item.state >= 1 && item.state <= 8 && item.state != 4) {
                this.nameView.setVisibility(View.VISIBLE);
            }
            // A state outside 0 to 8 matches no case and keeps the icon from the view's previous
            // bind.
            switch(item.state) {
                case 1: 
                case 5: {
                    this.nameView.setText(StringIds.statePending);
                    this.iconView.setImageResource(ResourceIds.iconInactive);
                    break;
                }
                case 2: {
                    this.nameView.setText(StringIds.stateInactive);
                    this.expiryView.setVisibility(View.VISIBLE);
                    this.expiryView.setText(PhoneNumberAdapter2.this.adapterContext.getString(StringIds.stateInactiveHint));
                    this.iconView.setImageResource(ResourceIds.iconInactive);
                    this.expiryView.setTextColor(PhoneNumberAdapter2.this.adapterContext.getResources().getColor(ColorRes.warningText));
                    break;
                }
                case 3: {
                    this.nameView.setTextColor(-65536);
                    this.nameView.setText(StringIds.stateFailed);
                    this.iconView.setImageResource(ResourceIds.iconInactive);
                    this.expiryView.setVisibility(View.VISIBLE);
                    // The failure detail embeds lastUpdateTime as its plain string value.
                    this.expiryView.setText(PhoneNumberAdapter2.this.adapterContext.getString(StringIds.stateFailedDetail, new Object[]{String.valueOf(item.lastUpdateTime)}));
                    break;
                }
                case 0: 
                case 4: {
                    // The expiry line stays hidden only when expireTime is exactly -0.5.
                    if(item.expireTime != -0.5) {
                        this.expiryView.setVisibility(View.VISIBLE);
                    }

                    // Icon priority is suspended first, then active when state is 0 and the expiry
                    // is positive, then inactive; primaryFlag picks the primary variant in each
                    // case.
                    if(item.suspendFlag) {
                        if(item.primaryFlag) {
                            this.iconView.setImageResource(ResourceIds.iconSuspendedPrimary);
                        }
                        else {
                            this.iconView.setImageResource(ResourceIds.iconSuspended);
                        }
                    }
                    else if(item.state != 4 && ((long)item.expireTime) > 0) {
                        if(item.primaryFlag) {
                            this.iconView.setImageResource(ResourceIds.iconActivePrimary);
                        }
                        else {
                            this.iconView.setImageResource(ResourceIds.iconActive);
                        }
                    }
                    else if(item.primaryFlag) {
                        this.iconView.setImageResource(ResourceIds.iconInactivePrimary);
                    }
                    else {
                        this.iconView.setImageResource(ResourceIds.iconInactive);
                    }

                    // Calling plans only warn on the first count; other numbers warn when either count runs low.
                    if(StringHelper.isEmpty(item.planCode) || !PaySubsHelper.isCallplan11Product(item.planCode) && !item.planCode.equals("CM_AND_NEWCALLINGPLAN_01")) {
                        // Both thresholds are strict, so a count of exactly 10 shows no icon.
                        // Example: subscriptionType 12 with retentionDays 9 warns here but would
                        // not on the calling-plan branch.
                        if(item.subscriptionType < 10 || item.retentionDays < 10) {
                            this.numberView.setCompoundDrawablesWithIntrinsicBounds(0, 0, ResourceIds.iconLowBalance, 0);
                        }
                    }
                    else if(item.subscriptionType < 10) {
                        this.numberView.setCompoundDrawablesWithIntrinsicBounds(0, 0, ResourceIds.iconLowBalance, 0);
                    }
                    else {
                        this.numberView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    }

                    break;
                }
                case 6: {
                    this.nameView.setText(StringIds.stateUnavailable);
                    this.iconView.setImageResource(ResourceIds.iconInactive);
                    break;
                }
                // State 7 shows the same inactive label as state 2 but leaves the expiry line
                // hidden, and it picks a suspended, primary or plain icon.
                case 7: {
                    this.nameView.setText(StringIds.stateInactive);
                    if(item.suspendFlag) {
                        this.iconView.setImageResource(ResourceIds.iconSuspended);
                    }
                    else if(item.primaryFlag) {
                        this.iconView.setImageResource(ResourceIds.iconInactivePrimary);
                    }
                    else {
                        this.iconView.setImageResource(ResourceIds.iconInactive);
                    }

                    break;
                }
                case 8: {
                    this.iconView.setImageResource(ResourceIds.iconLabeled);
                    break;
                }
            }
        }
    }

}
