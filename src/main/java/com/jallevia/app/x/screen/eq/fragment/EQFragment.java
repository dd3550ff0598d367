/*
 * Shows five band sliders, a preset picker and an on/off toggle for the equalizer. A slider's
 * progress is its band level minus the minimum band level, so sliders run from 0 to max - min.
 * Every progress change, whether from a drag or from loading a preset, goes to adjustEQ with the
 * level shifted back. Choosing a preset stores its id in the EffectConfig from Setting, fills the
 * sliders and reapplies every band. A drag relabels the preset as custom; on release, all slider
 * levels are copied into the first supported preset and id -1 is selected. The popup the picker
 * opens is handed to the hosting EQActivity.
 */
package com.jallevia.app.x.screen.eq.fragment;

import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jallevia.app.x.R;
import com.jallevia.app.x.audio.EffectConfig;
import com.jallevia.app.x.audio.Preset;
import com.jallevia.app.x.base.player.BasePlayerFragment;
import com.jallevia.app.x.base.player.action.ActionItem;
import com.jallevia.app.x.base.player.action.OnActionItemClickListener;
import com.jallevia.app.x.screen.eq.EQActivity;
import com.jallevia.app.x.setting.Setting;
import com.jallevia.app.x.theme.XTheme;
import com.jallevia.app.x.theme.XThemeManager;
import com.jallevia.app.x.util.Util;
import com.jallevia.app.x.view.LinePopupWindow;
import com.jallevia.app.x.view.VerticalSeekBar;

import java.util.ArrayList;
import java.util.List;

public class EQFragment extends BasePlayerFragment implements SeekBar.OnSeekBarChangeListener {
    private TextView mTvStatus;
    private View mViewStatus;
    private TextView mTvPreset;
    private List<VerticalSeekBar> mSeekBars;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_eq;
    }

    @Override
    protected void initViews() {
        mTvStatus = (TextView) findViewById(R.id.tv_eq_status);
        mViewStatus = findViewById(R.id.view_eq_status);
        mTvPreset = (TextView) findViewById(R.id.tv_preset);

        // Slider range is the width of the band-level span; levels from -1500 to 1500 give sliders
        // running 0 to 3000.
        int max = Preset.getMaxBandLevel() - Preset.getMinBandLevel();

        VerticalSeekBar seekBar60 = (VerticalSeekBar) findViewById(R.id.seek_bar_eq_60);
        seekBar60.setMax(max);
        // List order is band order: the slider at index i drives band i in adjustEQ and takes
        // values[i] from a preset.
        mSeekBars = new ArrayList<>();
        mSeekBars.add(seekBar60);

        VerticalSeekBar seekBar230 = (VerticalSeekBar) findViewById(R.id.seek_bar_eq_230);
        seekBar230.setMax(max);
        mSeekBars.add(seekBar230);

        VerticalSeekBar seekBar910 = (VerticalSeekBar) findViewById(R.id.seek_bar_eq_910);
        seekBar910.setMax(max);
        mSeekBars.add(seekBar910);

        VerticalSeekBar seekBar3k6 = (VerticalSeekBar) findViewById(R.id.seek_bar_eq_3k6);
        seekBar3k6.setMax(max);
        mSeekBars.add(seekBar3k6);

        VerticalSeekBar seekBar14k = (VerticalSeekBar) findViewById(R.id.seek_bar_eq_14k);
        seekBar14k.setMax(max);
        mSeekBars.add(seekBar14k);

        // The listeners are attached before the preset below is loaded, so filling the sliders in
        // code already reaches onProgressChanged and adjustEQ.
        for (VerticalSeekBar seekBar : mSeekBars) {
            seekBar.setOnSeekBarChangeListener(this);
        }

        // Restores the saved preset when the page is built; a null preset only shows the
        // load-error snackbar.
        EffectConfig effectConfig = Setting.getInstance().getEffectConfig();

        if (effectConfig != null) {
            handlePresetChanged(effectConfig.getSelectedPreset());
        }

        updateStatusUI();
    }

    @Override
    protected void setupViews() {
        mTvPreset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPresetDialog();
            }
        });

        mTvStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EffectConfig effectConfig = Setting.getInstance().getEffectConfig();

                if (effectConfig != null) {
                    // Flips the flag, then reads it back, so setEQEnable and the label both
                    // receive the new value.
                    effectConfig.setEQEnabled(!effectConfig.isEQEnabled());
                    setEQEnable(effectConfig.isEQEnabled());
                    updateStatusUI();
                }
            }
        });
    }

    private void updateStatusUI() {
        EffectConfig effectConfig = Setting.getInstance().getEffectConfig();

        if (effectConfig != null) {
            setSettingStatus(effectConfig.isEQEnabled());
        }
    }

    /**
     * Logs a config event on every call, including the one made from initViews, not only on user
     * toggles.
     */
    private void setSettingStatus(boolean enable) {
        if (enable) {
            mTvStatus.setText(this.getString(R.string.on));
            mTvStatus.setAlpha(1F);
            mViewStatus.setAlpha(1F);

            logConfigEvent("equalizer", "on");
        } else {
            mTvStatus.setText(this.getString(R.string.off));
            mTvStatus.setAlpha(0.45F);
            mViewStatus.setAlpha(0.45F);

            logConfigEvent("equalizer", "off");
        }
    }

    @Override
    protected void applyXTheme(XTheme xTheme) {
        super.applyXTheme(xTheme);

        // The fragment's root view must be a CardView or the cast throws.
        if (xTheme != null) {
            ((CardView) mRootView).setCardBackgroundColor(xTheme.getDialogColor());
            XThemeManager.getInstance().applyThemeForViewGroup((ViewGroup) mRootView);
            mViewStatus.setBackgroundColor(xTheme.getAccentColor());
        }
    }

    private void showPresetDialog() {
        final List<Preset> supportPresets = Setting.getInstance().getSupportPresets();

        // With no supported presets, no popup is shown.
        if (Util.isListValid(supportPresets)) {
            List<ActionItem> actionItems = new ArrayList<>();

            for (Preset preset : supportPresets) {
                // Items carry their position as id: the popup draws id -1 (the custom preset's) as
                // a divider.
                actionItems.add(new ActionItem(actionItems.size(), 0, preset.getName()));
            }

            LinePopupWindow linePopupWindow = new LinePopupWindow(getContext());
            linePopupWindow.setOnActionItemClickedListener(new OnActionItemClickListener() {
                @Override
                public void onActionItemClicked(int position, ActionItem item) {
                    // The clicked position indexes supportPresets directly, so the popup items
                    // must stay in the list's order.
                    handlePresetChanged(supportPresets.get(position));
                }
            });
            linePopupWindow.show(mTvPreset, actionItems);

            // Only an EQActivity host is given the popup; any other host gets nothing.
            if (getActivity() instanceof EQActivity) {
                ((EQActivity) getActivity()).setLinePopupWindow(linePopupWindow);
            }
        }
    }

    /**
     * A null preset only shows an error, leaving the label, sliders and stored selection as they
     * were. A non-null preset dereferences EffectConfig without a check, so the config must exist
     * here.
     */
    private void handlePresetChanged(Preset selectedPreset) {
        if (selectedPreset == null) {
            showShortSnackBar(getString(R.string.msg_preset_load_error));
        } else {
            EffectConfig effectConfig = Setting.getInstance().getEffectConfig();
            effectConfig.setSelectedPreset(selectedPreset.getId());
            mTvPreset.setText(selectedPreset.getName());
            // The sliders are filled first; requestAdjustEQ then reapplies every band from their
            // new positions.
            fillPresetValue(selectedPreset.getValues());
            requestAdjustEQ();
        }
    }

    private void fillPresetValue(int[] values) {
        // A values array whose length differs from the band count is rejected whole, and no slider
        // moves.
        if (values.length != Preset.getNumberOfBands()) {
            showShortSnackBar(getString(R.string.msg_preset_load_error));
        } else {
            // Level to progress adds the magnitude of the minimum level. With min -1500, level 300
            // becomes progress 1800, and 1800 + (-1500) gives 300 back in onProgressChanged; the
            // round trip holds while the minimum is not positive.
            for (int i = 0; i < values.length; i++) {
                VerticalSeekBar seekBar = mSeekBars.get(i);

                if (seekBar != null) {
                    // Seek bars start at 0, band levels start at the minimum level
                    seekBar.setProgress(values[i] + Math.abs(Preset.getMinBandLevel()));
                }
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // A slider not in the list yields -1 and is ignored.
        int position = findSeekBarIndex(seekBar);

        if (position != -1) {
            // fromUser is not checked, so programmatic fills also adjust the band.
            adjustEQ(position, Preset.getMinBandLevel() + progress);
        }
    }

    /**
     * Matches by equals against the list and returns -1 when the list is empty or holds no match.
     */
    private int findSeekBarIndex(SeekBar seekBar) {
        if (Util.isListValid(mSeekBars)) {
            for (int i = 0; i < mSeekBars.size(); i++) {
                SeekBar aSeekBar = mSeekBars.get(i);

                if (aSeekBar.equals(seekBar)) {
                    return i;
                }
            }
        }

        return -1;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // The label switches to custom as soon as a drag starts, before any value changes.
        mTvPreset.setText(getString(R.string.preset_custom));
        ViewParent parent = seekBar.getParent();

        if (parent != null) {
            // Keeps the pager from taking a vertical slider drag as a page swipe until the drag
            // ends.
            parent.requestDisallowInterceptTouchEvent(true);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        ViewParent parent = seekBar.getParent();

        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(false);
        }

        if (Util.isListValid(mSeekBars)) {
            EffectConfig effectConfig = Setting.getInstance().getEffectConfig();
            List<Preset> supportPresets = Setting.getInstance().getSupportPresets();

            if (Util.isListValid(supportPresets)) {
                // The first supported preset holds the custom values
                Preset preset = supportPresets.get(0);
                // The array is only filled and stored when the slider count equals the band count;
                // otherwise the custom preset keeps its old values.
                int[] newValues = new int[Preset.getNumberOfBands()];

                if (mSeekBars.size() == newValues.length) {
                    for (int i = 0; i < mSeekBars.size(); i++) {
                        SeekBar aSeekBar = mSeekBars.get(i);
                        // Converts each slider back to a band level by adding the minimum, which
                        // is the reverse of the shift in onProgressChanged.
                        newValues[i] = aSeekBar.getProgress() + Preset.getMinBandLevel();
                    }

                    preset.setValues(newValues);
                    // Overwrites the first preset's values in place, then selects id -1 so the
                    // stored selection points at these custom values.
                    effectConfig.setSelectedPreset(-1);
                }
            }
        }
    }

    /**
     * Re-sends every band's level from the current slider positions, in band order.
     */
    private void requestAdjustEQ() {
        if (Util.isListValid(mSeekBars)) {
            for (int i = 0; i < mSeekBars.size(); i++) {
                SeekBar aSeekBar = mSeekBars.get(i);
                adjustEQ(i, aSeekBar.getProgress() + Preset.getMinBandLevel());
            }
        }
    }
}
