/*
 * Drives the settings screens through Robolectric as a user would: from the player's settings
 * entry to single pages and their dialogs. It checks both what each screen shows and what
 * persists. follow and open move between screens and keep the newest controller in a static field,
 * and leave later uses that field to close a page. So leave must be given the page that follow
 * returned last. saved reloads stored settings after a simulated restart, which is how a test
 * shows that a choice was written and not only held in memory.
 */
package com.jallevia.app.x;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.graphics.Paint;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jallevia.app.x.dialog.InfoDialog;
import com.jallevia.app.x.dialog.MusicExtSelectionDialog;
import com.jallevia.app.x.dialog.MusicFolderDialog;
import com.jallevia.app.x.dialog.OpenSourceLicensesDialog;
import com.jallevia.app.x.item.extra.FolderItem;
import com.jallevia.app.x.loader.image.Util;
import com.jallevia.app.x.item.song.Song;
import com.jallevia.app.x.manager.SongManager;

import com.jallevia.app.x.screen.PlayerActivity;
import com.jallevia.app.x.screen.main.fragment.library.tab.list.AllSongFragment;
import com.jallevia.app.x.screen.setting.SettingActivity;
import com.jallevia.app.x.service.PlayerService;
import com.jallevia.app.x.setting.AlbumArtConfig;
import com.jallevia.app.x.setting.Setting;
import com.jallevia.app.x.setting.SongScannerConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screens as a user runs them: opened from the player, page by page. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Holds the controller of the settings activity that follow built most recently; each follow
     * call replaces it, and leave pauses, stops and destroys whichever one it holds.
     */
    private static ActivityController<SettingActivity> sShown;

    /** Follows the settings screen that the activity started. */
    static SettingActivity follow(Activity from) throws Exception {
        // Robolectric records activity starts instead of running them, so the intent is read from
        // the starting activity's shadow; it must name SettingActivity or the test fails here.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), next.getComponent().getClassName());
        // setup creates, starts and resumes the new activity with that same intent, so the page it
        // shows depends on the extras the caller put in.
        sShown = Robolectric.buildActivity(SettingActivity.class, next).setup();
        SettingActivity setting = sShown.get();
        // Waits for the header title to be inflated before returning the page, because callers
        // click its views right away.
        Device.idleUntil(() -> setting.findViewById(R.id.tv_title) != null);
        return setting;
    }

    /** Opens the main settings from the player, then the page behind the given row. */
    static SettingActivity open(PlayerActivity player, int row) throws Exception {
        player.openMainSetting();
        SettingActivity main = follow(player);
        // The row id chooses which settings page the main screen starts; the second follow builds
        // it and replaces the main screen's controller in sShown, so a later leave closes only
        // that page.
        main.findViewById(row).performClick();
        return follow(main);
    }

    /** Back in the header of the last screen shown: it closes, and the page saves what it shows. */
    static void leave(SettingActivity page) throws Exception {
        // Tapping the header back button must finish the page; the controller then runs pause,
        // stop and destroy in the order the framework uses.
        click(page, R.id.ib_back);
        assertTrue(page.isFinishing());
        sShown.pause().stop().destroy();
    }

    /** The settings as a restarted app loads them (the restart lets the background save end). */
    static Setting saved() throws Exception {
        // Settings are loaded only after Device.newProcess, so the values come from storage and
        // not from the objects that the closed page changed.
        Device.newProcess();
        Setting.loadSetting(RuntimeEnvironment.getApplication());
        return Setting.getInstance();
    }

    static void click(Activity activity, int id) throws Exception {
        activity.findViewById(id).performClick();
        Device.idleUntil(() -> true);
    }

    static void confirm() throws Exception {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idleUntil(() -> true);
    }

    /** The first fragment of the type in the activity, its pages and their dialogs. */
    static <T> T find(FragmentActivity activity, Class<T> type) {
        // Breadth-first search: the copied list doubles as the queue and grows with each visited
        // fragment's children, so the manager's own list is never touched. An index loop is used
        // because appending while a for-each walks an ArrayList throws
        // ConcurrentModificationException. Returns null when nothing in the tree matches.
        List<Fragment> all = new ArrayList<>(activity.getSupportFragmentManager().getFragments());
        for (int i = 0; i < all.size(); i++) {
            if (type.isInstance(all.get(i))) {
                return type.cast(all.get(i));
            }
            all.addAll(all.get(i).getChildFragmentManager().getFragments());
        }
        return null;
    }

    /** The row of the folder dialog that shows the name. */
    static View folderRow(MusicFolderDialog dialog, String name) {
        // Only rows attached to the RecyclerView are searched, so a folder scrolled out of view is
        // not found; the match is on the exact label text, and the first equal row wins.
        RecyclerView list = dialog.getDialog().findViewById(R.id.recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.tv_name)).getText().toString())) {
                return row;
            }
        }
        // A missing row fails the test, so a bare call also serves as an assertion that the row is
        // shown.
        throw new AssertionError("No row " + name);
    }

    static MusicFolderDialog openFolders(SettingActivity page) throws Exception {
        click(page, R.id.layout_music_folder);
        MusicFolderDialog dialog = find(page, MusicFolderDialog.class);
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        // Clicking the storage root row, not its checkbox, expands it; the wait ends once the list
        // holds more than two rows, so subfolders are in place before callers look them up.
        folderRow(dialog, root).performClick();
        Device.idleUntil(() -> ((RecyclerView) dialog.getDialog().findViewById(R.id.recycler_view)).getChildCount() > 2);
        return dialog;
    }

    @Test
    public void foldersChosenInACollapsedBranchAreSavedAndRescanned() throws Exception {
        // The samples give three songs and the extra file in Podcasts makes four, which both the
        // manager and the songs tab must show before any folder is chosen.
        Device.putSamples();
        Device.putSong("night_train.mp3", "Podcasts");
        PlayerActivity player = Device.launch();
        assertEquals(4, SongManager.getInstance().getCount());
        RecyclerView songs = PlaylistTest.tab(player, R.string.songs, AllSongFragment.class).getView().findViewById(R.id.recycler_view);
        assertEquals(4, songs.getAdapter().getItemCount());
        SettingActivity page = open(player, R.id.tv_open_folder);

        // Every folder starts chosen: the user unchecks the storage, checks Music, folds the storage.
        MusicFolderDialog dialog = openFolders(page);
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        // Unchecking the root clears the all-chosen start, so afterwards only Music is checked, as
        // the reopened dialog confirms.
        folderRow(dialog, root).findViewById(R.id.chk_box_selected).performClick();
        Device.idleUntil(() -> true);
        folderRow(dialog, "Music").findViewById(R.id.chk_box_selected).performClick();
        Device.idleUntil(() -> true);
        // The row is clicked, not its checkbox, so the branch holding Music is folded when done is
        // pressed; the choice must still count.
        folderRow(dialog, root).performClick();
        Device.idleUntil(() -> true);
        dialog.getDialog().findViewById(R.id.ib_done).performClick();
        // Done has finished only when the dialog fragment is no longer added.
        Device.idleUntil(() -> !dialog.isAdded());

        // The screen shows the choice when the folders are opened again.
        MusicFolderDialog again = openFolders(page);
        assertTrue(((CheckBox) folderRow(again, "Music").findViewById(R.id.chk_box_selected)).isChecked());
        assertFalse(((CheckBox) folderRow(again, "Podcasts").findViewById(R.id.chk_box_selected)).isChecked());
        again.dismiss();

        // The rescan asks for confirmation first; the count drops from 4 to 3 because the Podcasts
        // song is no longer in a chosen folder.
        click(page, R.id.layout_rescan_tracks);
        confirm();
        Device.idleUntil(() -> SongManager.getInstance().getCount() == 3);
        for (Song song : SongManager.getInstance().getItems()) {
            // Each remaining song's source path must lie under a Music directory; the path itself
            // is the failure message.
            assertTrue(song.getSource(), song.getSource().contains("/Music/"));
        }
        // The player's songs tab lists what the scan found.
        Device.idleUntil(() -> songs.getAdapter().getItemCount() == 3);
        assertEquals(3, songs.getAdapter().getItemCount());
    }

    @Test
    public void foldersLoadAfterAnInterruptedLoadAndLikeNamedFoldersStayApart() throws Exception {
        Device.putSamples();
        // Music2 begins with the name Music, so the checks below tell the two folders apart only
        // if full paths are compared.
        Device.putSong("night_train.mp3", "Music2");
        File root = Environment.getExternalStorageDirectory();
        // The empty subfolders give Music and Podcasts branches to expand.
        new File(root, "Music/Live").mkdirs();
        new File(root, "Podcasts/Old").mkdirs();
        SettingActivity page = open(Device.launch(), R.id.tv_open_folder);

        // The user opens Music, then Podcasts before Music's folders are there, then Music again.
        MusicFolderDialog dialog = openFolders(page);
        // Each row click starts loading that folder's subfolders; no idle runs between the first
        // two clicks, so the Podcasts click comes while the Music load is still pending.
        folderRow(dialog, "Music").performClick();
        folderRow(dialog, "Podcasts").performClick();
        Device.idleUntil(() -> true);
        folderRow(dialog, "Music").performClick();
        // The wait ends only when a Live label appears somewhere in the dialog, after the
        // interrupted load; folderRow then requires Live to be a visible row.
        Device.idleUntil(() -> Device.texts(dialog.getDialog().getWindow().getDecorView()).contains("Live"));
        folderRow(dialog, "Live");

        // Music2 alone is chosen: Music is not marked as holding a chosen folder.
        folderRow(dialog, root.getAbsolutePath()).findViewById(R.id.chk_box_selected).performClick();
        Device.idleUntil(() -> true);
        folderRow(dialog, "Music2").findViewById(R.id.chk_box_selected).performClick();
        Device.idleUntil(() -> true);
        dialog.getDialog().findViewById(R.id.ib_done).performClick();
        Device.idleUntil(() -> !dialog.isAdded());
        MusicFolderDialog again = openFolders(page);
        TextView music = folderRow(again, "Music").findViewById(R.id.tv_name);
        // Underlining marks a folder as holding a chosen folder; with only Music2 chosen, the
        // underline bit on Music must be 0.
        assertEquals(0, music.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG);

        // Music is chosen as well: both are saved.
        folderRow(again, "Music").findViewById(R.id.chk_box_selected).performClick();
        Device.idleUntil(() -> true);
        again.getDialog().findViewById(R.id.ib_done).performClick();
        Device.idleUntil(() -> !again.isAdded());
        List<String> saved = new ArrayList<>();
        // Paths are read from the live settings instance, and both full paths must be there, so
        // choosing Music kept Music2.
        for (FolderItem folder : Setting.getInstance().getSongScannerConfig().getMusicFolders()) {
            saved.add(folder.getPath());
        }
        assertTrue(saved.toString(), saved.contains(root + "/Music") && saved.contains(root + "/Music2"));
    }

    @Test
    public void fileTypesAndMinimumSizeAreSavedAndRuleTheScan() throws Exception {
        Device.putSamples();
        PlayerActivity player = Device.launch();
        SettingActivity page = open(player, R.id.tv_open_folder);

        // The user opens the minimum size, drags it to 1060 KB and taps done.
        View size = page.findViewById(R.id.m_view_switcher_track_size);
        // Tapping the content opens the size editor; the seek bar is set directly in KB, and done
        // commits the value.
        size.findViewById(R.id.layout_content).performClick();
        ((SeekBar) size.findViewById(R.id.seek_bar)).setProgress(1060);
        size.findViewById(R.id.ib_done).performClick();
        // 1060 KB shows as 1.04MB, matching 1060 / 1024 ≈ 1.035 at two decimals; the page's texts
        // are the failure message.
        assertTrue(Device.texts(page).toString(), Device.texts(page).contains("Skip files smaller than 1.04MB"));

        // The rescan on the same page leaves the smaller sample (1056 KB) out.
        click(page, R.id.layout_rescan_tracks);
        confirm();
        // Three samples less the 1056 KB one leave two.
        Device.idleUntil(() -> SongManager.getInstance().getCount() == 2);
        assertEquals(2, SongManager.getInstance().getCount());

        click(page, R.id.layout_select_music_ext);
        View types = find(page, MusicExtSelectionDialog.class).getDialog().getWindow().getDecorView();
        CheckedTextView mp3 = types.findViewById(R.id.chk_tv_ext_1);
        assertEquals("mp3", mp3.getText().toString());
        // Both extension rows start checked and the first must be mp3, so the click turns mp3 off
        // and leaves the second.
        assertTrue(mp3.isChecked() && ((CheckedTextView) types.findViewById(R.id.chk_tv_ext_2)).isChecked());
        mp3.performClick();
        types.findViewById(R.id.ib_done).performClick();

        // Only flac is scanned now: the samples (mp3) are not found.
        click(page, R.id.layout_rescan_tracks);
        confirm();
        // The wait ends when an InfoDialog appears in the fragment tree; only then is the count
        // read.
        Device.idleUntil(() -> find(page, InfoDialog.class) != null);
        assertEquals(0, SongManager.getInstance().getCount());

        leave(page);
        // After a restart, the minimum is still the seek bar's KB value and the extension list
        // holds flac alone.
        SongScannerConfig config = saved().getSongScannerConfig();
        assertEquals(1060, config.getMinFileSize());
        assertEquals("[flac]", config.getAllowedExtList().toString());
    }

    /** Plugs the headset in (1) or out (0); returns the device time that the player took for it. */
    static long headset(int state) {
        // Returns the difference in uptime before and after idling the main looper, which runs the
        // broadcast and the work it posts.
        long start = SystemClock.uptimeMillis();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", state));
        shadowOf(Looper.getMainLooper()).idle();
        return SystemClock.uptimeMillis() - start;
    }

    @Test
    public void audioChoicesAreSavedAndUsedByThePlayer() throws Exception {
        Device.putSamples();
        SettingActivity page = open(Device.launch(), R.id.tv_open_audio);
        // Fade in/out starts on; the three clicks flip cross fade, fade in/out and headset
        // auto-play, and the saved settings must show all three off with auto-pause still on.
        assertTrue(((CheckedTextView) page.findViewById(R.id.chk_tv_fade_in_out)).isChecked());
        click(page, R.id.layout_cross_fade);
        click(page, R.id.layout_fade_in_out);
        click(page, R.id.chk_tv_auto_play_headset);
        leave(page);
        Setting setting = saved();
        assertFalse(setting.isFadeInOut() || setting.isCrossFade() || setting.isHeadsetAutoPlay());
        assertTrue(setting.isHeadsetAutoPause());

        // After a restart: unplugging the headset pauses at once (no fade-out), plugging it in plays nothing.
        Device.launch();
        // The second launch runs the player with the reloaded settings.
        PlayerService service = Device.service();
        service.play();
        Device.idleUntil(service::isPlaying);
        assertTrue(service.isPlaying());
        // Unplugging must take less device time than the default fade duration, which shows the
        // pause was not faded out.
        assertTrue(headset(0) < Setting.DEF_FADE_IN_OUT_DURATION);
        assertFalse(service.isPlaying());
        // With headset auto-play off, plugging in again must not resume.
        headset(1);
        assertFalse(service.isPlaying());
    }

    @Test
    public void albumArtChoicesAreSavedAndTheCacheClears() throws Exception {
        Device.putSamples();
        PlayerActivity player = Device.launch();
        // A file named 1 is created in the disk cache directory with a modified time one second
        // back; clearing the cache must remove it.
        File cached = new File(Util.getDiskCacheDir(player, "cache"), "1");
        cached.getParentFile().mkdirs();
        assertTrue(cached.createNewFile() && cached.setLastModified(System.currentTimeMillis() - 1000));
        SettingActivity page = open(player, R.id.tv_open_album_art);

        // Downloading is on and Wi-Fi only: the user allows mobile data, then turns downloading off.
        assertTrue(((CheckedTextView) page.findViewById(R.id.chk_tv_download_album_art_wifi)).isChecked());
        // Wi-Fi only is turned off before downloading is, because once downloading is off the
        // Wi-Fi row is disabled, as the next assertion checks.
        click(page, R.id.layout_download_aa_wifi);
        click(page, R.id.layout_download_aa);
        assertFalse(page.findViewById(R.id.layout_download_aa_wifi).isEnabled());
        click(page, R.id.tv_clear_album_art_cache);
        confirm();
        assertFalse(cached.exists());

        leave(page);
        AlbumArtConfig config = saved().getAlbumArtConfig();
        assertFalse(config.canDownLoad() || config.isUseWifiOnly());
    }

    @Test
    public void aboutShowsVersionLicencesTranslationsAndFeedbackMails() throws Exception {
        Device.putSamples();
        PlayerActivity player = Device.launch();
        player.openMainSetting();
        SettingActivity main = follow(player);
        click(main, R.id.tv_open_feedback);
        // The feedback row starts a chooser, so the mail intent is read from its EXTRA_INTENT and
        // must be a send with a fixed recipient list.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("[support@example.com]", Arrays.toString(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));

        click(main, R.id.tv_open_about);
        SettingActivity about = follow(main);
        assertEquals("1.0 S", ((TextView) about.findViewById(R.id.tv_version_desc)).getText().toString());
        click(about, R.id.layout_open_src_licenses);
        WebView licences = find(about, OpenSourceLicensesDialog.class).getDialog().findViewById(R.id.web_view_content);
        // The WebView shadow records the URL without rendering it, so the asset is also opened
        // directly; a first byte above 0 shows the file is not empty.
        assertEquals("file:///android_asset/licenses.txt", shadowOf(licences).getLastLoadedUrl());
        assertTrue(about.getAssets().open("licenses.txt").read() > 0);

        click(about, R.id.tv_translations);
        // Translations opens one more settings activity, whose texts must include Credits.
        assertTrue(Device.texts(follow(about)).contains("Credits"));
    }

    @Test
    public void swipingBackToTheFirstPageClosesTheSettings() throws Exception {
        Device.putSamples();
        PlayerActivity player = Device.launch();
        player.openMainSetting();
        SettingActivity main = follow(player);
        ViewPager pager = main.findViewById(R.id.pager);
        // The main settings sit on page 1; a fake drag by the full width pulls page 0 in, and
        // reaching it must finish the activity.
        assertEquals(1, pager.getCurrentItem());
        pager.beginFakeDrag();
        pager.fakeDragBy(pager.getWidth());
        pager.endFakeDrag();
        Device.idleUntil(main::isFinishing);
        assertTrue(main.isFinishing());
    }
}
