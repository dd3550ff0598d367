/*
 * Implemented by objects that can hand back a single Song via getSong.
 */
package com.jallevia.app.x.screen.share;

import com.jallevia.app.x.item.song.Song;

public interface ISongGettable {
    Song getSong();
}
