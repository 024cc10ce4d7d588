package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.alerts.NotificationUtil;
import app.core2.AppSession;
import app.db2.AppPreferences;
import app.db2.SecretaryDao;
import app.db2.SettingDao;
import app.resources.ColorRes;
import resources.LayoutIds;
import app.resources.ResourceIds;
import resources.ViewIds;
import app.util.PackageUtil;

/**
 * Five fixed tabs, each with selected and unselected backgrounds, a label, a count badge and a
 * status mark.
 */
public class TabAdapter extends BaseAdapter {
	/**
	 * With -1, every tab is drawn unselected.
	 */
	public int selectedIndex = -1; // Which one is selected
    public int[] selectedIds;
    public int[] selectedBackgroundIds, unselectedBackgroundIds;
    public int[] tabIds;
    public Context context;
    public String[] labels;

    /**
     * Holds the holder of the most recently bound view, not of any particular tab.
     * hideSpecialBadge and bindStatusIcon act on it.
     */
    public TabHolder holder;

	/**
	 * labels needs at least five entries, because getView reads one per tab.
	 */
	public TabAdapter(Context context, String[] labels) {
		this.context = context;
		this.labels = labels;
        initIcons();
	}

	// Hides the current badge unless running as the vault app
	public void hideSpecialBadge(){
		// Outside the vault app this hides only the last bound tab's badge.
		if(!PackageUtil.isVaultApp(context)&&null!=holder){
			if(holder.badgeView!=null)
				holder.badgeView.setVisibility(View.GONE);
		}
	}

	/**
	 * Each array has five entries, one per tab, and getCount follows tabIds.length.
	 */
	public final void initIcons() {

            selectedIds = new int[5];
            selectedIds[0] = ResourceIds.tab_icon_selected;
            selectedIds[1] = ResourceIds.tab_icon_selected;
            selectedIds[2] = ResourceIds.tab_icon_selected;
            selectedIds[3] = ResourceIds.tab_icon_selected;
            selectedIds[4] = ResourceIds.tab_icon_selected;

            selectedBackgroundIds = new int[5];
            selectedBackgroundIds[0] = ResourceIds.tab_first_selected;
            selectedBackgroundIds[1] = ResourceIds.tab_second_selected;
            selectedBackgroundIds[2] = ResourceIds.tab_third_selected;
            selectedBackgroundIds[3] = ResourceIds.tab_fourth_selected;
            selectedBackgroundIds[4] = ResourceIds.tab_fifth_selected;

            tabIds = new int[5];
            tabIds[0] = ResourceIds.tab_icon_normal;
            tabIds[1] = ResourceIds.tab_icon_normal;
            tabIds[2] = ResourceIds.tab_icon_normal;
            tabIds[3] = ResourceIds.tab_icon_normal;
            tabIds[4] = ResourceIds.tab_icon_normal;

            unselectedBackgroundIds = new int[5];
            unselectedBackgroundIds[0] = ResourceIds.tab_first_normal;
            unselectedBackgroundIds[1] = ResourceIds.tab_second_normal;
            unselectedBackgroundIds[2] = ResourceIds.tab_third_normal;
            unselectedBackgroundIds[3] = ResourceIds.tab_fourth_normal;
            unselectedBackgroundIds[4] = ResourceIds.tab_fifth_normal;
	}
	
	public void setSelectedIndex(int index) {
		selectedIndex = index;
	}

    public final void bindBadgeText(TextView textView, int position) {

        switch (position) {
            case 0: {
                int count = 0;
                // Tab 0 sums favorites and unread secretary items. Counts over 99 show "99+", so
                // 150 shows "99+".
                count = AppSession.getInstance().getTotalFavoriteCount() + SecretaryDao.countUnread(context);

                if (count > 0) {
                    textView.setVisibility(View.VISIBLE);
                    textView.setText(count > 99 ? "99+" : (count + ""));
                } else {
                    textView.setVisibility(View.GONE);
                }
            }
            break;

            case 1: {
                final AppSession session = AppSession.getInstance();
                int badgeNum = session.getUnreadCount();

                if (badgeNum > 0) {
                    String text = badgeNum > 99 ? "99+" : (badgeNum + "");
                    textView.setVisibility(View.VISIBLE);
                    textView.setText(text);
                } else {
                    textView.setVisibility(View.GONE);
                }
            }
            break;

            case 2: {
                // Unlike tabs 0 and 1, the contact count is not capped at 99.
                int count = AppSession.getInstance().getContactCount();
                if (count > 0) {
                    textView.setVisibility(View.VISIBLE);
                    textView.setText(count + "");
                } else {
                    textView.setVisibility(View.GONE);
                }
            }
            break;

            // Tabs 3 and 4 never show a count.
            default: {
                textView.setVisibility(View.GONE);
            }
            break;
        }
    }

    /**
     * Only tab 4 can show the mark, and it shows when needNotification returns false.
     */
    public final void bindStatusIcon(ImageView iconView, int posotion) {

        if (posotion == 4) {
			NotificationUtil notificationUtil = new NotificationUtil();
			boolean needNitification = notificationUtil.needNotification("",6);
			if (!needNitification) {
				iconView.setVisibility(View.VISIBLE);
				return;
			}

			iconView.setVisibility(View.GONE);

		 	if (!SettingDao.isSettingTrue(AppPreferences.clickInAccountViewKey, context)){
				// holder here is the one getView just set for this same position.
				holder.badgeView.setVisibility(View.GONE);
			} else {
				holder.badgeView.setVisibility(View.GONE);
			}

        } else {
            iconView.setVisibility(View.GONE);
        }
    }
	
	@Override
	public int getCount() {
		return tabIds.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the tab's normal icon resource id, not a model object.
		return tabIds[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			
			holder = new TabHolder();
			
			convertView = LayoutInflater.from(context).inflate(
				LayoutIds.m_tab_layout, null);
			
			holder.iconView = (ImageView) convertView
					.findViewById(ViewIds.icon_imageview);
			
			holder.backgroundView = (ImageView) convertView
					.findViewById(ViewIds.background_imageview);
			
			holder.markView = (ImageView) convertView
					.findViewById(ViewIds.mark_imageview);
			
			holder.labelView = (TextView) convertView
					.findViewById(ViewIds.label_textview);
			
			holder.badgeView = (TextView) convertView
					.findViewById(ViewIds.badge_textview);
			
			convertView.setTag(holder);
		}else {
			holder = (TabHolder) convertView.getTag();
		}
		
		// Background and label color are both set on every bind, so a recycled view never keeps an
		// old selection.
		if(position == selectedIndex) {
			holder.backgroundView.setBackgroundResource(selectedBackgroundIds[position]);
			holder.labelView.setTextColor(context.getResources().getColor(ColorRes.tab_label_selected));
		} else {
		    holder.backgroundView.setBackgroundResource(unselectedBackgroundIds[position]);
            holder.labelView.setTextColor(context.getResources().getColor(ColorRes.tab_label_normal));
		}

		// With a hidden profile only the badge is hidden, and markView keeps its state from the
		// last bind.
		if (AppSession.getInstance().myProfile.readHasDeactivate(context)) {
			holder.badgeView.setVisibility(View.GONE);
		} else {
            bindBadgeText(holder.badgeView, position);
            bindStatusIcon(holder.markView, position);
        }

		
		holder.labelView.setText(labels[position]);
		
		return convertView;
	}
	
	public class TabHolder {
		public ImageView iconView;
		public ImageView backgroundView;
		public ImageView markView;
		public TextView labelView;
		public TextView badgeView;
	}

}
