/*
 * Runs a base screen that starts and binds the playback service, turns the service's local
 * broadcasts into playback callbacks, and passes those callbacks on to the attached fragments. It
 * also offers library actions: play, play next, enqueue, favorite, share, ringtone, artist and
 * info screens, and playlist dialogs. onCreate starts and binds the service and registers three
 * local receivers. Once the binder connects, mPlayerService is set, and the playback controls
 * check readyToAction() before using it. A 100 ms handler loop pushes position updates while a
 * song plays. The background library actions share the one mLoaderTask slot, so a new request
 * cancels an unfinished one. onDestroy unbinds, unregisters, stops tracking and hides the popup.
 */
package com.jallevia.app.x.base.player;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.util.Log;
import android.view.View;

import com.jallevia.app.x.R;
import com.jallevia.app.x.base.BaseActivity;
import com.jallevia.app.x.base.XPlayerApplication;
import com.jallevia.app.x.base.player.action.ActionItem;
import com.jallevia.app.x.base.player.action.OnActionItemClickListener;
import com.jallevia.app.x.common.Constant;
import com.jallevia.app.x.db.DBAccess;
import com.jallevia.app.x.db.SongDB;
import com.jallevia.app.x.dialog.AddToPlayListDialogFragment;
import com.jallevia.app.x.dialog.LibraryItemInfoDialog;
import com.jallevia.app.x.dialog.OnPlaylistChanged;
import com.jallevia.app.x.dialog.QuickSettingDialog;
import com.jallevia.app.x.dialog.SongInfoDialog;
import com.jallevia.app.x.item.extra.DBResultItem;
import com.jallevia.app.x.item.library.ILibraryItem;
import com.jallevia.app.x.item.library.LibraryItem;
import com.jallevia.app.x.item.library.Playlist;
import com.jallevia.app.x.item.song.Song;
import com.jallevia.app.x.manager.SongManager;
import com.jallevia.app.x.screen.library.artist.ArtistActivity;
import com.jallevia.app.x.screen.main.fragment.library.LibraryFragment;
import com.jallevia.app.x.service.PlayerService;
import com.jallevia.app.x.setting.Setting;
import com.jallevia.app.x.theme.module.IPlayerModule;
import com.jallevia.app.x.util.Util;
import com.jallevia.app.x.view.LinePopupWindow;

import java.io.File;
import java.util.List;

/**
 * Concrete screens extend this class and get the service binding, receivers and fan-out for free.
 * getLayoutId, initViews, setupViews and several hooks (play(Song), play(Playlist, int), stop,
 * setVolume, onSongPlaying(), onVolumeChanged(), onSleepTimerTriggered(), openLibrary,
 * closeLibrary) do nothing or return fixed values here, and subclasses can override them.
 */
public abstract class BasePlayerActivity extends BaseActivity
        implements IPlayerControllable, QuickSettingDialog.OnQuickSettingDismiss {
    private static final String TAG = "BasePlayerActivity";

    public static final int RQC_OPEN_DETAIL = 100;
    public static final int RSC_NOW_PLAYING_CHANGED = 1000;

    /**
     * Set only between onServiceConnected and onServiceDisconnected; readyToAction() tests exactly
     * this reference, so a null value disables the playback controls.
     */
    private PlayerService mPlayerService;
    /**
     * Set true when the connection is reported and false when it is lost. unbindServices reads it
     * to decide whether to call unbindService, and bindServices reads it to skip a repeat bind.
     */
    private boolean mPlayerServiceBound;
    /**
     * One slot shared by requestActionPlay, requestActionPlayNext, requestActionEnqueue and
     * requestActionFavorite. Each request cancels an unfinished task held here before storing its
     * own, and the task sets the slot back to null in onPostExecute when the activity is still
     * alive.
     */
    protected AsyncTask<Void, Void, Object> mLoaderTask;
    /**
     * Created lazily by showActions and reused afterwards. The back key closes it with an
     * animation, and onDestroy hides it if it is still showing.
     */
    protected LinePopupWindow mLinePopupWindow;

    /**
     * Holds the song picked for the ringtone while a permission request is pending, so
     * onRequestPermissionsResult knows which song to apply. It is cleared to null after use.
     */
    private Song mTempSong;

    /**
     * Reference to the dialog from the latest openQuickSetting call, returned by
     * getQuickSettingDialog.
     */
    private QuickSettingDialog mQuickSettingDialog;
    /**
     * Kept so that requestActionInfo can refuse to show a second song info dialog while this one
     * is still added.
     */
    private SongInfoDialog mSongInfoDialog;

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast to PlayerService.LocalBinder assumes the service returns its own local
            // binder, which only holds when service and activity share a process.
            mPlayerService = ((PlayerService.LocalBinder) service).getService();
            mPlayerServiceBound = true;
            // onPlayerReady runs before the state replay below, so fragments receive the ready
            // event with index and position before any prepared or played event.
            onPlayerReady();

            // Replays the service's current state to a freshly bound screen. A playing song goes
            // through onSongPlayed, which also starts position tracking. A prepared but idle song
            // only reports prepared. Any other state sends nothing.
            if (mPlayerService.isPlaying()) {
                onSongPlayed();
            } else if (mPlayerService.isPrepared()) {
                onSongPrepared();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the reference makes readyToAction() false, so the tracking runnable would
            // stop on its next run. stopSongTracking removes the pending run at once.
            mPlayerServiceBound = false;
            mPlayerService = null;
            stopSongTracking();
        }
    };

    private BroadcastReceiver mNowPlayingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Actions are compared ignoring case. Both checks run, but an intent carries a single
            // action, so at most one branch fires per broadcast.
            if ("com.jallevia.app.x.intent.action.np_changed".equalsIgnoreCase(intent.getAction())) {
                notifyNowPlayingChanged();
            }

            if ("com.jallevia.app.x.intent.action.np_reset".equalsIgnoreCase(intent.getAction())) {
                notifyNowPlayingReset();
            }
        }
    };

    private BroadcastReceiver mSongReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.jallevia.app.x.intent.action.song_updated".equalsIgnoreCase(intent.getAction())) {
                // A broadcast without the song extra gives null here, and notifySongUpdated
                // ignores null.
                Song song = intent.getParcelableExtra("com.jallevia.app.x.intent.data.song");
                notifySongUpdated(song);
            }
        }
    };

    private BroadcastReceiver mPlayerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Responses that arrive before the binder connects are dropped, because the callbacks
            // below read from mPlayerService without their own check.
            if (readyToAction()) {
                // -1 is used when the extra is missing. It, like any code with no case below,
                // matches nothing and is ignored.
                int cmd = intent.getIntExtra("com.jallevia.app.x.intent.data.ps_respond", -1);
                Log.e(TAG, "Play response: " + cmd);
                switch (cmd) {
                    case Constant.PS_RESPOND_SONG_PREPARING:
                        onSongPreparing();
                        break;
                    case Constant.PS_RESPOND_SONG_PREPARED:
                        onSongPrepared();
                        break;
                    case Constant.PS_RESPOND_SONG_PLAYED:
                        onSongPlayed();
                        break;
                    case Constant.PS_RESPOND_SONG_PAUSED:
                        onSongPaused();
                        break;
                    case Constant.PS_RESPOND_SONG_PLAYING:
                        onSongPlaying();
                        break;
                    case Constant.PS_RESPOND_SONG_STOPPED:
                        onSongStopped();
                        break;
                    case Constant.PS_RESPOND_COMPLETION:
                        onPlayerCompletion();
                        break;
                    case Constant.PS_RESPOND_ERROR:
                        onPlayerError();
                        break;
                    case Constant.PS_RESPOND_VOLUME_CHANGED:
                        onVolumeChanged();
                        break;
                    case Constant.PS_RESPOND_SLEEP_TIMER_TRIGGERED:
                        onSleepTimerTriggered();
                        break;
                    case Constant.PS_RESPOND_EMPTY:
                        onPlayerEmpty();
                        break;
                }
            }
        }
    };

    /**
     * The no-argument Handler uses the looper of the thread that builds the activity, which is the
     * main thread, so tracking updates reach fragments on the UI thread.
     */
    private Handler mHandlerSongPlaying = new Handler();
    /**
     * Milliseconds between position updates, which gives about ten updates per second while a song
     * plays.
     */
    private static final int DURATION_INTERVAL = 100;
    /**
     * A self-rescheduling loop: each run reads the position, reports it with the playing song,
     * then posts itself again 100 ms later. It ends when the service reference is null or when
     * stopSongTracking clears the handler.
     */
    private Runnable mRunnableSongPlaying = new Runnable() {
        @Override
        public void run() {
            if (readyToAction()) {
                long currentDuration = mPlayerService.getCurrentDuration();
                onSongPlaying(mPlayerService.getPlayingSong(), currentDuration);
                mHandlerSongPlaying.postDelayed(mRunnableSongPlaying, DURATION_INTERVAL);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The service is started and bound before the receivers are registered. Responses that
        // arrive before the binder connects are then filtered by readyToAction() in the player
        // receiver.
        bindServices();
        registerReceivers();
    }

    @Override
    protected int getLayoutId() {
        // Returns 0 here; concrete screens override this and the two empty view hooks below.
        return 0;
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void setupViews() {

    }

    /**
     * Starts the service with a prepare-if-idle request, so it also runs as a started service
     * independent of this binding, then binds with BIND_AUTO_CREATE using the same intent.
     */
    private void bindServices() {
        Intent serviceIntent = new Intent(this, PlayerService.class);

        serviceIntent.putExtra("com.jallevia.app.x.intent.data.ps_request", Constant.PS_REQUEST_SONG_PREPARE_IF_IDLE);
        startService(serviceIntent);

        // bindServices is called only from onCreate, where the flag is still false for a new
        // activity, so the bind is requested there.
        if (!mPlayerServiceBound) {
            bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void unbindServices() {
        // unbindService throws IllegalArgumentException for a connection that is not bound, so the
        // call is made only after the connection was reported.
        if (mPlayerServiceBound) {
            unbindService(mServiceConnection);
        }
    }

    private void registerReceivers() {
        // All service responses share one action; the specific event travels as an integer extra
        // that mPlayerReceiver switches on.
        IntentFilter intentFilter = new IntentFilter("com.jallevia.app.x.service.action.respond");
        // These are LocalBroadcastManager registrations, so only intents sent through the local
        // manager in this process reach the receivers.
        LocalBroadcastManager.getInstance(this).registerReceiver(mPlayerReceiver, intentFilter);

        IntentFilter intentFilter2 = new IntentFilter("com.jallevia.app.x.intent.action.np_changed");
        intentFilter2.addAction("com.jallevia.app.x.intent.action.np_reset");
        LocalBroadcastManager.getInstance(this).registerReceiver(mNowPlayingReceiver, intentFilter2);

        IntentFilter intentFilter3 = new IntentFilter("com.jallevia.app.x.intent.action.song_updated");
        LocalBroadcastManager.getInstance(this).registerReceiver(mSongReceiver, intentFilter3);
    }

    private void unregisterReceivers() {
        // An IllegalArgumentException from unregistering is swallowed so it cannot escape
        // onDestroy; an exception stops the remaining unregister calls in the block.
        try {
            if (mPlayerReceiver != null) {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mPlayerReceiver);
            }

            if (mNowPlayingReceiver != null) {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mNowPlayingReceiver);
            }

            if (mSongReceiver != null) {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mSongReceiver);
            }
        } catch (IllegalArgumentException ignored) {
        }
    }

    private void startSongTracking() {
        Log.e(TAG, "startSongTracking: started");
        // Removing pending posts first keeps at most one loop alive when onSongPlayed fires
        // repeatedly. post runs the first update on a later turn of the message loop, not inline.
        mHandlerSongPlaying.removeCallbacksAndMessages(null);
        mHandlerSongPlaying.post(mRunnableSongPlaying);
    }

    private void stopSongTracking() {
        Log.e(TAG, "startSongTracking: stopped");
        // removeCallbacksAndMessages(null) drops everything pending on this handler; the tracking
        // runnable is the only thing posted to it, so this ends the loop.
        mHandlerSongPlaying.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Teardown runs in this order: unbind, unregister receivers, stop tracking, then hide an
        // open action popup.
        unbindServices();
        unregisterReceivers();
        stopSongTracking();

        if (mLinePopupWindow != null && mLinePopupWindow.isShowing()) {
            mLinePopupWindow.hide();
        }
    }

    @Override
    public void onBackPressed() {
        // A back press first closes an open action popup, and only leaves the screen when no popup
        // is showing.
        if (!checkLinePopUp()) {
            super.onBackPressed();
        }
    }

    /**
     * Returns true when the popup was showing and its hide animation started, which tells the
     * caller the back press was consumed.
     */
    protected boolean checkLinePopUp() {
        boolean handled = false;
        if (mLinePopupWindow != null && mLinePopupWindow.isShowing()) {
            mLinePopupWindow.playHideAnim();
            handled = true;
        }
        return handled;
    }

    public Song getCurrentSong() {
        // Reads from the SongManager singleton rather than the service, so it does not depend on
        // the binding.
        return SongManager.getInstance().getCurrentSong();
    }

    public boolean readyToAction() {
        // True from the connection callback until disconnection; guards nearly every service call
        // in this class.
        return mPlayerService != null;
    }

    /**
     * Called from onServiceConnected after mPlayerService is set. It reads song, index and current
     * position once and hands them to each added IPlayerListenable fragment.
     */
    protected void onPlayerReady() {
        Song song = mPlayerService.getPlayingSong();
        int index = mPlayerService.getCurrentSongIndex();
        int curDur = mPlayerService.getCurrentDuration();

        Log.e(TAG, "onPlayerReady: " + song);

        List<Fragment> fragments = getSupportFragmentManager().getFragments();

        // The same fan-out pattern repeats below: the fragment manager's list is checked with
        // Util.isListValid, and only fragments that implement the interface and are currently
        // added are called.
        if (Util.isListValid(fragments)) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof IPlayerListenable && fragment.isAdded()) {
                    ((IPlayerListenable) fragment).onPlayerReady(index, song, curDur);
                }
            }
        }
    }

    @Override
    public boolean play() {
        boolean handled = false;

        // Returns false without acting when the service is missing or refuses play/pause;
        // otherwise it forwards the call and reports true.
        if (readyToAction() && mPlayerService.canHandlePlayPauseAction()) {
            mPlayerService.play();
            handled = true;
        }

        return handled;
    }

    @Override
    public boolean play(int index, boolean playAfterPrepared) {
        // Delegates with forcePlay set to false.
        return play(index, playAfterPrepared, false);
    }

    @Override
    public boolean play(int index, boolean playAfterPrepared, boolean forcePlay) {
        // handled starts true and becomes false when the guard fails, so the result matches
        // play(): true only when the request reached the service. The first service argument is
        // always true from this activity.
        boolean handled = true;

        if (readyToAction() && mPlayerService.canHandlePlayPauseAction()) {
            mPlayerService.play(true, index, playAfterPrepared, forcePlay);
        } else {
            handled = false;
        }

        return handled;
    }

    @Override
    public boolean play(Song song) {
        // Not handled at this level: it always returns false.
        return false;
    }

    @Override
    public void play(Playlist playlist, int index) {

    }

    @Override
    public boolean playNext() {
        boolean handled = true;

        // Skipping needs both the play/pause check and the service's general canHandleAction
        // check. True means the request was sent, not that a next song exists.
        if (readyToAction() && mPlayerService.canHandlePlayPauseAction() && mPlayerService.canHandleAction()) {
            mPlayerService.playNext(true);
        } else {
            handled = false;
        }

        return handled;
    }

    @Override
    public boolean playPrevious() {
        boolean handled = true;

        // Uses the same two service checks as playNext; the boolean argument to the service is
        // always true from here.
        if (readyToAction() && mPlayerService.canHandlePlayPauseAction() && mPlayerService.canHandleAction()) {
            mPlayerService.playPrevious(true);
        } else {
            handled = false;
        }

        return handled;
    }

    @Override
    public boolean pause() {
        boolean handled = false;

        // Same guard as play(); returns true only when the pause request was forwarded.
        if (readyToAction() && mPlayerService.canHandlePlayPauseAction()) {
            mPlayerService.pause();
            handled = true;
        }

        return handled;
    }

    @Override
    public boolean stop() {
        // Not handled at this level: it always returns false.
        return false;
    }

    @Override
    public void seekTo(int position) {
        // Ignored when the service is not connected, and the caller gets no signal of that.
        if (readyToAction()) {
            mPlayerService.seekTo(position);
        }
    }

    @Override
    public void setVolume(float left, float right) {

    }

    /**
     * Cycles the repeat mode through 0, 1, 2 with modulo 3, saves and syncs it, tells fragments,
     * then logs the English label. Example: mode 2 becomes (2 + 1) % 3 = 0. Unlike shuffle, this
     * does not need the service to be connected.
     */
    @Override
    public void nextRepeatMode() {
        int curRepeatMode = Setting.getInstance().getRepeatMode();

        curRepeatMode = (curRepeatMode + 1) % 3;
        Setting.getInstance().setRepeatMode(curRepeatMode);
        Setting.getInstance().requestSyncSetting(getApplicationContext());

        onRepeatModeChanged(curRepeatMode);

        logConfigEvent("repeat", Setting.getInstance().getDisplayRepeatModeEn(this));
    }

    @Override
    public void nextShuffleMode() {
        // Shuffle toggles between 0 and 1, for example 1 becomes (1 + 1) % 2 = 0. When the service
        // is not connected nothing changes, including the stored setting and the log event.
        if (readyToAction()) {
            int curShuffleMode = Setting.getInstance().getShuffleMode();

            curShuffleMode = (curShuffleMode + 1) % 2;
            Setting.getInstance().setShuffleMode(curShuffleMode);
            Setting.getInstance().requestSyncSetting(getApplicationContext());

            onShuffleModeChanged(curShuffleMode);

            logConfigEvent("shuffle", Setting.getInstance().getDisplayShuffleModeEn(this));
        }
    }

    /**
     * Reached from the player receiver, which has already checked readyToAction(). It reads index
     * and song from the service and passes them to the fan-out overload.
     */
    public void onSongPreparing() {
        Song song = mPlayerService.getPlayingSong();
        int index = mPlayerService.getCurrentSongIndex();

        Log.d(TAG, "onSongPreparing: " + index + ", " + song);

        onSongPreparing(index, song);
    }

    /**
     * Reached from the receiver and from onServiceConnected. It passes the current position along
     * with the index and song.
     */
    public void onSongPrepared() {
        Song song = mPlayerService.getPlayingSong();
        int index = mPlayerService.getCurrentSongIndex();
        int curDur = mPlayerService.getCurrentDuration();

        Log.d(TAG, "onSongPrepared: " + index + ", " + song);

        onSongPrepared(index, song, curDur);
    }

    /**
     * Fragments are told first, then the 100 ms position loop starts; onServiceConnected also
     * comes through here when the service is already playing.
     */
    public void onSongPlayed() {
        Song song = mPlayerService.getPlayingSong();
        int index = mPlayerService.getCurrentSongIndex();

        Log.d(TAG, "onSongPlayed: " + index + ", " + song);

        onSongPlayed(index, song);
        startSongTracking();
    }

    /**
     * The per-tick playing response does nothing here; position updates come from the tracking
     * runnable instead.
     */
    public void onSongPlaying() {
    }

    /**
     * Pausing and stopping both end the position loop after the fragments have been told.
     */
    public void onSongPaused() {
        Song song = mPlayerService.getPlayingSong();
        onSongPaused(song);
        stopSongTracking();
    }

    public void onSongStopped() {
        Song song = mPlayerService.getPlayingSong();
        onSongStopped(song);
        stopSongTracking();
    }

    public void onVolumeChanged() {

    }

    /**
     * Shows a short snackbar with the player error text before passing the error on to the
     * fragments.
     */
    public void onPlayerError() {
        Log.e(TAG, "onPlayerError");
        showShortSnackBar(getString(R.string.msg_player_error));

        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (Util.isListValid(fragments)) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof IPlayerListenable && fragment.isAdded()) {
                    ((IPlayerListenable) fragment).onPlayerError();
                }
            }
        }
    }

    /**
     * Passes the completion event to the added listener fragments; it does not touch the tracking
     * loop.
     */
    public void onPlayerCompletion() {
        Log.e(TAG, "onPlayerCompletion");
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (Util.isListValid(fragments)) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof IPlayerListenable && fragment.isAdded()) {
                    ((IPlayerListenable) fragment).onPlayerCompletion();
                }
            }
        }
    }

    public void onSleepTimerTriggered() {

    }

    /**
     * Passes the empty-player event to the added listener fragments.
     */
    public void onPlayerEmpty() {
        Log.e(TAG, "onPlayerEmpty");
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (Util.isListValid(fragments)) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof IPlayerListenable && fragment.isAdded()) {
                    ((IPlayerListenable) fragment).onPlayerEmpty();
                }
            }
        }
    }

    /**
     * Called by nextShuffleMode after the new mode has been saved and synced.
     */
    protected void onShuffleModeChanged(int mode) {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (Util.isListValid(fragments)) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof IPlayerListenable && fragment.isAdded()) {
                    ((IPlayerListenable) fragment).onShuffleModeChanged(mode);
                }
            }
        }
    }

    /**
     * Called by nextRepeatMode after the new mode has been saved and synced.
     */
    protected void onRepeatModeChanged(int mode) {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (Util.isListValid(fragments)) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof IPlayerListenable && fragment.isAdded()) {
                    ((IPlayerListenable) fragment).onRepeatModeChanged(mode);
                }
            }
        }
    }

    protected void onVolumeChanged(float left, float right) {

    }

    protected void onSongPaused(Song song) {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (Util.isListValid(fragments)) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof IPlayerListenable && fragment.isAdded()) {
                    ((IPlayerListenable) fragment).onSongPaused(song);
                }
            }
        }
    }

    protected void onSongStopped(Song song) {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (Util.isListValid(fragments)) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof IPlayerListenable && fragment.isAdded()) {
                    ((IPlayerListenable) fragment).onSongStopped(song);
                }
            }
        }
    }

    /**
     * Receives the index and song read in onSongPlayed().
     */
    protected void onSongPlayed(int index, Song song) {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (Util.isListValid(fragments)) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof IPlayerListenable && fragment.isAdded()) {
                    ((IPlayerListenable) fragment).onSongPlayed(index, song);
                }
            }
        }
    }

    protected void onSongPreparing(int index, Song song) {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (Util.isListValid(fragments)) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof IPlayerListenable && fragment.isAdded()) {
                    ((IPlayerListenable) fragment).onSongPreparing(index, song);
                }
            }
        }
    }

    /**
     * currentDuration is the service's current position at the moment the prepared event was
     * handled.
     */
    protected void onSongPrepared(int index, Song song, int currentDuration) {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (Util.isListValid(fragments)) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof IPlayerListenable && fragment.isAdded()) {
                    ((IPlayerListenable) fragment).onSongPrepared(index, song, currentDuration);
                }
            }
        }
    }

    /**
     * Called every 100 ms from the tracking runnable while playing, so the fragments' handlers run
     * on the main thread at that rate.
     */
    protected void onSongPlaying(Song song, long currentDuration) {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (Util.isListValid(fragments)) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof IPlayerListenable && fragment.isAdded()) {
                    ((IPlayerListenable) fragment).onSongPlaying(song, currentDuration);
                }
            }
        }
    }

    public void openLibrary(int type) {

    }

    public void closeLibrary() {

    }

    @Override
    public boolean isPlaying() {
        // Returns false rather than failing when the service is not connected.
        return readyToAction() && mPlayerService.isPlaying();
    }

    @Override
    public void resetPlayer() {
        // A reset is skipped without notice when the service is missing or refuses play/pause
        // actions.
        if (readyToAction() && mPlayerService.canHandlePlayPauseAction()) {
            mPlayerService.resetPlayer();
        }
    }

    /**
     * Shows the action popup at anchorView and ignores the call, logging only, when a popup is
     * already showing. The popup is created once and reused. Its listener is replaced on each
     * call, so a click reports the fromIndex and callback from the latest showActions, not the
     * popup's own item index.
     */
    public void showActions(View anchorView, List<ActionItem> items, final int fromIndex,
            final OnActionItemClickListener callback) {
        if (mLinePopupWindow != null && mLinePopupWindow.isShowing()) {
            Log.e("xxx", "mLinePopupWindow already added");
        } else {
            if (mLinePopupWindow == null) {
                mLinePopupWindow = new LinePopupWindow(this);
            }

            mLinePopupWindow.setOnActionItemClickedListener(new OnActionItemClickListener() {
                @Override
                public void onActionItemClicked(int index, ActionItem actionItem) {
                    BasePlayerActivity.this.onActionItemClicked(fromIndex, actionItem, callback);
                }
            });
            mLinePopupWindow.show(anchorView, items);
        }
    }

    private void onActionItemClicked(int fromIndex, ActionItem item, OnActionItemClickListener callback) {
        // Clicks that carry no item, or arrive with no callback, are dropped.
        if (item != null && callback != null) {
            callback.onActionItemClicked(fromIndex, item);
        }
    }

    /**
     * Delegates to XPlayerApplication; the now-playing receiver also calls this when the changed
     * broadcast arrives.
     */
    public void notifyNowPlayingChanged() {
        ((XPlayerApplication) getApplication()).notifyNowPlayingChanged();
    }

    /**
     * Passes the change on to BasePlayerFragment instances, a different set from the
     * IPlayerListenable fragments that get playback events.
     */
    public void onNowPlayingChanged() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (Util.isListValid(fragments)) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof BasePlayerFragment && fragment.isAdded()) {
                    ((BasePlayerFragment) fragment).onNowPlayingChanged();
                }
            }
        }
    }

    /**
     * Delegates to XPlayerApplication; the now-playing receiver calls this on the reset broadcast,
     * and requestActionPlay calls it after a new list is set.
     */
    public void notifyNowPlayingReset() {
        ((XPlayerApplication) getApplication()).notifyNowPlayingReset();
    }

    /**
     * Tells added BasePlayerFragment instances that the now-playing list was reset.
     */
    public void onNowPlayingReset() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (Util.isListValid(fragments)) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof BasePlayerFragment && fragment.isAdded()) {
                    ((BasePlayerFragment) fragment).onNowPlayingReset();
                }
            }
        }
    }

    public void replayFromFirst() {
        // Ignored when the service is not connected.
        if (readyToAction()) {
            mPlayerService.replayFromFirst();
        }
    }

    /**
     * Shares the song through the system chooser and ignores null songs. The subject format takes
     * the title, and the body format takes title, artist, album name and display duration in that
     * order.
     */
    public void sendSong(Song song) {
        if (song != null) {
            Intent sharedIntent = new Intent(android.content.Intent.ACTION_SEND);
            // The shared stream is the song's file, as a file URI.
            sharedIntent.setType("audio/*");
            sharedIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(song.getSource())));
            sharedIntent.putExtra(Intent.EXTRA_SUBJECT,
                    String.format(getString(R.string.text_share_song_subject), song.getTitle()));
            sharedIntent.putExtra(Intent.EXTRA_TEXT, String.format(
                    getString(R.string.text_share_song), song.getTitle(), song.getArtist(), song.getAlbumName(),
                    song.getDisplayDuration()));
            startActivity(Intent.createChooser(sharedIntent, getString(R.string.send)));
        }
    }

    /**
     * Asks for confirmation first. On accept, mTempSong holds the song so that a permission result
     * arriving later can still apply it.
     */
    public void requestSetSongAsRingtone(final Song song) {
        String text = String.format(getString(R.string.msg_set_as_ringtone), song.getTitle());
        CharSequence msg = Html.fromHtml(text);
        showConfirmDialog(msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // When needPermission reports no request is needed, the ringtone is set at once
                // and the held song is cleared.
                mTempSong = song;
                // The permission check asks with request code 2, which onRequestPermissionsResult
                // answers.
                if (!needPermission(Manifest.permission.WRITE_SETTINGS, RQ_PERMISSION_WRITE_SETTINGS)) {
                    setSongAsRingtone(song);
                    mTempSong = null;
                    return;
                }

                // On API 23 and later, when the check above has asked for the permission, the
                // system's write-settings switch decides.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Settings.System.canWrite(BasePlayerActivity.this)) {
                        setSongAsRingtone(song);
                    } else {
                        // Opens the system page for this package's write-settings access. The
                        // ringtone is not set on this path and mTempSong stays set.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }
            }
        });
    }

    /**
     * Handles only the write-settings request code. It applies the song held in mTempSong when the
     * permission is present, otherwise shows a long snackbar, and clears the held song either way.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RQ_PERMISSION_WRITE_SETTINGS: {
                if (hasPermission(Manifest.permission.WRITE_SETTINGS)) {
                    setSongAsRingtone(mTempSong);
                } else {
                    showLongSnackBar(getString(R.string.msg_need_ws_permission));
                }
                mTempSong = null;
            }
            break;
        }
    }

    /**
     * Replaces the MediaStore row for the song's file with a new one flagged as a ringtone, makes
     * the inserted row the default ringtone, and reports success. Null songs are ignored.
     */
    public void setSongAsRingtone(Song song) {
        if (song != null) {
            // Deleting the row that matches the DATA path first keeps the file from getting a
            // second row when it is inserted again below.
            Uri uriDel = MediaStore.Audio.Media.getContentUriForPath(song.getSource());
            getContentResolver().delete(uriDel, MediaStore.MediaColumns.DATA + "=?",
                    new String[]{song.getSource()});

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, song.getSource());
            values.put(MediaStore.MediaColumns.TITLE, song.getTitle());
            // The MIME type is always audio/mpeg, whatever the file's format.
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            values.put(MediaStore.Audio.Media.ARTIST, song.getArtist());
            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);

            Uri uri = MediaStore.Audio.Media.getContentUriForPath(song.getSource());
            // The insert result is passed straight on as the default ringtone URI.
            Uri newUri = getContentResolver().insert(uri, values);
            RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_RINGTONE, newUri);
            showLongSnackBar(getString(R.string.msg_set_as_ringtone_success));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Loads the item's songs off the main thread and makes them the new now-playing list. A
     * non-null result means the list was replaced and triggers a now-playing reset. Null means the
     * item had no songs and shows a pinned empty-playlist snackbar.
     */
    public void requestActionPlay(final ILibraryItem item) {
        // Only one loader runs at a time: an unfinished earlier task is cancelled with
        // interruption allowed, and a task already cancelled is left as it is.
        if (mLoaderTask != null && !mLoaderTask.isCancelled()) {
            mLoaderTask.cancel(true);
        }

        mLoaderTask = new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                // A boxed Boolean lets null signal that there were no songs; false is never
                // returned.
                Boolean hasSongs = null;
                List<? extends Song> songs = item.getSongs();
                if (Util.isListValid(songs)) {
                    SongManager.getInstance().setNewNowPlaying(songs);
                    hasSongs = true;
                }
                return hasSongs;
            }

            @Override
            protected void onPostExecute(Object result) {
                // When the activity is destroyed the result is dropped, logged, and mLoaderTask is
                // not cleared.
                if (isDestroyed()) {
                    Log.e("Xxx", this + " has been finished. onPostExecute");
                } else {
                    if (result != null) {
                        notifyNowPlayingReset();
                    } else {
                        showPinnedSnackBar(getString(R.string.msg_playlist_empty), null);
                    }
                    mLoaderTask = null;
                }
            }
        };
        // Runs on the shared thread pool, so it does not queue behind other AsyncTasks on the
        // serial executor.
        mLoaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Inserts the item's songs right after the current song. The returned DBResultItem decides the
     * message: an added count above 0 refreshes now-playing and confirms, 0 reports no change, and
     * null (no songs) shows the empty-playlist snackbar.
     */
    public void requestActionPlayNext(final ILibraryItem item) {
        if (mLoaderTask != null && !mLoaderTask.isCancelled()) {
            mLoaderTask.cancel(true);
        }

        mLoaderTask = new AsyncTask<Void, Void, Object>() {
            @Override
            protected DBResultItem doInBackground(Void... params) {
                DBResultItem addedItem = null;
                List<? extends Song> songs = item.getSongs();
                if (Util.isListValid(songs)) {
                    addedItem = SongManager.getInstance().addSongNextToTheCurrent(songs);
                }
                return addedItem;
            }

            @Override
            protected void onPostExecute(Object result) {
                if (isDestroyed()) {
                    Log.e("Xxx", this + " has been finished. onPostExecute");
                } else {
                    DBResultItem itemAdded = (DBResultItem) result;
                    if (result != null) {
                        if (itemAdded.getAdded() > 0) {
                            notifyNowPlayingChanged();
                            showShortSnackBar(getString(R.string.msg_now_playing_updated));
                        } else {
                            showShortSnackBar(getString(R.string.msg_now_playing_not_updated));
                        }
                    } else {
                        showPinnedSnackBar(getString(R.string.msg_playlist_empty), null);
                    }
                    mLoaderTask = null;
                }
            }
        };
        mLoaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Appends the songs to the now-playing list. Any non-null result counts as an update here,
     * without checking the added count as requestActionPlayNext does.
     */
    public void requestActionEnqueue(final ILibraryItem item) {
        if (mLoaderTask != null && !mLoaderTask.isCancelled()) {
            mLoaderTask.cancel(true);
        }

        mLoaderTask = new AsyncTask<Void, Void, Object>() {
            @Override
            protected DBResultItem doInBackground(Void... params) {
                DBResultItem addedItem = null;
                List<? extends Song> songs = item.getSongs();
                if (Util.isListValid(songs)) {
                    addedItem = SongManager.getInstance().addSongs(songs);
                }
                return addedItem;
            }

            @Override
            protected void onPostExecute(Object result) {
                if (isDestroyed()) {
                    Log.e("Xxx", this + " has been finished. onPostExecute");
                } else {
                    if (result != null) {
                        notifyNowPlayingChanged();
                        showShortSnackBar(getString(R.string.msg_now_playing_updated));
                    } else {
                        showPinnedSnackBar(getString(R.string.msg_playlist_empty), null);
                    }
                    mLoaderTask = null;
                }
            }
        };
        mLoaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Opens the add-to-playlist dialog with the item as an argument. When the dialog reports a
     * change, library fragments are refreshed through notifyPlaylistChanged.
     */
    public void requestActionAddToPlaylist(ILibraryItem item) {
        AddToPlayListDialogFragment infoDialog = new AddToPlayListDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("com.jallevia.app.x.intent.data.library_item", item);
        infoDialog.setArguments(bundle);
        infoDialog.setPlaylistChanged(new OnPlaylistChanged() {
            @Override
            public void onPlaylistChanged() {
                notifyPlaylistChanged();
            }
        });
        infoDialog.show(getSupportFragmentManager(), "AddToPlayListDialogFragment");
    }

    /**
     * Targets LibraryFragment instances in this activity's fragment manager. Unlike the other
     * fan-outs, it does not check isAdded.
     */
    private void notifyPlaylistChanged() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (Util.isListValid(fragments)) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof LibraryFragment) {
                    ((LibraryFragment) fragment).notifyPlaylistChanged();
                }
            }
        }
    }

    /**
     * Same as requestActionAddToPlaylist, except the arguments also carry clear_old_data set to
     * true.
     */
    public void requestActionMergeToPlaylist(ILibraryItem item) {
        AddToPlayListDialogFragment infoDialog = new AddToPlayListDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("com.jallevia.app.x.intent.data.library_item", item);
        bundle.putBoolean("clear_old_data", true);
        infoDialog.setArguments(bundle);
        infoDialog.setPlaylistChanged(new OnPlaylistChanged() {
            @Override
            public void onPlaylistChanged() {
                notifyPlaylistChanged();
            }
        });
        infoDialog.show(getSupportFragmentManager(), "AddToPlayListDialogFragment");
    }

    /**
     * Library items always open a new info dialog. Songs go through mSongInfoDialog, so a second
     * request while one is added is ignored. Items of any other type do nothing.
     */
    public void requestActionInfo(ILibraryItem item) {
        if (item instanceof LibraryItem) {
            LibraryItemInfoDialog dialog = new LibraryItemInfoDialog();
            Bundle bundle = new Bundle();
            bundle.putParcelable("com.jallevia.app.x.intent.data.library_item", item);
            dialog.setArguments(bundle);
            dialog.show(getSupportFragmentManager(), "LibraryItemInfoDialog");
        } else if (item instanceof Song) {
            if (mSongInfoDialog != null && mSongInfoDialog.isAdded()) {
                Log.e("xxx", "Song info already added");
            } else {
                mSongInfoDialog = new SongInfoDialog();
                Bundle bundle = new Bundle();
                bundle.putParcelable("com.jallevia.app.x.intent.data.song", item);
                mSongInfoDialog.setArguments(bundle);
                mSongInfoDialog.show(getSupportFragmentManager(), "SongInfoDialog");
            }
        }
    }

    public void handleActionSetSongAsRingtone(ILibraryItem item) {
    }

    /**
     * Builds an artist LibraryItem and opens ArtistActivity with it. For a song the name is its
     * artist; for a library item it is the item's source. For any other type the library item
     * extra is null.
     */
    public void requestActionGoToArtist(ILibraryItem item) {
        Song song;
        LibraryItem libraryItem = null;
        if (item instanceof Song) {
            song = (Song) item;
            libraryItem = new LibraryItem();
            libraryItem.setName(song.getArtist());
            libraryItem.setType(LibraryItem.TYPE_ARTIST);
        } else if (item instanceof LibraryItem) {
            libraryItem = new LibraryItem();
            libraryItem.setName(item.getSource());
            libraryItem.setType(LibraryItem.TYPE_ARTIST);
        }

        Intent intent = new Intent(this, ArtistActivity.class);
        intent.putExtra("com.jallevia.app.x.intent.data.library_item", libraryItem);
        intent.putExtra("com.jallevia.app.x.intent.data.extras_boolean", true);
        startActivity(intent);
    }

    /**
     * Writes the favorite flag in the background. On success fragments receive the requested
     * value; on failure, or when no SongDB is available, they receive the song's current
     * isFavorite() value, so the shown state does not change.
     */
    public void requestActionFavorite(final Song item, final boolean fav) {
        if (mLoaderTask != null && !mLoaderTask.isCancelled()) {
            mLoaderTask.cancel(true);
        }

        mLoaderTask = new AsyncTask<Void, Void, Object>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                boolean success = false;
                SongDB songDB = DBAccess.getInstance().getSongDB();
                if (songDB != null) {
                    success = songDB.markSongFavorite(item.getId(), fav);
                }
                return success;
            }

            @Override
            protected void onPostExecute(Object result) {
                if (isDestroyed()) {
                    Log.e("Xxx", this + " has been finished. onPostExecute");
                } else {
                    // The result is the boxed boolean from doInBackground; only a true value
                    // counts as success.
                    if (result != null && (Boolean) result) {
                        notifySongFavoriteChanged(item, fav);
                    } else {
                        notifySongFavoriteChanged(item, item.isFavorite());
                    }
                    mLoaderTask = null;
                }
            }
        };
        mLoaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sets the flag on the Song object itself before notifying, so any fragment holding the same
     * instance sees the new value. It then logs on or off.
     */
    private void notifySongFavoriteChanged(Song song, boolean favorite) {
        song.setFavorite(favorite);
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (Util.isListValid(fragments)) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof BasePlayerFragment && fragment.isAdded()) {
                    ((BasePlayerFragment) fragment).onSongFavoriteChanged(song, favorite);
                }
            }
        }
        logMarkEvent("favorite", favorite ? "on" : "off");
    }

    /**
     * Songs that are null, as from a broadcast without the extra, are ignored, and no log event is
     * sent.
     */
    private void notifySongUpdated(Song song) {
        if (song != null) {
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            if (Util.isListValid(fragments)) {
                for (Fragment fragment : fragments) {
                    if (fragment instanceof BasePlayerFragment && fragment.isAdded()) {
                        ((BasePlayerFragment) fragment).onSongUpdated(song);
                    }
                }
            }

            logSongEvent("update", song);
        }
    }

    /**
     * Each call creates a new dialog and replaces the stored reference, registering this activity
     * as the dismiss listener.
     */
    public void openQuickSetting() {
        mQuickSettingDialog = new QuickSettingDialog();
        mQuickSettingDialog.setOnQuickSettingDismiss(this);
        mQuickSettingDialog.show(getSupportFragmentManager(), "QuickSettingDialog");
    }

    /**
     * Called when the quick setting dialog is dismissed with the chosen command. The equalizer
     * needs the service's audio session id, so it only opens while connected. Unknown commands are
     * ignored.
     */
    @Override
    public void onDismiss(int command) {
        switch (command) {
            case QuickSettingDialog.CMD_OPEN_SETTING:
                openMainSetting();
                break;
            case QuickSettingDialog.CMD_OPEN_EQ:
                if (readyToAction()) {
                    openEqualizerScreen(mPlayerService.getCurrentAudioSessionId());
                }
                break;
            case QuickSettingDialog.CMD_OPEN_THEME:
                openThemeSetting();
                break;
        }
    }

    /**
     * Passes a quick setting command on to the added fragments that implement IPlayerModule.
     */
    public void notifyQuickSettingChanged(int cmd) {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (Util.isListValid(fragments)) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof IPlayerModule && fragment.isAdded()) {
                    ((IPlayerModule) fragment).onHandleQuickSettingCommand(cmd);
                }
            }
        }
    }

    public QuickSettingDialog getQuickSettingDialog() {
        return mQuickSettingDialog;
    }

    /**
     * This and the effect setters below forward to the service, and they are dropped without
     * notice when it is not connected.
     */
    public void setEQEnable(boolean enable) {
        if (readyToAction()) {
            mPlayerService.setEQEnable(enable);
        }
    }

    public void setBassBoostEnable(boolean enable) {
        if (readyToAction()) {
            mPlayerService.setBassBoostEnable(enable);
        }
    }

    public void adjustEQ(int band, int level) {
        if (readyToAction()) {
            mPlayerService.adjustEQ(band, level);
        }
    }

    public void adjustBassBoost(int strength) {
        if (readyToAction()) {
            mPlayerService.adjustBassBoost(strength);
        }
    }

    public void adjustPlaybackSpeed(float speed) {
        // The settings sync is requested even when the service is not connected; only the speed
        // change itself depends on the binding.
        Setting.getInstance().requestSyncSetting(getApplicationContext());
        if (readyToAction()) {
            mPlayerService.adjustSpeed(speed);
        }
    }

    public void adjustPitch(float pitch) {
        // As with speed, the settings sync runs before the connection check.
        Setting.getInstance().requestSyncSetting(getApplicationContext());
        if (readyToAction()) {
            mPlayerService.adjustPitch(pitch);
        }
    }

    public void setPlaybackSpeedEnable(boolean enable) {
        if (readyToAction()) {
            mPlayerService.setPlaybackSpeedEnable(enable);
        }
    }

    public void setPitchEnable(boolean enable) {
        if (readyToAction()) {
            mPlayerService.setPitchEnable(enable);
        }
    }

    /**
     * Does nothing when both values are equal. Otherwise it saves and syncs the new sort, tells
     * SongManager to re-sort now-playing with the current song passed in, and hands the new value
     * to added player fragments whose canSort() returns true.
     */
    public void notifySortModeChanged(int oldSort, int newSort) {
        Log.d(TAG, "notifySortModeChanged() called with: oldSort = [" + oldSort + "], newSort = [" + newSort + "]");
        if (oldSort != newSort) {
            Setting.getInstance().setSort(newSort);
            Setting.getInstance().requestSyncSetting(getApplicationContext());
            SongManager.getInstance().notifyNowPlayingSorted(getCurrentSong());

            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            if (Util.isListValid(fragments)) {
                for (Fragment fragment : fragments) {
                    if (fragment instanceof BasePlayerFragment && fragment.isAdded()) {
                        if (((BasePlayerFragment) fragment).canSort()) {
                            ((BasePlayerFragment) fragment).onSortChanged(newSort);
                        }
                    }
                }
            }
        }
    }
}
