/*
 * Lets the user pick which file extensions the song scanner accepts, with one checkable row per
 * supported extension. initVars copies the supported list; initViews binds six fixed rows, labels
 * them from that list and ticks those already in the saved allowed set. Tapping a row flips its
 * check. The done button refuses to save with nothing ticked, and otherwise writes the ticked
 * labels back to the scanner config and asks Setting to sync it.
 */
package com.jallevia.app.x.dialog;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import com.jallevia.app.x.R;
import com.jallevia.app.x.setting.Setting;
import com.jallevia.app.x.setting.SongScannerConfig;
import com.jallevia.app.x.theme.XTheme;
import com.jallevia.app.x.theme.XThemeManager;
import com.jallevia.app.x.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MusicExtSelectionDialog extends BottomDialogFragment {
    public static final String TAG = "MusicExtSelectionDialog";

    /**
     * Parallel to the row list: index i in each refers to the same extension.
     */
    private List<String> mSupportedExtList;
    private List<CheckedTextView> mCheckedTextViewList;

    @Override
    public int getLayoutId() {
        return R.layout.dialog_track_ext_selection;
    }

    @Override
    protected void applyTheme(XTheme theme) {
        super.applyTheme(theme);

        if (theme != null) {
            XThemeManager.getInstance().applyThemeForViewGroup((ViewGroup) mRootView);
        }
    }

    @Override
    protected void initVars() {
        super.initVars();

        // Copied into a new list, so this list is separate from the config array.
        mSupportedExtList = new ArrayList<>(Arrays.asList(SongScannerConfig.SUPPORTED_TYPE));
    }

    @Override
    protected void initViews() {
        super.initViews();
        // The layout holds exactly six rows, and their order here fixes which extension each row
        // shows.
        CheckedTextView chkTvExt1 = (CheckedTextView) findViewById(R.id.chk_tv_ext_1);
        CheckedTextView chkTvExt2 = (CheckedTextView) findViewById(R.id.chk_tv_ext_2);
        CheckedTextView chkTvExt3 = (CheckedTextView) findViewById(R.id.chk_tv_ext_3);
        CheckedTextView chkTvExt4 = (CheckedTextView) findViewById(R.id.chk_tv_ext_4);
        CheckedTextView chkTvExt5 = (CheckedTextView) findViewById(R.id.chk_tv_ext_5);
        CheckedTextView chkTvExt6 = (CheckedTextView) findViewById(R.id.chk_tv_ext_6);

        mCheckedTextViewList = new ArrayList<>();
        mCheckedTextViewList.add(chkTvExt1);
        mCheckedTextViewList.add(chkTvExt2);
        mCheckedTextViewList.add(chkTvExt3);
        mCheckedTextViewList.add(chkTvExt4);
        mCheckedTextViewList.add(chkTvExt5);
        mCheckedTextViewList.add(chkTvExt6);

        updateCheckViews();
    }

    @Override
    protected void setupViews() {
        super.setupViews();
        if (Util.isListValid(mCheckedTextViewList)) {
            for (CheckedTextView checkedTextView : mCheckedTextViewList) {
                checkedTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Only the visual state changes here; nothing is saved until done is
                        // pressed.
                        checkedTextView.setChecked(!checkedTextView.isChecked());
                    }
                });
            }
        }

        View ibDone = findViewById(R.id.ib_done);
        if (ibDone != null) {
            ibDone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    saveSetting();
                }
            });
        }
    }

    private void updateCheckViews() {
        // If either list is empty or their sizes differ, the dialog closes at once instead of
        // showing mislabeled rows; for example, seven supported types against six rows closes it.
        if (!Util.isListValid(mCheckedTextViewList) || !Util.isListValid(mSupportedExtList) || mCheckedTextViewList.size() != mSupportedExtList.size()) {
            dismissAllowingStateLoss();
            return;
        }

        Set<String> allowTypes = Setting.getInstance().getSongScannerConfig().getAllowedExtList();

        // The labels are the extensions saved on done, also when no allowed set is saved yet.
        for (int i = 0; i < mSupportedExtList.size(); i++) {
            mCheckedTextViewList.get(i).setText(mSupportedExtList.get(i));
            // A null allowed set leaves every row unchecked.
            mCheckedTextViewList.get(i).setChecked(allowTypes != null && allowTypes.contains(mSupportedExtList.get(i)));
        }
    }

    private void saveSetting() {
        boolean extValid = false;

        if (Util.isListValid(mCheckedTextViewList)) {
            for (CheckedTextView checkedTextView : mCheckedTextViewList) {
                if (checkedTextView.isChecked()) {
                    extValid = true;
                    break;
                }
            }
        }

        // With no row ticked, the dialog stays open with a pinned snackbar, so an empty allowed
        // set is never saved from here.
        if (!extValid) {
            showPinnedSnackBar(getString(R.string.msg_music_ext_not_selected));
        } else {
            syncSettingData();
            dismissAllowingStateLoss();
        }
    }

    private void syncSettingData() {
        Set<String> selectedExts = new HashSet<>();
        for (CheckedTextView checkedTextView : mCheckedTextViewList) {
            if (checkedTextView.isChecked()) {
                // The row text is the extension itself, so the saved set holds the same strings as
                // the supported list.
                selectedExts.add(checkedTextView.getText().toString());
            }
        }

        // Only a non-empty set is stored, and the config is changed before the sync is requested.
        if (selectedExts.size() > 0) {
            Setting.getInstance().getSongScannerConfig().setAllowedExtList(selectedExts);
            Setting.getInstance().requestSyncSetting(getContext());
        }
    }
}
