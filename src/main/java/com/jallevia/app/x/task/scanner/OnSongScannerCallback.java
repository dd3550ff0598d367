/*
 * Receives each newly stored song during a scan, then one final result code.
 */
package com.jallevia.app.x.task.scanner;

import com.jallevia.app.x.item.song.Song;

public interface OnSongScannerCallback {
    void onNewSongScanned(Song song);
    void onAllSongScanned(int result);
}
