/*
 * List adapter for phone-number choices. setCodes swaps in a list of CodeBean rows and refreshes
 * the list, and getItem and getCount read that list. Each PhoneNumberViewHolder fills its row by
 * position, showing headers and a flag image on the first rows. It shows either the international
 * or the national number, depending on showDescription.
 */
package telvivex.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.dialog2.ItemAdapter;

import util.Tracer;

import ws.cysano.im.telvivex.bean.CodeBean;

import resources.Ids;
import resources.Layouts;
import resources.Strings;

public class PhoneNumberAdapter extends ItemAdapter {
    public Context context;
    public List<CodeBean> codes;
    public boolean hasData = false;
    /**
     * Read at bind time: true shows the international form of each number, false the national
     * form.
     */
    public boolean showDescription = false;

    public PhoneNumberAdapter(Context context) {
        super(context, Layouts.item_private_phone_number);
        this.context = context;
        codes = new ArrayList<CodeBean>();
    }

    @Override
    public ViewHolder createViewHolder(View root) {
        return new PhoneNumberViewHolder(root);
    }

    @Override
    public CodeBean getItem(int position) {
        // Throws IndexOutOfBoundsException for a position outside the list; bindView catches it.
        return codes.get(position);
    }

    /**
     * The previous list is emptied unless it is the given one, which is kept by reference, not copied.
     */
    public void setCodes(List<CodeBean> codeBeans) {
        if (this.codes != codeBeans) {
            this.codes.clear();
        }
        // Must not be null, since getCount calls size on it.
        this.codes = codeBeans;
        this.hasData = true;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return codes.size();
    }

    public class PhoneNumberViewHolder extends ViewHolder {
        public TextView headerText;
        public RelativeLayout headerLayout;
        public TextView cityText;
        public TextView codeText;
        public ImageView flagView;

        public PhoneNumberViewHolder(View itemView) {
            super(itemView);
            this.headerText = (TextView) itemView.findViewById(Ids.section_title);
            this.headerLayout = (RelativeLayout) itemView.findViewById(Ids.header_layout);
            this.cityText = (TextView) itemView.findViewById(Ids.city_text);
            this.codeText = (TextView) itemView.findViewById(Ids.number_text);
            this.flagView = (ImageView) itemView.findViewById(Ids.flag_image);
        }

        /**
         * Rows 0 to 4 show the image, row 0 and row 5 also show a header.
         */
        @Override
        public void bindView(int position, View convertView, ViewGroup parent) {
            try {
                CodeBean code = PhoneNumberAdapter.this.getItem(position);
                // Both views are hidden first, so a row view bound earlier at a header position
                // does not keep its header or flag.
                this.headerText.setVisibility(View.GONE);
                this.flagView.setVisibility(View.GONE);
                // Worked cases: row 0 shows the best-match header and flag, row 3 only the flag,
                // row 5 the country header without a flag, row 7 neither.
                if (position == 0) {
                    this.headerText.setVisibility(View.VISIBLE);
                    this.headerText.setText(PhoneNumberAdapter.this.context.getString(Strings.Best_match));
                    this.flagView.setVisibility(View.VISIBLE);
                } else if (position > 0 && position < 5) {
                    this.flagView.setVisibility(View.VISIBLE);
                } else if (position == 5) {
                    this.headerText.setVisibility(View.VISIBLE);
                    this.headerText.setText(PhoneNumberAdapter.this.context.getString(Strings.Country));
                }
                this.codeText.setText(showDescription ? code.getInternationalNumber() : code.formatNationalNumber());
                cityText.setText(code.cityName);
            } catch (Exception e) {
                Tracer.info("PrivateSelectYourPhoneNumberAdapter", e.toString());
            }
        }
    }
}
