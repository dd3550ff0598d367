/*
 * Robolectric tests of playlists and of the per-item menus in the library tabs. The tests create a
 * playlist with name checks, open it and remove it. They add a song, an album, an artist, a genre,
 * a folder and a playlist to playlists, merge one playlist into another, and play, queue, show
 * info for or remove an album. Results are checked in the playlist and song databases through
 * DBAccess and in SongManager's queue. Its idle runs started services and steps the main looper in
 * twenty 100 ms slices, and tab selects a tab by its title, unlike PlaybackTest's index.
 */
package com.jallevia.app.x;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.jallevia.app.x.screen.PlayerActivity;
import com.jallevia.app.x.screen.library.DetailListTypeActivity;
import com.jallevia.app.x.screen.main.fragment.library.LibraryFragment;
import com.jallevia.app.x.adapter.holder.XViewHolder;
import com.jallevia.app.x.db.DBAccess;
import com.jallevia.app.x.item.library.LibraryItem;
import com.jallevia.app.x.item.library.Playlist;
import com.jallevia.app.x.manager.SongManager;
import com.jallevia.app.x.screen.main.fragment.library.tab.list.AllAlbumFragment;
import com.jallevia.app.x.screen.main.fragment.library.tab.list.AllArtistFragment;
import com.jallevia.app.x.screen.main.fragment.library.tab.list.AllFolderFragment;
import com.jallevia.app.x.screen.main.fragment.library.tab.list.AllGenreFragment;
import com.jallevia.app.x.screen.main.fragment.library.tab.list.AllSongFragment;
import com.jallevia.app.x.screen.main.fragment.library.tab.list.PlaylistFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.jallevia.app.x.Device.texts;
import static com.jallevia.app.x.Device.withText;

/** Playlists and the library-item actions, driven through the library screens. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    @Test
    public void createRefusesBadNamesThenOpensAndDeletesThePlaylist() throws Exception {
        Device.putSamples();
        PlayerActivity p = Device.launch();
        PlaylistFragment tab = tab(p, R.string.play_lists, PlaylistFragment.class);
        // The add button opens the create dialog as a child fragment of the tab.
        tab.getView().findViewById(R.id.ib_add).performClick();
        idle();
        DialogFragment dialog = (DialogFragment) tab.getChildFragmentManager().findFragmentByTag("CreatePlaylistDialog");
        View done = dialog.getView().findViewById(R.id.ib_done);
        TextView status = dialog.getView().findViewById(R.id.tv_status);
        // An empty name is refused with a message, and the dialog stays open.
        done.performClick();
        assertEquals(p.getString(R.string.msg_err_playlist_name_empty), status.getText().toString());
        ((EditText) dialog.getView().findViewById(R.id.et_content)).setText(new String(new char[51]).replace('\0', 'x'));
        done.performClick();
        assertEquals(p.getString(R.string.msg_err_playlist_name_too_long, 50), status.getText().toString());
        ((EditText) dialog.getView().findViewById(R.id.et_content)).setText("Road trip");
        // A valid name closes the dialog.
        done.performClick();
        idle();
        assertFalse(dialog.isAdded());

        // Clicking the row starts the detail activity, which is then opened from the intent the
        // player started.
        row(tab, "Road trip").itemView.performClick();
        DetailListTypeActivity detail = Device.open(DetailListTypeActivity.class, shadowOf(p).getNextStartedActivity());
        idle();
        assertTrue(Device.texts(detail).toString(), Device.texts(detail).contains("Road trip"));
        Device.back(detail, p);

        // A playlist row's thumbnail opens its action menu.
        menu(p, row(tab, "Road trip").itemView.findViewById(R.id.iv_thumb), R.string.remove);
        confirm();
        assertFalse(texts(tab.getView()).toString(), texts(tab.getView()).contains("Road trip"));
    }


    @Test
    public void addsSongAlbumArtistGenreFolderPlaylistThenMerges() throws Exception {
        Device.putSamples();
        PlayerActivity p = Device.launch();
        PlaylistFragment lists = tab(p, R.string.play_lists, PlaylistFragment.class);
        create(lists, "Mix");
        // A percent sign in a name is text like any other, also in the merge's confirmation.
        create(lists, "Car 100%");
        // Songs open their menu from the row container; the other lists open it from the
        // thumbnail.
        addFirstRowTo(p, tab(p, R.string.songs, AllSongFragment.class), R.id.layout_container, "Mix");
        addFirstRowTo(p, tab(p, R.string.albums, AllAlbumFragment.class), R.id.iv_thumb, "Mix");
        addFirstRowTo(p, tab(p, R.string.artists, AllArtistFragment.class), R.id.iv_thumb, "Mix");
        addFirstRowTo(p, tab(p, R.string.genres, AllGenreFragment.class), R.id.iv_thumb, "Mix");
        addFirstRowTo(p, tab(p, R.string.folders, AllFolderFragment.class), R.id.iv_thumb, "Car 100%");
        // Per the check, the first folder brings three songs into Car 100%.
        assertEquals(3, playlist("Car 100%").getSongs().size());
        // Fetched again after visiting the other tabs, so the fragment that is shown now is used.
        lists = tab(p, R.string.play_lists, PlaylistFragment.class);
        addFirstRowTo(p, lists, R.id.iv_thumb, "Mix");
        assertEquals(3, playlist("Mix").getSongs().size());

        row(lists, "Mix").itemView.performClick();
        DetailListTypeActivity detail = Device.open(DetailListTypeActivity.class, shadowOf(p).getNextStartedActivity());
        idle();
        assertTrue(Device.texts(detail).contains(playlist("Mix").getSongs().get(0).getTitle()));
        Device.back(detail, p);

        // Merging offers the other playlists; picking Mix deletes Car 100% and leaves Mix at 3
        // songs, per the assertions.
        menu(p, row(lists, "Car 100%").itemView.findViewById(R.id.iv_thumb), R.string.merge_to_playlist);
        View merge = ((DialogFragment) p.getSupportFragmentManager().findFragmentByTag("AddToPlayListDialogFragment")).getView();
        assertFalse("a playlist is not offered to merge into itself", texts(merge).contains("Car 100%"));
        pick(p, "Mix");
        assertEquals(null, playlist("Car 100%"));
        assertEquals(3, playlist("Mix").getSongs().size());
    }

    @Test
    public void libraryItemMenuPlaysQueuesShowsInfoAndRemoves() throws Exception {
        Device.putSamples();
        PlayerActivity p = Device.launch();
        AllAlbumFragment albums = tab(p, R.string.albums, AllAlbumFragment.class);
        RecyclerView.ViewHolder first = firstRow(albums);
        // The album behind the first row, read from its view holder.
        LibraryItem album = (LibraryItem) ((XViewHolder) first).getItemData();
        int n = album.getCount();
        // Play replaces the queue with the album's songs, so the queue size equals the album's
        // count.
        menu(p, first.itemView.findViewById(R.id.iv_thumb), R.string.play);
        assertEquals(n, SongManager.getInstance().getCount());
        // Rows are looked up again after each action, so the holders are the ones bound now.
        menu(p, firstRow(albums).itemView.findViewById(R.id.iv_thumb), R.string.play_next);
        menu(p, firstRow(albums).itemView.findViewById(R.id.iv_thumb), R.string.enqueue);
        menu(p, firstRow(albums).itemView.findViewById(R.id.iv_thumb), R.string.go_to_artist);
        Intent artist = shadowOf(p).getNextStartedActivity();
        // The started intent's library item must carry, as its name, the album's getSource value.
        assertEquals(album.getSource(), ((LibraryItem) artist.getParcelableExtra("com.jallevia.app.x.intent.data.library_item")).getName());

        menu(p, firstRow(albums).itemView.findViewById(R.id.iv_thumb), R.string.info);
        DialogFragment info = (DialogFragment) p.getSupportFragmentManager().findFragmentByTag("LibraryItemInfoDialog");
        String shown = texts(info.getView()).toString();
        assertTrue(shown, shown.contains("Songs: " + n) && shown.contains(album.getDisplayTotalDuration()));
        info.dismiss();
        idle();

        menu(p, firstRow(albums).itemView.findViewById(R.id.iv_thumb), R.string.remove);
        confirm();
        // The album must be gone from the song database.
        assertEquals(null, DBAccess.getInstance().getSongDB().getAlbum(album.getName(), album.getSource()));
        // the queue held the album alone and its player is gone: focus back (a call ends) plays nothing
        AudioManager audio = (AudioManager) p.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(Device.service().isPlaying());
    }

    /**
     * The same steps as the first test, without the name checks, so the name must be valid.
     */
    private static void create(PlaylistFragment tab, String name) throws Exception {
        tab.getView().findViewById(R.id.ib_add).performClick();
        idle();
        DialogFragment dialog = (DialogFragment) tab.getChildFragmentManager().findFragmentByTag("CreatePlaylistDialog");
        ((EditText) dialog.getView().findViewById(R.id.et_content)).setText(name);
        dialog.getView().findViewById(R.id.ib_done).performClick();
        idle();
    }

    /**
     * Opens the first row's menu from the given anchor and adds that row's item to the named
     * playlist.
     */
    private static void addFirstRowTo(PlayerActivity p, Fragment tab, int anchor, String playlist) throws Exception {
        menu(p, firstRow(tab).itemView.findViewById(anchor), R.string.add_to_playlist);
        pick(p, playlist);
    }

    /** Picks the playlist in the add-to-playlist dialog and confirms. */
    private static void pick(PlayerActivity p, String playlist) throws Exception {
        // Idles after finding the dialog, so it lists the playlists before the click.
        DialogFragment dialog = (DialogFragment) p.getSupportFragmentManager().findFragmentByTag("AddToPlayListDialogFragment");
        idle();
        click(dialog.getView(), playlist);
        confirm();
        // Confirming must close the dialog.
        assertFalse(dialog.isAdded());
    }

    /**
     * Scans every playlist and returns null when none has that name, which is how removal and
     * merging are checked.
     */
    private static Playlist playlist(String name) {
        for (Playlist playlist : DBAccess.getInstance().getPlayListDB().getPlaylists()) {
            if (playlist.getName().equals(name)) {
                return playlist;
            }
        }
        return null;
    }

    /**
     * Returns the first laid-out child, which is position 0 only while the list is scrolled to the
     * top.
     */
    static RecyclerView.ViewHolder firstRow(Fragment f) {
        RecyclerView rv = f.getView().findViewById(R.id.recycler_view);
        return rv.getChildViewHolder(rv.getChildAt(0));
    }

    // ---- helpers shared with SongActionTest ----

    static void idle() throws Exception {
        // Twenty rounds, each running started services and then stepping 100 ms of looper time: 2
        // s of device time in all, with 10 ms of real sleep between rounds.
        for (int i = 0; i < 20; i++) {
            Device.runStartedServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        Device.idleTasks();
    }

    /** Opens the library (the action button of the player) and selects the tab with that title. */
    static <T extends Fragment> T tab(PlayerActivity p, int title, Class<T> cls) throws Exception {
        // The library fragment is looked up by tag, and its tabs are read before it is opened.
        LibraryFragment lib = (LibraryFragment) p.getSupportFragmentManager().findFragmentByTag(LibraryFragment.TAG);
        TabLayout tabs = lib.getView().findViewById(R.id.tab_layout);
        // Waits until the tab layout has tabs.
        Device.idleUntil(() -> tabs.getTabCount() > 0);
        // Opens the library only when it is collapsed.
        if (p.findViewById(R.id.layout_library).getHeight() == 0) {
            // Resolves to this class's tap, which has no 600 ms wait before the touch.
            tap(p.findViewById(R.id.ib_action));
        }
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Compares each tab's text with the localized title and selects each tab that matches.
            if (p.getString(title).equals(String.valueOf(tabs.getTabAt(i).getText()))) {
                tabs.getTabAt(i).select();
            }
        }
        idle();
        for (Fragment f : lib.getChildFragmentManager().getFragments()) {
            // Requires the user-visible hint as well as the class, so a kept page of the same
            // class that is not selected is skipped.
            if (cls.isInstance(f) && f.getUserVisibleHint()) {
                return cls.cast(f);
            }
        }
        throw new AssertionError("no tab " + cls);
    }

    /** The shown row of a list whose texts hold the text. */
    static RecyclerView.ViewHolder row(Fragment f, String text) {
        RecyclerView rv = f.getView().findViewById(R.id.recycler_view);
        for (int i = 0; i < rv.getChildCount(); i++) {
            Object item = ((XViewHolder) rv.getChildViewHolder(rv.getChildAt(i))).getItemData();
            // A row matches by its shown texts or, for a song, by a file name built from the text:
            // "River Road" matches a source ending in "river_road.mp3".
            if (texts(rv.getChildAt(i)).contains(text) || item instanceof com.jallevia.app.x.item.song.Song
                    && ((com.jallevia.app.x.item.song.Song) item).getSource().endsWith(text.toLowerCase().replace(' ', '_') + ".mp3")) {
                return rv.getChildViewHolder(rv.getChildAt(i));
            }
        }
        // The failure message lists every text the list shows.
        throw new AssertionError(text + " not in " + texts(rv));
    }

    /** Clicks the anchor to open the action menu, then the entry with that name. */
    static void menu(PlayerActivity p, View anchor, int name) throws Exception {
        anchor.performClick();
        idle();
        // The menu entry is found by its localized label anywhere in the window.
        click(p.getWindow().getDecorView(), p.getString(name));
    }

    static void click(View root, String text) throws Exception {
        // A missing label fails with the texts actually shown.
        View found = withText(root, text);
        if (found == null) {
            throw new AssertionError(text + " not in " + texts(root));
        }
        // Climbs from the matched text to the nearest ancestor that has a click listener, as when
        // a label is a child of a clickable row.
        while (!found.hasOnClickListeners() && found.getParent() instanceof View) {
            found = (View) found.getParent();
        }
        found.performClick();
        idle();
    }

    static void confirm() throws Exception {
        // Confirms whichever dialog Robolectric saw shown last, which must be an AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** A short touch, as the state buttons take their clicks. */
    static void tap(View v) throws Exception {
        // Event times 0 and 10 ms; unlike PlaybackTest.tap, there is no wait before the touch.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    /** The ids of the songs that a list shows. */
    static List<Integer> songIds(Fragment f) {
        // Reads only the rows that are laid out, and skips items that are not songs.
        RecyclerView rv = f.getView().findViewById(R.id.recycler_view);
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            Object item = ((XViewHolder) rv.getChildViewHolder(rv.getChildAt(i))).getItemData();
            if (item instanceof com.jallevia.app.x.item.song.Song) {
                ids.add(((com.jallevia.app.x.item.song.Song) item).getId());
            }
        }
        return ids;
    }
}
