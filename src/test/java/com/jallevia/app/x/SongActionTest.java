/*
 * Exercises the song actions a user reaches from the player: the favourite button, play counts
 * feeding the most played tab, and each item of a song row's menu. The helpers imported from
 * PlaylistTest do the screen work, while Device seeds sample files, launches the player and opens
 * started activities. Results are read from the screens where possible, otherwise from
 * SongManager, the song database, the ringtone setting or the intents Robolectric records.
 */
package com.jallevia.app.x;

import android.content.Intent;
import android.net.Uri;

import com.jallevia.app.x.item.song.Song;
import com.jallevia.app.x.manager.SongManager;
import com.jallevia.app.x.screen.PlayerActivity;
import com.jallevia.app.x.screen.library.DetailListTypeActivity;
import com.jallevia.app.x.screen.library.artist.ArtistActivity;
import com.jallevia.app.x.screen.main.fragment.library.LibraryFragment;
import com.jallevia.app.x.screen.main.fragment.library.tab.list.AllSongFragment;
import com.jallevia.app.x.screen.main.fragment.library.tab.list.FavoriteSongsFragment;
import com.jallevia.app.x.screen.main.fragment.library.tab.list.MostPlayedFragment;
import com.jallevia.app.x.task.scanner.OnSongScannerCallback;
import com.jallevia.app.x.task.scanner.SongScanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static com.jallevia.app.x.PlaylistTest.confirm;
import static com.jallevia.app.x.PlaylistTest.idle;
import static com.jallevia.app.x.PlaylistTest.menu;
import static com.jallevia.app.x.PlaylistTest.row;
import static com.jallevia.app.x.PlaylistTest.songIds;
import static com.jallevia.app.x.PlaylistTest.tab;
import static com.jallevia.app.x.PlaylistTest.tap;
import static com.jallevia.app.x.Device.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Favourites, most played and the song action menu, driven through the player and library screens. */
@RunWith(RobolectricTestRunner.class)
public class SongActionTest {
    @Test
    public void favouriteShowsInItsTabAndSurvivesRestartAndRescan() throws Exception {
        Device.putSamples();
        PlayerActivity p = Device.launch();
        // The favourite button acts on the song loaded at launch, so its id is what the favourites
        // tab must list.
        int title = SongManager.getInstance().getCurrentSong().getId();
        tap(p.findViewById(R.id.ib_fav));
        assertTrue(songIds(tab(p, R.string.favorite, FavoriteSongsFragment.class)).contains(title));

        // A second launch and a fresh scan check that the mark survives a rescan.
        p = Device.launch();
        // A one-element array lets the anonymous callback set a flag that the wait lambda reads,
        // since captured locals must be effectively final.
        boolean[] scanned = {false};
        SongScanner scanner = new SongScanner(p);
        scanner.setCallback(new OnSongScannerCallback() {
            public void onNewSongScanned(Song song) {
            }

            public void onAllSongScanned(int result) {
                scanned[0] = true;
            }
        });
        scanner.start();
        // Waits for onAllSongScanned; callbacks for single new songs are ignored.
        Device.idleUntil(() -> scanned[0]);
        assertTrue(songIds(tab(p, R.string.favorite, FavoriteSongsFragment.class)).contains(title));

        // The player is collapsed before the second tap, and that tap must clear the mark so the
        // id leaves the tab.
        p.findViewById(R.id.ib_collapse).performClick();
        idle();
        tap(p.findViewById(R.id.ib_fav));
        assertFalse(songIds(tab(p, R.string.favorite, FavoriteSongsFragment.class)).contains(title));
    }

    @Test
    public void mostPlayedListsTheMostPlayedFirst() throws Exception {
        Device.putSamples();
        PlayerActivity p = Device.launch();
        AllSongFragment songs = tab(p, R.string.songs, AllSongFragment.class);
        // Night Train is played twice and River Road once, each from its row's play button, with
        // pending work run after each play.
        for (String title : new String[]{"Night Train", "River Road", "Night Train"}) {
            row(songs, title).itemView.findViewById(R.id.ib_play).performClick();
            idle();
        }
        MostPlayedFragment most = tab(p, R.string.most_played, MostPlayedFragment.class);
        List<Integer> shown = songIds(most);
        // The row's holder gives its Song, whose id must be the first one the most played tab
        // shows.
        int night = ((Song) ((com.jallevia.app.x.adapter.holder.XViewHolder) row(most, "Night Train")).getItemData()).getId();
        assertEquals(shown.toString(), night, (int) shown.get(0));
    }

    @Test
    public void songMenuQueuesAndGoesToArtistAlbumFolder() throws Exception {
        Device.putSamples();
        PlayerActivity p = Device.launch();
        AllSongFragment songs = tab(p, R.string.songs, AllSongFragment.class);
        Song current = SongManager.getInstance().getCurrentSong();
        // Picks a sample that is not the current song, so after play next it must sit exactly one
        // index past the current one.
        String other = "Night Train".equals(current.getTitle()) ? "River Road" : "Night Train";
        menu(p, row(songs, other).itemView.findViewById(R.id.layout_container), R.string.play_next);
        assertEquals(other, SongManager.getInstance().getSong(SongManager.getInstance().getCurrentSongIndex() + 1).getTitle());

        menu(p, row(songs, other).itemView.findViewById(R.id.layout_container), R.string.play_this_list);
        // Play this list loads the songs tab's list, the three samples, into the queue.
        assertEquals(3, SongManager.getInstance().getCount());
        menu(p, row(songs, other).itemView.findViewById(R.id.layout_container), R.string.go_to_artist);
        // getNextStartedActivity consumes the recorded start, so each check sees only the intent
        // from the menu action just before it.
        assertEquals(ArtistActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
        menu(p, row(songs, other).itemView.findViewById(R.id.layout_container), R.string.go_to_album);
        assertEquals(DetailListTypeActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
        menu(p, row(songs, other).itemView.findViewById(R.id.layout_container), R.string.go_to_folder);
        // The folder screen is built from that intent; more than three shown texts mean its
        // content was filled.
        DetailListTypeActivity folder = Device.open(DetailListTypeActivity.class, shadowOf(p).getNextStartedActivity());
        idle();
        assertTrue(Device.texts(folder).toString(), Device.texts(folder).size() > 3);
        Device.back(folder, p);
        menu(p, row(songs, other).itemView.findViewById(R.id.layout_container), R.string.info);
        // Info must add a dialog fragment tagged SongInfoDialog to the player.
        assertNotNull(p.getSupportFragmentManager().findFragmentByTag("SongInfoDialog"));
    }

    @Test
    public void songMenuSendsSetsRingtoneAndRemoves() throws Exception {
        Device.putSamples();
        PlayerActivity p = Device.launch();
        AllSongFragment songs = tab(p, R.string.songs, AllSongFragment.class);
        menu(p, row(songs, "River Road").itemView.findViewById(R.id.layout_container), R.string.send);
        // Send starts a chooser; the wrapped intent must carry an audio MIME type and a file URI
        // that points to an existing file.
        Intent chooser = shadowOf(p).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(send.getType(), send.getType().startsWith("audio/"));
        assertTrue(stream.toString(), new File(stream.getPath()).isFile() && "file".equals(stream.getScheme()));
        Device.leaveApp(chooser); // the song reaches the other app

        // With a media store provider installed and write-settings denied, the first ringtone
        // attempt must leave the default unset and request permission instead.
        Device.MediaStoreProvider.install();
        writeSettings(p, android.app.AppOpsManager.MODE_ERRORED);
        menu(p, row(songs, "River Road").itemView.findViewById(R.id.layout_container), R.string.set_as_ringtone);
        confirm();
        assertEquals(null, android.media.RingtoneManager.getActualDefaultRingtoneUri(p, android.media.RingtoneManager.TYPE_RINGTONE));
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(p).getLastRequestedPermission();
        shadowOf(p.getApplication()).grantPermissions(android.Manifest.permission.WRITE_SETTINGS);
        writeSettings(p, android.app.AppOpsManager.MODE_ALLOWED);
        // The request is answered with 0, PackageManager.PERMISSION_GRANTED, after both the
        // permission and the app-op allow it, and the ringtone must then be set.
        p.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0});
        assertNotNull(android.media.RingtoneManager.getActualDefaultRingtoneUri(p, android.media.RingtoneManager.TYPE_RINGTONE));

        menu(p, row(songs, "River Road").itemView.findViewById(R.id.layout_container), R.string.remove);
        confirm();
        List<String> titles = new ArrayList<>();
        // Removal is checked in the song database itself, not only in the list on screen.
        for (Song song : com.jallevia.app.x.db.DBAccess.getInstance().getSongDB().getAllSong()) {
            titles.add(song.getTitle());
        }
        assertFalse(titles.toString(), titles.contains("River Road"));

    }

    /** The user's "modify system settings" switch for the app, as the device keeps it. */
    private static void writeSettings(PlayerActivity p, int mode) {
        // Sets the mode for this process's uid and package in the AppOpsManager shadow, so later
        // checks of that op see it.
        shadowOf(p.getSystemService(android.app.AppOpsManager.class)).setMode(android.app.AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), p.getPackageName(), mode);
    }
}
