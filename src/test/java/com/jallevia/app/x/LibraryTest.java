/*
 * Exercises the library with sample songs that Device places on external storage: scanning into
 * SongDB, the tabs of LibraryFragment's pager, search, every sort choice and the detail screens
 * opened from rows. Tests reach views as a user does, by tapping the action button, paging, and
 * clicking rows and popup items. They wait with until, which runs started services, the main
 * looper and real time between checks, because scans, tag reading and art loading finish
 * asynchronously. The checks read the visible texts through Device.texts and compare them with
 * inOrder, sorted or found, which tolerate other text on the same page.
 */
package com.jallevia.app.x;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.jallevia.app.x.db.DBAccess;
import com.jallevia.app.x.db.SongDB;
import com.jallevia.app.x.item.library.LibraryItem;
import com.jallevia.app.x.item.song.Song;
import com.jallevia.app.x.screen.PlayerActivity;
import com.jallevia.app.x.screen.library.DetailListTypeActivity;
import com.jallevia.app.x.screen.library.artist.ArtistActivity;
import com.jallevia.app.x.screen.main.fragment.library.LibraryFragment;
import com.jallevia.app.x.task.resolver.SongMetaDataResolver;
import com.jallevia.app.x.task.scanner.OnSongScannerCallback;
import com.jallevia.app.x.task.scanner.SongScanner;
import com.jallevia.app.x.view.LinePopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.jallevia.app.x.Device.texts;

/** The library as a user meets it: scan, tabs, search, sort and the detail screens. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    /**
     * Titles of the three sample songs, in the title order that getAllSong returns, as the first
     * test asserts.
     */
    private static final String[] TITLES = {"Morning Light", "Night Train", "River Road"};

    @Test
    public void scanKeepsChosenFilesAndRescanKeepsHistory() throws Exception {
        List<File> samples = Device.putSamples();
        // Two extra files go next to the samples: a file of 600 KB and an .ogg copy of the second
        // sample; after launch the database holds only the three titles, so neither file is taken
        // in.
        File small = new File(samples.get(0).getParentFile(), "short.mp3");
        try (RandomAccessFile f = new RandomAccessFile(small, "rw")) {
            f.setLength(600 * 1024); // under the default minimum of 1024 KB
        }
        Files.copy(samples.get(1).toPath(), new File(small.getParentFile(), "other.ogg").toPath());
        PlayerActivity player = Device.launch();
        SongDB db = DBAccess.getInstance().getSongDB();
        assertEquals(Arrays.asList(TITLES), titles(db.getAllSong()));

        Song morning = db.getAllSong().get(0);
        // The favourite mark is set before the rescan so that it can show whether existing rows
        // survive a scan for new songs.
        db.markSongFavorite(morning.getId(), true);
        File extra = Device.putSong("night_train.mp3", "Music/More");
        // The scan for new songs picks up the added file, bringing the count to four, and keeps
        // the first song's favourite mark and its album name First Songs.
        scan(player, false);
        Song kept = db.getAllSong().get(0);
        assertEquals(4, db.getCount());
        assertTrue(kept.isFavorite());
        assertEquals("First Songs", kept.getAlbumName());

        // With the extra file deleted, the scan from scratch clears the database first and lists
        // exactly the three titles again.
        assertTrue(extra.delete());
        scan(player, true);
        assertEquals(Arrays.asList(TITLES), titles(db.getAllSong()));
    }

    @Test
    public void eachTabListsItsItemsOrItsEmptyMessage() throws Exception {
        Device.embedArt(Device.putSamples().get(0), 40, 30); // Morning Light: of the Music folder's 3 songs the only art
        PlayerActivity player = Device.launch();
        SongDB db = DBAccess.getInstance().getSongDB();
        List<Song> all = db.getAllSong(); // by title: Morning Light, Night Train, River Road
        // Night Train is played once and River Road twice, so the played tab (index 3) lists River
        // Road before Night Train.
        db.markSongPlayed(all.get(1).getId());
        db.markSongPlayed(all.get(2).getId());
        db.markSongPlayed(all.get(2).getId());
        LibraryFragment library = openLibrary(player);
        // Maps a pager index to texts that must appear in this order on that page: empty messages,
        // title and artist pairs on the songs tab, and name and song count pairs on the folder,
        // artist, album and genre tabs, such as Anna Vale with 2.
        Map<Integer, List<String>> expected = new HashMap<>();
        expected.put(2, Arrays.asList("No favorite songs yet."));
        expected.put(3, Arrays.asList("River Road", "Night Train"));
        expected.put(5, Arrays.asList("No playlists. Tap + to create one."));
        expected.put(6, Arrays.asList("Morning Light", "Anna Vale", "Night Train", "Ben Okoro", "River Road"));
        expected.put(7, Arrays.asList("Music", "3"));
        expected.put(8, Arrays.asList("Anna Vale", "2", "Ben Okoro", "1"));
        expected.put(9, Arrays.asList("City Lines", "Ben Okoro", "1", "First Songs", "Anna Vale", "2"));
        expected.put(10, Arrays.asList("Jazz", "1", "Pop", "2"));
        // Iteration order of the HashMap doesn't matter, because each tab is opened and checked on
        // its own.
        for (Map.Entry<Integer, List<String>> tab : expected.entrySet()) {
            View page = page(library, tab.getKey());
            // until only polls; the assertion after it repeats the check so that a failure names
            // the tab and shows its texts.
            until(() -> inOrder(texts(page), tab.getValue()));
            assertTrue(tab.getKey() + ": " + texts(page), inOrder(texts(page), tab.getValue()));
        }
        View albums = page(library, 9);
        // Images are loaded asynchronously, so each one is polled before the assertion;
        // findViewById returns the first matching view on the page.
        until(() -> ((android.widget.ImageView) albums.findViewById(R.id.iv_album)).getDrawable() != null);
        assertTrue(((android.widget.ImageView) albums.findViewById(R.id.iv_album)).getDrawable() != null);
        android.widget.ImageView folderArt = page(library, 7).findViewById(R.id.iv_album);
        until(() -> folderArt.getDrawable() != null);
        assertTrue(folderArt.getDrawable() != null);
        // Tabs 1 and 4 are checked only for containing all three titles, in any order.
        for (int tab : new int[]{1, 4}) { // now playing, recently added
            View page = page(library, tab);
            until(() -> texts(page).containsAll(Arrays.asList(TITLES)));
            assertTrue(texts(page).toString(), texts(page).containsAll(Arrays.asList(TITLES)));
        }
        // The tag resolver's first pass is done and it still takes songs found later.
        assertTrue(SongMetaDataResolver.getInstance().startFor(new Song(), null));
    }

    @Test
    public void searchFindsByTitleArtistOrAlbum() throws Exception {
        Device.putSamples();
        // Tab 0 holds the search field and its results.
        View page = page(openLibrary(Device.launch()), 0);
        EditText search = page.findViewById(R.id.et_search);
        // Each case starts with the query and then gives the expected results: "vale" matches the
        // artist Anna Vale, "city lines" matches Night Train's album, and a query with no match
        // shows the empty message, which includes the query.
        String[][] cases = {{"train", "Night Train"}, {"vale", "Morning Light", "River Road"},
                {"city lines", "Night Train"}, {"zzz", "No song found for zzz."}};
        for (String[] c : cases) {
            search.setText(c[0]);
            List<String> want = Arrays.asList(c).subList(1, c.length);
            // found keeps only known titles and the "No song" message, so the comparison ignores
            // other text in the list.
            until(() -> found(page).equals(want));
            assertEquals(c[0], want, found(page));
        }
    }

    @Test
    public void eachSortChoiceOrdersTheSongsTab() throws Exception {
        Device.putSamples();
        // a file that the device can't read: its song stays without album and artist
        try (RandomAccessFile f = new RandomAccessFile(new File(Environment.getExternalStorageDirectory(), "Music/broken.mp3"), "rw")) {
            // At 1100 KB the file is larger than the 1024 KB minimum named in the first test, so
            // it is scanned even though its tags can't be read.
            f.setLength(1100 * 1024);
        }
        PlayerActivity player = Device.launch();
        View page = page(openLibrary(player), 6);
        Map<String, Song> songs = new HashMap<>();
        for (Song song : DBAccess.getInstance().getSongDB().getAllSong()) {
            songs.put(song.getTitle(), song);
        }
        // Nulls sort first and names ignore case, since the unreadable song has no album or
        // artist.
        Comparator<String> name = Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER);
        // Keys come in the order of the sort labels, taken in pairs: label i uses key i/2, as it
        // is for an even i and reversed for an odd i. For example, i = 3 takes key 1 reversed, and
        // because key 1 is already newest first, that gives the oldest first.
        List<Comparator<Song>> keys = Arrays.asList(Comparator.comparing(Song::getTitle, name),
                Comparator.comparing(Song::getAddedDate).reversed(), Comparator.comparing(Song::getAlbumName, name),
                Comparator.comparing(Song::getArtist, name), Comparator.comparing(Song::getDuration));
        String[] labels = player.getResources().getStringArray(R.array.sort_options);
        for (int i = labels.length - 1; i >= 0; i--) {
            page.findViewById(R.id.tv_sort).performClick();
            // The sort popup is found by type among the visible views under the window's root, and
            // it appears asynchronously.
            until(() -> find(player.getWindow().getDecorView(), LinePopupWindow.class) != null);
            LinePopupWindow popup = find(player.getWindow().getDecorView(), LinePopupWindow.class);
            click(popup, labels[i]);
            // The order is only checked once the popup has closed after the choice.
            until(() -> !popup.isShowing());
            Comparator<Song> key = i % 2 == 0 ? keys.get(i / 2) : keys.get(i / 2).reversed();
            until(() -> sorted(page, songs, key));
            assertTrue(labels[i] + ": " + texts(page), sorted(page, songs, key));
            // The sort button shows the label that was chosen.
            assertEquals(labels[i], ((TextView) page.findViewById(R.id.tv_sort)).getText().toString());
        }
    }

    @Test
    public void detailScreensListTheirSongsAndGoToOtherKinds() throws Exception {
        Device.putSamples();
        PlayerActivity player = Device.launch();
        LibraryFragment library = openLibrary(player);
        // The first row to open on tabs 7 to 10: the folder, artist, album and genre screens.
        String[] rows = {"Music", "Anna Vale", "First Songs", "Pop"};
        // For each row, the "Go to" entries that a song's menu offers on that detail screen; null
        // for the artist row, whose intent opens ArtistActivity and is only checked for its
        // target.
        String[][] menus = {{"Go to artist", "Go to album"}, null, {"Go to folder"}, {"Go to artist", "Go to album", "Go to folder"}};
        Intent[] intents = new Intent[rows.length];
        for (int t = 0; t < rows.length; t++) {
            String name = rows[t];
            View page = page(library, 7 + t);
            until(() -> texts(page).contains(name));
            View row = row(page.findViewById(R.id.recycler_view), name);
            // The row's view_click child takes the click when it exists; otherwise the row itself
            // is clicked.
            View fg = row.findViewById(R.id.view_click);
            (fg != null ? fg : row).performClick();
            // All intents are collected first, and the detail screens are opened in the second
            // loop.
            intents[t] = shadowOf(player).getNextStartedActivity();
            // Back on the player, Android ends its exit scene, which had held its layout.
            ((ViewGroup) player.getWindow().getDecorView()).suppressLayout(false);
        }
        for (int t = 0; t < rows.length; t++) {
            Intent intent = intents[t];
            if (menus[t] == null) {
                assertEquals(ArtistActivity.class.getName(), intent.getComponent().getClassName());
                continue;
            }
            assertEquals(DetailListTypeActivity.class.getName(), intent.getComponent().getClassName());
            LibraryItem item = intent.getParcelableExtra("com.jallevia.app.x.intent.data.library_item");
            // With a null second argument, the removal message is "Could not remove" followed by
            // the item's name.
            assertEquals("Could not remove " + item.getName() + ".", item.getRemovedMessage(player, null).toString());
            Activity detail = Device.open(DetailListTypeActivity.class, intent);
            View list = detail.findViewById(R.id.recycler_view);
            // The folder screen lists all three songs; the album and genre screens list Morning
            // Light and River Road.
            List<String> want = t == 0 ? Arrays.asList(TITLES) : Arrays.asList("Morning Light", "River Road");
            until(() -> inOrder(texts(list), want));
            assertTrue(texts(list).toString(), inOrder(texts(list), want));
            // Clicking the row's container opens the song's menu as a LinePopupWindow.
            row(list, "Morning Light").findViewById(R.id.layout_container).performClick();
            until(() -> find(detail.getWindow().getDecorView(), LinePopupWindow.class) != null);
            List<String> menu = texts(find(detail.getWindow().getDecorView(), LinePopupWindow.class));
            for (String goTo : new String[]{"Go to artist", "Go to album", "Go to folder"}) {
                // Each entry has to be in the menu exactly when the row's expected list names it.
                assertEquals(rows[t] + ": " + menu, Arrays.asList(menus[t]).contains(goTo), menu.contains(goTo));
            }
        }
    }

    /** Scans the music folders as the folder settings do: for new songs, or from scratch. */
    private static void scan(Activity activity, boolean fromScratch) throws Exception {
        // A scan from scratch deletes every stored row first, so the earlier state such as
        // favourites and play counts is lost.
        if (fromScratch) {
            DBAccess.getInstance().deleteAll();
        }
        // A one-element array, so that the callback can set the flag that until reads.
        final boolean[] done = new boolean[1];
        SongScanner scanner = new SongScanner(activity);
        scanner.setCallback(new OnSongScannerCallback() {
            @Override
            public void onNewSongScanned(Song song) {
                // Each new song is passed on to the tag resolver, which fills in its metadata.
                SongMetaDataResolver.getInstance().resolve(song, null);
            }

            @Override
            public void onAllSongScanned(int result) {
                done[0] = true;
            }
        });
        scanner.start();
        until(() -> done[0]);
    }

    private static LibraryFragment openLibrary(PlayerActivity player) throws Exception {
        // The action button reacts to touches, so it gets a tap instead of a click.
        tap(player.findViewById(R.id.ib_action));
        // The library is only returned after its layout has a height, meaning it has been laid
        // out.
        until(() -> player.findViewById(R.id.layout_library).getHeight() > 0);
        return (LibraryFragment) player.getSupportFragmentManager().findFragmentByTag(LibraryFragment.TAG);
    }

    private static View page(LibraryFragment library, int index) throws Exception {
        // After the page switch, the shown page is the child fragment that is marked visible to
        // the user and whose view has been laid out; until waits for it.
        library.getPager().setCurrentItem(index);
        final View[] page = new View[1];
        until(() -> {
            for (Fragment f : library.getChildFragmentManager().getFragments()) {
                if (f.getUserVisibleHint() && f.getView() != null && f.getView().getHeight() > 0) {
                    page[0] = f.getView();
                    return true;
                }
            }
            return false;
        });
        return page[0];
    }

    /**
     * Collects the rows whose text is a known title, in display order, and fails at the first
     * neighbouring pair that the key puts in reverse order; equal keys pass.
     */
    private static boolean sorted(View page, Map<String, Song> songs, Comparator<Song> key) {
        List<Song> shown = new ArrayList<>();
        for (String text : texts(page.findViewById(R.id.recycler_view))) {
            if (songs.containsKey(text)) {
                shown.add(songs.get(text));
            }
        }
        for (int i = 1; i < shown.size(); i++) {
            if (key.compare(shown.get(i - 1), shown.get(i)) > 0) {
                return false;
            }
        }
        // Also requires every song to be on screen, so a list that is still loading fails and
        // until keeps polling.
        return shown.size() == songs.size();
    }

    private static List<String> found(View page) {
        List<String> shown = texts(page.findViewById(R.id.recycler_view));
        // Drops every text that is neither a sample title nor an empty message starting with "No
        // song".
        shown.removeIf(s -> !Arrays.asList(TITLES).contains(s) && !s.startsWith("No song"));
        return shown;
    }

    private static List<String> titles(List<Song> songs) {
        List<String> out = new ArrayList<>();
        for (Song song : songs) {
            out.add(song.getTitle());
        }
        return out;
    }

    /**
     * Checks that want is a subsequence of texts: [A, x, B] contains [A, B], but [B, A] does not;
     * an empty want always passes.
     */
    private static boolean inOrder(List<String> texts, List<String> want) {
        int at = 0;
        for (String text : texts) {
            if (at < want.size() && text.equals(want.get(at))) {
                at++;
            }
        }
        return at == want.size();
    }

    /**
     * Returns the first direct child of the list whose texts contain the given text; only rows
     * that are currently attached can match, otherwise an AssertionError lists the visible texts.
     */
    private static View row(View list, String text) {
        ViewGroup group = (ViewGroup) list;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (texts(group.getChildAt(i)).contains(text)) {
                return group.getChildAt(i);
            }
        }
        throw new AssertionError(text + " not in " + texts(list));
    }

    /**
     * A depth-first search that returns the first view of the type whose own visibility is
     * VISIBLE, or null.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view) && view.getVisibility() == View.VISIBLE) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void click(View root, String text) {
        // Only touchable views are searched, and the first text view with exactly this text is
        // clicked; if none matches, an AssertionError lists the texts.
        for (View view : root.getTouchables()) {
            if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
                view.performClick();
                return;
            }
        }
        throw new AssertionError(text + " not in " + texts(root));
    }

    /** A short touch, for the views that react to touches rather than clicks. */
    private static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // The up event comes 50 ms after the down, so the touch is a short tap.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** Runs the main looper, its clock and the background work until the condition holds. */
    private static void until(BooleanSupplier done) throws Exception {
        // Up to 150 rounds, each moving the looper clock 100 ms and sleeping 20 ms of real time,
        // which gives at most 15 s of looper time; if the condition never holds the loop just
        // ends, so callers assert afterwards.
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            Device.runStartedServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }
}
