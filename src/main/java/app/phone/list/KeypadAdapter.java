/*
 * Supplies the cells of a dialer keypad grid. buildKeys runs once from the constructor and creates
 * keyCount KeyItem entries, each with a main label and optional letters, and
 * KeyViewHolder.bindView styles each cell by its position. Click and long-click listeners are
 * stored on the adapter and attached to each cell's secondary text view during binding. They must
 * therefore be set before the grid binds, or be followed by a refresh, to reach cells that already
 * exist. The text scale factor is read from the display metrics when the keys are built.
 */
package app.phone.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.dialog2.ItemAdapter;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsGroupG;

import java.util.ArrayList;

public class KeypadAdapter extends ItemAdapter {
    public ArrayList keys;
    public float textScale;
    public View.OnLongClickListener longClickListener;
    public View.OnClickListener clickListener;

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setLongClickListener(View.OnLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    public KeypadAdapter(Context context, int keyCount) {
        super(context, ResourceIdsGroupG.resourceIdLowerH8);
        buildKeys(context, keyCount);
    }

    public final void buildKeys(Context context, int keyCount) {
        this.textScale = context.getResources().getDisplayMetrics().scaledDensity;
        this.keys = new ArrayList();

        // The default label is the position plus one, so positions 0 to 8 give "1" to "9", and the
        // switch then adds letters and replaces labels for later positions. For example, position
        // 6 becomes "7" with "PQRS", position 10 becomes "0" with "+", and positions 12 to 14 get
        // empty labels. A keyCount above 15 keeps the default numeric labels beyond that, so
        // position 15 reads "16".
        for(int countryIndex = 0; countryIndex < keyCount; countryIndex++) {
            KeyItem keyItem = new KeyItem();
            keyItem.label = String.valueOf(countryIndex + 1);
            keyItem.letters = "";

            // Position 0 has no case and keeps empty letters, as do the "*" and "#" keys.
            switch (countryIndex) {
                case 1:
                    keyItem.letters = "ABC";
                    break;
                case 2:
                    keyItem.letters = "DEF";
                    break;
                case 3:
                    keyItem.letters = "GHI";
                    break;
                case 4:
                    keyItem.letters = "JKL";
                    break;
                case 5:
                    keyItem.letters = "MNO";
                    break;
                case 6:
                    keyItem.letters = "PQRS";
                    break;
                case 7:
                    keyItem.letters = "TUV";
                    break;
                case 8:
                    keyItem.letters = "WXYZ";
                    break;
                case 9:
                    keyItem.label = "*";
                    break;
                case 10:
                    keyItem.label = "0";
                    keyItem.letters = "+";
                    break;
                case 11:
                    keyItem.label = "#";
                    break;
                case 12:
                    keyItem.label = "";
                    break;
                case 13:
                    keyItem.label = "";
                    break;
                case 14:
                    keyItem.label = "";
                    break;
            }

            this.keys.add(keyItem);
        }
    }

    @Override
    public KeyItem getItem(int position) {
        // Throws for a position outside 0 to keyCount - 1.
        return (KeyItem)keys.get(position);
    }

    @Override
    public int getCount() {
        return keys.size();
    }

    @Override
    public ViewHolder createViewHolder(View view) {
        return new KeyViewHolder(view);
    }

    /**
     * A non-static inner class, so each instance is tied to the adapter that created it.
     */
    public final class KeyItem {
        public String label;
        public String letters;
    }

    public class KeyViewHolder extends ViewHolder {
        public TextView primaryView;
        public TextView secondaryView;
        public TextView tertiaryView;
        public FrameLayout background;

        public KeyViewHolder(View view) {
            super(view);
            primaryView = view.findViewById(ResourceIds2.resourceIdLowerFM);
            secondaryView = view.findViewById(ResourceIds2.resourceIdLowerXM);
            tertiaryView = view.findViewById(ResourceIds2.resourceIdLowerOM);
            background = view.findViewById(ResourceIds2.resourceIdLowerGr);
        }

        @Override
        public void bindView(int position, View view, ViewGroup parent) {
            // Every bind starts from a blank state: all three text views are hidden and the
            // background is cleared, because a recycled cell may carry styling from a different
            // position.
            primaryView.setVisibility(View.GONE);
            secondaryView.setVisibility(View.GONE);
            tertiaryView.setVisibility(View.GONE);
            background.setBackgroundDrawable(null);
            // The listeners are read from the adapter at bind time, and a null listener clears any
            // listener a recycled view still holds.
            secondaryView.setOnLongClickListener(KeypadAdapter.this.longClickListener);
            secondaryView.setOnClickListener(KeypadAdapter.this.clickListener);

            // Positions 0 to 8 and position 10 each get their own background resource. Positions 9
            // and 11 to 14 stay without a background, as do positions beyond 14, since no case
            // matches them.
            switch (position) {
                case 0:
                    background.setBackgroundResource(ResourceIds.resourceIdLowerF0);
                    break;
                case 1:
                    background.setBackgroundResource(ResourceIds.resourceIdLowerJ0);
                    break;
                case 2:
                    background.setBackgroundResource(ResourceIds.resourceIdLowerI0);
                    break;
                case 3:
                    background.setBackgroundResource(ResourceIds.resourceIdLowerD0);
                    break;
                case 4:
                    background.setBackgroundResource(ResourceIds.resourceIdLowerC0);
                    break;
                case 5:
                    background.setBackgroundResource(ResourceIds.resourceIdLowerH0);
                    break;
                case 6:
                    background.setBackgroundResource(ResourceIds.resourceIdLowerG0);
                    break;
                case 7:
                    background.setBackgroundResource(ResourceIds.resourceIdLowerB0);
                    break;
                case 8:
                    background.setBackgroundResource(ResourceIds.resourceIdLowerE0);
                    break;
                case 9:
                    background.setBackgroundDrawable(null);
                    break;
                case 10:
                    background.setBackgroundResource(ResourceIds.resourceIdLowerK0);
                    break;
                case 11:
                    background.setBackgroundDrawable(null);
                    break;
                case 12:
                    background.setBackgroundDrawable(null);
                    break;
                case 13:
                    background.setBackgroundDrawable(null);
                    break;
                case 14:
                    background.setBackgroundDrawable(null);
                    break;
            }

        }
    }
}
