/*
 * Robolectric tests that drive PlayerActivity with synthetic touches and clicks, then check
 * PlayerService, the SongManager queue and the texts on screen. Before each test a
 * ShadowMediaPlayer create listener records every MediaPlayer the app builds into the static
 * PLAYERS list, which sounding() scans to find the one in STARTED state. After each test,
 * Device.endProcess runs. The static helpers (tap, idle, libraryTab, songAction, search, file) are
 * also called from PlayerSurfacesTest. Each helper lets device time pass after its action, so the
 * next assertion sees the result.
 */
package com.jallevia.app.x;

import android.app.AlertDialog;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jallevia.app.x.base.XPlayerApplication;
import com.jallevia.app.x.item.song.Song;
import com.jallevia.app.x.manager.SongManager;
import com.jallevia.app.x.screen.PlayerActivity;
import com.jallevia.app.x.screen.main.fragment.body.BasePlayerBodyFragment;
import com.jallevia.app.x.screen.main.fragment.control.BasePlayerControlFragment;
import com.jallevia.app.x.screen.main.fragment.body.basic.AlbumArtFragment;
import com.jallevia.app.x.screen.main.fragment.library.LibraryFragment;
import com.jallevia.app.x.screen.main.fragment.library.tab.list.NowPlayingFragment;
import com.jallevia.app.x.screen.main.fragment.library.tab.list.SearchSongFragment;
import com.jallevia.app.x.service.PlayerService;
import com.jallevia.app.x.setting.Setting;
import com.jallevia.app.x.theme.module.XThemeModuleHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.jallevia.app.x.Device.texts;
import static com.jallevia.app.x.Device.withText;

/** Playback from PlayerActivity as a user drives it: controls, the art pager, the now-playing queue. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Holds every MediaPlayer created since the current test began, in creation order. The list is
     * static so PlayerSurfacesTest fills and reads the same list when it calls watchPlayers
     * through a fresh PlaybackTest instance.
     */
    static final List<MediaPlayer> PLAYERS = new ArrayList<>();

    @Before
    public void watchPlayers() {
        // Cleared first because the list is static and would otherwise still hold players from the
        // previous test.
        PLAYERS.clear();
        // The listener fires for each MediaPlayer built under Robolectric, including those the
        // service makes, so tests can reach players they never hold a reference to.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> PLAYERS.add(player));
    }

    @After
    public void endProcess() throws Exception {
        // JUnit runs this after every test, whether it passed or failed.
        Device.endProcess();
    }

    /** The device's player that is sounding now, or null. */
    static MediaPlayer sounding() {
        // Scans from newest to oldest, so when several recorded players are STARTED the latest
        // wins: with [A started, B started] it returns B.
        for (int i = PLAYERS.size() - 1; i >= 0; i--) {
            if (shadowOf(PLAYERS.get(i)).getState() == ShadowMediaPlayer.State.STARTED) {
                return PLAYERS.get(i);
            }
        }
        // Null when no recorded player is STARTED, as before the first play or after a pause.
        return null;
    }

    /** Lets time pass on the device (animations, playback) and runs what it started. */
    static void idle(long ms) throws InterruptedException {
        // Advances the main looper's clock by ms and runs each posted message whose time comes, so
        // delayed handlers and playback completion fire without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Device.idleUntil(() -> true);
    }

    /** A short tap as a finger gives it (StateButton acts on touch, other views on click). */
    static void tap(View view) throws InterruptedException {
        long now = SystemClock.uptimeMillis();
        // Both events share one down time, as a single gesture does, and the up comes 50 ms later,
        // well short of a long press; point (1,1) lies inside any laid-out view.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        Thread.sleep(600); // the service takes one command per 500 ms
        // Half a second of device time then lets the command's effects reach the service and the
        // UI.
        idle(500);
    }

    /** Taps a view of the player's controls (song rows of the library have an ib_play too). */
    static void tap(PlayerActivity player, int id) throws InterruptedException {
        // Looks inside the control fragment first, since an open library can hold another view
        // with the same id and an activity-wide lookup could return that one.
        View view = player.getSupportFragmentManager().findFragmentByTag(BasePlayerControlFragment.TAG).getView().findViewById(id);
        // Falls back to the whole activity for ids that the control fragment does not contain.
        tap(view != null ? view : player.findViewById(id));
    }

    /**
     * Joins the text of this view and all its descendant TextViews depth-first, each followed by a
     * space: a row with title "A" and artist "B" gives "A B ". Views that are not TextViews add no
     * text but their children are still visited.
     */
    static String textOf(View view) {
        String text = view instanceof TextView ? ((TextView) view).getText() + " " : "";
        // The instanceof test sits in the loop condition, so a view that is not a ViewGroup ends
        // the loop at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text += textOf(((ViewGroup) view).getChildAt(i));
        }
        return text;
    }

    static String title() {
        // Throws NullPointerException if the service has no playing song.
        return Device.service().getPlayingSong().getTitle();
    }

    /** The files of the now-playing queue. */
    static List<String> queue() {
        List<String> files = new ArrayList<>();
        // Keeps file names only, so the assertions do not depend on the directory the samples were
        // put in.
        for (Song song : SongManager.getInstance().getItems()) {
            files.add(new File(song.getSource()).getName());
        }
        return files;
    }

    static String file() {
        // File name of the song the service holds as playing.
        return new File(Device.service().getPlayingSong().getSource()).getName();
    }

    /** Lets the song play to its end. */
    static void playToEnd() throws InterruptedException {
        // Throws NullPointerException when nothing is sounding, so callers use it only while
        // playing.
        MediaPlayer player = sounding();
        // Waits for the remaining time plus 100 ms: a 180000 ms song at 30000 idles 150100 ms,
        // which is past its completion.
        idle(player.getDuration() - player.getCurrentPosition() + 100);
    }

    /** Opens the library and shows the tab of the given kind. */
    static View libraryTab(PlayerActivity player, int tab, Class<?> kind) throws InterruptedException {
        // A collapsed library has zero height. The action button is tapped only then, so an
        // already open library is left as it is.
        if (player.findViewById(R.id.layout_library).getHeight() <= 0) {
            tap(player, R.id.ib_action);
            // Gives the library 1.5 s to finish opening.
            idle(1500);
        }
        android.support.design.widget.TabLayout tabs = player.findViewById(R.id.tab_layout);
        // Selects the tab by index: callers pass 0 for the song search and 1 for now playing.
        tabs.getTabAt(tab).select();
        idle(1000);
        Fragment library = player.getSupportFragmentManager().findFragmentByTag(LibraryFragment.TAG);
        // Returns the first child fragment of the wanted class; visibility is not checked.
        for (Fragment fragment : library.getChildFragmentManager().getFragments()) {
            if (kind.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no tab " + kind);
    }

    /** Opens the action menu of the song row at a position of a list and picks an action. */
    static void songAction(PlayerActivity player, View list, int position, int action) throws InterruptedException {
        // The list's root view must contain recycler_view.
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.recycler_view);
        // A one-element array, because the lambda may only capture effectively final locals yet
        // must hand back the row it finds.
        View[] row = new View[1];
        // Waits until the row at that adapter position is bound and has its container, since the
        // adapter can fill after the tab shows.
        Device.idleUntil(() -> rows.findViewHolderForAdapterPosition(position) != null
                && (row[0] = rows.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.layout_container)) != null);
        // A click on the row's container opens its action menu.
        row[0].performClick();
        idle(1000);
        // Finds the menu entry by its localized label anywhere in the activity window.
        withText(player.getWindow().getDecorView(), player.getString(action)).performClick();
        idle(1500);
        Device.idleTasks();
    }

    /** Searches for one song and picks an action on it. */
    static void search(PlayerActivity player, String keyword, int action) throws InterruptedException {
        // Tab 0 holds the song search.
        View list = libraryTab(player, 0, SearchSongFragment.class);
        ((EditText) list.findViewById(R.id.et_search)).setText(keyword);
        idle(1000);
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.recycler_view);
        // Waits until the first result's text contains the keyword, case-insensitively, so results
        // left from an earlier search are not acted on.
        Device.idleUntil(() -> rows.findViewHolderForAdapterPosition(0) != null
                && textOf(rows.findViewHolderForAdapterPosition(0).itemView).toLowerCase().contains(keyword.toLowerCase()));
        // Acts on the first result only, so the keyword should match the wanted song first.
        songAction(player, list, 0, action);
    }

    @Test
    public void controlsPlayPauseNextPreviousSeekRepeatShuffle() throws Exception {
        Device.putSamples();
        PlayerActivity player = Device.launch();
        PlayerService service = Device.service();
        // The song loaded at launch, kept to check that next and previous lead back to it.
        String first = title();

        tap(player, R.id.ib_play);
        assertTrue(service.isPlaying());
        assertNotNull(sounding());
        List<String> shown = Device.texts(player);
        // The screen must show the title and its formatted duration.
        assertTrue(shown.toString(), shown.contains(first) && shown.contains(service.getPlayingSong().getDisplayDuration()));
        assertTrue("the info line shows the song's format: " + shown, shown.contains("MP3"));

        tap(player, R.id.ib_next);
        // Waits until the service plays again after switching songs.
        Device.idleUntil(service::isPlaying);
        String second = title();
        assertFalse(first.equals(second));
        assertTrue(Device.texts(player).contains(second));
        tap(player, R.id.ib_prev);
        Device.idleUntil(service::isPlaying);
        assertEquals(first, title());

        SeekBar seek = player.findViewById(R.id.seek_player);
        // Sets progress to 30000; the assertions below read it as milliseconds, shown as 00:30.
        seek.setProgress(30000);
        // Setting progress alone does not reach the app. The seek is sent when the listener hears
        // tracking stop, as when a finger lifts.
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        idle(300);
        assertTrue(String.valueOf(service.getCurrentDuration()), service.getCurrentDuration() >= 30000);
        assertTrue(Device.texts(player).toString(), Device.texts(player).contains("00:30"));

        tap(player, R.id.ib_play);
        assertFalse(service.isPlaying());
        // A paused player is no longer STARTED, so sounding() finds none.
        assertEquals(null, sounding());
        tap(player, R.id.ib_play);
        assertTrue(service.isPlaying());

        // repeat: none -> one -> all; the end of a song follows it
        assertEquals(0, Setting.getInstance().getRepeatMode());
        tap(player, R.id.ib_repeat);
        // Per these asserts, each tap moves the repeat mode one step through 0, 1 and 2.
        assertEquals(1, Setting.getInstance().getRepeatMode());
        playToEnd();
        // With repeat mode 1, the end of the first song plays it again.
        assertEquals(first, title());
        assertTrue(service.isPlaying());
        tap(player, R.id.ib_repeat);
        assertEquals(2, Setting.getInstance().getRepeatMode());
        playToEnd();
        // With repeat mode 2, the end moves on to the second song.
        assertEquals(second, title());
        assertTrue(service.isPlaying());

        tap(player, R.id.ib_shuffle);
        assertEquals(1, Setting.getInstance().getShuffleMode());

        // the style module: a quarter turn of its art seeks a quarter of the song on
        XPlayerApplication app = (XPlayerApplication) player.getApplication();
        app.updateHPA(true); // paid, as only a test may set it
        app.notifyXThemeModuleChanged(XThemeModuleHelper.getInstance().getThemeModule(player, 100));
        idle(1500);
        player = Device.launch(); // the app opened again shows the new module
        PlayerService restarted = Device.service();
        // Waits until the restarted service has prepared its song before the seek gesture.
        Device.idleUntil(restarted::isPrepared);
        View art = player.getSupportFragmentManager().findFragmentByTag(BasePlayerBodyFragment.TAG).getView().findViewById(R.id.iv_thumb);
        // Reads the view size and the playback position just before the gesture.
        int w = art.getWidth(), h = art.getHeight(), before = restarted.getCurrentDuration();
        long t = SystemClock.uptimeMillis();
        // The drag runs from the top centre through the upper right to the right middle: a quarter
        // turn clockwise around the art's centre.
        art.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w / 2f, 1, 0));
        art.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, w * 0.85f, h * 0.15f, 0));
        art.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, w - 1, h / 2f, 0));
        art.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, w - 1, h / 2f, 0));
        idle(100);
        int quarter = (int) (restarted.getPlayingSong().getDuration() / 4);
        // Allows 1.5 s of slack: a 200000 ms song at 10000 must land near 60000.
        assertTrue(before + " -> " + restarted.getCurrentDuration(), Math.abs(restarted.getCurrentDuration() - before - quarter) < 1500);
    }

    @Test
    public void swipingTheArtPlaysThatPageAlsoAfterTheQueueChanged() throws Exception {
        Device.putSamples();
        PlayerActivity player = Device.launch();
        // "Play this list" on the Train result makes a queue of it, and "enqueue" then appends
        // Morning.
        search(player, "Train", R.string.play_this_list);
        search(player, "Morning", R.string.enqueue);
        assertEquals("[night_train.mp3, morning_light.mp3]", queue().toString());
        // Collapsing the library uncovers the art pager.
        tap(player, R.id.ib_collapse);
        idle(1500);

        Fragment art = player.getSupportFragmentManager().findFragmentByTag(BasePlayerBodyFragment.TAG);
        ViewPager pager = art.getView().findViewById(R.id.pager);
        FragmentStatePagerAdapter pages = (FragmentStatePagerAdapter) pager.getAdapter();
        // One page per queued song.
        assertEquals(2, pages.getCount());
        int w = pager.getWidth();
        long t = SystemClock.uptimeMillis();
        // A drag from 90% to 10% of the width in eight 10% steps, 10 ms apart, flings left to the
        // next page.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.9f, 10, 0));
        for (int i = 1; i <= 8; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, w * (0.9f - i * 0.1f), 10, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, w * 0.1f, 10, 0));
        for (int frame = 0; frame < 60; frame++) { // the display draws frames, which move the scroll on
            idle(16);
            pager.computeScroll();
        }
        // Page 1 is the second queued song, morning_light.
        assertEquals(1, pager.getCurrentItem());
        // The song the page fragment was built with, read back from its arguments.
        Song page = pages.getItem(1).getArguments().getParcelable(AlbumArtFragment.ImageFragment.INTENT_DATA_SONG);
        // The service switches songs after the pager settles, not at once.
        Device.idleUntil(() -> "morning_light.mp3".equals(file()));
        assertEquals(page.getSource(), Device.service().getPlayingSong().getSource());
        assertEquals("morning_light.mp3", file());
    }

    @Test
    public void nowPlayingQueuePlayListPlayNextEnqueueRemoveAndRestart() throws Exception {
        Device.putSamples();
        PlayerActivity player = Device.launch();
        PlayerService service = Device.service();

        search(player, "Train", R.string.play_this_list);
        Device.idleUntil(service::isPlaying);
        assertEquals("night_train.mp3", file());
        search(player, "Morning", R.string.enqueue);
        search(player, "River", R.string.play_next);
        // "Play next" puts River right after the current song, ahead of the enqueued Morning.
        assertEquals("[night_train.mp3, river_road.mp3, morning_light.mp3]", queue().toString());

        // the song after the one of "play this list" starts by itself
        playToEnd();
        assertEquals("river_road.mp3", file());
        assertTrue(service.isPlaying());

        View nowPlaying = libraryTab(player, 1, NowPlayingFragment.class);
        // Position 2 is morning_light, and removing it opens a confirmation dialog.
        songAction(player, nowPlaying, 2, R.string.remove);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The song is removed only after confirming, so the test waits for the queue to shrink.
        Device.idleUntil(() -> queue().size() == 2);
        assertEquals("[night_train.mp3, river_road.mp3]", queue().toString());
        songAction(player, nowPlaying, 0, R.string.remove); // before the current song, which stays
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.idleUntil(() -> queue().size() == 1);
        // The current song moves from index 1 to 0 as the song before it goes.
        assertEquals(0, SongManager.getInstance().getCurrentSongIndex());
        assertEquals("river_road.mp3", file());

        tap(player, R.id.ib_collapse);
        idle(1500);
        tap(player, R.id.ib_play); // pause keeps the position
        assertFalse(service.isPlaying());
        int position = service.getCurrentDuration();
        assertTrue(position > 0);
        // Relaunching reloads the queue, the index and the position.
        player = Device.launch();
        assertEquals("[river_road.mp3]", queue().toString());
        assertEquals(0, SongManager.getInstance().getCurrentSongIndex());
        // The saved position arrives once the service has prepared the song again.
        Device.idleUntil(() -> Device.service().getCurrentDuration() == position);
        assertEquals("river_road.mp3", file());
        assertEquals(position, Device.service().getCurrentDuration());
    }
}
