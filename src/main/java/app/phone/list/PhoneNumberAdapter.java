/*
 * Binds PhoneBean records to rows of the phone_list_item layout, choosing text, colors and visible
 * parts from each record's state, plan code and expiry time. PhoneHolder.bindView fills in the
 * title and number, then the usage text from the plan code, then the days left or a plan
 * description in the status view, and finally runs a switch on state that calls one of the
 * apply*Style methods or bindPhone. Later steps overwrite text and visibility set by earlier ones,
 * so their order decides what is shown. Each style method wraps the row view in a fresh
 * PhoneHolder to reach its children, and the shared clickListener gets row and action views tagged
 * with their PhoneBean under the view's own id.
 */
package app.phone.list;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.util.DateUtil;
import app.util.StringHelper;
import app.dialog2.ItemAdapter;
import app.resources.ColorRes;
import app.resources.ResourceIds;
import resources.ViewIdRes;
import resources.StringRes;
import resources.LayoutRes;
import app.fenmenix.text.CallingPlans;
import app.fenmenix.text.PackageGroupManager;
import app.locale.CallPlanManager;
import app.product.PaySubsHelper;

import ws.cysano.im.telvivex.bean.PhoneBean;

public class PhoneNumberAdapter extends ItemAdapter {
    public View.OnClickListener clickListener;
    public Context context;
    public Paint paint;
    /**
     * Held by reference rather than copied: setItems stores the caller's list and getItems hands
     * the same object back, so changes made through either are seen by the adapter once
     * notifyDataSetChanged runs.
     */
    public List<PhoneBean> items = new ArrayList();

    public PhoneNumberAdapter(Context context) {
        super(context, LayoutRes.phone_list_item);
        this.context = context;
        this.paint = new Paint();
    }

    @Override
    public ItemAdapter.ViewHolder createViewHolder(View view) {
        return new PhoneHolder(view);
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    /**
     * Shows the number of days CallPlanManager.getElapsedDays returns for the phone, formatted
     * with elapsed_days_format. It does not compute a remaining count itself.
     */
    public final void showRemainingDays(PhoneBean phone, TextView statusView) {
        long passedDays = CallPlanManager.getInstance().getElapsedDays(phone);
        statusView.setText(this.context.getString(StringRes.elapsed_days_format, String.valueOf(passedDays)));
    }

    @Override
    public PhoneBean getItem(int i) {
        return (PhoneBean) this.items.get(i);
    }

    public List<PhoneBean> getItems() {
        return this.items;
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * The caller's list is kept as is. clear() runs on the old list first, unless it is the list
     * already held.
     */
    public void setItems(List<PhoneBean> items) {
        if (this.items != items) {
            // The old list is the object an earlier caller passed in, so clearing it also empties
            // that caller's list. The identity check stops setItems(getItems()) from wiping the
            // data it is about to keep.
            this.items.clear();
        }
        this.items = items;
        this.notifyDataSetChanged();
    }

    /**
     * Same steps as applyActiveStyle except that the badge layout is hidden here and shown there.
     * Both reset colors, backgrounds and button text, and clear any compound drawable left on a
     * reused button.
     */
    public final void applyInactiveStyle(View view) {
        PhoneNumberAdapter.PhoneHolder holder = new PhoneHolder(view);

        holder.detailLayout.setVisibility(View.VISIBLE);
        holder.badgeLayout.setVisibility(View.GONE);
        holder.usageView.setVisibility(View.VISIBLE);
        holder.numberView.setTextColor(this.context.getResources().getColor(ColorRes.number_text));
        holder.statusView.setTextColor(this.context.getResources().getColor(ColorRes.status_text));
        holder.statusView.setBackground(this.context.getResources().getDrawable(ResourceIds.status_bg_active));
        holder.detailLayout.setBackground(this.context.getResources().getDrawable(ResourceIds.detail_bg_active));
        holder.buttonView.setTextColor(this.context.getResources().getColor(ColorRes.button_text));
        holder.buttonView.setText(this.context.getString(StringRes.button_active));
        holder.buttonView.setCompoundDrawables((Drawable)null, (Drawable)null, (Drawable)null, (Drawable)null);
    }

    public final void applyActiveStyle(View view) {
        PhoneNumberAdapter.PhoneHolder holder = new PhoneHolder(view);

        holder.detailLayout.setVisibility(View.VISIBLE);
        holder.badgeLayout.setVisibility(View.VISIBLE);
        holder.usageView.setVisibility(View.VISIBLE);
        holder.numberView.setTextColor(this.context.getResources().getColor(ColorRes.number_text));
        holder.statusView.setTextColor(this.context.getResources().getColor(ColorRes.status_text));
        holder.statusView.setBackground(this.context.getResources().getDrawable(ResourceIds.status_bg_active));
        holder.detailLayout.setBackground(this.context.getResources().getDrawable(ResourceIds.detail_bg_active));
        holder.buttonView.setTextColor(this.context.getResources().getColor(ColorRes.button_text));
        holder.buttonView.setText(this.context.getString(StringRes.button_active));
        holder.buttonView.setCompoundDrawables((Drawable)null, (Drawable)null, (Drawable)null, (Drawable)null);
    }

    /**
     * Used for state 4 and for state 0 with autoRenew. It applies the trial style, gives the
     * action layout the shared listener, and replaces the status text with the elapsed days. This
     * overwrites the days-left text and usage text that bindView set just before.
     */
    public final void bindPhone(View view, PhoneBean item) {
        PhoneHolder holder = new PhoneHolder(view);

        this.applyTrialStyle(view);
        holder.actionLayout.setTag(holder.actionLayout.getId(), item);
        holder.actionLayout.setOnClickListener(this.clickListener);
        this.showRemainingDays(item, holder.statusView);
        holder.expiryView.setVisibility(View.GONE);
        holder.iconSlot.setVisibility(View.GONE);
        // With no plan code the placeholder dashes are shown. Otherwise both counts are shown as
        // zero, in the hundreds format for plans CallingPlans recognises and in the plain format
        // for the rest.
        if(StringHelper.isEmpty(item.planCode)) {
            holder.usageView.setText("- - - - - - ");
        }
        else if (CallingPlans.isAnyPlanOrGroup(item.planCode)) {
            holder.usageView.setText(this.context.getString(StringRes.usage_hundreds_format, new Object[]{"0", "0"}));
        } else {
            holder.usageView.setText(this.context.getString(StringRes.usage_format, new Object[]{"0", "0"}));
        }
    }

    /**
     * Trial look: dimmed status text on the trial backgrounds, badge hidden, and the button shown
     * with button_trial text and no icon.
     */
    public final void applyTrialStyle(View view) {
        PhoneHolder holder = new PhoneHolder(view);

        holder.numberView.setTextColor(this.context.getResources().getColor(ColorRes.number_text));
        holder.statusView.setTextColor(this.context.getResources().getColor(ColorRes.dimmed_text));
        holder.statusView.setBackground(this.context.getResources().getDrawable(ResourceIds.status_bg_trial));
        holder.detailLayout.setVisibility(View.VISIBLE);
        holder.badgeLayout.setVisibility(View.GONE);
        holder.buttonView.setVisibility(View.VISIBLE);
        holder.detailLayout.setBackground(this.context.getResources().getDrawable(ResourceIds.detail_bg_trial));
        holder.buttonView.setTextColor(this.context.getResources().getColor(ColorRes.item_background));
        holder.buttonView.setText(this.context.getString(StringRes.button_trial));
        holder.buttonView.setCompoundDrawables((Drawable)null, (Drawable)null, (Drawable)null, (Drawable)null);
        holder.usageView.setVisibility(View.VISIBLE);
    }

    /**
     * Differs from applyTrialStyle in dimming the number text, using button_pending text, and
     * putting button_pending_icon at the button's left. setCompoundDrawablesWithIntrinsicBounds
     * sizes that icon from the drawable itself.
     */
    public final void applyPendingStyle(View view) {
        PhoneHolder holder = new PhoneHolder(view);

        holder.numberView.setTextColor(this.context.getResources().getColor(ColorRes.dimmed_text));
        holder.statusView.setTextColor(this.context.getResources().getColor(ColorRes.dimmed_text));
        holder.statusView.setBackground(this.context.getResources().getDrawable(ResourceIds.status_bg_trial));
        holder.detailLayout.setVisibility(View.VISIBLE);
        holder.badgeLayout.setVisibility(View.GONE);
        holder.buttonView.setVisibility(View.VISIBLE);
        holder.detailLayout.setBackground(this.context.getResources().getDrawable(ResourceIds.detail_bg_trial));
        holder.buttonView.setTextColor(this.context.getResources().getColor(ColorRes.item_background));
        holder.buttonView.setText(this.context.getString(StringRes.button_pending));
        Drawable draw = this.context.getResources().getDrawable(ResourceIds.button_pending_icon);
        holder.buttonView.setCompoundDrawablesWithIntrinsicBounds(draw, (Drawable)null, (Drawable)null, (Drawable)null);
        holder.usageView.setVisibility(View.VISIBLE);
    }

    public class PhoneHolder extends ItemAdapter.ViewHolder {
        public RelativeLayout rowLayout;
        public RelativeLayout detailLayout;
        public RelativeLayout badgeLayout;
        public RelativeLayout actionLayout;
        public RelativeLayout footerLayout;
        public TextView numberView;
        public TextView statusView;
        public TextView usageView;
        public TextView buttonView;
        public TextView expiryView;
        public TextView iconView;
        public ImageView iconSlot;
        public ImageView warningIcon;
        public ImageView chevronIcon;
        public ImageView arrowView;
        /**
         * The title's original colors are captured when the holder is built, so bindView can
         * restore them on every bind after state 3 has painted the title red.
         */
        private ColorStateList titleColors;

        public PhoneHolder(View view) {
            super(view);
            // The field named iconView holds the title TextView, and iconSlot holds the item_icon
            // ImageView.
            iconView = (TextView) view.findViewById(ViewIdRes.item_title);
            titleColors = iconView.getTextColors();
            numberView = (TextView) view.findViewById(ViewIdRes.item_number);
            statusView = (TextView) view.findViewById(ViewIdRes.item_status);
            usageView = (TextView) view.findViewById(ViewIdRes.item_usage);
            buttonView = (TextView) view.findViewById(ViewIdRes.item_button);
            iconSlot = (ImageView) view.findViewById(ViewIdRes.item_icon);
            rowLayout = (RelativeLayout) view.findViewById(ViewIdRes.item_row);
            detailLayout = (RelativeLayout) view.findViewById(ViewIdRes.item_detail);
            badgeLayout = (RelativeLayout) view.findViewById(ViewIdRes.item_badge);
            arrowView = (ImageView) view.findViewById(ViewIdRes.item_arrow);
            footerLayout = (RelativeLayout) view.findViewById(ViewIdRes.item_footer);
            expiryView = (TextView) view.findViewById(ViewIdRes.item_expiry);
            warningIcon = (ImageView) view.findViewById(ViewIdRes.item_warning);
            chevronIcon = (ImageView) view.findViewById(ViewIdRes.item_chevron);
            actionLayout = (RelativeLayout) view.findViewById(ViewIdRes.item_action);
        }

        @Override
        public void bindView(int index, View convertView, ViewGroup parent) {
            PhoneBean item = PhoneNumberAdapter.this.getItem(index);

            // Reset on every bind because rows are reused. A record with state 0 and routingMode 0
            // then swaps in the highlight background.
            this.rowLayout.setBackgroundResource(ColorRes.item_background);
            this.iconView.setTextColor(this.titleColors);
            if (item.state == 0 && item.routingMode == 0) {
                this.rowLayout.setBackgroundResource(ResourceIds.row_highlight_bg);
            }

            this.rowLayout.setTag(this.rowLayout.getId(), item);
            this.rowLayout.setOnClickListener(PhoneNumberAdapter.this.clickListener);

            // State 8 shows customLabel in place of the number, plus the warning icon and the
            // title_custom_label string resource, and hides the button. The other states show
            // displayName and the formatted phone number.
            if(item.state == 8) {
                this.warningIcon.setVisibility(View.VISIBLE);
                this.numberView.setText(item.customLabel);
                this.iconView.setText(StringRes.title_custom_label);
                this.buttonView.setVisibility(View.GONE);
                this.numberView.setVisibility(View.VISIBLE);
            }
            else {
                this.warningIcon.setVisibility(View.GONE);
                // An empty display name hides both the title and the icon slot. A non-empty one
                // shows the title, but leaves the icon slot as the switch below sets it.
                if(StringHelper.isEmpty(item.displayName)) {
                    this.iconView.setVisibility(View.GONE);
                    this.iconSlot.setVisibility(View.GONE);
                }
                else {
                    this.iconView.setVisibility(View.VISIBLE);
                    this.iconView.setText(item.displayName);
                }
                if(!StringHelper.isEmpty(item.phoneNumber)) {
                    // International numbers use getInternationalNumber and all others use
                    // formatNationalNumber. An empty number clears the text so a reused row does
                    // not keep the previous number.
                    this.numberView.setText(item.isInternational() ? item.getInternationalNumber() : item.formatNationalNumber());
                }
                else {
                    this.numberView.setText("");
                }
            }

            // Rows are hidden only when expireTime is zero or less and state is neither 4 nor 0.
            // For example, expireTime 0 with state 3 hides the row, while expireTime 0 with state
            // 0 still shows it.
            long time = (long)item.expireTime;
            if(time <= 0L && item.state != 4 && item.state != 0) {
                convertView.setVisibility(View.GONE);
            }
            else {
                // Stays true when the usage text failed; minute-only and group plans hide the detail area
                // unless the state below shows it.
                boolean showDetail = true;

                convertView.setVisibility(View.VISIBLE);
                // The minute count is read from subscriptionType and the text count from
                // retentionDays. Both feed the usage strings below.
                int mins = item.subscriptionType;
                int msgs = item.retentionDays;

                try {
                    // A null planCode throws on equals, and the catch clears the usage text.
                    boolean unlimitedText = PaySubsHelper.isCallplan11Product(item.planCode)
                            || item.planCode.equals("CM_AND_NEWCALLINGPLAN_01")
                            || PaySubsHelper.isCallplan11Prefix(item.planCode)
                            || (PaySubsHelper.isArGroupPrefix(item.planCode) && item.sortOrder == -1);
                    if (unlimitedText) {
                        String usageText = PhoneNumberAdapter.this.context.getString(StringRes.minutes_usage_format, new Object[]{mins});
                        SpannableStringBuilder ssb = new SpannableStringBuilder(usageText);
                        int diff;
                        int offset;
                        // Remaining counts of ten or less are shown in red.
                        if (mins <= 10) {
                            // The span starts at the first match of the digits, which may belong
                            // to another number in the text. A count of 10 spans two characters; 0
                            // to 9 span one. If the digits are missing, indexOf gives -1, setSpan
                            // throws and the catch clears the text. -65536 is opaque red, and 34 is
                            // SPAN_EXCLUSIVE_INCLUSIVE.
                            diff = usageText.indexOf(mins + "");
                            offset = mins == 10 ? 2 : 1;
                            ssb.setSpan(new ForegroundColorSpan(-65536), diff, diff + offset, 34);
                        }

                        this.usageView.setText(ssb);
                        showDetail = false;
                    } else if (!PaySubsHelper.isCallplan19Product(item.planCode)
                            && !PaySubsHelper.isCallplan19Prefix(item.planCode)
                            && !PaySubsHelper.isSpecialPlan(item.sortOrder, item.planCode)) {
                        if (CallingPlans.isAnyPlanOrGroup(item.planCode)) {
                            this.usageView.setText(PhoneNumberAdapter.this.context
                                    .getString(StringRes.usage_hundreds_format,
                                            CallingPlans.toHundredsString(msgs), CallingPlans.toHundredsString(mins)));
                        } else if (item.version <= 7 && PaySubsHelper.isTrial3DayPlan(item.planCode)) {
                            String usageText = PhoneNumberAdapter.this.context.getString(StringRes.usage_trial_format,
                                    new Object[]{msgs, mins});
                            this.usageView.setText(usageText);
                        } else {
                            String usageText = PhoneNumberAdapter.this.context.getString(StringRes.usage_format,
                                    new Object[]{msgs, mins});
                            SpannableStringBuilder ssb = new SpannableStringBuilder(usageText);
                            int offset;
                            int offset1;
                            // The number just before the unit word is highlighted when it is ten or less.
                            if (mins <= 10) {
                                // The span ends on the character just before the unit word and
                                // covers one or two characters before it. For example, if the
                                // minutes word starts at index 12 and mins is 7, offset is 11 and
                                // the span is [10, 11). If the word is not found, offset is -2,
                                // the check fails, and no span is set.
                                offset = usageText.indexOf(PhoneNumberAdapter.this.context
                                        .getString(StringRes.minutes_word)) - 1;
                                offset1 = mins == 10 ? 2 : 1;
                                if(offset - offset1 >= 0) {
                                    ssb.setSpan(new ForegroundColorSpan(-65536), offset - offset1, offset, 34);
                                }
                            }

                            // The same rule applied to the text count, located through texts_word.
                            if (msgs <= 10) {
                                offset = usageText.indexOf(PhoneNumberAdapter.this.context
                                        .getString(StringRes.texts_word)) - 1;
                                offset1 = msgs == 10 ? 2 : 1;
                                if(offset - offset1 >= 0) {
                                    ssb.setSpan(new ForegroundColorSpan(-65536), offset - offset1, offset, 34);
                                }
                            }

                            this.usageView.setText(ssb);
                        }
                    } else {
                        String usageText = PhoneNumberAdapter.this.context.getString(StringRes.group_usage_format,
                                new Object[]{PackageGroupManager.getInstance().loadGroup().name, String.valueOf(mins)});
                        this.usageView.setText(usageText);
                        showDetail = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    this.usageView.setText("");
                }
                int days;
                int spanIndex;
                String daysInfo;
                SpannableStringBuilder ssb;
                // Plans with the AR group prefix show PaySubsHelper's description in the status
                // view. All others show the days left from expireTime.
                if(PaySubsHelper.isArGroupPrefix(item.planCode)) {
                    this.statusView.setText(PaySubsHelper.getPrivateNumDescription(item, PhoneNumberAdapter.this.context));
                } else {
                    // A count of three or less is colored red on a single character at the first
                    // match of its digits, so only the first digit of a longer number is colored.
                    // If the digits are not found, setSpan throws, the empty catch ignores it, and
                    // the text is shown uncolored.
                    days = DateUtil.msToDays(time);
                    daysInfo = PhoneNumberAdapter.this.context.getString(StringRes.days_left_format, new Object[]{days});
                    if (days <= 3) {
                        ssb = new SpannableStringBuilder(daysInfo);
                        spanIndex = daysInfo.indexOf(days + "");

                        try {
                            ssb.setSpan(new ForegroundColorSpan(-65536), spanIndex, spanIndex + 1, 34);
                        } catch (Exception e) {
                        }

                        this.statusView.setText(ssb);
                    } else {
                        this.statusView.setText(daysInfo);
                    }
                }
                // The switch runs last, so its style calls and text changes override the title,
                // status and usage set above. States 1, 3, 5, 6, 7 and 8 remove the action
                // listener and hide the button.
                switch(item.state) {
                    case 1:
                    case 5:
                        PhoneNumberAdapter.this.applyInactiveStyle(convertView);
                        this.actionLayout.setOnClickListener((View.OnClickListener)null);
                        this.buttonView.setVisibility(View.GONE);
                        this.iconSlot.setVisibility(View.GONE);
                        // setText with an int loads the string resource of that id.
                        this.iconView.setText(StringRes.title_not_assigned);
                        this.expiryView.setVisibility(View.GONE);
                        break;
                    case 2:
                    case 9:
                    case 10:
                    case 11:
                        PhoneNumberAdapter.this.applyPendingStyle(convertView);
                        this.iconSlot.setVisibility(View.GONE);
                        this.actionLayout.setTag(this.actionLayout.getId(), item);
                        this.actionLayout.setOnClickListener(PhoneNumberAdapter.this.clickListener);
                        this.numberView.setVisibility(View.VISIBLE);
                        this.numberView.setText("- - - - - - ");
                        this.statusView.setVisibility(View.VISIBLE);
                        this.statusView.setText(PhoneNumberAdapter.this.context.getString(StringRes.status_in_progress));
                        this.iconView.setVisibility(View.VISIBLE);
                        this.iconView.setText(PhoneNumberAdapter.this.context.getString(StringRes.plan_title));
                        // States 9, 10 and 11 replace the usage text with dashes, while state 2
                        // keeps the usage computed above. All four force the detail area to show.
                        if (2 != item.state) {
                            this.usageView.setText("- - - - - - ");
                        }
                        showDetail = true;
                        break;
                    case 3:
                        PhoneNumberAdapter.this.applyInactiveStyle(convertView);
                        this.actionLayout.setOnClickListener((View.OnClickListener)null);
                        this.buttonView.setVisibility(View.GONE);
                        this.iconSlot.setVisibility(View.GONE);
                        // -65536 is opaque red. The title goes back to titleColors at the start of
                        // the next bind.
                        this.iconView.setTextColor(-65536);
                        this.iconView.setText(StringRes.title_expired);
                        this.statusView.setVisibility(View.VISIBLE);
                        // Shows lastUpdateTime in the expired_at_format string.
                        this.statusView.setText(PhoneNumberAdapter.this.context.getString(StringRes.expired_at_format, new Object[]{item.lastUpdateTime}));
                        this.expiryView.setVisibility(View.GONE);
                        break;
                    case 6:
                        PhoneNumberAdapter.this.applyInactiveStyle(convertView);
                        this.actionLayout.setOnClickListener((View.OnClickListener)null);
                        this.buttonView.setVisibility(View.GONE);
                        this.iconSlot.setVisibility(View.GONE);
                        this.iconView.setText(StringRes.title_pending);
                        this.expiryView.setVisibility(View.GONE);
                        break;
                    case 7:
                        PhoneNumberAdapter.this.applyInactiveStyle(convertView);
                        this.actionLayout.setOnClickListener((View.OnClickListener)null);
                        this.buttonView.setVisibility(View.GONE);
                        this.iconSlot.setVisibility(View.GONE);
                        this.iconView.setText(StringRes.title_resuming_unavailable);
                        this.expiryView.setVisibility(View.GONE);
                        break;
                    case 8:
                        PhoneNumberAdapter.this.applyInactiveStyle(convertView);
                        this.actionLayout.setOnClickListener((View.OnClickListener)null);
                        this.buttonView.setVisibility(View.GONE);
                        this.iconSlot.setVisibility(View.GONE);
                        this.statusView.setVisibility(View.VISIBLE);
                        this.statusView.setTextColor(PhoneNumberAdapter.this.context.getResources().getColor(ColorRes.failed_status_text));
                        // A resource id of 0 removes the status background, so the failed text
                        // shows with no badge shape. The detail area is hidden as well.
                        this.statusView.setBackgroundResource(0);
                        this.statusView.setText(PhoneNumberAdapter.this.context.getString(StringRes.status_payment_failed));
                        this.detailLayout.setVisibility(View.GONE);
                        this.expiryView.setVisibility(View.GONE);
                        break;
                    case 0:
                        // State 0 with autoRenew shows the trial layout from bindPhone. Without
                        // autoRenew, the active or inactive style is chosen by suspendFlag.
                        if(item.autoRenew) {
                            PhoneNumberAdapter.this.bindPhone(convertView, item);
                            showDetail = true;
                        }
                        else {
                            // The icon slot appears only for records with primaryFlag set, showing
                            // primary_number_icon. Otherwise it is hidden so a reused row drops
                            // the icon.
                            if (item.primaryFlag) {
                                this.iconSlot.setVisibility(View.VISIBLE);
                                this.iconSlot.setImageDrawable(PhoneNumberAdapter.this.context.getResources().getDrawable(ResourceIds.primary_number_icon));
                            } else {
                                this.iconSlot.setVisibility(View.GONE);
                            }

                            if (item.state == 0) {
                                this.buttonView.setVisibility(View.VISIBLE);
                                this.actionLayout.setTag(this.actionLayout.getId(), item);
                                this.actionLayout.setOnClickListener(PhoneNumberAdapter.this.clickListener);
                            }

                            // suspendFlag true picks applyActiveStyle, which also shows the badge
                            // layout. false picks applyInactiveStyle, which hides it.
                            if (item.suspendFlag) {
                                PhoneNumberAdapter.this.applyActiveStyle(convertView);
                            } else {
                                PhoneNumberAdapter.this.applyInactiveStyle(convertView);
                            }

                            this.buttonView.setVisibility(View.VISIBLE);
                            this.expiryView.setVisibility(View.GONE);
                        }
                        break;
                    case 4:
                        // State 4 always uses the bindPhone trial layout and shows the detail
                        // area.
                        PhoneNumberAdapter.this.bindPhone(convertView, item);
                        showDetail = true;
                }

                // showDetail is false only after the minute-only or group branches, and only when
                // the state case did not set it back to true.
                if(!showDetail) {
                    this.detailLayout.setVisibility(View.GONE);
                }
            }
        }
    }
}
