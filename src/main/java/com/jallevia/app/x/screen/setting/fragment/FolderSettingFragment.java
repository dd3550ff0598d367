/*
 * Manages the music-library settings page: a minimum file size filter, dialogs for choosing music
 * folders and file extensions, and two scan actions. A confirmed scan runs in an AsyncTask on the
 * thread pool. A full scan first calls deleteAll on the database and runs the album-art old-cache
 * check. Then a SongScanner reports each new song, which is handed to the metadata resolver, and
 * finally reports the total count. On completion the progress bar is hidden, the song list is
 * reloaded, now-playing is reset, and the user sees either an empty-library dialog or a completion
 * message.
 */
package com.jallevia.app.x.screen.setting.fragment;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.Html;
import android.view.View;
import android.widget.ProgressBar;

import com.jallevia.app.x.R;
import com.jallevia.app.x.base.XPlayerApplication;
import com.jallevia.app.x.db.DBAccess;
import com.jallevia.app.x.dialog.InfoDialog;
import com.jallevia.app.x.dialog.MusicExtSelectionDialog;
import com.jallevia.app.x.dialog.MusicFolderDialog;
import com.jallevia.app.x.item.song.Song;
import com.jallevia.app.x.loader.image.AlbumArtLoader;
import com.jallevia.app.x.manager.SongManager;
import com.jallevia.app.x.setting.Setting;
import com.jallevia.app.x.setting.SongScannerConfig;
import com.jallevia.app.x.task.resolver.SongMetaDataResolver;
import com.jallevia.app.x.task.scanner.OnSongScannerCallback;
import com.jallevia.app.x.task.scanner.SongScanner;
import com.jallevia.app.x.util.Util;
import com.jallevia.app.x.view.MyViewSwitcher;

public class FolderSettingFragment extends SettingFragment implements OnSongScannerCallback {
    /**
     * Minimum file size picker; its value is the one saved in onPause and the one applied when a
     * scan starts.
     */
    private MyViewSwitcher mMyViewSwitcherTrackSize;
    /**
     * There are separate progress bars for the normal scan and the full scan, so only the row that
     * started the work shows activity.
     */
    private ProgressBar mPbScanning;
    private ProgressBar mPbFullyScanning;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_setting_folder;
    }

    @Override
    protected void initViews() {
        mMyViewSwitcherTrackSize = (MyViewSwitcher) findViewById(R.id.m_view_switcher_track_size);
        if (mMyViewSwitcherTrackSize != null) {
            mMyViewSwitcherTrackSize.setMin(SongScannerConfig.MIN_MIN_FILE_SIZE);
            mMyViewSwitcherTrackSize.setMax(SongScannerConfig.MAX_MIN_FILE_SIZE);
            mMyViewSwitcherTrackSize.setUnit(getString(R.string.unit_kb));
            mMyViewSwitcherTrackSize.setTitle(getString(R.string.filter_file_size));
        }

        mPbFullyScanning = (ProgressBar)findViewById(R.id.pb_full_scanning);
        mPbScanning = (ProgressBar)findViewById(R.id.pb_scanning);

        // The stored size is narrowed to int for the picker, and the description is filled in at
        // the same time.
        updateFileSizeUI((int)Setting.getInstance().getSongScannerConfig().getMinFileSize());
    }

    @Override
    protected void setupViews() {
        if (mMyViewSwitcherTrackSize != null) {
            // Both done and cancel refresh the description from the value the picker reports, so
            // the text below it matches the number it shows.
            mMyViewSwitcherTrackSize.setOnDoneClickListener(new MyViewSwitcher.OnDoneClickListener() {
                @Override
                public void onDone(int value) {
                    updateFileSizeUI(value);
                }

                @Override
                public void onCancel(int value) {
                    updateFileSizeUI(value);
                }
            });
        }

        View loSelectMusicFolder = findViewById(R.id.layout_music_folder);
        if (loSelectMusicFolder != null) {
            loSelectMusicFolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMusicFolderSelectionDialog();
                }
            });
        }

        View loScanTracks = findViewById(R.id.layout_scan_tracks);
        if (loScanTracks != null) {
            loScanTracks.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmScanMusicFolder();
                }
            });
        }

        View loRescan = findViewById(R.id.layout_rescan_tracks);
        if (loRescan != null) {
            loRescan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmFullyScanMusicFolder();
                }
            });
        }

        View loSelectMusicExt = findViewById(R.id.layout_select_music_ext);
        if (loSelectMusicExt != null) {
            loSelectMusicExt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMusicExtSelectionDialog();
                }
            });
        }
    }

    private void updateFileSizeUI(int size) {
        mMyViewSwitcherTrackSize.setCurrentValue(size);

        String description;
        // Zero or a negative size means no filter; for example, 0 shows the no-filter text, while
        // any positive size is formatted by Util.findFileSizeUnit into the filter description.
        if (size <= 0) {
            description = getString(R.string.no_filter);
        } else {
            description = getString(R.string.filter_file_size_desc, Util.findFileSizeUnit(size));
        }

        mMyViewSwitcherTrackSize.setDescription(description);
    }

    @Override
    public String getTitle() {
        return getString(R.string.folder);
    }

    @Override
    public String getFragmentName() {
        return null;
    }

    private void showMusicFolderSelectionDialog() {
        MusicFolderDialog dialog = new MusicFolderDialog();
        dialog.show(getChildFragmentManager(), "MusicFolderDialog");

    }

    private void showMusicExtSelectionDialog() {
        MusicExtSelectionDialog dialog = new MusicExtSelectionDialog();
        dialog.show(getChildFragmentManager(), "MusicExtSelectionDialog");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved on every pause, so the size chosen on the page persists even if no scan was run.
        Setting.getInstance().getSongScannerConfig().setMinFileSize(mMyViewSwitcherTrackSize.getValue());
        Setting.getInstance().requestSyncSetting(getContext());
    }

    private void confirmScanMusicFolder() {
        // Html.fromHtml lets the confirmation text carry markup from the string resource.
        showConfirmDialog(Html.fromHtml(getString(R.string.msg_confirm_scan_music_folder)), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                scanTracks(false);
            }
        });
    }

    private void confirmFullyScanMusicFolder() {
        showConfirmDialog(Html.fromHtml(getString(R.string.msg_confirm_rescan_music_folder)), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                scanTracks(true);
            }
        });
    }

    /**
     * fullyScan selects which progress bar is shown and whether the database and the album-art
     * cache check run before scanning.
     */
    private void scanTracks(final boolean fullyScan) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                // The scan takes the minimum size that the page shows, not yet saved by onPause.
                Setting.getInstance().getSongScannerConfig().setMinFileSize(mMyViewSwitcherTrackSize.getValue());
                if (fullyScan) {
                    mPbFullyScanning.setVisibility(View.VISIBLE);
                } else {
                    mPbScanning.setVisibility(View.VISIBLE);
                }
            }

            @Override
            protected Void doInBackground(Void... voids) {
                // A full scan calls deleteAll through DBAccess, skipped if no instance exists, and
                // runs the album-art old-cache check with the current time, all before the scanner
                // starts.
                if (fullyScan) {
                    DBAccess dbAccess = DBAccess.getInstance();
                    if (dbAccess != null) dbAccess.deleteAll();
                    AlbumArtLoader.getInstance().checkOldCache(System.currentTimeMillis());
                }

                // The fragment may be detached by the time the background work runs; without an
                // activity, no scanner is created.
                if (getActivity() != null) {
                    SongScanner songScanner = new SongScanner(getActivity());
                    // The fragment is the scanner's callback, so onNewSongScanned and
                    // onAllSongScanned below receive its results.
                    songScanner.setCallback(FolderSettingFragment.this);
                    songScanner.start();
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onNewSongScanned(Song song) {
        // Each newly found song is passed to the shared metadata resolver with a null second
        // argument.
        SongMetaDataResolver.getInstance().resolve(song, null);
    }

    @Override
    public void onAllSongScanned(int songCount) {
        // Returns without hiding progress or reloading songs if the fragment is no longer
        // attached, since the activity and context it needs would then be unavailable.
        if (!isAdded()) return;
        // Runs on the UI thread, from the scanner's onPostExecute, so the work posted below runs at
        // once, while the fragment is still added.
        hideProgressBar();
        // Clearing first keeps the reloaded list from holding songs that were loaded before the
        // scan.
        SongManager.getInstance().clear();
        SongManager.getInstance().loadSongs(getContext());
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getActivity().getApplication() instanceof XPlayerApplication) {
                    ((XPlayerApplication) getActivity().getApplication()).notifyNowPlayingReset();
                }

                // A count below 1 means the reload found no songs, which gets a dialog instead of
                // the short snack bar.
                if (SongManager.getInstance().getCount() < 1) {
                    showEmptyTrackDialog();
                } else {
                    showShortSnackBar(getString(R.string.msg_scan_completed));
                }
            }
        });
    }

    private void hideProgressBar() {
        // INVISIBLE keeps each bar's layout space, so the rows around it do not shift when
        // scanning ends; bars that are already hidden are left alone.
        if (mPbScanning != null && mPbScanning.getVisibility() == View.VISIBLE) {
            mPbScanning.setVisibility(View.INVISIBLE);
        }

        if (mPbFullyScanning != null && mPbFullyScanning.getVisibility() == View.VISIBLE) {
            mPbFullyScanning.setVisibility(View.INVISIBLE);
        }
    }

    private void showEmptyTrackDialog() {
        InfoDialog infoDialog = new InfoDialog();
        infoDialog.setMessage(getString(R.string.msg_scan_completed_with_no_song));
        // Shown through the child fragment manager, so the dialog is tied to this fragment.
        infoDialog.show(getChildFragmentManager(), "InfoDialog");
    }
}
