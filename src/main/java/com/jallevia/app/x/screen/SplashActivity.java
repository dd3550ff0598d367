/*
 * Starts the app: a view intent is forwarded to MiniPlayerActivity with its data string, otherwise
 * the activity waits for the write-storage permission and then runs startFlow. startFlow loads
 * settings, theme and songs on a background AsyncTask and opens PlayerActivity when the task
 * finishes. When the database holds fewer than one song and none are loaded, it instead starts a
 * SongScanner and cancels the task, so onPostExecute is skipped and the scanner's callbacks decide
 * the next screen. onDestroy cancels the task and releases the scanner.
 */
package com.jallevia.app.x.screen;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jallevia.app.x.R;
import com.jallevia.app.x.base.BaseActivity;
import com.jallevia.app.x.item.song.Song;
import com.jallevia.app.x.manager.SongManager;
import com.jallevia.app.x.screen.mini.MiniPlayerActivity;
import com.jallevia.app.x.setting.Setting;
import com.jallevia.app.x.task.scanner.OnSongScannerCallback;
import com.jallevia.app.x.task.scanner.SongScanner;
import com.jallevia.app.x.theme.XThemeManager;

public class SplashActivity extends BaseActivity implements OnSongScannerCallback {
    private TextView mTvStatus;
    private ProgressBar mPbScanning;
    private ImageView mIvBg;

    private SongScanner mSongScanner;
    /**
     * Kept in a field so onDestroy can cancel it.
     */
    private AsyncTask<Void, Void, Void> mLoader;

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //If this is a mini activity request
        final Intent receivedIntent = getIntent();
        if(receivedIntent.getAction() != null && receivedIntent.getAction().equals(Intent.ACTION_VIEW)) {
            // The mini player's messages take their colours from the theme that the launcher path
            // loads; a cold start on this path has none yet.
            if(XThemeManager.getInstance().getTheme() == null) {
                XThemeManager.getInstance().loadTheme(getApplicationContext());
            }
            final Intent intent = new Intent(this, MiniPlayerActivity.class);
            // Passes the received data string on under this extra key; it is null when the intent
            // carried no data.
            intent.putExtra("com.jallevia.app.x.intent.data.song_uri", receivedIntent.getDataString());
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
        } else {
            //If needPermission() returns true, the permission was not granted yet
            //and we have to wait for the user's answer

            overridePendingTransition(0, 0);
            if(!needPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, RQ_PERMISSION_WRITE_STORAGE)) {
                startFlow();
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_splash;
    }

    @Override
    protected void initViews() {
        mTvStatus = (TextView)findViewById(R.id.tv_status);
        mPbScanning = (ProgressBar)findViewById(R.id.pb_scanning);
        mIvBg = (ImageView)findViewById(R.id.iv_bg);

        final WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
        if(mIvBg != null) {
            try {
                // Any exception from reading the wallpaper is swallowed, and the view keeps
                // whatever image the layout gave it.
                mIvBg.setImageDrawable(wallpaperManager.getDrawable());
            } catch (Exception e) {
                //Do nothing
            }
        }
    }

    @Override
    protected void setupViews() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mLoader != null) {
            mLoader.cancel(true);
        }
        if(mSongScanner != null) {
            // The scan itself goes on; its results no longer reach this activity.
            mSongScanner.release();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Checks the permission itself rather than grantResults, so the outcome is read the same
        // way whatever the request code.
        if(hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            startFlow();
        } else {
            showPinnedSnackBar(getString(R.string.msg_need_wes_permission), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The snackbar action asks again; the next answer returns through this same
                    // method.
                    needPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, RQ_PERMISSION_WRITE_STORAGE);
                }
            });
        }
    }

    private void startFlow() {
        // The scanner is built before the task so the background thread can start it; its
        // callbacks are set to run on the UI thread because they update views.
        mSongScanner = new SongScanner(this);
        mSongScanner.setRunCallbackOnUIThread(true);
        mSongScanner.setCallback(this);

        mLoader = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Settings are loaded only when no instance exists yet.
                if(Setting.getInstance() == null) {
                    Setting.loadSetting(getApplicationContext());
                }

                Setting.getInstance().userOpenApp();
                XThemeManager.getInstance().loadTheme(getApplicationContext());

                if(!SongManager.getInstance().hasSong()) {
                    SongManager.getInstance().loadSongs(SplashActivity.this);
                }

                final int dbCount = SongManager.getInstance().getSongCountInDB();
                Log.e("xxx", "dbcount: " + dbCount);
                // Scanning runs only with an empty database and no songs held; cancel(true) means
                // onPostExecute is not called, so the player is opened from onAllSongScanned
                // instead.
                if(dbCount < 1 && !SongManager.getInstance().hasSong()) {
                    mSongScanner.start();
                    cancel(true);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                goMainPlayer();
            }
        };

        // Runs on the thread pool executor rather than the default serial one.
        mLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void goMainPlayer() {
        final Intent intent = new Intent(this, PlayerActivity.class);
        // CLEAR_TOP together with SINGLE_TOP reuses a PlayerActivity already at the top of the
        // task instead of stacking another.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    private void goMiniPlayer() {

    }

    @Override
    public void onNewSongScanned(Song song) {
        if(mTvStatus != null) {
            mTvStatus.setText(song.getSource());
        }
        if(mPbScanning != null && mPbScanning.getVisibility() != View.VISIBLE) {
            mPbScanning.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAllSongScanned(int result) {
        // The scanner is released once it reports completion, and the status text is cleared.
        mSongScanner.release();
        mTvStatus.setText(null);

        if(mPbScanning != null) {
            mPbScanning.setVisibility(View.INVISIBLE);
        }

        switch (result) {
            // No song goes straight to the player; a completed scan first resets the song position to
            // the first song; no storage found offers to send a report mail.
            case SongScanner.RESULT_NO_SONG:
                goMainPlayer();
                break;
            case SongScanner.RESULT_NO_SD_CARD:
                showConfirmDialog(getString(R.string.msg_no_sd_card_found), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Fills the contribution text with version name, build number, device
                        // model and Android release, in that order.
                        sendMail(getString(R.string.text_sd_card_path_contribution_title),
                                getString(R.string.text_sd_card_path_contribution_subject),
                                String.format(getString(R.string.text_sd_card_path_contribution), getVersionName(),
                                        getBuildNumber(), Build.MODEL, Build.VERSION.RELEASE));
                    }
                });
                break;
            case SongScanner.RESULT_COMPLETED:
                SongManager.getInstance().resetToFirst();
                goMainPlayer();
                break;
            default:
                break;
        }
    }
}
