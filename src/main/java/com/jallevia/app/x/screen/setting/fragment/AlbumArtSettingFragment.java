/*
 * Edits the album-art download options: a master download switch, wifi-only and high-resolution
 * sub-options, and a clear-cache action. Checkbox states are loaded from the shared AlbumArtConfig
 * when the views are created. While the page is open, changes live only in the views; onPause
 * writes them back to the config and then asks Setting to sync. The sub-option rows are enabled
 * only while the master switch is on.
 */
package com.jallevia.app.x.screen.setting.fragment;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckedTextView;

import com.jallevia.app.x.R;
import com.jallevia.app.x.loader.image.AlbumArtLoader;
import com.jallevia.app.x.setting.AlbumArtConfig;
import com.jallevia.app.x.setting.Setting;

public class AlbumArtSettingFragment extends SettingFragment {
    /**
     * The row layouts receive the clicks, while the CheckedTextView fields below only hold and
     * show the checked state.
     */
    private View mLoDownload;
    private View mLoDownloadViaWifi;
    private View mLoDownloadHiRes;
    private CheckedTextView mChkTvDownload;
    private CheckedTextView mChkTvDownloadViaWifi;
    private CheckedTextView mChkTvDownloadHiRes;
    private View mViewClearCache;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_setting_album_art;
    }

    @Override
    protected void initViews() {
        mLoDownload = findViewById(R.id.layout_download_aa);
        mLoDownloadViaWifi = findViewById(R.id.layout_download_aa_wifi);
        mLoDownloadHiRes = findViewById(R.id.layout_download_aa_hires);

        mChkTvDownload = (CheckedTextView)findViewById(R.id.chk_tv_download_album_art);
        mChkTvDownloadViaWifi = (CheckedTextView)findViewById(R.id.chk_tv_download_album_art_wifi);
        mChkTvDownloadHiRes = (CheckedTextView)findViewById(R.id.chk_tv_download_album_art_hr);

        mViewClearCache = findViewById(R.id.tv_clear_album_art_cache);

        // Runs after all lookups because updateUI reads and sets the views found above.
        updateUI();
    }

    @Override
    protected void setupViews() {
        mLoDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mChkTvDownload.setChecked(!mChkTvDownload.isChecked());
                // Reads the state back after the toggle, so the sub-options follow the new value;
                // for example, turning download off disables the wifi and high-res rows.
                checkDownloadAction(mChkTvDownload.isChecked());
            }
        });

        mLoDownloadViaWifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mChkTvDownloadViaWifi.setChecked(!mChkTvDownloadViaWifi.isChecked());
            }
        });

        mLoDownloadHiRes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mChkTvDownloadHiRes.setChecked(!mChkTvDownloadHiRes.isChecked());
            }
        });

        mViewClearCache.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmClearCache();
            }
        });
    }

    private void updateUI() {
        AlbumArtConfig albumArtConfig = Setting.getInstance().getAlbumArtConfig();
        // With no config, the checkboxes keep their layout defaults and the sub-option rows are
        // not touched.
        if (albumArtConfig != null) {
            mChkTvDownload.setChecked(albumArtConfig.canDownLoad());
            mChkTvDownloadViaWifi.setChecked(albumArtConfig.isUseWifiOnly());
            mChkTvDownloadHiRes.setChecked(albumArtConfig.isUseHighRes());

            checkDownloadAction(mChkTvDownload.isChecked());
        }
    }

    private void checkDownloadAction(boolean canDownload) {
        // Only the rows are disabled and their checkboxes keep their checked state, so the wifi
        // and high-res choices are still saved in onPause while download is off.
        mLoDownloadViaWifi.setEnabled(canDownload);
        mLoDownloadHiRes.setEnabled(canDownload);
    }

    @Override
    public String getTitle() {
        return getString(R.string.album_art);
    }

    @Override
    public String getFragmentName() {
        return null;
    }

    private void confirmClearCache() {
        // The cache is cleared only after the user confirms in the dialog shown by the inherited
        // showConfirmDialog.
        showConfirmDialog(getString(R.string.msg_clear_album_art_cache), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                clearAlbumArtCache();
            }
        });
    }

    private void clearAlbumArtCache() {
        // Passes the current time to the loader's old-cache check.
        AlbumArtLoader.getInstance().checkOldCache(System.currentTimeMillis());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving here rather than on each click means every change made on the page is stored
        // once, when the page pauses; if no config exists, nothing is saved or synced.
        AlbumArtConfig albumArtConfig = Setting.getInstance().getAlbumArtConfig();
        if (albumArtConfig != null) {
            albumArtConfig.setCanDownLoad(mChkTvDownload.isChecked());
            albumArtConfig.setUseWifiOnly(mChkTvDownloadViaWifi.isChecked());
            albumArtConfig.setUseHighRes(mChkTvDownloadHiRes.isChecked());

            Setting.getInstance().requestSyncSetting(getActivity());
        }
    }
}
