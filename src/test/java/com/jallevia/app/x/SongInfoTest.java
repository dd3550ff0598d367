/*
 * Robolectric tests that drive the song info dialog from the player screen and check where its
 * saved changes land. Each test calls Device.putSamples before Device.launch and opens the dialog
 * by clicking the song title. Edited tags are read back from the audio file with jaudiotagger,
 * from the song DB and from the library's action menu. Saved lyrics are read back from the DB, and
 * the web-search button is checked with and without a search app. A picked local picture must
 * become the player's album art. The static helpers all drive the same paused main looper: idle
 * moves its clock, waitFor polls on it, and tap and selectTab feed it input.
 */
package com.jallevia.app.x;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.jallevia.app.x.db.DBAccess;
import com.jallevia.app.x.db.SongDB;
import com.jallevia.app.x.dialog.SongInfoDialog;
import com.jallevia.app.x.item.song.Song;
import com.jallevia.app.x.manager.SongManager;
import com.jallevia.app.x.screen.PlayerActivity;
import com.jallevia.app.x.screen.main.fragment.body.BasePlayerBodyFragment;
import com.jallevia.app.x.screen.main.fragment.body.basic.AlbumArtFragment;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.jallevia.app.x.Device.texts;
import static com.jallevia.app.x.Device.withText;

/** The song info dialog: tags written into the file and the DB, lyrics, a local picture as art. */
@RunWith(RobolectricTestRunner.class)
public class SongInfoTest {

    /**
     * Covers the whole edit round trip: a refused empty title, a save of five fields, and the new
     * values seen again through other screens.
     */
    @Test
    public void editedTagsGoToFileDbPlayerAndLibrary() throws Exception {
        Device.putSamples();
        PlayerActivity player = Device.launch();
        // The current song is taken before editing, so its id and source path can be used to look
        // the song up again after the save.
        Song song = SongManager.getInstance().getCurrentSong();
        View root = openFromTitle(player);
        // The edit button is pressed with real touch events through tap, not performClick, and the
        // idle lets the switch to edit mode finish before the fields are written.
        tap(root.findViewById(R.id.sb_edit));
        idle(1000);

        EditText title = root.findViewById(R.id.et_title);
        // An empty title must be refused: the message appears in the dialog's own window, which is
        // why the check looks in decor(player), and the still-enabled field shows that edit mode
        // stays on.
        title.setText("");
        tap(root.findViewById(R.id.ib_close));
        waitFor(() -> texts(decor(player)).contains("The title must not be empty."));
        assertTrue(title.isEnabled());

        title.setText("Dawn Road");
        ((EditText) root.findViewById(R.id.et_artist)).setText("Cara Moss");
        ((EditText) root.findViewById(R.id.et_album)).setText("Late Songs");
        ((EditText) root.findViewById(R.id.et_genre)).setText("Folk");
        ((EditText) root.findViewById(R.id.et_track_number)).setText("7");
        // The same close button now saves, because every field is valid; the track number is given
        // as the text "7".
        tap(root.findViewById(R.id.ib_close));
        waitFor(() -> texts(decor(player)).contains("Song info saved."));
        idle(1000);

        // The tags are read from the file at the song's source path, so this checks what was
        // written to disk and not the in-memory Song.
        Tag tag = AudioFileIO.read(new File(song.getSource())).getTag();
        assertEquals("Dawn Road|Cara Moss|Late Songs|Folk|7", tag.getFirst(FieldKey.TITLE) + "|" + tag.getFirst(FieldKey.ARTIST)
                + "|" + tag.getFirst(FieldKey.ALBUM) + "|" + tag.getFirst(FieldKey.GENRE) + "|" + tag.getFirst(FieldKey.TRACK));
        // Keeps the last DB song whose id matches; if none matches, stored stays null and the next
        // assertion fails with a NullPointerException.
        Song stored = null;
        for (Song s : DBAccess.getInstance().getSongDB().getAllSong()) {
            stored = s.getId() == song.getId() ? s : stored;
        }
        assertEquals("Dawn Road|Cara Moss|Late Songs|Folk|7", stored.getTitle() + "|" + stored.getArtist()
                + "|" + stored.getAlbumName() + "|" + stored.getGenre() + "|" + stored.getTrackNumber());
        // back in view mode, with the tabs usable
        assertFalse(title.isEnabled());
        assertEquals(View.GONE, root.findViewById(R.id.view_foreground_tab).getVisibility());
        // Lyrics is the second tab, so a working tab switch leaves the pager on item 1.
        selectTab(root, "Lyrics");
        assertEquals(1, ((ViewPager) root.findViewById(R.id.pager)).getCurrentItem());
        // Device.texts(player) collects the player screen's texts, which must now show the new
        // title as well.
        assertTrue(Device.texts(player).contains("Dawn Road"));

        // closed, then opened again from the song's action menu in the library
        tap(root.findViewById(R.id.ib_close));
        idle(1000);
        // The action button opens the library; the 2 s idle lets its list load before the row is
        // searched by its title.
        tap(player.findViewById(R.id.ib_action));
        idle(2000);
        View row = withText(player.getWindow().getDecorView(), "Dawn Road");
        // withText returns the text view itself; this loop climbs its parents to the row
        // container, whose click opens that song's menu.
        while (row.getId() != R.id.layout_container) {
            row = (View) row.getParent();
        }
        row.performClick();
        idle(1000);
        // The menu's Info entry opens a new SongInfoDialog under the same tag, which is looked up
        // next.
        withText(player.getWindow().getDecorView(), "Info").performClick();
        idle(2000);
        SongInfoDialog dialog = (SongInfoDialog) player.getSupportFragmentManager().findFragmentByTag("SongInfoDialog");
        // The reopened dialog's title field holds the saved title, so the change also reached the
        // data this menu path reads.
        assertEquals("Dawn Road", ((EditText) dialog.getView().findViewById(R.id.et_title)).getText().toString());
    }

    /**
     * Saves lyrics through the Lyrics tab, then checks both ways the browser button can search the
     * web.
     */
    @Test
    public void lyricsAreSavedAndSearchedOnTheWeb() throws Exception {
        Device.putSamples();
        PlayerActivity player = Device.launch();
        Song song = SongManager.getInstance().getCurrentSong();
        View root = openFromTitle(player);
        // The tab is switched before edit is pressed, so the edit mode applies to the lyrics page.
        selectTab(root, "Lyrics");
        tap(root.findViewById(R.id.sb_edit));
        idle(1000);
        EditText field = root.findViewById(R.id.et_lyrics);
        assertEquals("no lyrics yet: only the hint, nothing to save", "", field.getText().toString());
        // With no lyrics stored, the field is empty and only the string resource hint shows.
        assertEquals(player.getString(R.string.text_lyrics_here), field.getHint().toString());
        field.setText("Down the river road");
        tap(root.findViewById(R.id.ib_close));
        waitFor(() -> texts(decor(player)).contains("Lyrics saved."));
        // The DB is read as soon as the message shows, before any further idling.
        assertEquals("Down the river road", DBAccess.getInstance().getSongDB().getLyrics(song.getId()));
        idle(1000);
        // Two presses enter and leave edit mode again; the field is then looked up again, and the
        // saved text must have been loaded back into it.
        tap(root.findViewById(R.id.sb_edit));
        idle(1000);
        tap(root.findViewById(R.id.sb_edit));
        idle(1000);
        assertEquals("Down the river road", ((EditText) root.findViewById(R.id.et_lyrics)).getText().toString());

        // no web-search app: a browser on the search address
        root.findViewById(R.id.ib_browser).performClick();
        // No activity resolves ACTION_WEB_SEARCH yet, so the button falls back to ACTION_VIEW on a
        // search address whose q parameter is the query with spaces written as plus signs.
        Intent browser = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1:8632/search?q=Anna+Vale+River+Road+lyrics", browser.getDataString());
        // Registers an activity for ACTION_WEB_SEARCH with Robolectric's package manager shadow,
        // so the second click finds a web-search app.
        ResolveInfo searchApp = new ResolveInfo();
        searchApp.activityInfo = new ActivityInfo();
        searchApp.activityInfo.packageName = "web.search";
        searchApp.activityInfo.name = "web.search.Main";
        shadowOf(player.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_WEB_SEARCH), searchApp);
        root.findViewById(R.id.ib_browser).performClick();
        Intent search = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
        // The query passed in SearchManager.QUERY is the same text as the q parameter above, with
        // plain spaces.
        assertEquals("Anna Vale River Road lyrics", search.getStringExtra(SearchManager.QUERY));
    }

    /**
     * Feeds a picked picture back through the chooser result and waits for it to show as the album
     * art.
     */
    @Test
    public void chosenLocalPictureBecomesTheArtInThePlayer() throws Exception {
        Device.putSamples();
        // A 40 by 30 PNG is written under the Pictures folder of external storage with desktop
        // ImageIO, which runs in a JVM test.
        File picture = new File(Environment.getExternalStorageDirectory(), "Pictures/cover.png");
        picture.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", picture);
        PlayerActivity player = Device.launch();
        View root = openFromTitle(player);

        root.findViewById(R.id.tv_use_local_album_art).performClick();
        // Robolectric records the started chooser instead of showing it; receiveResult then
        // returns RESULT_OK with the picture's file Uri as if the user had picked it.
        ShadowActivity.IntentForResult chooser = shadowOf(player).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        shadowOf(player).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // The fragment under BasePlayerBodyFragment.TAG is cast to AlbumArtFragment, the body that
        // the default module is expected to show.
        AlbumArtFragment body = (AlbumArtFragment) player.getSupportFragmentManager().findFragmentByTag(BasePlayerBodyFragment.TAG);
        // Waits for a 512-wide bitmap, not just any bitmap, so the art shown before the pick
        // cannot satisfy the wait; a 40 by 30 source must end up as a 512 by 512 art.
        waitFor(() -> body.getCurrentAlbumArtBitmap() != null && body.getCurrentAlbumArtBitmap().getWidth() == 512);
        Bitmap art = body.getCurrentAlbumArtBitmap();
        assertEquals(512, art.getWidth());
        assertEquals(512, art.getHeight());
    }

    /**
     * Clicks the title, idles 1 s so the dialog's fragment transaction runs, and returns the
     * dialog's view; if no dialog was added under the tag, this throws a NullPointerException.
     */
    static View openFromTitle(PlayerActivity player) {
        player.findViewById(R.id.tv_song_title).performClick();
        idle(1000);
        return player.getSupportFragmentManager().findFragmentByTag("SongInfoDialog").getView();
    }

    /** A tap on a tab; the frames that a device draws let the pager end its scroll. */
    static void selectTab(View root, String tab) {
        ((View) withText(root, tab).getParent()).performClick();
        idle(1000);
        // computeScroll advances the pager's scroller as a drawn frame would; the two calls after
        // the idle let it reach its end, so getCurrentItem reads the new page.
        root.findViewById(R.id.pager).computeScroll();
        root.findViewById(R.id.pager).computeScroll();
        idle(100);
    }

    /**
     * Messages of the dialog show in the dialog's own window, which is outside the activity's view
     * tree, so texts are searched from this decor view.
     */
    static View decor(PlayerActivity player) {
        SongInfoDialog dialog = (SongInfoDialog) player.getSupportFragmentManager().findFragmentByTag("SongInfoDialog");
        return dialog.getDialog().getWindow().getDecorView();
    }

    /**
     * Moves the paused main looper's clock forward by ms, running every task and animation frame
     * that falls due in that time.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Polls up to 300 rounds, each moving 100 ms of looper time and sleeping 20 ms of real time so
     * background threads can progress: about 30 s of looper time at most. It returns quietly when
     * the limit is hit, and the caller's next assertion then fails.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            idle(100);
            Thread.sleep(20);
        }
    }

    /** A short press, as a StateButton reads it. */
    static void tap(View v) {
        // Down and up at the same point 50 ms apart make a short press; both events share the same
        // down time, as one gesture does.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }
}
