/*
 * Robolectric tests of the ways playback is controlled away from the player screen: notification
 * remote views, the media session, the home-screen widget, the sleep-timer alarm, speed and pitch,
 * audio focus and headset broadcasts, and the mini player that an ACTION_VIEW intent opens. The
 * tests reuse PlaybackTest's static helpers and its static PLAYERS list, so watchPlayers must
 * clear and hook that list before each test. Remote views are inflated or fetched from Robolectric
 * shadows and clicked through those views. Service commands are also sent directly as intents with
 * a ps_request number.
 */
package com.jallevia.app.x;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.session.MediaSession;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jallevia.app.x.screen.PlayerActivity;
import com.jallevia.app.x.screen.SplashActivity;
import com.jallevia.app.x.screen.mini.MiniPlayerActivity;
import com.jallevia.app.x.service.PlayerService;
import com.jallevia.app.x.setting.Setting;
import com.jallevia.app.x.widget.Widget42Provider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import static com.jallevia.app.x.PlaybackTest.file;
import static com.jallevia.app.x.PlaybackTest.idle;
import static com.jallevia.app.x.PlaybackTest.sounding;
import static com.jallevia.app.x.PlaybackTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What plays the songs outside the player screen: notification, lock screen, widget, timer, effects, mini player. */
@RunWith(RobolectricTestRunner.class)
public class PlayerSurfacesTest {
    /**
     * The Robolectric application of the current test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void watchPlayers() {
        // A throwaway PlaybackTest instance, used only to run its setup on the shared static
        // player list.
        new PlaybackTest().watchPlayers();
    }

    @After
    public void endProcess() throws Exception {
        Device.endProcess();
    }

    private Notification notification() {
        // Reads every notification the shadow manager holds, takes the last one in that list, and
        // returns null when none has been posted.
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    /** Clicks a button of remote views (notification, widget) as the system does. */
    private static void clickRemote(View shown, int id) throws InterruptedException {
        Thread.sleep(600); // the service takes one command per 500 ms
        // Clicking the inflated view runs whatever the remote views attached to that button.
        shown.findViewById(id).performClick();
        idle(500);
    }

    @Test
    public void notificationAndLockScreenControlThePlayer() throws Exception {
        Device.putSamples();
        PlayerActivity player = Device.launch();
        PlayerService service = Device.service();
        tap(player, R.id.ib_play);
        Device.idleUntil(() -> notification() != null);
        // Inflates the notification's content view into a throwaway parent, so its texts can be
        // read and its buttons clicked.
        View shown = notification().contentView.apply(app, new FrameLayout(app));
        assertEquals(service.getPlayingSong().getTitle(), ((TextView) shown.findViewById(R.id.tv_title)).getText().toString());

        // Play on a playing service pauses it.
        clickRemote(shown, R.id.ib_noti_play);
        assertFalse(service.isPlaying());
        String first = file();
        clickRemote(shown, R.id.ib_noti_next);
        // Next switches the song asynchronously, so the test waits for the file to change.
        Device.idleUntil(() -> !first.equals(file()));
        assertFalse(first.equals(file()));
        clickRemote(shown, R.id.ib_noti_prev);
        Device.idleUntil(() -> first.equals(file()));
        assertEquals(first, file());

        // the lock screen talks to the media session
        Field field = PlayerService.class.getDeclaredField("mMediaSession");
        field.setAccessible(true);
        MediaSession session = (MediaSession) field.get(service);
        // The names passed are those of MediaSession.Callback methods.
        Device.lockScreen(session, "onPlay");
        Device.idleUntil(service::isPlaying);
        assertTrue(service.isPlaying());
        Device.lockScreen(session, "onNext");
        Device.idleUntil(() -> !first.equals(file()));
        assertFalse(first.equals(file()));
        String second = file();
        Device.mediaButton(session, KeyEvent.KEYCODE_MEDIA_NEXT); // a headset's next key
        Device.idleUntil(() -> !second.equals(file()));
        assertFalse(second.equals(file()));
        Device.lockScreen(session, "onPause");
        Device.idleUntil(() -> !service.isPlaying());
        assertFalse(service.isPlaying());

        // stopped, then played again: the lock screen reaches the player still
        app.startService(new Intent(app, PlayerService.class).putExtra("com.jallevia.app.x.intent.data.ps_request", 3));
        idle(500);
        tap(player, R.id.ib_play);
        Device.idleUntil(() -> service.isPlaying() && notification() != null);
        // Reads the session from the field again, so that a session built anew after the stop is
        // the one tested.
        Device.lockScreen((MediaSession) field.get(service), "onPause");
        Device.idleUntil(() -> !service.isPlaying());
        assertFalse(service.isPlaying());
    }

    @Test
    public void notificationBuiltBeforeAnyScreenShowsOnceTheAppOpens() throws Exception {
        Device.putSamples();
        // Starts from a fresh process before the first launch.
        Device.newProcess();
        // Grants storage permission, which the splash needs to scan the sample songs.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Device.service();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Runs the splash with the package's launcher intent, as a user opening the app would.
        ActivityController<SplashActivity> first = Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        Device.idleUntil(() -> shadowOf(first.get()).getNextStartedActivity() != null); // the songs are scanned
        // Takes the first screen through its whole teardown before the next process starts.
        first.pause().stop().destroy();
        Device.newProcess(); // a later process: the service runs, no screen yet
        Device.service();
        // Sends ps_request 1 straight to the service; the test then expects playback.
        Intent play = new Intent(app, PlayerService.class).putExtra("com.jallevia.app.x.intent.data.ps_request", 1);
        app.startService(play);
        Device.idleUntil(() -> Device.service().isPlaying());
        assertTrue(Device.service().isPlaying());
        // Only now does a screen open, and the notification must appear then.
        Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        Device.idleUntil(() -> notification() != null);
        assertNotNull(notification());
    }

    @Test
    public void widgetIsRegisteredShowsTheSongAndControlsTheService() throws Exception {
        // Checks the manifest: the APPWIDGET_UPDATE receiver of this package must be
        // Widget42Provider, with widget_4_2_info as its provider metadata.
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(
                new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName()), PackageManager.GET_META_DATA);
        assertEquals(Widget42Provider.class.getName(), receivers.get(0).activityInfo.name);
        assertEquals(R.xml.widget_4_2_info, receivers.get(0).activityInfo.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));

        Device.putSamples();
        Device.launch();
        PlayerService service = Device.service();
        // The shadow hosts a widget of this provider with the widget_4_2 layout and returns its
        // id.
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(Widget42Provider.class, R.layout.widget_4_2);
        TextView title = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id).findViewById(R.id.tv_wg_title);
        // The title fills in asynchronously, so the test waits for any text.
        Device.idleUntil(() -> title.getText().length() > 0);
        assertEquals(service.getPlayingSong().getTitle(), title.getText().toString());

        View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
        clickRemote(widget, R.id.ib_wg_play);
        Device.idleUntil(service::isPlaying);
        assertTrue(service.isPlaying());
        String first = file();
        // The widget's view is fetched anew before each click and read, so they reach the view
        // from the latest update.
        clickRemote(shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id), R.id.ib_wg_next);
        Device.idleUntil(() -> !first.equals(file()));
        TextView shown = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id).findViewById(R.id.tv_wg_title);
        Device.idleUntil(() -> shown.getText().toString().equals(service.getPlayingSong().getTitle()));
        assertEquals(service.getPlayingSong().getTitle(), shown.getText().toString());
    }

    /**
     * Opens the quick-setting dialog, clicks one of its items, and returns the dialog window's
     * root so the caller can find that item's controls.
     */
    private View quickSetting(PlayerActivity player, int item) throws InterruptedException {
        tap(player, R.id.ib_open_quick_setting);
        idle(1000);
        View dialog = player.getQuickSettingDialog().getDialog().getWindow().getDecorView();
        dialog.findViewById(item).performClick();
        idle(1000);
        return dialog;
    }

    @Test
    public void sleepTimerFromQuickSettingsPausesWhenItRunsOut() throws Exception {
        Device.putSamples();
        PlayerActivity player = Device.launch();
        PlayerService service = Device.service();
        tap(player, R.id.ib_play);
        View dialog = quickSetting(player, R.id.tv_sleep_timer);
        SeekBar minutes = dialog.findViewById(R.id.seek_bar_timer);
        // Progress 4 gives 5 minutes, per the assertion below: the setting is one more than the
        // progress.
        minutes.setProgress(4);
        dialog.findViewById(R.id.tv_done).performClick();
        idle(500);
        assertEquals(5, Setting.getInstance().getSleepTimerRemaining());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm must fall due about 300000 ms from now, give or take 5 s.
        assertTrue(Math.abs(alarm.triggerAtTime - System.currentTimeMillis() - 5 * 60000) < 5000);
        assertTrue(service.isPlaying());
        // Firing the alarm by hand runs what it was scheduled with at once.
        alarms.fireAlarm(alarm);
        Device.idleUntil(() -> !service.isPlaying());
        assertFalse(service.isPlaying());
        assertEquals(0, Setting.getInstance().getSleepTimerRemaining());
    }

    @Test
    public void speedPitchFocusAndHeadsetAct() throws Exception {
        Device.putSamples();
        PlayerActivity player = Device.launch();
        PlayerService service = Device.service();
        tap(player, R.id.ib_play);
        View dialog = quickSetting(player, R.id.tv_speed_pitch);
        SeekBar speed = dialog.findViewById(R.id.seek_bar_speed);
        SeekBar pitch = dialog.findViewById(R.id.seek_bar_pitch);
        assertEquals(1000, speed.getMax()); // the free range 0.5 .. 1.5
        // Max 1000 maps to 1.5x per the assertion, so 0 would give 0.5 and each step is 0.001.
        speed.setProgress(speed.getMax());
        // As with the position bar, the value reaches the app only when the listener hears
        // tracking stop.
        shadowOf(speed).getOnSeekBarChangeListener().onStopTrackingTouch(speed);
        pitch.setProgress(0);
        shadowOf(pitch).getOnSeekBarChangeListener().onStopTrackingTouch(pitch);
        idle(300);
        assertEquals(1.5f, sounding().getPlaybackParams().getSpeed(), 0.001f);
        // Pitch progress 0 gives 0.5.
        assertEquals(0.5f, sounding().getPlaybackParams().getPitch(), 0.001f);

        // audio focus: a short loss that may duck lowers the volume, a loss pauses
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        MediaPlayer sounding = sounding();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // Ducking sets the left volume to 0.1, and the song keeps playing.
        assertEquals(0.1f, shadowOf(sounding).getLeftVolume(), 0.001f);
        assertTrue(service.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        // A full loss pauses once the handler has run.
        idle(300);
        assertFalse(service.isPlaying());

        // a headset unplug pauses (on by default in the audio settings)
        tap(player, R.id.ib_play);
        assertTrue(service.isPlaying());
        // A state extra of 0 means the headset was unplugged.
        app.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 0));
        idle(300);
        assertFalse(service.isPlaying());
        // a plug plays (also on by default); the plug state that stays is no new plug for a service
        // that the system starts again meanwhile
        app.sendStickyBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1));
        idle(300);
        assertTrue(service.isPlaying());
        tap(player, R.id.ib_play);
        assertFalse(service.isPlaying());
        service.onDestroy();
        // Builds a fresh service instance and runs its onCreate, outside the app's own start path.
        PlayerService again = Robolectric.buildService(PlayerService.class).create().get();
        idle(1000);
        assertFalse(again.isPlaying());
    }

    @Test
    public void audioFileFromAnotherAppPlaysInTheMiniPlayer() throws Exception {
        // The sample at index 1; the check below expects its title to be River Road.
        File song = Device.putSamples().get(1);
        // The app is not running: a file that is not there shows the player's error.
        Device.newProcess();
        // A file name beside the sample that does not exist.
        View missing = miniPlayer(Uri.fromFile(new File(song.getParentFile(), "gone.mp3"))).getDialog().getWindow().getDecorView();
        Device.idleUntil(() -> Device.texts(missing).contains(app.getString(R.string.msg_player_error)));
        assertTrue(Device.texts(missing).toString(), Device.texts(missing).contains(app.getString(R.string.msg_player_error)));
        // So does a file shared by another app's provider, whose rows hold its name but no path.
        ShadowContentResolver.registerProviderInternal("org.other.files", new ContentProvider() {
            // The provider answers queries only; inserts, deletes and updates change nothing.
            public boolean onCreate() { return true; }
            public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
                // Every query returns one row: the URI's last segment as the name and the sample's
                // length as the size, with no path column.
                MatrixCursor rows = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
                rows.addRow(new Object[]{uri.getLastPathSegment(), song.length()});
                return rows;
            }
            // The type is audio/mpeg for any URI.
            public String getType(Uri uri) { return "audio/mpeg"; }
            public Uri insert(Uri uri, ContentValues values) { return null; }
            public int delete(Uri uri, String where, String[] args) { return 0; }
            public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
        });
        View shared = miniPlayer(Uri.parse("content://org.other.files/" + song.getName())).getDialog().getWindow().getDecorView();
        Device.idleUntil(() -> Device.texts(shared).contains(app.getString(R.string.msg_player_error)));
        assertTrue(Device.texts(shared).toString(), Device.texts(shared).contains(app.getString(R.string.msg_player_error)));

        // A file URI of the real sample, which must play.
        DialogFragment mini = miniPlayer(Uri.fromFile(song));
        Device.idleUntil(() -> sounding() != null);
        MediaPlayer sounding = sounding();
        assertNotNull(sounding);
        // The player must have been given the sample's absolute path.
        assertEquals(DataSource.toDataSource(song.getAbsolutePath()), shadowOf(sounding).getDataSource());
        View dialog = mini.getView();
        assertEquals("River Road", ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());

        // This button is toggled by touch events, like the player's controls, so it gets a tap
        // rather than a click.
        PlaybackTest.tap(dialog.findViewById(R.id.sb_play_mini_player));
        assertEquals(null, sounding());
        PlaybackTest.tap(dialog.findViewById(R.id.sb_play_mini_player));
        assertNotNull(sounding());
    }

    /** "Open with" on an audio file in another app: the launcher activity routes it to the mini player. */
    private DialogFragment miniPlayer(Uri uri) {
        // A view intent for an audio file, as another app sends it.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "audio/mpeg");
        List<ResolveInfo> handlers = app.getPackageManager().queryIntentActivities(view, 0);
        // The first activity that resolves the intent must be the splash.
        assertEquals(SplashActivity.class.getName(), handlers.get(0).activityInfo.name);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, view).setup().get();
        // The splash must hand the intent on to MiniPlayerActivity, whose started intent is then
        // run by hand.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MiniPlayerActivity.class.getName(), next.getComponent().getClassName());
        MiniPlayerActivity mini = Robolectric.buildActivity(MiniPlayerActivity.class, next).setup().get();
        // The mini player's first fragment is its dialog.
        return (DialogFragment) mini.getSupportFragmentManager().getFragments().get(0);
    }
}
