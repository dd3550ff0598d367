/*
 * Playback commands that BasePlayerFragment forwards; the boolean results go back to the
 * fragment's callers, and the fragment reports false itself when no controller is set.
 */
package com.jallevia.app.x.base.player;

import com.jallevia.app.x.item.library.Playlist;
import com.jallevia.app.x.item.song.Song;

public interface IPlayerControllable {

  boolean play();
  boolean play(int index, boolean shouldUpdateNowPlaying);
  boolean play(int index, boolean shouldUpdateNowPlaying, boolean ignorePreparingAction);
  boolean play(Song song);
  void play(Playlist playlist, int startPosition);
  boolean pause();
  boolean stop();
  boolean playPrevious();
  boolean playNext();

  void setVolume(float leftVolume, float rightVolume);
  void seekTo(int percent);
  void nextRepeatMode();
  void nextShuffleMode();

  boolean isPlaying();

  void resetPlayer();
}
