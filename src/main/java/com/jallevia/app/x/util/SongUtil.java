/*
 * Looks up a song by index, returning null for a null or empty list or an out-of-range index.
 */
package com.jallevia.app.x.util;

import com.jallevia.app.x.item.song.Song;

import java.util.List;

public class SongUtil {

    public static Song getSongAt(final List<? extends Song> src, final int index) {
        return Util.getListItemAt(src, index);
    }
}
