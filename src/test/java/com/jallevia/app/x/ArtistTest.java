/*
 * Opens the artist screen the way a user does, from the player's action button through the library
 * tabs, against a local artist-info server whose requests are counted. Helpers tap, pick a tab,
 * find the clickable row for a text and run frames so animations end; Device.follow then starts
 * the ArtistActivity the app asked for. Device.idleUntil returns without failing when its 20
 * seconds run out, so each wait is followed by its own assertion.
 */
package com.jallevia.app.x;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallevia.app.x.loader.image.Util;
import com.jallevia.app.x.screen.PlayerActivity;
import com.jallevia.app.x.screen.library.artist.ArtistActivity;
import com.jallevia.app.x.screen.main.fragment.library.tab.list.AllArtistFragment;
import com.jallevia.app.x.screen.main.fragment.library.tab.list.AllSongFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import server.ArtistInfoServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.jallevia.app.x.Device.texts;
import static com.jallevia.app.x.Device.withText;

/** The artist screen: from the library to an artist's albums, songs, bio and avatar. */
@RunWith(RobolectricTestRunner.class)
public class ArtistTest {
    private static final String BIO = "Anna Vale is a singer and pianist who writes quiet pop songs.";
    /**
     * Each test makes its own; a test that stops it early sets it to null so tearDown skips it.
     */
    private ArtistInfoServer mServer;

    @After
    public void tearDown() {
        if (mServer != null) {
            mServer.stop();
        }
    }

    @Test
    public void artistsTabOpensTheArtistsAlbumsSongsAndBio() throws Exception {
        mServer = new ArtistInfoServer();
        ArtistActivity artist = openFromArtistsTab("Anna Vale");
        List<String> shown = Arrays.asList("Albums", "Songs", "Bio", "First Songs", "Morning Light", "River Road");
        Device.idleUntil(() -> Device.texts(artist).containsAll(shown));
        assertTrue(Device.texts(artist).toString(), Device.texts(artist).containsAll(shown));
        // Everything shown must have taken exactly one request to the server.
        assertEquals(1, mServer.getRequestCount());
    }

    @Test
    public void bioAndAvatarShowAgainFromTheCachesWithoutTheServer() throws Exception {
        mServer = new ArtistInfoServer();
        ImageView first = openFromArtistsTab("Anna Vale").findViewById(R.id.iv_artist_avatar);
        Device.idleUntil(() -> shows(first)); // downloaded into the cache before the server goes
        mServer.stop();
        mServer = null;
        // A second open launches again, and launch starts a new process, so the bio and avatar can
        // only come from what the first open stored.
        ArtistActivity again = openFromArtistsTab("Anna Vale");
        ImageView avatar = again.findViewById(R.id.iv_artist_avatar);
        Device.idleUntil(() -> shows(avatar));
        assertTrue(shows(avatar));
    }

    @Test
    public void avatarLoadsFromTheImageLinkIntoTheDiskCache() throws Exception {
        mServer = new ArtistInfoServer();
        ArtistActivity artist = openFromArtistsTab("Anna Vale");
        ImageView avatar = artist.findViewById(R.id.iv_artist_avatar);
        Device.idleUntil(() -> shows(avatar));
        assertTrue(shows(avatar));
        String link = "http://127.0.0.1:8631/images/anna_vale.png";
        // The avatar's file in the "artist" disk cache is named by the MD5 of its image link; its
        // bytes must equal the served file's.
        File cached = new File(Util.getDiskCacheDir(artist, "artist"), Util.encodeMD5(link));
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/artists/anna_vale.png").toPath()),
                Files.readAllBytes(cached.toPath()));
    }

    @Test
    public void goToArtistOfAnUnknownArtistShowsNoBio() throws Exception {
        // An empty directory gives the server no artist to answer with.
        File empty = Files.createTempDirectory("no-artists").toFile();
        mServer = new ArtistInfoServer(empty);
        PlayerActivity player = openLibrary();
        row(player, "Songs", AllSongFragment.class, "River Road").performClick();
        frames();
        // Selecting the song's row brings up a "Go to artist" item; click climbs from its text to
        // the view that takes the click.
        click(withText(player.getWindow().getDecorView(), "Go to artist")).performClick();
        frames();
        ArtistActivity artist = Device.follow(player, ArtistActivity.class);
        String none = artist.getString(R.string.msg_no_artist);
        // Waits for the one request, then 500 ms more of real time so its answer reaches the
        // screen before the no-artist message is checked.
        Device.idleUntil(() -> mServer.getRequestCount() == 1);
        long answered = System.currentTimeMillis() + 500;
        Device.idleUntil(() -> System.currentTimeMillis() > answered);
        assertTrue(Device.texts(artist).toString(), Device.texts(artist).contains(none));
        assertFalse(shows(artist.findViewById(R.id.iv_artist_avatar)));
    }

    /** Whether the avatar shows the server's 32 px image, not the 48 px artist icon. */
    private static boolean shows(ImageView avatar) {
        Drawable drawable = avatar.getDrawable();
        // Being a BitmapDrawable is not enough: one created from R.drawable.ic_artist still counts
        // as not shown.
        return drawable instanceof BitmapDrawable && shadowOf(drawable).getCreatedFromResId() != R.drawable.ic_artist;
    }

    /** From the app's start: the library, its artists tab, the artist's row; waits for the bio. */
    private ArtistActivity openFromArtistsTab(String name) throws Exception {
        PlayerActivity player = openLibrary();
        row(player, "Artists", AllArtistFragment.class, name).performClick();
        ArtistActivity artist = Device.follow(player, ArtistActivity.class);
        // Returns only once the bio is shown, so callers know the server's answer has been
        // handled.
        Device.idleUntil(() -> Device.texts(artist).contains(BIO));
        assertTrue(Device.texts(artist).toString(), Device.texts(artist).contains(BIO));
        return artist;
    }

    /** Starts the app and opens the library with the player's action button. */
    private static PlayerActivity openLibrary() throws Exception {
        Device.putSamples();
        PlayerActivity player = Device.launch();
        tap(player.findViewById(R.id.ib_action));
        frames();
        return player;
    }

    /** Selects the library tab of that title and returns the row that shows the text on its page. */
    private static View row(PlayerActivity player, String title, Class<? extends Fragment> page, String text)
            throws Exception {
        Fragment library = player.getSupportFragmentManager().findFragmentByTag("LibraryFragment");
        TabLayout tabs = library.getView().findViewById(R.id.tab_layout);
        // The tabs appear only after the library has set them up, so this waits for at least one.
        Device.idleUntil(() -> tabs.getTabCount() > 0);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Tab text is a CharSequence, hence contentEquals; a title matching no tab leaves the
            // selection as it is.
            if (title.contentEquals(tabs.getTabAt(i).getText())) {
                tabs.getTabAt(i).select();
            }
        }
        frames();
        // A one-slot array, since the lambda below may not assign a local.
        View[] row = new View[1];
        Device.idleUntil(() -> {
            // The page's fragment and its view may come up after the tab is selected, so each poll
            // looks again.
            for (Fragment f : library.getChildFragmentManager().getFragments()) {
                if (page.isInstance(f) && f.getView() != null) {
                    row[0] = withText(f.getView(), text);
                }
            }
            return row[0] != null;
        });
        return click(row[0]);
    }

    /** Runs two seconds of frames, so that animations end. */
    private static void frames() {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** A finger's tap: down and up on the view. */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // Both events land at (1, 1) in the view's coordinates, the up 50 ms after the down, like
        // a short press.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** The view that takes clicks for the text. */
    private static View click(View view) {
        assertNotNull("no such view", view);
        // Texts often sit inside a clickable row, so this climbs parent by parent until a view has
        // a click listener.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        return view;
    }
}
