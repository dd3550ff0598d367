/*
 * Launches the app over the three samples and checks that the scan found each title and that the
 * player shows the current song's title, printing what it saw.
 */
package com.jallevia.app.x;

import com.jallevia.app.x.item.song.Song;
import com.jallevia.app.x.manager.SongManager;
import com.jallevia.app.x.screen.PlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The start: from the launcher the app scans the samples and reaches PlayerActivity. Prints what the screen shows. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherScansTheSamplesAndOpensThePlayer() throws Exception {
        Device.putSamples();
        PlayerActivity player = Device.launch();
        List<String> texts = Device.texts(player);
        // A TreeSet sorts the titles, so the comparison below does not depend on the order in
        // which the scan found them.
        Set<String> titles = new TreeSet<>();
        for (Song song : SongManager.getInstance().getItems()) {
            titles.add(song.getTitle());
        }
        String nowPlaying = SongManager.getInstance().getCurrentSong().getTitle();
        System.out.println("Screen: " + player.getClass().getSimpleName());
        System.out.println("Songs found: " + titles);
        System.out.println("Now playing: " + nowPlaying);
        System.out.println("Shows: " + texts);

        assertEquals("[Morning Light, Night Train, River Road]", titles.toString());
        // The screen's texts are the failure message, so a miss shows what was on screen.
        assertTrue(texts.toString(), texts.contains(nowPlaying));
    }
}
