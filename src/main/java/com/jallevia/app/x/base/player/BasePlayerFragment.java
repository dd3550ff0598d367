/*
 * Abstract fragment for player screens: it inflates its layout through subclass hooks, sends
 * playback commands to an externally set IPlayerControllable, and passes library, ringtone,
 * sharing and audio-effect requests up to the host when that host is a BasePlayerActivity.
 * Notifications about the now-playing list, favorites, song updates and sorting travel down
 * instead, recursing through child fragments of the same type. Player and minimize/maximize
 * callbacks are empty defaults that subclasses override as needed. The controller must be set
 * before playback calls do anything, and the fragment must be attached for the host-forwarding and
 * broadcast methods to work.
 */
package com.jallevia.app.x.base.player;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jallevia.app.x.base.BaseFragment;
import com.jallevia.app.x.base.player.action.ActionItem;
import com.jallevia.app.x.item.library.ILibraryItem;
import com.jallevia.app.x.item.song.Song;
import com.jallevia.app.x.manager.SongManager;
import com.jallevia.app.x.util.Util;

import java.util.List;

public abstract class BasePlayerFragment extends BaseFragment implements IPlayerListenable {
  public static final String TAG = BasePlayerFragment.class.getSimpleName();

  /**
   * Stays null until setPlayerControllableListener is called; every playback method checks it, so
   * calls made earlier return false or do nothing.
   */
  private IPlayerControllable mPlayerControllable;

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    Log.e("kkk", this + "");
    // The root view is assigned before the three hooks run, so they can use it; attachToRoot is
    // false because the fragment manager adds the returned view itself.
    mRootView = inflater.inflate(getLayoutId(), container, false);
    // initVars runs first so that initViews and setupViews can rely on any fields it prepares.
    initVars();
    initViews();
    setupViews();

    return mRootView;
  }

  /**
   * Layout resource that onCreateView inflates into mRootView.
   */
  protected abstract int getLayoutId();

  /**
   * Optional hook that is empty by default and runs before the views are initialized.
   */
  protected void initVars() {

  }

  protected abstract void initViews();

  protected abstract void setupViews();

  public void setPlayerControllableListener(IPlayerControllable listenable) {
    mPlayerControllable = listenable;
  }

  public IPlayerControllable getPlayerControllable() {
    return mPlayerControllable;
  }

  /**
   * Returns null unless the host is a BasePlayerActivity; when detached, getActivity() is null and
   * instanceof is false, so this also yields null.
   */
  public Song getCurrentSong() {
    if (getActivity() instanceof BasePlayerActivity) {
      return ((BasePlayerActivity) getActivity()).getCurrentSong();
    }

    return null;
  }

  public boolean play() {
    // The && short-circuits, so this returns false without a controller and otherwise returns the
    // controller's own result.
    return mPlayerControllable != null && mPlayerControllable.play();
  }

  /**
   * Plays the index without updating the now-playing list.
   */
  public boolean play(int index) {
    return play(index, false);
  }

  public boolean play(int index, boolean shouldUpdateNowPlayingList) {
    return mPlayerControllable != null && mPlayerControllable.play(index, shouldUpdateNowPlayingList);
  }

  /**
   * Unlike the other overloads, this one logs when no controller is set before returning false.
   */
  public boolean play(int index, boolean shouldUpdateNowPlayingList, boolean ignorePreparingAction) {
    if (mPlayerControllable != null) {
      return mPlayerControllable.play(index, shouldUpdateNowPlayingList, ignorePreparingAction);
    } else {
      Log.e("xxx", "No player controllable is set up");
    }

    return false;
  }

  public void play(Song song) {
    // Looks up the song's position by id in the SongManager singleton, then plays that index
    // without updating the now-playing list.
    int index = SongManager.getInstance().findSongIndexById(song.getId());

    play(index);
  }

  public void resetPlayer() {
    if (mPlayerControllable != null) {
      mPlayerControllable.resetPlayer();
    }
  }

  public void playNext() {
    if (mPlayerControllable != null) {
      mPlayerControllable.playNext();
    }
  }

  public void playPrevious() {
    if (mPlayerControllable != null) {
      mPlayerControllable.playPrevious();
    }
  }

  public boolean pause() {
    return mPlayerControllable != null && mPlayerControllable.pause();
  }

  public void stop() {

  }

  /**
   * The percent is passed on unchanged; any range handling is left to the controller.
   */
  public void seekTo(int percent) {
    if (mPlayerControllable != null) {
      mPlayerControllable.seekTo(percent);
    }
  }

  public void setVolume(float leftVolume, float rightVolume) {

  }

  public void nextRepeatMode() {
    if (mPlayerControllable != null) {
      mPlayerControllable.nextRepeatMode();
    }
  }

  public void nextShuffleMode() {
    if (mPlayerControllable != null) {
      mPlayerControllable.nextShuffleMode();
    }
  }

  /**
   * This and the other host-forwarding methods do nothing when the host isn't a
   * BasePlayerActivity.
   */
  public void requestMarkFavorite(Song song, boolean isFav) {
    if (getActivity() instanceof BasePlayerActivity) {
      ((BasePlayerActivity) getActivity()).requestActionFavorite(song, isFav);
    }
  }


  public boolean isPlaying() {
    return mPlayerControllable != null && mPlayerControllable.isPlaying();
  }

  /**
   * Returns null by default; subclasses that need a name override this.
   */
  @Override
  public String getFragmentName() {
    return null;
  }

  /**
   * Every player callback below is an empty default, so subclasses override only the events they
   * need.
   */
  @Override
  public void onPlayerReady(int currentPlayingIndex, Song playingSong, int currentPlayingDuration) {

  }

  @Override
  public void onSongPreparing(int songIndex, Song songPreparing) {

  }

  @Override
  public void onSongPrepared(int songIndex, Song songPrepared, int totalDuration) {

  }

  @Override
  public void onSongPlayed(int songIndex, Song songPlayed) {

  }

  @Override
  public void onSongPaused(Song songPaused) {

  }

  @Override
  public void onSongStopped(Song songStopped) {

  }

  @Override
  public void onSongPlaying(Song songPlaying, long progress) {

  }

  @Override
  public void onVolumeChanged(float left, float right) {

  }

  @Override
  public void onRepeatModeChanged(int newMode) {

  }

  @Override
  public void onShuffleModeChanged(int newMode) {

  }

  @Override
  public void onPlayerError() {

  }

  @Override
  public void onPlayerCompletion() {

  }

  @Override
  public void onPlayerEmpty() {

  }

  /**
   * Empty hook for subclasses that show action items.
   */
  public void onActionItemClicked(int actionId, ActionItem actionItem) {
  }

  /**
   * Goes up to the host activity, which is expected to call back down into onNowPlayingChanged.
   */
  public void notifyNowPlayingChanged() {
    if (getActivity() instanceof BasePlayerActivity) {
      ((BasePlayerActivity) getActivity()).notifyNowPlayingChanged();
    }
  }

  /**
   * Goes down the fragment tree: each child of this type handles the event through its own
   * override, or this default forwards it to the child's own children, so nested fragments are
   * reached depth-first.
   */
  public void onNowPlayingChanged() {
    List<Fragment> fragments = getChildFragmentManager().getFragments();
    // Iterates only when Util.isListValid accepts the child list.
    if (Util.isListValid(fragments)) {
      for (Fragment fragment : fragments) {
        if (fragment instanceof BasePlayerFragment) {
          ((BasePlayerFragment) fragment).onNowPlayingChanged();
        }
      }
    }
  }

  protected void notifyNowPlayingReset() {
    if (getActivity() instanceof BasePlayerActivity) {
      ((BasePlayerActivity) getActivity()).notifyNowPlayingReset();
    }
  }

  /**
   * Resets propagate the same way as onNowPlayingChanged: recursively through child fragments of
   * this type.
   */
  public void onNowPlayingReset() {
    List<Fragment> fragments = getChildFragmentManager().getFragments();
    if (Util.isListValid(fragments)) {
      for (Fragment fragment : fragments) {
        if (fragment instanceof BasePlayerFragment) {
          ((BasePlayerFragment) fragment).onNowPlayingReset();
        }
      }
    }
  }

  public void setSongAsRingtone(Song songPlayer) {
    if (getActivity() instanceof BasePlayerActivity) {
      ((BasePlayerActivity) getActivity()).requestSetSongAsRingtone(songPlayer);
    }
  }

  public void sendSong(Song songPlayer) {
    if (getActivity() instanceof BasePlayerActivity) {
      ((BasePlayerActivity) getActivity()).sendSong(songPlayer);
    }
  }

  /**
   * Favorite changes are fanned out to children in the same recursive way.
   */
  public void onSongFavoriteChanged(Song song, boolean newFav) {
    List<Fragment> fragments = getChildFragmentManager().getFragments();
    if (Util.isListValid(fragments)) {
      for (Fragment fragment : fragments) {
        if (fragment instanceof BasePlayerFragment) {
          ((BasePlayerFragment) fragment).onSongFavoriteChanged(song, newFav);
        }
      }
    }
  }

  /**
   * The minimize/maximize lifecycle hooks here are empty defaults; the float variants receive the
   * value as given by their caller.
   */
  public void onStartMinimizing() {

  }

  public void onMinimized() {

  }

  public void onStartMaximizing() {

  }

  public void onMaximized() {

  }

  public void onMinimizing(float minimizeValue) {

  }

  public void onMaximizing(float maximizeValue) {

  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * Sends an app-local broadcast that only receivers registered with LocalBroadcastManager get;
   * getActivity() must be non-null, so the fragment has to be attached.
   */
  public void broadcastNowPlayingChanged() {
    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.jallevia.app.x.intent.action.np_changed"));
  }

  public void broadcastNowPlayingReset() {
    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.jallevia.app.x.intent.action.np_reset"));
  }

  /**
   * By default returns null, meaning no action items are built.
   */
  public List<ActionItem> buildActionItems(ILibraryItem libraryItem) {
    return null;
  }

  public void requestActionPlay(ILibraryItem item) {
    if (getActivity() instanceof BasePlayerActivity) {
      ((BasePlayerActivity) getActivity()).requestActionPlay(item);
    }
  }

  public void requestActionPlayNext(ILibraryItem item) {
    if (getActivity() instanceof BasePlayerActivity) {
      ((BasePlayerActivity) getActivity()).requestActionPlayNext(item);
    }
  }

  public void requestActionEnqueue(ILibraryItem item) {
    if (getActivity() instanceof BasePlayerActivity) {
      ((BasePlayerActivity) getActivity()).requestActionEnqueue(item);
    }
  }

  public void requestActionAddToPlaylist(ILibraryItem item) {
    if (getActivity() instanceof BasePlayerActivity) {
      ((BasePlayerActivity) getActivity()).requestActionAddToPlaylist(item);
    }
  }

  public void requestActionMergeToPlaylist(ILibraryItem item) {
    if (getActivity() instanceof BasePlayerActivity) {
      ((BasePlayerActivity) getActivity()).requestActionMergeToPlaylist(item);
    }
  }

  public void requestActionInfo(ILibraryItem item) {
    if (getActivity() instanceof BasePlayerActivity) {
      ((BasePlayerActivity) getActivity()).requestActionInfo(item);
    }
  }

  public void handleActionSetSongAsRingtone(ILibraryItem item) {
    if (getActivity() instanceof BasePlayerActivity) {
      ((BasePlayerActivity) getActivity()).handleActionSetSongAsRingtone(item);
    }
  }

  public void requestActionGoToArtist(ILibraryItem item) {
    if (getActivity() instanceof BasePlayerActivity) {
      ((BasePlayerActivity) getActivity()).requestActionGoToArtist(item);
    }
  }

  /**
   * Song updates reach every nested child of this type through the same recursion.
   */
  public void onSongUpdated(Song song) {
    List<Fragment> fragments = getChildFragmentManager().getFragments();
    if (Util.isListValid(fragments)) {
      for (Fragment fragment : fragments) {
        if (fragment instanceof BasePlayerFragment) {
          ((BasePlayerFragment) fragment).onSongUpdated(song);
        }
      }
    }
  }

  public void openQuickSetting() {
    if (getActivity() instanceof BasePlayerActivity) {
      ((BasePlayerActivity) getActivity()).openQuickSetting();
    }
  }

  public void setEQEnable(boolean isEnable) {
    if (getActivity() instanceof BasePlayerActivity) {
      ((BasePlayerActivity) getActivity()).setEQEnable(isEnable);
    }
  }

  public void setBassBoostEnable(boolean isEnable) {
    if (getActivity() instanceof BasePlayerActivity) {
      ((BasePlayerActivity) getActivity()).setBassBoostEnable(isEnable);
    }
  }

  public void adjustEQ(int mode, int progress) {
    if (getActivity() instanceof BasePlayerActivity) {
      ((BasePlayerActivity) getActivity()).adjustEQ(mode, progress);
    }
  }

  public void adjustBassBoost(int progress) {
    if (getActivity() instanceof BasePlayerActivity) {
      ((BasePlayerActivity) getActivity()).adjustBassBoost(progress);
    }
  }

  /**
   * Defaults to true; a parent's onSortChanged checks this before passing a new sort to a child.
   */
  public boolean canSort() {
    return true;
  }

  public void onSortChanged(int newSort) {
    List<Fragment> fragments = getChildFragmentManager().getFragments();
    if (Util.isListValid(fragments)) {
      for (Fragment fragment : fragments) {
        // Only attached children that accept sorting get the new sort, and since the check comes
        // before the recursive call, a child that declines also keeps the change from its own
        // subtree.
        if (fragment instanceof BasePlayerFragment && fragment.isAdded() && ((BasePlayerFragment) fragment).canSort()) {
          ((BasePlayerFragment) fragment).onSortChanged(newSort);
        }
      }
    }
  }
}
