/*
 * Reads three string arrays from the app resources by their ids, fetching them again on each call,
 * and carries one option's index, label, selected state and enabled state as plain fields.
 */
package app.alerts;

import android.content.Context;

import app.resources.ArrayIds;

public class SettingsArrays {

    public int optionIndex;
    public String optionLabel;
    public boolean optionSelected;
    public boolean optionEnabled;

    public static String[] getPrimaryStringArray(Context context) {
        return context.getResources().getStringArray(ArrayIds.primaryOptions);
    }

    public static String[] getSecondaryStringArray(Context context) {
        return context.getResources().getStringArray(ArrayIds.secondaryOptions);
    }

    public static String[] getTertiaryStringArray(Context context) {
        return context.getResources().getStringArray(ArrayIds.tertiaryOptions);
    }

}
