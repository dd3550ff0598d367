/*
 * Describes an equalizer preset as an id, a display name and one level per band. createPreset
 * builds one from a fixed table, where id -1 is the custom preset and ids 0 to 9 map to named
 * curves with localised names. The band count is taken from the NORMAL table, and
 * AudioEffect.restoreSetting applies a preset's levels only when its array has exactly that many
 * entries.
 */
package com.jallevia.app.x.audio;

import android.content.Context;

import com.jallevia.app.x.R;

import java.io.Serializable;

public class Preset implements Serializable {
    private int mId;
    private String mName;
    private int[] mValues;

    /**
     * createPreset hands out these static arrays themselves, not copies. Writing into a preset's
     * values therefore changes the table for every later preset with that id. CUSTOM and FLAT are
     * separate arrays, so a change to one leaves the other alone.
     */
    private static int[] CUSTOM = {0, 0, 0, 0, 0};

    private static int[] NORMAL = {300, 0, 0, 0, 300};
    private static int[] CLASSICAL = {500, 300, -200, 400, 400};
    private static int[] DANCE = {600, 0, 200, 200, 100};
    private static int[] FLAT = {0, 0, 0, 0, 0};
    private static int[] FOLK = {300, 0, 0, 200, -100};
    private static int[] HEAVY_METAL = {400, 100, 900, 300, 0};
    private static int[] HIP_HOP = {500, 300, 0, 100, 300};
    private static int[] JAZZ = {400, 200, -200, 200, 500};
    private static int[] POP = {-100, 200, 500, 100, -200};
    private static int[] ROCK = {500, 300, -100, 300, 500};

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public int[] getValues() {
        return mValues;
    }

    public void setValues(int[] values) {
        mValues = values;
    }

    /**
     * An unknown id such as 10 falls through the switch. It comes back with that id but with a
     * null name and null values, which restoreSetting skips.
     */
    public static Preset createPreset(Context context, int id) {
        Preset preset = new Preset();
        preset.setId(id);

        String name = null;
        int[] values = null;
        switch (id) {
            case -1:
                name = context.getString(R.string.preset_custom);
                values = CUSTOM;
                break;
            case 0:
                name = context.getString(R.string.preset_normal);
                values = NORMAL;
                break;
            case 1:
                name = context.getString(R.string.preset_classical);
                values = CLASSICAL;
                break;
            case 2:
                name = context.getString(R.string.preset_dance);
                values = DANCE;
                break;
            case 3:
                name = context.getString(R.string.preset_flat);
                values = FLAT;
                break;
            case 4:
                name = context.getString(R.string.preset_folk);
                values = FOLK;
                break;
            case 5:
                name = context.getString(R.string.preset_heavy_metal);
                values = HEAVY_METAL;
                break;
            case 6:
                name = context.getString(R.string.preset_hip_hop);
                values = HIP_HOP;
                break;
            case 7:
                name = context.getString(R.string.preset_jazz);
                values = JAZZ;
                break;
            case 8:
                name = context.getString(R.string.preset_pop);
                values = POP;
                break;
            case 9:
                name = context.getString(R.string.preset_rock);
                values = ROCK;
                break;
        }
        preset.setName(name);
        preset.setValues(values);
        return preset;
    }

    /**
     * This is NORMAL's length, 5, so every table must have five entries. A table of any other
     * length fails the length check in restoreSetting, and none of its bands is applied.
     */
    public static int getNumberOfBands() {
        return NORMAL.length;
    }

    /**
     * Fixed bounds of -1500 to +1500 for a band level. Every table value, for example
     * HEAVY_METAL's 900, lies inside them.
     */
    public static int getMinBandLevel() {
        return -1500;
    }

    public static int getMaxBandLevel() {
        return +1500;
    }
}
