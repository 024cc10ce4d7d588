/*
 * Lets the user edit slideshow settings: duration, transition, repeat and shuffle. initData loads
 * the settings object from AppSession and builds the option arrays, and refreshLabels copies that
 * object into the views. saveSettings writes it back to the session and to four preference
 * strings. Choices in the duration and transition dialogs are saved at once, while repeat and
 * shuffle toggles only set changed and are saved on leaving; the two check boxes are kept mutually
 * exclusive.
 */
package ws.cysano.im.ui.others;

import app.alerts.SettingsArrays;
import app.core2.AppSession;
import guide.PreferenceKeys;
import resources.Ids;
import resources.Layouts;
import resources.Strings;
import app.util.AppStateUtil;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.ui.view.CMCheckBox;

public class SlideShowSettingsActivity extends BaseActivity implements
        OnClickListener {
    public SettingsArrays settings;
    public RelativeLayout durationRow;
    public RelativeLayout transitionRow;
    public TextView durationText;
    public TextView transitionText;
    public CMCheckBox repeatBox;
    public CMCheckBox shuffleBox;
    public String durationUnit;
    /**
     * Set by either check box. The back callback saves only when this is true, whereas the title
     * back button always saves.
     */
    public boolean changed = false;

    public AppSession settingsManager = null;
    public String[] durationLabels = null;
    public String[] transitionLabels = null;
    /**
     * Keys parallel by index to transitionLabels. The setting stores the key, not the label.
     */
    public String[] transitionKeys = null;
    /**
     * Key-to-label map, used to show the localized label when the language is "zh".
     */
    public Map transitionNames;
    /**
     * Values stored in optionIndex, parallel by index to durationLabels.
     */
    public int[] durationValues = null;
    public String language;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Handles the back action through finishActivity, which saves first only if a check box
        // changed.
        addBackCallback(this::finishActivity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(Layouts.original_slideshow_settings_layout);
        findViewById(Ids.title_back).setOnClickListener(this);
        setTitleText(getString(Strings.slideshow_settings));

        bindViews();

        // initData ends in refreshLabels, so it needs the views bound by bindViews first.
        initData();
    }


    private void bindViews() {
        durationText = findViewById(Ids.durationText);
        durationRow = findViewById(Ids.durationRow);
        durationRow.setOnClickListener(this);

        transitionText = findViewById(Ids.transitionText);
        transitionRow = findViewById(Ids.transitionRow);
        transitionRow.setOnClickListener(this);

        repeatBox = findViewById(Ids.repeatBox);
        repeatBox.setOnClickListener(this);

        shuffleBox = findViewById(Ids.shuffleBox);
        shuffleBox.setOnClickListener(this);
    }

    private void finishActivity() {
        if (!changed) {
            finish();
        } else {
            saveSettings();
            finish();
        }
    }

    /**
     * Builds the two single-choice lists on demand. The current entry is found by linear search
     * and defaults to 0 when the stored value is missing; for example, optionIndex 10 selects
     * index 3, while 7 falls back to the first entry. Picking an item stores the matching value,
     * saves, refreshes the labels and removes the dialog. The next showDialog then rebuilds it
     * with the new selection. Other ids return null.
     */
    @Override
    public Dialog onCreateDialog(int id) {
        switch (id) {

            case 2:
                LayoutInflater inflaterLayoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                View view = inflaterLayoutInflater.inflate(
                        Layouts.original_alert_listview_smillors, null);
                int current = 0;
                for (int i = 0; i < durationValues.length; i++) {
                    if (settings.optionIndex == durationValues[i]) {
                        current = i;
                        break;
                    }
                }

                AlertDialog dialogSingle = new AlertDialog.Builder(
                        SlideShowSettingsActivity.this)
                        .setTitle(
                                getResources()
                                .getString(Strings.slideshow_duration))
                                .setSingleChoiceItems(durationLabels, current,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int whichButton) {
                                                settings.optionIndex = durationValues[whichButton];
                                                saveSettings();
                                                refreshLabels();
                                                removeDialog(2);
                                            }
                                        }).setNegativeButton(Strings.Cancal,
                                        null).show();
                // The builder has already shown the dialog; the inflated view is then attached
                // with zero spacing.
                dialogSingle.setView(view, 0, 0, 0, 0);
                return dialogSingle;

            case 3:
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                View textEntryView3 = inflater.inflate(
                        Layouts.original_alert_listview_smillors, null);
                int current2 = 0;
                for (int i = 0; i < transitionKeys.length; i++) {
                    if (settings.optionLabel.equals(transitionKeys[i])) {
                        current2 = i;
                        break;
                    }
                }

                AlertDialog dialogSingle2 = new AlertDialog.Builder(
                        SlideShowSettingsActivity.this)
                        .setTitle(
                                getResources()
                                .getString(Strings.slideshow_transition))
                                .setSingleChoiceItems(transitionLabels, current2,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int whichButton) {
                                                settings.optionLabel = transitionKeys[whichButton];
                                                saveSettings();
                                                refreshLabels();
                                                removeDialog(3);
                                            }
                                        }).setNegativeButton(Strings.Cancal,
                                        null).show();

                dialogSingle2.setView(textEntryView3, 0, 0, 0, 0);
                return dialogSingle2;
        }
        return null;

    }



    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == Ids.title_back) {
            saveSettings();
            finish();
        } else if (viewId == Ids.durationRow) {
            showDialog(2);
        } else if (viewId == Ids.transitionRow) {
            showDialog(3);
        } else if (viewId == Ids.repeatBox) {
            repeatBox.toggle();
            // Checking either box clears the other, so repeat and shuffle are never both on.
            shuffleBox.setChecked(false);
            changed = true;
        } else if (viewId == Ids.shuffleBox) {
            shuffleBox.toggle();
            repeatBox.setChecked(false);
            changed = true;
        }
    }
    private void initData() {
        settingsManager = AppSession.getOrCreateInstance(this);
        settings = settingsManager.getSlideshowSettings();
        language = AppStateUtil.getLanguage2();
        durationUnit = getResources().getString(Strings.slideshow_duration_unit);
        transitionLabels = SettingsArrays.getPrimaryStringArray(this);
        transitionKeys = SettingsArrays.getSecondaryStringArray(this);
        // Must match durationLabels in length and order, since the dialog maps a picked index
        // straight into this array.
        durationValues = new int[]{2, 3, 5, 10, 20};
        durationLabels = SettingsArrays.getTertiaryStringArray(this);
        transitionNames = new HashMap();
        // Expects transitionLabels to have an entry for every key index.
        for (int i = 0; i < transitionKeys.length; i++) {
            transitionNames.put(transitionKeys[i], transitionLabels[i]);
        }
        refreshLabels();
    }
    public final void saveSettings() {
        // Check box states are copied into the settings first, so whatever is on screen is what
        // gets stored.
        settings.optionEnabled = repeatBox.isChecked();
        settings.optionSelected = shuffleBox.isChecked();
        settingsManager.setSlideshowSettings(settings);
        // Values are stored as strings; for example, duration 5 becomes "5" and repeat becomes
        // "true" or "false".
        PreferenceKeys.putString2("slideshowsettings_duration", ""
                + settings.optionIndex, this);
        PreferenceKeys.putString2("slideshowsettings_transition", ""
                + settings.optionLabel, this);
        PreferenceKeys.putString2("slideshowsettings_repeat", ""
                + settings.optionEnabled, this);
        PreferenceKeys.putString2("slideshowsettings_shuffle", ""
                + settings.optionSelected, this);

    }

    public final void refreshLabels() {
        int n = settings.optionIndex;
        // A space is added only below 10: 5 gives "5 " plus the unit, and 20 gives "20" plus the
        // unit.
        String duration = n + (n < 10 ? " " : "") + durationUnit;
        durationText.setText(duration);
        // For "zh" the stored key is mapped to its label; other languages show the key as it is.
        if (language.equals("zh")) {
            transitionText.setText((String) transitionNames.get(settings.optionLabel));
        } else {
            transitionText.setText(settings.optionLabel);
        }
        repeatBox.setChecked(settings.optionEnabled);
        shuffleBox.setChecked(settings.optionSelected);
    }
}
