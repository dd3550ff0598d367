/*
 * Runs audio playback as a started and bound Android service around one current MyMediaPlayer
 * wrapper, which is swapped for a new instance after a cross-fade. Commands come in two ways:
 * integer codes in start intents, dispatched by handleCommand, and direct calls from in-process
 * clients through LocalBinder. Both paths read and update the queue and current index held by
 * SongManager, and every outcome goes back to the UI as an integer code in an app-local broadcast.
 * Whether anything is playing decides the foreground notification, the MediaSession and audio
 * focus. On creation the service either restores the player at once or first loads settings and
 * songs in the background; a command that arrives before the app is ready is held and replayed
 * afterwards.
 */
package com.jallevia.app.x.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.jallevia.app.x.R;
import com.jallevia.app.x.base.XPlayerApplication;
import com.jallevia.app.x.common.Constant;
import com.jallevia.app.x.db.DBAccess;
import com.jallevia.app.x.db.SongDB;
import com.jallevia.app.x.item.song.Song;
import com.jallevia.app.x.manager.SongManager;
import com.jallevia.app.x.notification.XNotification;
import com.jallevia.app.x.service.player.AudioFocusHelper;
import com.jallevia.app.x.service.player.IAudioFocusable;
import com.jallevia.app.x.service.player.MyMediaPlayer;
import com.jallevia.app.x.setting.Setting;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The service is the completion, error and seek listener of every MediaPlayer built by
 * createPlayer, so these callbacks can come from any player it has created, not only the current
 * main one.
 */
public class PlayerService extends Service implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener,
        MyMediaPlayer.OnPlayerPreparedListener,
        IAudioFocusable {
    private static final String TAG = "PlayerService";
    /**
     * Window in milliseconds used by canHandleAction: a debounced command arriving within 500 ms
     * of the last accepted one is dropped.
     */
    private static final int TOUCH_TIME = 500;
    /**
     * Handed to every binding client; it simply exposes this service instance.
     */
    private LocalBinder mBinder = new LocalBinder();

    /**
     * Replaced in onPrepared and handleCrossFadingIn, so volume, seek, EQ and position calls
     * always reach whichever wrapper is current at the moment of the call.
     */
    private MyMediaPlayer mMainPlayer;
    /**
     * Refreshed from SongManager whenever playback is restored, prepared or started; the
     * background task in requestUpdateSongPlayedTime reads it later.
     */
    private Song mCurrentSong;
    private NotificationManager mNotificationManager;
    private boolean mIsForeground;
    /**
     * startForeground always uses this fixed id, so each new notification replaces the previous
     * one instead of stacking.
     */
    private int mNotificationId = 69;
    /**
     * Decides what the first prepare-without-play does. At service start, restorePlayer prepares
     * quietly, and onPrepared calls switchForeground(!true = false), which removes any
     * notification. Later quiet prepares call switchForeground(true, false) and show a paused
     * notification. The flag is set back to true whenever foreground mode ends with the
     * notification removed.
     */
    private boolean mFirstTimeFinePrepared = true;
    /**
     * Time of the last command accepted by canHandleAction; it is only updated when a command is
     * accepted.
     */
    private long mLastCommandTime;

    // command received before the app finished initializing
    private int mPendingCommand = -1;
    /**
     * The well-known "state" extra of ACTION_HEADSET_PLUG is 1 when a headset is plugged in. Any
     * other value counts as unplugged. Nothing happens until Setting is loaded and a now-playing
     * cache exists, nor for the sticky state that registering delivers, which is no plug event.
     */
    private BroadcastReceiver mBroadcastHeadPhonePlugged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getExtras() != null && !isInitialStickyBroadcast()) {
                if (Setting.getInstance() != null && SongManager.getInstance().getNowPlayingCache() != null) {
                    boolean autoPlay = Setting.getInstance().isHeadsetAutoPlay();
                    boolean autoPause = Setting.getInstance().isHeadsetAutoPause();
                    if (intent.getExtras().getInt("state") == 1) {
                        // The isPlaying checks keep a plug event from restarting audio that is
                        // already playing, and an unplug event from pausing audio that is already
                        // paused.
                        if (autoPlay && !isPlaying()) {
                            play();
                        }
                    } else {
                        if (autoPause && isPlaying()) {
                            pause();
                        }

                    }
                }
            }
        }
    };

    private List<MyMediaPlayer> mFadingOutMediaPlayers = new ArrayList<>();
    private List<MyMediaPlayer> mActiveMediaPlayers = new ArrayList<>();
    /**
     * Shared with every wrapper the service builds. Focus is requested each time the media session
     * is set up and abandoned when it is released.
     */
    private AudioFocusHelper mAudioFocusHelper;
    /**
     * Created lazily by setUpMediaSession and reused on later calls until releaseMediaSession.
     */
    MediaSession mMediaSession;

    @Override
    public void onGainedAudioFocus() {
        Log.d("mmm", "onGainedAudioFocus() called");
        if (mMainPlayer != null) {
            mMainPlayer.onGainedAudioFocus();
        }
    }

    @Override
    public void onLostAudioFocus(boolean canDuck) {

        Log.d("mmm", "onLostAudioFocus() called with: canDuck = [" + canDuck + "]");
        if (mMainPlayer != null) {
            boolean playing = mMainPlayer.isPlaying();

            mMainPlayer.onLostAudioFocus(canDuck);

            if (playing != mMainPlayer.isPlaying()) {
                switchForeground(true, mMainPlayer.isPlaying());

                if (!mMainPlayer.isPlaying()) {
                    notifyBroadcast(Constant.PS_RESPOND_SONG_PAUSED);
                }
            }


        }
    }

    /**
     * Called from switchForeground's notification callback each time the notification is rebuilt.
     * The session callbacks route transport controls into play, pause, playNext(true) and
     * playPrevious(true). The metadata is replaced with one holding only the album art.
     * mMainPlayer must be non-null here because its state is read.
     */
    public void setUpMediaSession(Bitmap art) {
        if (mMediaSession == null) {
            mMediaSession = new MediaSession(this, "PlayerService");
            mMediaSession.setCallback(new MediaSession.Callback() {
                @Override
                public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                    Log.d(TAG, "onMediaButtonEvent() called with: mediaButtonEvent = [" + mediaButtonEvent + "]");
                    return super.onMediaButtonEvent(mediaButtonEvent);
                }

                @Override
                public void onPlay() {
                    super.onPlay();
                    play();
                }

                @Override
                public void onSkipToPrevious() {
                    super.onSkipToPrevious();

                    playPrevious(true);
                }

                @Override
                public void onSkipToNext() {
                    super.onSkipToNext();

                    playNext(true);
                }

                @Override
                public void onPause() {
                    super.onPause();

                    pause();
                }

                @Override
                public void onStop() {
                    super.onStop();
                    // onStop only pauses the wrapper, with no broadcast, no cache sync and no
                    // notification change.
                    pauseNormal();
                }
            });
        }
        mMediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);

        MediaMetadata.Builder builder = new MediaMetadata.Builder();
        builder.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, art);
        mMediaSession.setMetadata(builder.build());

        PlaybackState.Builder playbackState = new PlaybackState.Builder();
        playbackState.setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_REWIND
                | PlaybackState.ACTION_FAST_FORWARD | PlaybackState.ACTION_PLAY_PAUSE
                | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS);
        // Position -1 means unknown and speed 0, so controllers show only the playing or paused
        // state, with no progress.
        playbackState.setState(mMainPlayer.isPlaying() ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED, -1, 0f);


        mMediaSession.setPlaybackState(playbackState.build());
        mMediaSession.setActive(true);

        if (mAudioFocusHelper != null) {
            // Focus is requested on every setup, not only the first, which is harmless when focus
            // is already held.
            mAudioFocusHelper.requestFocus();
        }
    }

    /**
     * Deactivates and releases the session and gives up audio focus; reached when the service
     * leaves the foreground and when it is destroyed.
     */
    private void releaseMediaSession() {
        if (mMediaSession != null) {
            mMediaSession.setActive(false);
            mMediaSession.release();
            mMediaSession = null;
        }

        if (mAudioFocusHelper != null) {
            mAudioFocusHelper.abandonFocus();
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (isPlaying()) {
            requestSyncNowPlayingCache(getCurrentDuration());
        }

        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("xxx", "player service oncreate");
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mAudioFocusHelper = new AudioFocusHelper(getApplicationContext(), this);
        initPlayer();
        registerReceivers();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceivers();
        releaseMediaSession();
    }

    private void registerReceivers() {
        registerReceiver(mBroadcastHeadPhonePlugged, new IntentFilter(AudioManager.ACTION_HEADSET_PLUG));
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered;
     * that case is swallowed so onDestroy always goes on to release the session.
     */
    private void unregisterReceivers() {
        try {
            if (mBroadcastHeadPhonePlugged != null) {
                unregisterReceiver(mBroadcastHeadPhonePlugged);
            }
        } catch (IllegalArgumentException e) {
        }
    }

    /**
     * Called from onCreate and after the media server dies. If SongManager already holds songs,
     * the player is restored at once; otherwise settings and songs are loaded first. The initial
     * volume of 1 is overwritten by restorePlayer with the saved setting.
     */
    private void initPlayer() {
        mMainPlayer = new MyMediaPlayer();
        mMainPlayer.setOnPreparedListener(this);
        mMainPlayer.setMediaPlayer(createPlayer(), 1);
        mMainPlayer.setAudioFocusHelper(mAudioFocusHelper);

        if (SongManager.getInstance().hasSong()) {
            Log.e(TAG, "initPlayer. OK. Does need to reload");
            restorePlayer();
        } else {
            loadSetting();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private MediaPlayer createPlayer() {
        MediaPlayer player = new MediaPlayer();
        Log.e("xxx", "createPlayer() called with: " + player);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

        return player;
    }

    /**
     * DBAccess.init runs on the main thread before the task starts. doInBackground loads settings
     * and, if needed, songs on a pool thread, and onPostExecute runs back on the main thread,
     * where restorePlayer and the pending command are safe to handle.
     */
    private void loadSetting() {
        DBAccess.init(getApplicationContext());
        Log.e(TAG, "loadSetting. Reload data from service");
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Setting.loadSetting(getApplicationContext());
                boolean hasSong = SongManager.getInstance().hasSong();
                Log.e(TAG, "loadSetting from service. has song: " + hasSong);
                if (!hasSong) {
                    SongManager.getInstance().loadSongs(getApplicationContext());
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                restorePlayer();

                if (mPendingCommand != -1) {
                    handleCommand(mPendingCommand);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Needs Setting to be loaded. It prepares the current song with thenPlay false and prepare
     * type 0, so onPrepared takes the quiet branch and seeks to the saved position.
     */
    private void restorePlayer() {
        Log.e(TAG, "restorePlayer");
        mMainPlayer.setVolume(Setting.getInstance().getVolume());
        mCurrentSong = SongManager.getInstance().getCurrentSong();
        if (mCurrentSong != null) {
            prepareAsync(mCurrentSong.getSource(), false, MyMediaPlayer.PREPARED_FINE);
        }
    }

    /**
     * Releases the current wrapper and cancels every notification this service posted; mMainPlayer
     * still refers to the wrapper afterwards.
     */
    private void release() {
        if (mMainPlayer != null) {
            mMainPlayer.release();
        }

        if (mNotificationManager != null) {
            mNotificationManager.cancelAll();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("xxx", "player service onStartCommand. " + intent);
        makeSurePlayerFine();

        if (intent == null) {
            Log.e(TAG, "onStartCommand: Service restart by system");
        } else {
            int command = intent.getIntExtra(Constant.INTENT_DATA_PS_REQUEST, -1);
            Log.e(TAG, "Player service request: " + command);
            if (command != -1 && command != Constant.PS_REQUEST_JUST_START) {
                if (!((XPlayerApplication) getApplication()).isAppValid()) {
                    Log.e(TAG, "App is not valid. wait for the init task");
                    mPendingCommand = command;
                } else {
                    handleCommand(command);
                }
            } else {
                Log.e(TAG, "Player service request is not executable");
            }
        }


        return START_STICKY;
    }

    /**
     * Play, pause, next, previous and toggle are debounced through canHandleAction. Stop is always
     * executed. Command 10 only prepares when nothing is playing or prepared, so it never
     * interrupts a loaded track.
     */
    private void handleCommand(int command) {
        switch (command) {
            case Constant.PS_REQUEST_SONG_PLAY: {
                if (canHandleAction()) {
                    play();
                }
            }
            break;
            case Constant.PS_REQUEST_SONG_PAUSE: {
                if (canHandleAction()) {
                    pause();
                }
            }
            break;
            case Constant.PS_REQUEST_SONG_PLAY_NEXT: {
                if (canHandleAction()) {
                    playNext(false);
                }
            }
            break;
            case Constant.PS_REQUEST_SONG_PLAY_PREVIOUS: {
                if (canHandleAction()) {
                    playPrevious(false);
                }
            }
            break;
            case Constant.PS_REQUEST_SONG_PLAY_OR_PAUSE: {
                if (canHandleAction()) {
                    if (isPlaying()) {
                        pause();
                    } else {
                        play();
                    }
                }

            }
            break;
            case Constant.PS_REQUEST_SONG_STOP: {
                stop();
            }
            break;

            case Constant.PS_REQUEST_SONG_PREPARE_IF_IDLE: {
                // Both checks are needed: a paused but prepared player must keep its loaded track
                // and position.
                if (!isPlaying() && !isPrepared()) {
                    prepareIfEmpty();
                }
            }
            break;

            case Constant.PS_REQUEST_SLEEP_TIMER:
                handleSleepTimer();
                // falls through to refresh the widget
            case Constant.PS_REQUEST_UPDATE_WIDGET: {
                handleUpdateWidget();
            }
            break;
        }
    }

    /**
     * Example: a command accepted at t=1000 ms sets the timestamp. One at t=1300 gives 300, not
     * above 500, so it is rejected and the timestamp stays 1000. One at t=1600 gives 600 and is
     * accepted. A gap of exactly 500 ms is rejected.
     */
    public boolean canHandleAction() {
        if (System.currentTimeMillis() - mLastCommandTime > TOUCH_TIME) {
            mLastCommandTime = System.currentTimeMillis();
            return true;
        }

        return false;
    }

    /**
     * Rebuilds the wrapper only when it is null. Setting must already be loaded, since its volume
     * is read directly.
     */
    private void makeSurePlayerFine() {
        if (mMainPlayer == null) {
            mMainPlayer = new MyMediaPlayer();
            mMainPlayer.setOnPreparedListener(this);
            mMainPlayer.setMediaPlayer(createPlayer(), Setting.getInstance().getVolume());
            mMainPlayer.setAudioFocusHelper(mAudioFocusHelper);
        }
    }

    private Notification createNotification() {
        Notification.Builder builder = new Notification.Builder(getApplicationContext());

        builder.setContentText(getPlayingSong().getTitle());
        builder.setSmallIcon(R.drawable.ic_track);

        return builder.build();
    }

    /**
     * Uses LocalBroadcastManager, so only receivers in this process get the code, under the extra
     * "com.jallevia.app.x.intent.data.ps_respond".
     */
    private void notifyBroadcast(int message) {
        Intent intent = new Intent(Constant.ACTION_PLAYER_SERVICE_RESPOND);
        intent.putExtra(Constant.INTENT_DATA_PS_CMD_RESPOND, message);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    public Song getPlayingSong() {
        return mCurrentSong;
    }

    public int getCurrentSongIndex() {
        return SongManager.getInstance().getCurrentSongIndex();
    }

    /**
     * Returns the main wrapper's playback position, which is what gets stored in the now-playing
     * cache; mMainPlayer must be non-null.
     */
    public int getCurrentDuration() {
        return mMainPlayer.getPosition();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        notifyBroadcast(Constant.PS_RESPOND_COMPLETION);
        boolean canNext = playNext(false);

        if (!canNext) {
            switchForeground(true, false);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        boolean result = true;
        notifyBroadcast(Constant.PS_RESPOND_ERROR);
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED: {
                release();
                initPlayer();
                if (mCurrentSong != null) {
                    prepareAsync(mCurrentSong.getSource(), true, MyMediaPlayer.PREPARED_FINE);
                }
            }
            break;
            default:
                switch (extra) {
                    case MediaPlayer.MEDIA_ERROR_IO:
                        result = false;
                        break;
                    default:
                        break;
                }
        }
        return result;
    }

    /**
     * prepareType picks the branch taken later in onPrepared: 0 for normal, 1 for cross-fade, 2
     * for the gapless next player. A -1 result from the wrapper is reported with the same code 30
     * that onError sends.
     */
    private void prepareAsync(String path, boolean thenPlay, int prepareType) {
        Log.e("xxx", "prepareAsync() called with: " + "path = [" + path + "], thenPlay = [" + thenPlay + "], prepareType = [" + prepareType + "], main: " + mMainPlayer);
        int state = mMainPlayer.prepareAsync(path, thenPlay, prepareType);
        // A released wrapper builds a new MediaPlayer; it reports completion and errors here too.
        updateNewMediaPlayerListeners(mMainPlayer.getMediaPlayer());

        switch (state) {
            case MyMediaPlayer.PREPARE_ASYN_ERR_IO: {
                notifyBroadcast(Constant.PS_RESPOND_ERROR);
            }
            break;
        }
    }

    @Override
    public void onPrepared(MyMediaPlayer player, MediaPlayer mediaPlayer) {
        notifyBroadcast(Constant.PS_RESPOND_SONG_PREPARED);
        if (player.isNeedWakeLock()) {
            player.setWakeLock(getApplicationContext());
        }
        switch (player.getPreparedType()) {
            case MyMediaPlayer.PREPARED_GAPLESS: {
                Log.e(TAG, "onPrepared: GAPLESS");
                mMainPlayer.setNextMediaPlayer(player);
            }
            break;
            case MyMediaPlayer.PREPARED_CROSS_FADE: {
                Log.e(TAG, "onPrepared: CROSS_FADE");
                handleCrossFadingIn(player);
            }
            break;
            case MyMediaPlayer.PREPARED_FINE: {
                if (player.isPlayAfterPrepared()) {
                    Log.e(TAG, "onPrepared: FINE PLAY");
                    // Assigned before startNormal because startNormal acts only on mMainPlayer.
                    mMainPlayer = player;
                    startNormal();
                } else {
                    Log.e(TAG, "onPrepared: FINE PREPARE. Is first time prepared: " + mFirstTimeFinePrepared);
                    // Seeking to the position stored in SongManager lets a restored or reselected
                    // paused track resume where it stopped.
                    seekTo(SongManager.getInstance().getCurrentDuration());
                    switchForeground(!mFirstTimeFinePrepared, false);

                    mFirstTimeFinePrepared = false;
                }
            }
            break;
        }

    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {

    }

    /**
     * Does nothing when there is no current song. Otherwise it stores the given position and asks
     * SongManager to persist the cache.
     */
    private void requestSyncNowPlayingCache(int duration) {
        if (mCurrentSong != null) {
            SongManager.getInstance().setCurrentSongDuration(duration);
            SongManager.getInstance().requestSyncNowPlayCache(getApplicationContext());
        }
    }

    public boolean isPlaying() {
        return mMainPlayer != null && mMainPlayer.isPlaying();
    }

    public boolean isPrepared() {
        return mMainPlayer != null && mMainPlayer.isPrepared();
    }

    /**
     * Loads the current song without starting it. If SongManager has none, code 1000 is broadcast
     * instead.
     */
    private void prepareIfEmpty() {
        mCurrentSong = SongManager.getInstance().getCurrentSong();
        if (mCurrentSong != null) {
            notifyBroadcast(Constant.PS_RESPOND_SONG_PREPARING);

            startPlaying(false);
        } else {
            notifyBroadcast(Constant.PS_RESPOND_EMPTY);
        }
    }

    private void startPlaying(boolean thenPlay) {
        Log.e("xxx", "startPlaying() called with: " + "thenPlay = [" + thenPlay + "]");
        if (mCurrentSong != null) {
            prepareAsync(mCurrentSong.getSource(), thenPlay, MyMediaPlayer.PREPARED_FINE);
        }
    }

    /**
     * If the wrapper can play, it resumes through start, with or without fading. Otherwise the
     * current song is re-read, its id and position are saved, and it is prepared with thenPlay
     * true. With no current song, code 1000 is sent and the cache index and id are reset to -1.
     */
    public void play() {
        if (mMainPlayer.canPlay()) {
            start();

            // startNormal also broadcasts 10, so receivers may get this code twice for one play.
            notifyBroadcast(Constant.PS_RESPOND_SONG_PLAYED);
        } else {
            mCurrentSong = SongManager.getInstance().getCurrentSong();

            if (mCurrentSong != null) {
                SongManager.getInstance().setCurrentSongId(mCurrentSong.getId());
                requestSyncNowPlayingCache(getCurrentDuration());

                notifyBroadcast(Constant.PS_RESPOND_SONG_PREPARING);

                startPlaying(true);

            } else {

                notifyBroadcast(Constant.PS_RESPOND_EMPTY);

                resetNowPlayCache();
            }

        }
    }

    /**
     * Clears the saved index and id to -1 and persists a position of 0.
     */
    private void resetNowPlayCache() {
        SongManager.getInstance().setCurrentSongIndex(-1);
        SongManager.getInstance().setCurrentSongId(-1);

        requestSyncNowPlayingCache(0);
    }

    public boolean play(boolean userAction, int index) {
        return play(userAction, index, false, false);
    }

    public boolean play(boolean userAction, int index, boolean force) {
        return play(userAction, index, force, false);
    }

    /**
     * Selects the song at index and decides how to start it. Example: if index 3 is already
     * current and playing, with ignoreSameIndexCheck false, it returns false and leaves playback
     * untouched; playNext passes true, so repeat-one restarts the track. Cross-fade is used only
     * for a user action on a song that supports it, when forced or when playing with the setting
     * on. Otherwise the song is prepared and plays only if forced or if something was playing, so
     * choosing a song while paused just loads it.
     */
    public boolean play(boolean userAction, int index, boolean force, boolean ignoreSameIndexCheck) {
        boolean result = false;
        mCurrentSong = SongManager.getInstance().findSongByIndex(index);

        if (mCurrentSong == null) {
            Log.e(TAG, "Current song is null");

            // With no song at index, the player is released and the saved cache is cleared.
            release();

            notifyBroadcast(Constant.PS_RESPOND_EMPTY);

            resetNowPlayCache();
            return false;
        }

        if ((index == SongManager.getInstance().getCurrentSongIndex()) && isPlaying() && !ignoreSameIndexCheck) {
            Log.e(TAG, "play at [%1%s] ignored " + index);

            return false;
        }

        SongManager.getInstance().setCurrentSongIndex(index);
        SongManager.getInstance().setCurrentSongId(mCurrentSong.getId());

        notifyBroadcast(Constant.PS_RESPOND_SONG_PREPARING);
        // The new song's position is saved as 0 before preparing, so a restart before preparation
        // finishes resumes at the beginning.
        requestSyncNowPlayingCache(0);

        if (userAction && mCurrentSong.supportCrossFade() && (force || (mMainPlayer.isPlaying() && Setting.getInstance().isCrossFade()))) {
            startWithCrossFade();
            result = true;
        } else {
            if (force || mMainPlayer.isPlaying()) {
                result = true;
            }
            startPlaying(result);
            result = true;
        }

        return result;
    }

    /**
     * The notification is built asynchronously. The service always enters the foreground first
     * and, when not playing, leaves it right away but keeps the notification, so a paused
     * notification can be dismissed. Passing false removes the notification and releases the media
     * session and audio focus.
     */
    private void switchForeground(boolean isForeground, boolean playing) {
        if (isForeground) {
            new XNotification().buildAndShowAsync(getApplicationContext(), playing, new XNotification.OnNotificationReady() {
                @Override
                public void onReady(Notification notification, Bitmap largeIcon) {
                    startForeground(mNotificationId, notification);
                    mIsForeground = true;
                    if (!playing) {
                        stopForegroundMode(false);
                    }

                    setUpMediaSession(largeIcon);
                }
            });

        } else {
            stopForegroundMode(true);
            mNotificationManager.cancelAll();
            releaseMediaSession();
        }
    }

    /**
     * Ending the foreground with the notification removed resets mFirstTimeFinePrepared, so the
     * next quiet prepare again shows no notification.
     */
    private void stopForegroundMode(boolean removeNotification) {
        stopForeground(removeNotification);
        mIsForeground = false;
        if (removeNotification) {
            mFirstTimeFinePrepared = true;
        }
    }

    public boolean isForeground() {
        return mIsForeground;
    }

    /**
     * An empty queue broadcasts 1000. When no next index exists (end of list without repeat, or an
     * unknown repeat mode), code 11 is sent and the wrapper is given state 4. Otherwise the event
     * is logged as user or automatic and the same-index check is skipped.
     */
    public boolean playNext(boolean userAction) {
        boolean result = false;
        if (SongManager.getInstance().getCount() < 1) {
            notifyBroadcast(Constant.PS_RESPOND_EMPTY);
        } else {
            int nextIndex = findNextIndex(true, userAction);
            if (nextIndex != -1) {

                if (userAction) {
                    logSongEvent("next_user", mCurrentSong);
                } else {
                    logSongEvent("next_auto", mCurrentSong);
                }

                play(userAction, nextIndex, false, true);
                result = true;
            } else {
                notifyBroadcast(Constant.PS_RESPOND_SONG_PAUSED);
                mMainPlayer.setState(MyMediaPlayer.STATE_PAUSED);
            }
        }
        return result;
    }

    /**
     * Unlike playNext, it calls the overload that keeps the same-index check, and it logs only
     * user-driven moves.
     */
    public boolean playPrevious(boolean userAction) {
        boolean result = false;
        if (SongManager.getInstance().getCount() < 1) {
            notifyBroadcast(Constant.PS_RESPOND_EMPTY);
        } else {
            int nextIndex = findNextIndex(false, userAction);
            if (nextIndex != -1) {
                if (userAction) {
                    logSongEvent("prev_user", mCurrentSong);
                }

                play(userAction, nextIndex);
                result = true;
            } else {
                notifyBroadcast(Constant.PS_RESPOND_SONG_PAUSED);
            }
        }

        return result;
    }

    /**
     * A user action always loops in list mode or picks randomly in shuffle mode. Automatic moves
     * depend on repeat mode: 0 stops at the list ends, 2 wraps, 1 keeps the current index, and any
     * other value returns -1. Shuffle mode 1 ignores direction and can return the current index.
     */
    private int findNextIndex(boolean next, boolean userAction) {
        int shuffleMode = Setting.getInstance().getShuffleMode();
        int curIndex = SongManager.getInstance().getCurrentSongIndex();
        int nextIndex = curIndex;
        if (userAction) {
            if (shuffleMode == Setting.SHUFFLE_ON) {
                nextIndex = findNextWithShuffle();
            } else if (next) {
                nextIndex = findNextOnly(curIndex, true);
            } else {
                nextIndex = findPreviousOnly(curIndex, true);
            }
        } else {
            int repeatMode = Setting.getInstance().getRepeatMode();
            switch (repeatMode) {
                case Setting.REPEAT_NONE: {
                    if (shuffleMode == Setting.SHUFFLE_ON) {
                        nextIndex = findNextWithShuffle();
                    } else if (next) {
                        nextIndex = findNextOnly(curIndex, false);
                    } else {
                        nextIndex = findPreviousOnly(curIndex, false);
                    }
                }
                break;
                case Setting.REPEAT_ALL: {
                    if (shuffleMode == Setting.SHUFFLE_ON) {
                        nextIndex = findNextWithShuffle();
                    } else if (next) {
                        nextIndex = findNextOnly(curIndex, true);
                    } else {
                        nextIndex = findPreviousOnly(curIndex, true);
                    }
                }
                break;
                case Setting.REPEAT_ONE: {
                    // repeat one: keep the current index
                }
                break;
                default:
                    nextIndex = -1;
                    break;
            }
        }

        return nextIndex;
    }

    /**
     * Example with total 5: curIndex 4 in loop mode gives (4+1)%5 = 0; without loop it gives 5,
     * which is at least total, so -1. A curIndex of -1 (none selected) gives 0.
     */
    private int findNextOnly(int curIndex, boolean loopMode) {
        int result = -1;
        int total = SongManager.getInstance().getCount();
        if (total < 1) {
            result = -1;
        } else {
            if (loopMode) {
                result = (curIndex + 1) % total;
            } else {
                result = curIndex + 1;
                if (result < 0) {
                    result = -1;
                } else if (result >= total) {
                    result = -1;
                }
            }
        }
        return result;
    }

    /**
     * Example with total 5: curIndex 3 gives 2 in either mode. In loop mode, a curIndex of 0 or -1
     * is first raised to 1 and so gives 0. Without loop, curIndex 0 gives -1.
     */
    private int findPreviousOnly(int curIndex, boolean loopMode) {
        int result = -1;
        int total = SongManager.getInstance().getCount();
        if (total < 1) {
            result = -1;
        } else {
            if (loopMode) {
                curIndex = curIndex <= 0 ? 1 : curIndex;
                result = (curIndex - 1) % total;
            } else {
                result = curIndex - 1;
                if (result < 0) {
                    result = -1;
                } else if (result >= total) {
                    result = -1;
                }
            }
        }

        return result;
    }


    /**
     * Picks uniformly in [0, count). Random.nextInt throws IllegalArgumentException when count is
     * 0, so the queue must be non-empty.
     */
    private int findNextWithShuffle() {
        Random random = new Random();
        return random.nextInt(SongManager.getInstance().getCount());
    }

    /**
     * Play and pause are refused while the main wrapper is cross-fading out; the Fast variant also
     * refuses during a cross-fade in.
     */
    public boolean canHandlePlayPauseAction() {
        return !mMainPlayer.isCrossFadingOut();
    }

    public boolean canHandlePlayPauseActionFast() {
        return !mMainPlayer.isCrossFadingOut() && !mMainPlayer.isCrossFadingIn();
    }

    /**
     * The paused notification is shown first, even when nothing is playing. With fading on,
     * onPlayerPaused runs only when the fade-out callback fires; otherwise it runs right after the
     * immediate pause.
     */
    public void pause() {
        switchForeground(true, false);
        if (isPlaying()) {
            if (!canHandlePlayPauseAction()) {
                Log.e(TAG, "pause: Can not pause. Other action is in progress");
                return;
            }

            if (Setting.getInstance().isFadeInOut()) {
                pauseWithFadeOut();
            } else {
                pauseNormal();

                onPlayerPaused();
            }

        }
    }

    private void pauseWithFadeOut() {
        Log.e(TAG, "pauseWithFadeOut");
        mMainPlayer.pauseWithFadeOut(Setting.getInstance().getFadeInOutDuration(), new MyMediaPlayer.OnFadingListener() {
            @Override
            public void onFaded() {
                onPlayerPaused();
            }
        });
    }

    /**
     * Only pauses the wrapper; no broadcast, cache sync or notification change happens here.
     */
    private void pauseNormal() {
        mMainPlayer.pauseNormal();
    }

    /**
     * Shared tail of both pause paths: broadcasts code 11, persists the current position and logs
     * the pause.
     */
    private void onPlayerPaused() {
        Log.e(TAG, "onPlayerPaused");
        notifyBroadcast(Constant.PS_RESPOND_SONG_PAUSED);
        requestSyncNowPlayingCache(getCurrentDuration());

        logSongEvent("pause", mCurrentSong);
    }

    /**
     * The position is saved before switchForeground removes the notification and releases the
     * media session.
     */
    private void onPlayerStopped() {
        Log.e(TAG, "onPlayerStopped");
        notifyBroadcast(Constant.PS_RESPOND_SONG_STOPPED);
        requestSyncNowPlayingCache(getCurrentDuration());
        switchForeground(false, false);
    }

    /**
     * Pauses, releases the main wrapper and then runs the stopped tail, which leaves the
     * foreground.
     */
    private void stop() {
        pauseNormal();
        mMainPlayer.release();

        onPlayerStopped();

    }

    /**
     * The sleep-timer setting is cleared before pausing. In handleCommand this case then falls
     * through to the widget refresh.
     */
    private void handleSleepTimer() {
        Setting.getInstance().resetSleepTimer(getApplicationContext());
        pause();

        notifyBroadcast(Constant.PS_RESPOND_SLEEP_TIMER_TRIGGERED);
    }

    /**
     * Uses the four-argument builder with true and no callback, so the foreground state and media
     * session are not touched.
     */
    private void handleUpdateWidget() {
        new XNotification().buildAndShowAsync(getApplicationContext(), isPlaying(), true, null);
    }

    /**
     * Does nothing if already playing or while a cross-fade out is running; the fade setting
     * chooses the start path.
     */
    private void start() {
        if (!isPlaying()) {
            if (!canHandlePlayPauseAction()) {
                Log.e(TAG, "playNow: Can not play. Other action is in progress");
                return;
            }

            if (Setting.getInstance().isFadeInOut()) {
                startWithFadeIn();
            } else {
                startNormal();
            }
        }
    }

    /**
     * Starts at once, records the play in the database, shows the playing notification and logs
     * the event.
     */
    private void startNormal() {
        Log.e(TAG, "start");
        mMainPlayer.start();
        notifyBroadcast(Constant.PS_RESPOND_SONG_PLAYED);
        requestUpdateSongPlayedTime();

        switchForeground(true, true);

        logSongEvent("play", mCurrentSong);
    }

    /**
     * Fades up to the saved volume over the configured duration. Unlike startNormal, it neither
     * broadcasts 10 nor marks the song played; play broadcasts 10 after calling start.
     */
    private void startWithFadeIn() {
        Log.e(TAG, "startWithFadeIn");
        mMainPlayer.playWithFadingIn(Setting.getInstance().getVolume(), Setting.getInstance().getFadeInOutDuration(), null);
        switchForeground(true, true);
        logSongEvent("play", mCurrentSong);
    }

    /**
     * The current wrapper fades out while a second wrapper prepares mCurrentSong, which play has
     * already set to the new song. When that wrapper is prepared, onPrepared with type 1 hands it
     * to handleCrossFadingIn.
     */
    private void startWithCrossFade() {
        Log.e("xxx", "startWithCrossFade() called with: " + "");
        mMainPlayer.crossFadeOut(Setting.getInstance().getCrossFadeDuration(), new MyMediaPlayer.OnFadingListener() {
            @Override
            public void onFaded() {
            }
        });

        prepareNextPlayer();

        switchForeground(true, true);
    }


    /**
     * The new wrapper fades in to the saved volume and becomes mMainPlayer, so later controls
     * apply to it while the old wrapper finishes its own fade-out.
     */
    private void handleCrossFadingIn(MyMediaPlayer newPlayer) {
        Log.e(TAG, "handleCrossFadingIn");
        notifyBroadcast(Constant.PS_RESPOND_SONG_PLAYED);
        newPlayer.crossFadeIn(Setting.getInstance().getVolume(), Setting.getInstance().getCrossFadeDuration(), null);
        mMainPlayer = newPlayer;

        requestUpdateSongPlayedTime();

    }

    private void prepareGapless() {
        Log.e(TAG, "prepareGapless");
        int nextNextIndex = findNextIndex(true, false);
        if (nextNextIndex != -1) {
            Song nextNextSong = SongManager.getInstance().getSong(nextNextIndex);
            if (nextNextSong == null) {
                Log.e(TAG, "prepareGapless: ignored due to null song");
                return;
            }

            MyMediaPlayer gaplessPlayer = new MyMediaPlayer();
            gaplessPlayer.setOnPreparedListener(this);
            MediaPlayer mediaPlayer = new MediaPlayer();
            mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

            gaplessPlayer.setMediaPlayer(mediaPlayer, Setting.getInstance().getVolume());
            mMainPlayer.setAudioFocusHelper(mAudioFocusHelper);
            gaplessPlayer.prepareAsync(nextNextSong.getSource(), false, MyMediaPlayer.PREPARED_GAPLESS);
        } else {
            Log.e(TAG, "prepareGapless ignored due to end of list");
        }

    }

    private void fadeOutFirstPlayer() {

    }

    private void onFirstPlayerFadeDone() {
    }

    private void releaseActivePlayers() {
    }

    /**
     * Uses createPlayer so the incoming player also reports completion and errors to this service.
     * Type 1 with thenPlay true routes it to the cross-fade branch of onPrepared.
     */
    private void prepareNextPlayer() {
        Log.e(TAG, "prepareNextPlayer");
        MediaPlayer mediaPlayer = createPlayer();
        MyMediaPlayer player = new MyMediaPlayer();
        player.setMediaPlayer(mediaPlayer, Setting.getInstance().getVolume());
        player.setOnPreparedListener(this);
        player.setAudioFocusHelper(mAudioFocusHelper);
        player.prepareAsync(mCurrentSong.getSource(), true, MyMediaPlayer.PREPARED_CROSS_FADE);
    }

    private void fadeInSecondPlayer(MediaPlayer mediaPlayer) {

    }

    private void onSecondPlayerFadeDone(MediaPlayer mediaPlayer) {
    }

    private MediaPlayer createMediaPlayer() {
        return null;
    }

    private void updateNewMediaPlayerListeners(MediaPlayer mediaPlayer) {
        mediaPlayer.setOnSeekCompleteListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnCompletionListener(this);
    }

    public void seekTo(int pos) {
        mMainPlayer.seekTo(pos);
    }

    /**
     * The wrapper takes a single level, so only the left value is applied.
     */
    public void setVolume(float left, float right) {
        mMainPlayer.setVolume(left);
    }

    public void setVolume(MediaPlayer mediaPlayer, float left, float right) {
        mediaPlayer.setVolume(left, right);
    }

    /**
     * Marks the current song as played in the database.
     */
    private void requestUpdateSongPlayedTime() {
        // Runs on the pool executor and reads mCurrentSong only when the task executes, so a song
        // change before then marks the newer song. A null SongDB is skipped.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                if (mCurrentSong != null) {
                    SongDB songDB = DBAccess.getInstance().getSongDB();
                    if (songDB != null) {
                        songDB.markSongPlayed(mCurrentSong.getId());
                    }
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Releases the player, then plays index 0 forced, with the same-index check ignored, so it
     * restarts even if index 0 is current. Since it counts as a user action, it cross-fades when
     * the first song supports it.
     */
    public void replayFromFirst() {
        Log.d("xxx", "replayFromFirst() called");
        release();
        play(true, 0, true, true);
    }

    public void resetPlayer() {
        release();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.e("Xxx", "Task removed");
    }

    /**
     * EQ and bass calls are skipped while there is no wrapper; they apply only to the current main
     * wrapper.
     */
    public void setEQEnable(boolean enabled) {
        if (mMainPlayer != null) {
            mMainPlayer.setEQEnable(enabled);
        }
    }

    public void setBassBoostEnable(boolean enabled) {
        if (mMainPlayer != null) {
            mMainPlayer.setBassBoostEnable(enabled);
        }
    }

    /**
     * Values are cast to short, so anything outside -32768..32767 wraps: 40000 becomes 40000 -
     * 65536 = -25536.
     */
    public void adjustEQ(int bandNumber, int level) {
        if (mMainPlayer != null) {
            mMainPlayer.adjustEQ((short) bandNumber, (short) level);
        }
    }

    public void adjustBassBoost(int boost) {
        if (mMainPlayer != null) {
            mMainPlayer.adjustBassBoost((short) boost);
        }
    }

    /**
     * Not null-guarded, unlike the EQ setters; mMainPlayer must exist.
     */
    public int getCurrentAudioSessionId() {
        return mMainPlayer.getAudioSessionId();
    }

    /**
     * The speed and pitch calls below go straight to the current wrapper without a null check.
     */
    public void setPlaybackSpeedEnable(boolean enabled) {
        mMainPlayer.setPlaybackSpeedEnabled(enabled);
    }

    public void setPitchEnable(boolean enabled) {
        mMainPlayer.setPitchEnabled(enabled);
    }

    public void adjustSpeed(float speed) {
        mMainPlayer.setPlaybackSpeed(speed);
    }

    public void adjustPitch(float pitch) {
        mMainPlayer.setPitch(pitch);
    }

    /**
     * Only valid, non-null songs are logged. The bundle carries the track's title, album, artist,
     * genre, bit rate text and extension, and is passed to the application's logEvent under the
     * given action name.
     */
    public void logSongEvent(String action, Song song) {
        if (song != null && song.isValid()) {
            Bundle bundle = new Bundle();
            bundle.putString("track_title", song.getTitle());
            bundle.putString("album", song.getAlbumName());
            bundle.putString("artist", song.getArtist());
            bundle.putString("genre", song.getGenre());
            bundle.putString("track_quality", song.getDisplayBitRate());
            bundle.putString("track_ext", song.getExt());
            ((XPlayerApplication) getApplication()).logEvent(action, bundle);
        }
    }

    /**
     * A plain Binder works only for clients in the same process; getService returns this running
     * service instance.
     */
    public class LocalBinder extends Binder {
        public PlayerService getService() {
            return PlayerService.this;
        }
    }
}
