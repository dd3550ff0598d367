/*
 * Callbacks for player state changes; BasePlayerFragment implements each one as an empty method,
 * so its subclasses override only what they react to.
 */
package com.jallevia.app.x.base.player;

import com.jallevia.app.x.item.song.Song;

public interface IPlayerListenable {

  void onPlayerReady(int currentPlayingIndex, Song playingSong, int currentPlayingDuration);

  void onSongPreparing(int songPlayingIndex, Song songPlaying);

  void onSongPrepared(int songPlayingIndex, Song songPrepared, int totalDuration);

  void onSongPlayed(int songPlayingIndex, Song songPlayed);

  void onSongPaused(Song songPaused);

  void onSongStopped(Song songStopped);

  /**
   * Receives the current progress of the playing song as a long, while onSongPrepared receives the
   * total duration as an int.
   */
  void onSongPlaying(Song songPlaying, long progress);

  void onVolumeChanged(float leftVolume, float rightVolume);

  void onRepeatModeChanged(int newMode);

  void onShuffleModeChanged(int newMode);

  void onPlayerError();

  void onPlayerCompletion();

  void onPlayerEmpty();
}
