/*
 * Edits playback options held in the Setting singleton: cross-fade and fade-in/out switches with
 * duration pickers, plus headset auto-play and auto-pause switches. updateUI copies the stored
 * values into the views, and each effect switch enables or disables its duration picker. onPause
 * writes all six values back and requests a sync. A confirmed reset stores the default effect
 * settings at once and reloads the views from them.
 */
package com.jallevia.app.x.screen.setting.fragment;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckedTextView;

import com.jallevia.app.x.R;
import com.jallevia.app.x.setting.Setting;
import com.jallevia.app.x.view.MyViewSwitcher;

public class AudioSettingFragment extends SettingFragment {
    private CheckedTextView mChkTvCrossFade;
    private CheckedTextView mChkTvFadeInOut;
    private CheckedTextView mChkTvHeadsetAutoPlay;
    private CheckedTextView mChkTvHeadsetAutoPause;

    /**
     * Duration pickers, each given Setting's min and max constants and enabled only while its
     * switch is checked.
     */
    private MyViewSwitcher mMyViewSwitcherCF;
    private MyViewSwitcher mMyViewSwitcherFIO;

    @Override
    public String getFragmentName() {
        return null;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_setting_audio;
    }

    @Override
    protected void initViews() {
        mChkTvCrossFade = (CheckedTextView) findViewById(R.id.chk_tv_cross_fade);
        mMyViewSwitcherCF = (MyViewSwitcher) findViewById(R.id.m_view_switcher_cross_fade_duration);
        if (mMyViewSwitcherCF != null) {
            mMyViewSwitcherCF.setMin(Setting.MIN_CROSS_FADE_DURATION);
            mMyViewSwitcherCF.setMax(Setting.MAX_CROSS_FADE_DURATION);
            mMyViewSwitcherCF.setUnit(getString(R.string.unit_ms));
            mMyViewSwitcherCF.setTitle(getString(R.string.cross_fade_duration));
        }

        View loCrossFade = findViewById(R.id.layout_cross_fade);
        if (loCrossFade != null) {
            loCrossFade.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggling the switch also enables or disables the cross-fade duration picker
                    // to match the new state.
                    mChkTvCrossFade.setChecked(!mChkTvCrossFade.isChecked());
                    checkCrossFadeAction(mChkTvCrossFade.isChecked());
                }
            });
        }

        mChkTvFadeInOut = (CheckedTextView) findViewById(R.id.chk_tv_fade_in_out);
        mMyViewSwitcherFIO = (MyViewSwitcher) findViewById(R.id.m_view_switcher_fade_in_out_duration);
        if (mMyViewSwitcherFIO != null) {
            mMyViewSwitcherFIO.setMin(Setting.MIN_FADE_IN_OUT_DURATION);
            mMyViewSwitcherFIO.setMax(Setting.MAX_FADE_IN_OUT_DURATION);
            mMyViewSwitcherFIO.setUnit(getString(R.string.unit_ms));
            mMyViewSwitcherFIO.setTitle(getString(R.string.fade_in_out_duration));
        }

        View loFadeInOut = findViewById(R.id.layout_fade_in_out);
        if (loFadeInOut != null) {
            loFadeInOut.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mChkTvFadeInOut.setChecked(!mChkTvFadeInOut.isChecked());
                    checkFadeInOutAction(mChkTvFadeInOut.isChecked());
                }
            });
        }

        View loReset = findViewById(R.id.layout_reset_effect);
        if (loReset != null) {
            loReset.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmReset();
                }
            });
        }

        // The headset switches take clicks on the CheckedTextView itself, unlike the effect
        // switches, which listen on their surrounding row.
        mChkTvHeadsetAutoPlay = (CheckedTextView) findViewById(R.id.chk_tv_auto_play_headset);
        mChkTvHeadsetAutoPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mChkTvHeadsetAutoPlay.setChecked(!mChkTvHeadsetAutoPlay.isChecked());
            }
        });

        mChkTvHeadsetAutoPause = (CheckedTextView) findViewById(R.id.chk_tv_auto_pause_headset);
        mChkTvHeadsetAutoPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mChkTvHeadsetAutoPause.setChecked(!mChkTvHeadsetAutoPause.isChecked());
            }
        });

        // Runs last, after every field is assigned, because updateUI touches all six views.
        updateUI();
    }

    @Override
    protected void setupViews() {

    }

    private void updateUI() {
        // Reads each value from Setting every time it runs, so after a reset it shows the defaults
        // just stored.
        mChkTvCrossFade.setChecked(Setting.getInstance().isCrossFade());
        // The picker's enabled state is derived from the switch, so this call must follow
        // setChecked, not precede it.
        checkCrossFadeAction(mChkTvCrossFade.isChecked());

        mChkTvFadeInOut.setChecked(Setting.getInstance().isFadeInOut());
        checkFadeInOutAction(mChkTvFadeInOut.isChecked());

        mMyViewSwitcherFIO.setCurrentValue(Setting.getInstance().getFadeInOutDuration());
        mMyViewSwitcherCF.setCurrentValue(Setting.getInstance().getCrossFadeDuration());

        mChkTvHeadsetAutoPlay.setChecked(Setting.getInstance().isHeadsetAutoPlay());
        mChkTvHeadsetAutoPause.setChecked(Setting.getInstance().isHeadsetAutoPause());
    }

    private void checkCrossFadeAction(boolean isChecked) {
        mMyViewSwitcherCF.setEnabled(isChecked);
    }

    private void checkFadeInOutAction(boolean isChecked) {
        mMyViewSwitcherFIO.setEnabled(isChecked);
    }

    private void confirmReset() {
        showConfirmDialog(getString(R.string.msg_confirm_reset_audio_effect), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                reset();
            }
        });
    }

    /**
     * Order matters: the defaults are written to Setting first, then updateUI copies them into the
     * views, so the later onPause saves the defaults rather than the values shown before the
     * reset.
     */
    private void reset() {
        resetConfig();
        updateUI();
    }

    private void resetConfig() {
        // Reset turns both effects on and restores both default durations; the headset switches
        // are left as they are.
        Setting.getInstance().setCrossFade(true);
        Setting.getInstance().setFadeInOut(true);

        Setting.getInstance().setCrossFadeDuration(Setting.DEF_CROSS_FADE_DURATION);
        Setting.getInstance().setFadeInOutDuration(Setting.DEF_FADE_IN_OUT_DURATION);
    }

    @Override
    public String getTitle() {
        return getString(R.string.audio);
    }

    @Override
    public void onPause() {
        // Every value on the page is saved here from the views, so changes reach Setting only when
        // the page pauses. The reset's stored values are kept because the views were refreshed to
        // match them.
        super.onPause();

        Setting.getInstance().setCrossFade(mChkTvCrossFade.isChecked());
        Setting.getInstance().setFadeInOut(mChkTvFadeInOut.isChecked());
        Setting.getInstance().setCrossFadeDuration(mMyViewSwitcherCF.getValue());
        Setting.getInstance().setFadeInOutDuration(mMyViewSwitcherFIO.getValue());

        Setting.getInstance().setHeadsetAutoPlay(mChkTvHeadsetAutoPlay.isChecked());
        Setting.getInstance().setHeadsetAutoPause(mChkTvHeadsetAutoPause.isChecked());

        // Sync is requested once, after all six values are set.
        Setting.getInstance().requestSyncSetting(getContext());
    }
}
