/*
 * Lists PasswordItem entries, each with an icon, a name line and an account detail line whose
 * value may be partly masked. getView reuses rows through a PasswordViewHolder kept in the row's
 * tag. fillViews picks the name from the note, a localized card type or the keyword, and builds
 * the detail label from the item's icon array entry at sortIndex. Call setKeyword before the rows
 * are bound if items may have blank notes.
 */
package app.passwordlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import app.passwordmanager.util.PasswordItemUtils;
import resources.LayoutIds;
import resources.ViewIds;
import ws.cysano.im.ui.passwordmanager.bean.PasswordItem;

public class PasswordListAdapter extends BaseAdapter {
    public ArrayList items;
    public Context context;
    /**
     * 关键字
     */
    public String keyword;
    public LayoutInflater inflater;

    public PasswordListAdapter(Context context) {
        this.context = context;
        items = new ArrayList();
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Keeps the caller's list reference, so it must not be null because getCount calls size on it.
     */
    public void setItems(ArrayList items) {
        this.items = items;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public PasswordItem getItem(int position) {
        return (PasswordItem) items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PasswordViewHolder vh;
        if (convertView == null) {
            convertView = inflater.inflate(LayoutIds.passwordListItem, null);
            vh = new PasswordViewHolder(convertView);
        } else {
            vh = (PasswordViewHolder) convertView.getTag();
        }
        vh.fillViews(getItem(position), position);
        return convertView;
    }

    /**
     * Nothing is redrawn here; rows already on screen keep their old text until they are bound
     * again.
     */
    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public String getKeyword() {
        return keyword;
    }

    public class PasswordViewHolder {
        public ImageView iconView;
        public TextView nameView;
        public TextView detailView;

        public PasswordViewHolder(View v) {
            this.iconView = (ImageView) v.findViewById(ViewIds.passwordIcon);
            this.nameView = (TextView) v.findViewById(ViewIds.passwordName);
            this.detailView = (TextView) v.findViewById(ViewIds.passwordDetail);
            v.setTag(this);
        }

        public final void fillViews(PasswordItem item, int position) {
            iconView.setBackgroundResource(item.getIconId(context));

            // A note that is null, empty or only whitespace makes the name line show the keyword,
            // which may itself be null.
            if (item.note == null
                    || "".equals(item.note.trim())) {
                nameView.setText(keyword);
            } else {
                // A note with a mapped string resource shows the localized text
                if (PasswordItemUtils.buildCardTypeMap().get(item.note) != null) {
                    // The map value is a string resource id, which is unboxed and resolved through
                    // getString.
                    nameView.setText(context.getString(((Integer) PasswordItemUtils.buildCardTypeMap().get(item.note)).intValue()));
                } else {
                    nameView.setText(item.note);
                }
            }

            String[] iconArray = item.getIconArray(context);

            // A sortIndex of -1 or a null alias skips the icon array and shows "title : alias".
            if (item.sortIndex > -1
                    && item.alias != null) {
                // sortIndex must be below the icon array's length. For example, an entry "Bank_h"
                // splits into ["Bank", "h"]: "Bank" becomes the label and the last part, "h",
                // chooses the display mode.
                String[] loginModeArray = iconArray[item.sortIndex].split("_");

                if (loginModeArray.length > 1) {
                    String loginMode = loginModeArray[loginModeArray.length - 1];
                    if (("h").equalsIgnoreCase(loginMode)) {
                        // An alias of four characters or fewer is shown whole, since there is
                        // nothing to mask before the last four.
                        if (item.alias.length() <= 4) {
                            detailView.setText(loginModeArray[0]
                                    + " : " + item.alias);
                        } else {
                            // Mask all but the last four characters
                            String head = item.alias.substring(0,
                                    item.alias.length() - 4);
                            // Regex "." turns each character into "*", so the masked part keeps
                            // its length. For example, alias "12345678" gives head "****" and foot
                            // "5678", shown as "Bank : ****5678".
                            head = head.replaceAll(".", "*");
                            String foot = item.alias.substring(item.alias
                                    .length() - 4);
                            detailView.setText(loginModeArray[0] + " : " + head
                                    + foot);
                        }
                    } else if (("w").equalsIgnoreCase(loginMode)) {
                        // Mode "w" shows the alias alone, without a label.
                        detailView.setText(item.alias);
                    } else {
                        detailView.setText(loginModeArray[0] + " : "
                                + item.alias);
                    }
                } else {
                    // An entry with no "_" uses the whole entry as the label.
                    detailView.setText(loginModeArray[0] + " : " + item.alias);
                }
            } else {
                detailView.setText(item.title + " : " + item.alias);
            }

            // 若标题或者账号任何一个为空，不显示具体内容
            if (item.title == null
                    || item.title.trim().length() == 0
                    || item.alias == null
                    || item.alias.trim().length() == 0) {
                // INVISIBLE keeps the detail line's space in the layout, so rows keep the same
                // height. The text set above stays in the view while it is hidden.
                detailView.setVisibility(View.INVISIBLE);
            } else {
                detailView.setVisibility(View.VISIBLE);

            }

        }

    }

}
