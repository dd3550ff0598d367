/*
 * Plays a single audio file in a bottom dialog. The song location from the arguments is turned
 * into a file path, and a background task builds a Song from it. Back on the main thread the views
 * are filled and a MediaPlayer is prepared asynchronously, and finishing preparation starts
 * playback. While playing, a handler runnable copies the player position into the seek bar every
 * INTERVAL milliseconds. The play button, the seek bar and the player callbacks all act on the
 * shared mMediaPlayer; dismissing the dialog finishes the host activity, and destruction releases
 * the player.
 */
package com.jallevia.app.x.screen.mini;

import android.content.DialogInterface;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jallevia.app.x.R;
import com.jallevia.app.x.dialog.BottomDialogFragment;
import com.jallevia.app.x.item.song.Song;
import com.jallevia.app.x.loader.image.AlbumArtLoader;
import com.jallevia.app.x.util.Util;
import com.jallevia.app.x.view.StateButton;

import java.io.File;
import java.io.IOException;

public class MiniPlayerFragment extends BottomDialogFragment implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        StateButton.OnStateChangedListener {
    public static final int STATE_PLAY = 1;
    public static final int STATE_PAUSE = 2;
    /**
     * Poll period in milliseconds for updating the seek bar position.
     */
    public static final int INTERVAL = 500;
    public static final String TAG = "MiniPlayerFragment";

    private StateButton mSbPlay;
    private ImageView mIvArt;
    private SeekBar mSeekBar;
    private TextView mTvTitle;
    private TextView mTvDuration;

    private MediaPlayer mMediaPlayer;

    private Handler mHandler = new Handler();
    private AsyncTask<Void, Void, Song> mLoader;

    /**
     * Reposts itself after each run, so once started it keeps ticking until stopRunnable clears
     * the handler; a null player just skips the update.
     */
    private Runnable mDurationRunnable = new Runnable() {
        @Override
        public void run() {
            if (mMediaPlayer != null) {
                onSongPlaying(mMediaPlayer.getCurrentPosition());
            }

            mHandler.postDelayed(this, INTERVAL);
        }
    };

    @Override
    public int getLayoutId() {
        return R.layout.fragment_mini_player;
    }

    @Override
    protected boolean isThemeApplyForRootView() {
        return false;
    }

    @Override
    protected void initViews() {
        super.initViews();
        mTvTitle = (TextView) findViewById(R.id.tv_title);
        mTvDuration = (TextView) findViewById(R.id.tv_total_duration);
        mIvArt = (ImageView) findViewById(R.id.iv_thumb);
        mSeekBar = (SeekBar) findViewById(R.id.seek_player_mini);
        mSbPlay = (StateButton) findViewById(R.id.sb_play_mini_player);
    }

    @Override
    protected void setupViews() {
        super.setupViews();
        // Each state shows the icon for the action it offers: while paused the button shows play,
        // and while playing it shows pause.
        mSbPlay.addState(STATE_PAUSE, String.valueOf(R.drawable.ic_play_fill_white_32dp));
        mSbPlay.addState(STATE_PLAY, String.valueOf(R.drawable.ic_pause_fill_white_32dp));
        mSbPlay.setState(0, false);
        mSbPlay.setOnStateChangedListener(this);

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // Seeking only when the finger lifts avoids a seekTo call for every drag step; the
            // progress is passed straight to the player as a position.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seek(seekBar.getProgress());
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle data = getArguments();
        if (data != null) {
            String path = data.getString("com.jallevia.app.x.intent.data.song_uri");
            if (path != null) {
                if (path.startsWith("file://")) {
                    path = Uri.decode(path.substring("file://".length()));
                } else if (path.startsWith("content://")) {
                    path = getRealPathFromURI(Uri.parse(path));
                }

                startFindSongInfo(path);
            }
        }
    }

    /**
     * Returns the DATA column of the first row, or null when the query gives no cursor, no rows or
     * no such column; the cursor is always closed.
     */
    private String getRealPathFromURI(Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.MediaColumns.DATA};
            cursor = getContext().getContentResolver().query(contentUri, proj, null, null, null);
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            int column_index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
            return column_index < 0 ? null : cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void startFindSongInfo(final String path) {
        // A previous lookup is cancelled so its onPostExecute no longer runs and only the newest
        // result reaches the views.
        if (mLoader != null && !mLoader.isCancelled()) {
            mLoader.cancel(true);
        }
        mLoader = new AsyncTask<Void, Void, Song>() {
            @Override
            protected Song doInBackground(Void... voids) {
                // A content uri may resolve to no file path
                if (path == null) {
                    return null;
                }
                File file = new File(path);
                return file.exists() && file.canRead() ? fileToSong(new File(path)) : null;
            }

            @Override
            protected void onPostExecute(Song song) {
                // The task may finish after the fragment is detached, when the views are gone and
                // getString would throw.
                if (isAdded()) {
                    updateUI(song);
                    // Called even for a null song, so mMediaPlayer gets a new instance here either
                    // way, just without a data source.
                    prepareMediaPlayer(song);
                    if (song == null) {
                        showPinnedSnackBar(getString(R.string.msg_player_error));
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private Song fileToSong(File file) {
        Song song = new Song();
        song.setTitle(file.getName());
        song.setSource(file.getAbsolutePath());
        song.resolveMetaData();

        return song;
    }

    private void updateUI(Song song) {
        if (song != null) {
            mTvTitle.setText(song.getTitle());
            mTvDuration.setText(Util.formatDuration(song.getDuration()));
            // Sets the seek bar scale to the song duration so the positions written by
            // onSongPlaying fit on it.
            mSeekBar.setMax((int) song.getDuration());

            AlbumArtLoader
                    .getInstance()
                    .startFor(mIvArt)
                    .setSong(song)
                    .setMiniMode()
                    .setAnimType(AlbumArtLoader.ANIM_FADE)
                    .ok();
        }
    }

    private void prepareMediaPlayer(Song song) {
        mMediaPlayer = new MediaPlayer();
        if (song != null && song.isValid()) {
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnErrorListener(this);
            mMediaPlayer.setOnPreparedListener(this);

            // Preparation runs in the background; onPrepared then starts playback, and failures
            // after this point arrive through onError.
            try {
                mMediaPlayer.setDataSource(song.getSource());
                mMediaPlayer.prepareAsync();
            } catch (IOException e) {
                e.printStackTrace();
                showPinnedSnackBar(getString(R.string.msg_player_error));
            }
        }
    }

    // Callback when playback is done
    private void onMediaCompletion() {
        updatePlayPauseUI(STATE_PAUSE);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        onMediaCompletion();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // reset returns the player to its idle state; returning true marks the error as handled,
        // so MediaPlayer does not also call onCompletion.
        mMediaPlayer.reset();
        updatePlayPauseUI(STATE_PAUSE);

        return true;
    }


    // Callback when media player prepare for playing done
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        play();
    }

    private boolean play() {
        boolean ok = false;
        try {
            // start runs first, so if the player is missing or not prepared and it throws, neither
            // the polling nor the button changes and false is returned.
            mMediaPlayer.start();
            startRunnable();
            updatePlayPauseUI(STATE_PLAY);
            ok = true;
        } catch (Exception ignored) {
        }
        return ok;
    }

    private boolean pause() {
        boolean ok = false;
        try {
            // Polling stops before pausing, so it is stopped even when pause throws, for example
            // while mMediaPlayer is still null.
            stopRunnable();
            mMediaPlayer.pause();
            ok = true;
        } catch (Exception ignored) {
        }
        return ok;
    }

    private void seek(long pos) {
        if (mMediaPlayer != null) {
            mMediaPlayer.seekTo((int) pos);
        }
    }

    @Override
    public void onStateChanged(int newState) {
        // newState is the state the user switched the button to, and a failed action sets the
        // button back. For example, tapping play before the loader finishes meets a null player,
        // so play returns false and the button returns to STATE_PAUSE.
        switch (newState) {
            case STATE_PAUSE:
                if (!pause()) {
                    updatePlayPauseUI(STATE_PLAY);
                }
                break;
            case STATE_PLAY:
                if (!play()) {
                    updatePlayPauseUI(STATE_PAUSE);
                }
                break;
        }
    }

    protected void updatePlayPauseUI(int playing) {
        if (mSbPlay != null) {
            mSbPlay.setStateById(playing, false, false);
        }
    }

    private void onSongPlaying(long dur) {
        mSeekBar.setProgress((int) dur);
    }

    private void startRunnable() {
        // Clearing first keeps a single polling chain alive when play is called repeatedly.
        stopRunnable();
        mHandler.postDelayed(mDurationRunnable, INTERVAL);
    }

    private void stopRunnable() {
        // A null token removes every pending callback and message on this handler, and here that
        // is just the position runnable.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops any pending album art load aimed at this fragment's image view.
        AlbumArtLoader.getInstance().cancel(mIvArt);
        release();
    }

    @Override
    protected void onDismiss() {
        super.onDismiss();
        // Closing the dialog closes the whole mini player screen. The checks skip an activity that
        // is already going away, and the zero transitions make it vanish without animation.
        if (getActivity() != null && !getActivity().isDestroyed() && !getActivity().isFinishing()) {
            getActivity().finish();
            getActivity().overridePendingTransition(0, 0);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Bridges the dialog callback to the no-argument hook above.
        onDismiss();
    }

    public void release() {
        // pause stops the polling; its exceptions are swallowed, so release still goes ahead when
        // there is no player.
        pause();
        try {
            if (mMediaPlayer != null) {
                mMediaPlayer.release();
            }
        } catch (Exception ignored) {
        }
    }

    public void highlight() {
        if (mRootView != null) {
            // Fades the root view out and then, with one reverse repeat, back in, giving a single
            // blink.
            Animation animation = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
            animation.setRepeatMode(Animation.REVERSE);
            animation.setRepeatCount(1);
            mRootView.startAnimation(animation);
        }
    }
}
