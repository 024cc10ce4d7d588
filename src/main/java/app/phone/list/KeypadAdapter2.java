/*
 * Builds a fixed list of phone keypad keys and binds each one into a row showing its digit and
 * letter group. The constructor fills keys and records the screen's scaled density before any row
 * is bound. getCount and getItem read that list. KeyHolder.bindView fetches its key by position,
 * sizes the digit text using the density, hides the icon, call and delete controls, and picks a
 * background by position. The click and long-click listeners are public fields read at bind time,
 * so they reach only rows bound after they are assigned.
 */
package app.phone.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import app.dialog2.ItemAdapter;
import app.resources.DimenRes;
import resources.LayoutIds;
import app.resources.ResourceIds;
import resources.StringIds;
import resources.ViewIds;

public class KeypadAdapter2
extends ItemAdapter {
    /**
     * Set by the caller and attached to each row's delete button when the row is bound; null until
     * assigned.
     */
    public View.OnClickListener clickListener;
    /**
     * Scaled density recorded at construction; bindView divides a pixel dimension by it before
     * calling setTextSize, which reads its argument as sp by default.
     */
    public float density;
    public View.OnLongClickListener longClickListener;
    /**
     * One entry per key in keypad order, filled once by buildKeys; entry i feeds the row at
     * position i.
     */
    public ArrayList<KeyItem> keys;

    public KeypadAdapter2(Context context, int keyCount) {
        super(context, LayoutIds.keypadItem);
        this.buildKeys(context, keyCount);
    }

    /**
     * Key i gets digit i+1 and a single-space letter line unless the switch overrides it, so index
     * 0 becomes "1" with no letters and index 4 becomes "5" over "JKL". Index 9 becomes "*", 10
     * becomes "0" over "+", 11 becomes "#", 12 takes its digit from a string resource, and 13 and
     * 14 get a null digit. Indexes past 14 keep the default, so index 15 shows "16". A keyCount of
     * zero or less leaves the list empty.
     */
    private void buildKeys(Context context, int keyCount) {
        this.density = context.getResources().getDisplayMetrics().scaledDensity;
        this.keys = new ArrayList<>();
        int index;
        for(index = 0; index < keyCount; ++index) {
            KeyItem key = new KeyItem();
            key.digit = String.valueOf(index + 1);
            // Default kept by every key the switch leaves alone, including index 0, "*", "#" and
            // every index from 11 up.
            key.letters = " ";
            switch(index) {
                case 1: {
                    key.letters = "ABC";
                    break;
                }
                case 2: {
                    key.letters = "DEF";
                    break;
                }
                case 3: {
                    key.letters = "GHI";
                    break;
                }
                case 4: {
                    key.letters = "JKL";
                    break;
                }
                case 5: {
                    key.letters = "MNO";
                    break;
                }
                case 6: {
                    key.letters = "PQRS";
                    break;
                }
                case 7: {
                    key.letters = "TUV";
                    break;
                }
                case 8: {
                    key.letters = "WXYZ";
                    break;
                }
                case 9: {
                    key.digit = "*";
                    break;
                }
                case 10: {
                    key.digit = "0";
                    key.letters = "+";
                    break;
                }
                case 11: {
                    key.digit = "#";
                    break;
                }
                case 12: {
                    key.digit = context.getString(StringIds.keypadExtraKey);
                    break;
                }
                case 13: {
                    key.digit = null;
                    break;
                }
                case 14: {
                    key.digit = null;
                    break;
                }
            }

            this.keys.add(key);
        }
    }

    @Override
    public ViewHolder createViewHolder(View view) {
        return new KeyHolder(view);
    }

    @Override
    public int getCount() {
        return this.keys.size();
    }

    @Override
    public KeyItem getItem(int position) {
        return this.keys.get(position);
    }

    /**
     * Holds one key's two labels; digit is null for indexes 13 and 14.
     */
    public final class KeyItem {
        public String digit;
        public String letters;

    }

    public class KeyHolder extends ViewHolder {
        public ImageButton callButton;
        public TextView digitView;
        public ImageButton deleteButton;
        public ImageView iconView;
        public TextView lettersView;
        public ImageView backgroundView;
        public LinearLayout rootLayout;

        public KeyHolder(View view) {
            super(view);
            this.digitView = ((TextView) view.findViewById(ViewIds.digitText));
            this.lettersView = ((TextView) view.findViewById(ViewIds.lettersText));
            this.iconView = ((ImageView) view.findViewById(ViewIds.keyIcon));
            this.callButton = ((ImageButton) view.findViewById(ViewIds.callButton));
            this.deleteButton = ((ImageButton) view.findViewById(ViewIds.deleteButton));
            this.backgroundView = ((ImageView) view.findViewById(ViewIds.keyBackground));
            this.rootLayout = ((LinearLayout) view.findViewById(ViewIds.rowLayout));
        }

        /**
         * Maps positions 0 to 8 to the 1 to 9 backgrounds, 9 to star, 10 to zero and 11 to pound,
         * the same order buildKeys uses for the digits. Any other position leaves the background
         * untouched, so a holder bound at position 12 or above keeps whatever background it
         * already had.
         */
        public final void setKeyBackground(int position) {
            switch (position) {
                case 0:
                    backgroundView.setBackgroundResource(ResourceIds.keyDigit1);
                    break;
                case 1:
                    backgroundView.setBackgroundResource(ResourceIds.keyDigit2);
                    break;
                case 2:
                    backgroundView.setBackgroundResource(ResourceIds.keyDigit3);
                    break;
                case 3:
                    backgroundView.setBackgroundResource(ResourceIds.keyDigit4);
                    break;
                case 4:
                    backgroundView.setBackgroundResource(ResourceIds.keyDigit5);
                    break;
                case 5:
                    backgroundView.setBackgroundResource(ResourceIds.keyDigit6);
                    break;
                case 6:
                    backgroundView.setBackgroundResource(ResourceIds.keyDigit7);
                    break;
                case 7:
                    backgroundView.setBackgroundResource(ResourceIds.keyDigit8);
                    break;
                case 8:
                    backgroundView.setBackgroundResource(ResourceIds.keyDigit9);
                    break;
                case 9:
                    backgroundView.setBackgroundResource(ResourceIds.keyStar);
                    break;
                case 10:
                    backgroundView.setBackgroundResource(ResourceIds.keyDigit0);
                    break;
                case 11:
                    backgroundView.setBackgroundResource(ResourceIds.keyPound);
                    break;
            }

        }

        @Override
        public void bindView(int position, View view, ViewGroup parent) {
            KeyItem item = KeypadAdapter2.this.getItem(position);
            this.digitView.setText(item.digit);
            this.lettersView.setText(item.letters);
            // Example: a 54-pixel dimension at a scaled density of 3.0 gives 18, which setTextSize
            // reads as 18 sp and draws at 54 pixels again. The digit therefore ends up at exactly
            // the pixel size getDimension returned.
            this.digitView.setTextSize(view.getResources().getDimension(DimenRes.keypadDigitSize) / KeypadAdapter2.this.density);
            // Clears any compound drawable so no icon from an earlier bind stays beside the digit.
            this.digitView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            // The icon, call and delete controls are hidden at every position; the listeners below
            // are still attached to the hidden delete button.
            this.iconView.setVisibility(View.GONE);
            this.callButton.setVisibility(View.GONE);
            this.deleteButton.setVisibility(View.GONE);
            this.deleteButton.setOnLongClickListener(KeypadAdapter2.this.longClickListener);
            this.deleteButton.setOnClickListener(KeypadAdapter2.this.clickListener);
            setKeyBackground(position);
        }
    }

}
