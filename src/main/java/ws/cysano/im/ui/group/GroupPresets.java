/*
 * Keeps three on/off presets as bits of the integer preference "PresetGroupSet". setPreset
 * switches one bit on by preset number, and getPresets decodes all three bits into a PresetFlags
 * holder.
 */
package ws.cysano.im.ui.group;

import android.content.Context;

import guide.PreferenceKeys;

public abstract class GroupPresets {

    public static PresetFlags getPresets(Context context) {
        PresetFlags pg = new PresetFlags();

        // With no context, all three flags come back false.
        if (context == null) {
            return pg;
        }

        int presets = PreferenceKeys.getInt("PresetGroupSet", context);

        // Each flag tests its own bit, so a stored value of 5 (0x1 | 0x4) yields presetOne and
        // presetThree.
        if ((presets & 0x1) == 0x1) {
            pg.presetOne = true;
        }

        if ((presets & 0x2) == 0x2) {
            pg.presetTwo = true;
        }

        if ((presets & 0x4) == 0x4) {
            pg.presetThree = true;
        }

        return pg;
    }

    public static void setPreset(Context context, int bits) {
        if (context == null) {
            return;
        }
        int presets = PreferenceKeys.getInt("PresetGroupSet", context);

        // Preset 3 maps to bit 0x4, not 0x3, so each preset owns one distinct bit. Bits are only
        // ever set here, and any other number returns without writing.
        switch (bits) {
            case 1:
                presets |= 0x1;
                break;
            case 2:
                presets |= 0x2;
                break;
            case 3:
                presets |= 0x4;
                break;
            default:
                return;
        }

        PreferenceKeys.putInt("PresetGroupSet", presets, context);
    }

    public static class PresetFlags {
        public boolean presetOne;
        public boolean presetTwo;
        public boolean presetThree;
    }
}
