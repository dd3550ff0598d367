/*
 * Drives the equalizer screen with the same touches and clicks a user makes, then checks both the
 * screen's widgets and the live Equalizer and BassBoost objects that Device.EFFECTS maps to audio
 * session ids. Each test starts playback or launches the player, reaches EQActivity through the
 * quick settings dialog with openEqualizer, acts on it, and reads the result back through
 * effect(), which picks the effect of the wanted class on the service's current session. After
 * each click, idle() advances the main looper so that dialogs, popups and started activities
 * settle before the next step.
 */
package com.jallevia.app.x;

import android.content.Intent;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jallevia.app.x.audio.Preset;
import com.jallevia.app.x.manager.SongManager;
import com.jallevia.app.x.screen.PlayerActivity;
import com.jallevia.app.x.screen.eq.EQActivity;
import com.jallevia.app.x.setting.Setting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The equalizer and bass boost screen, opened from the player's quick settings, and its effects on the player's session. */
@RunWith(RobolectricTestRunner.class)
public class EqualizerTest {
    /**
     * Slider ids in band order, from low to high; bars() reads them by index, so this order has to
     * match the band indexes 0 to 4 that levels() reads.
     */
    private static final int[] BARS = {R.id.seek_bar_eq_60, R.id.seek_bar_eq_230, R.id.seek_bar_eq_910,
            R.id.seek_bar_eq_3k6, R.id.seek_bar_eq_14k};

    @Test
    public void equalizerSwitchesPresetsAndBandSliders() throws Exception {
        Device.putSamples();
        EQActivity eq = openEqualizer(startPlaying()).get();
        eq.findViewById(R.id.tv_eq_status).performClick();
        assertEquals("On", ((TextView) eq.findViewById(R.id.tv_eq_status)).getText().toString());
        assertTrue(effect(Equalizer.class).getEnabled());

        pickPreset(eq, "Rock");
        // In each band the slider shows the band level plus 1500: Rock's 910 Hz band is -100 on
        // the effect and 1400 on the slider.
        assertArrayEquals(new int[]{2000, 1800, 1400, 1800, 2000}, bars(eq));
        assertArrayEquals(new int[]{500, 300, -100, 300, 500}, levels());

        // A drag on the 910 Hz slider from its bottom to its top: the band goes to the maximum level
        View bar = eq.findViewById(R.id.seek_bar_eq_910);
        // Screen y grows downward, so the press starts near the bottom edge, passes the middle and
        // lifts near the top; lifting at the top gives the band its top level of 1500, which the
        // slider shows as 3000.
        touch(bar, MotionEvent.ACTION_DOWN, bar.getHeight() - bar.getPaddingLeft());
        touch(bar, MotionEvent.ACTION_MOVE, bar.getHeight() / 2);
        touch(bar, MotionEvent.ACTION_UP, bar.getPaddingRight());
        assertEquals(1500, effect(Equalizer.class).getBandLevel((short) 2));
        // A change by hand switches the preset label to Custom, and the stored Custom values are
        // Rock's with only the 910 Hz band changed.
        assertEquals("Custom", ((TextView) eq.findViewById(R.id.tv_preset)).getText().toString());
        Preset custom = Setting.getInstance().getEffectConfig().getSelectedPreset();
        assertArrayEquals(new int[]{500, 300, 1500, 300, 500}, custom.getValues());

        // Going to Flat and back to Custom brings the edited values back, on both the sliders and
        // the effect, so Custom is kept in the settings and not only on the effect.
        pickPreset(eq, "Flat");
        assertArrayEquals(new int[]{0, 0, 0, 0, 0}, levels());
        pickPreset(eq, "Custom");
        assertArrayEquals(new int[]{2000, 1800, 3000, 1800, 2000}, bars(eq));
        assertArrayEquals(new int[]{500, 300, 1500, 300, 500}, levels());
    }

    @Test
    public void bassBoostSwitchesAndTakesTheStrengthTurned() throws Exception {
        Device.putSamples();
        EQActivity eq = openEqualizer(startPlaying()).get();
        eq.findViewById(R.id.tv_bb_status).performClick();
        assertEquals("On", ((TextView) eq.findViewById(R.id.tv_bb_status)).getText().toString());
        assertTrue(effect(BassBoost.class).getEnabled());

        // The quarter turn gives a strength of 250, and the progress bar shows the same number.
        turnBassBoostAQuarter(eq);
        assertEquals(250, effect(BassBoost.class).getRoundedStrength());
        assertEquals(250, ((ProgressBar) eq.findViewById(R.id.pb_bb_strength)).getProgress());
        // A second click on the status turns bass boost off again.
        eq.findViewById(R.id.tv_bb_status).performClick();
        assertFalse(effect(BassBoost.class).getEnabled());
    }

    @Test
    public void settingsOutliveARestartAndApplyAfterATrackChange() throws Exception {
        Device.putSamples();
        // The player is launched without starting a song, so the settings are made while nothing
        // plays and have to be stored and applied later.
        ActivityController<EQActivity> screen = openEqualizer(Device.launch());
        EQActivity eq = screen.get();
        eq.findViewById(R.id.tv_eq_status).performClick();
        eq.findViewById(R.id.tv_bb_status).performClick();
        pickPreset(eq, "Jazz");
        turnBassBoostAQuarter(eq);
        eq.onBackPressed();
        // The screen is closed and destroyed before playback, so the later checks cannot read
        // values the screen still holds.
        screen.pause().stop().destroy();
        // Playback only starts after the background pool is empty, so the stored preset and
        // strength are written before the player reads them.
        idleBackground();

        PlayerActivity player = startPlaying();
        // The Jazz band levels that the effect must carry, first on the session that starts
        // playing and again after the track change.
        int[] jazz = {400, 200, -200, 200, 500};
        assertEffects(jazz);
        String first = SongManager.getInstance().getCurrentSong().getTitle();
        idle();
        player.findViewById(R.id.ib_next).performClick();
        // The wait needs both a new title and playback; effect() looks the effects up by the
        // current session id, so the second check covers whatever session the new track plays on.
        Device.idleUntil(() -> !first.equals(SongManager.getInstance().getCurrentSong().getTitle()) && Device.service().isPlaying());
        assertEffects(jazz);
    }

    /**
     * Checks both effects on the current session: the equalizer on with the given levels, and bass
     * boost on with the 250 that a quarter turn gives.
     */
    private static void assertEffects(int[] levels) {
        assertTrue(effect(Equalizer.class).getEnabled());
        assertArrayEquals(levels, levels());
        assertTrue(effect(BassBoost.class).getEnabled());
        assertEquals(250, effect(BassBoost.class).getRoundedStrength());
    }

    /** Launches the app and starts the song shown with the play button. */
    private static PlayerActivity startPlaying() throws Exception {
        PlayerActivity player = Device.launch();
        View play = player.findViewById(R.id.ib_play);
        // The play button gets a down and an up touch at y 5 rather than a click.
        touch(play, MotionEvent.ACTION_DOWN, 5);
        touch(play, MotionEvent.ACTION_UP, 5);
        // Polls until the service reports playback, since the song starts asynchronously.
        Device.idleUntil(() -> Device.service().isPlaying());
        return player;
    }

    /** Opens the quick settings from the player's button and there the equalizer. */
    private static ActivityController<EQActivity> openEqualizer(PlayerActivity player) {
        player.findViewById(R.id.ib_open_quick_setting).performClick();
        idle();
        // The quick settings dialog is looked up by its fragment tag and must be showing after the
        // idle; a missing fragment would end the test with a NullPointerException.
        DialogFragment dialog = (DialogFragment) player.getSupportFragmentManager().findFragmentByTag("QuickSettingDialog");
        dialog.getDialog().findViewById(R.id.tv_eq).performClick();
        idle();
        // Robolectric only records the started activity, so the test takes the recorded intent,
        // checks that it targets EQActivity and builds that activity from it with setup().
        Intent intent = shadowOf(player).getNextStartedActivity();
        assertEquals(EQActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<EQActivity> screen = Robolectric.buildActivity(EQActivity.class, intent).setup();
        idle();
        return screen;
    }

    private static void pickPreset(EQActivity eq, String name) {
        eq.findViewById(R.id.tv_preset).performClick();
        idle();
        // The preset list is searched from the window's root view for a clickable text view with
        // exactly that name; the assertion message lists the texts on the screen when no such view
        // exists.
        View item = find(eq.getWindow().getDecorView(), name);
        assertNotNull(name + " not in " + Device.texts(eq), item);
        item.performClick();
        idle();
        // Confirms that the preset label now shows the picked name.
        assertEquals(name, ((TextView) eq.findViewById(R.id.tv_preset)).getText().toString());
    }

    /** A quarter turn clockwise on the bass boost's art, from the top to the right. */
    private static void turnBassBoostAQuarter(EQActivity eq) {
        // The turn uses the view's width for both axes: with a width of 200 it runs from (100, 0),
        // the top centre, to (200, 100), the right middle, a quarter turn around (100, 100).
        View art = eq.findViewById(R.id.iv_bb_thumb);
        int w = art.getWidth();
        long t = SystemClock.uptimeMillis();
        // All three events share one time stamp.
        art.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w / 2f, 0, 0));
        art.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, w, w / 2f, 0));
        art.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, w, w / 2f, 0));
    }

    /**
     * One touch event at the view's horizontal centre and the given y; callers chain down, move
     * and up to form a gesture.
     */
    private static void touch(View view, int action, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, view.getWidth() / 2f, y, 0));
    }

    /**
     * The sliders' progress in band order, to compare with the band levels.
     */
    private static int[] bars(EQActivity eq) {
        int[] out = new int[BARS.length];
        for (int i = 0; i < out.length; i++) {
            out[i] = ((SeekBar) eq.findViewById(BARS[i])).getProgress();
        }
        return out;
    }

    private static int[] levels() {
        int[] out = new int[5];
        // The index is a short because getBandLevel takes one; five bands are read, matching the
        // five sliders.
        for (short i = 0; i < out.length; i++) {
            out[i] = effect(Equalizer.class).getBandLevel(i);
        }
        return out;
    }

    /** The live effect of that kind on the player's current audio session. */
    private static <T extends AudioEffect> T effect(Class<T> type) {
        // Each entry in Device.EFFECTS pairs an effect with a session id; the first effect of the
        // wanted class on the service's current session is returned, and if there is none an
        // AssertionError lists the whole map.
        int session = Device.service().getCurrentAudioSessionId();
        for (Map.Entry<AudioEffect, Integer> e : Device.EFFECTS.entrySet()) {
            if (type.isInstance(e.getKey()) && e.getValue() == session) {
                return type.cast(e.getKey());
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " on session " + session + ": " + Device.EFFECTS);
    }

    private static View find(View view, String text) {
        // Only a text view with exactly this text and a click listener matches, so labels without
        // listeners are passed over; the search is depth first and returns the first match in
        // child order, or null.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.hasOnClickListeners()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void idle() {
        // Runs the tasks queued on the main looper and moves its clock two seconds ahead, so
        // delayed posts that fall within that time run as well.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Waits for the background saves. */
    private static void idleBackground() throws InterruptedException {
        // Both counts are checked, since a task can sit in the queue while no thread is running,
        // or run after the queue has emptied.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        Device.idleUntil(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
    }
}
