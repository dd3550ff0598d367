package com.jallevia.app.x;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jallevia.app.x.db.DBAccess;
import com.jallevia.app.x.helper.AlbumArtMapHelper;
import com.jallevia.app.x.helper.FontHelper;
import com.jallevia.app.x.helper.NowPlayingHelper;
import com.jallevia.app.x.loader.image.AlbumArtLoader;
import com.jallevia.app.x.manager.SongManager;
import com.jallevia.app.x.screen.PlayerActivity;
import com.jallevia.app.x.screen.SplashActivity;
import com.jallevia.app.x.service.PlayerService;
import com.jallevia.app.x.setting.Setting;
import com.jallevia.app.x.task.resolver.SongMetaDataResolver;
import com.jallevia.app.x.theme.XThemeManager;
import com.jallevia.app.x.theme.module.XThemeModuleHelper;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import vn.norvavan.support.loader.image.ImageLoader;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part under Robolectric: sample songs on the external storage, their tags and
 * durations for the media shadows, the granted storage permission, and the start and binding of
 * PlayerService as Android does them. The app's own classes do the rest.
 */
public final class Device {
    public static final String[] SAMPLES = {"morning_light.mp3", "river_road.mp3", "night_train.mp3"};
    private static PlayerService sService;
    private static final Class<?>[] SINGLETONS = {SongManager.class, Setting.class, DBAccess.class,
            XThemeManager.class, XThemeModuleHelper.class, SongMetaDataResolver.class, AlbumArtLoader.class,
            AlbumArtMapHelper.class, FontHelper.class, NowPlayingHelper.class, ImageLoader.class};

    private Device() {
    }

    /** The device's player keeps the playback parameters that it is given (speed, pitch). */
    @Implements(MediaPlayer.class)
    public static class DevicePlayer extends ShadowMediaPlayer {
        private PlaybackParams mParams = new PlaybackParams();

        @Implementation
        protected PlaybackParams getPlaybackParams() {
            return mParams;
        }

        @Implementation
        protected void setPlaybackParams(PlaybackParams params) {
            mParams = params;
        }
    }

    /** Copies the samples into the Music folder of the external storage. */
    public static List<File> putSamples() throws Exception {
        List<File> files = new ArrayList<>();
        for (String name : SAMPLES) {
            files.add(putSong(name, "Music"));
        }
        return files;
    }

    public static File putSong(String sample, String folder) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), folder);
        dir.mkdirs();
        File file = new File(dir, sample);
        try (InputStream in = Device.class.getResourceAsStream("/samples/" + sample)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        registerMedia(file);
        return file;
    }

    /** What the device's media framework reads from a file: its tags and duration. */
    public static void registerMedia(File file) throws Exception {
        AudioFile audioFile = AudioFileIO.read(file);
        Tag tag = audioFile.getTag();
        String path = file.getAbsolutePath();
        long duration = audioFile.getAudioHeader().getTrackLength() * 1000L;
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, tag.getFirst(FieldKey.TITLE));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, tag.getFirst(FieldKey.ARTIST));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, tag.getFirst(FieldKey.ALBUM));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, tag.getFirst(FieldKey.GENRE));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER, tag.getFirst(FieldKey.TRACK));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(duration));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo((int) duration, 0));
    }

    public static PlayerService service() {
        if (sService == null) {
            Application app = RuntimeEnvironment.getApplication();
            sService = Robolectric.buildService(PlayerService.class).create().get();
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, PlayerService.class), sService.onBind(null));
        }
        return sService;
    }

    /** Hands the intents that the app started to the running PlayerService. */
    public static void runStartedServices() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        while ((intent = app.getNextStartedService()) != null) {
            if (PlayerService.class.getName().equals(intent.getComponent().getClassName())) {
                service().onStartCommand(intent, 0, 1);
            }
        }
    }

    /** Runs the main looper and the started services until the condition holds or time is up. */
    public static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        do {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /**
     * A new process: the app's singletons start again (files and database stay) and a new
     * PlayerService runs. Also run before each launch, since tests share the loaded classes.
     */
    public static void newProcess() throws Exception {
        for (Class<?> c : SINGLETONS) {
            Field field = c.getDeclaredField("sInstance");
            field.setAccessible(true);
            Object value = null;
            if (field.get(null) != null && c != Setting.class && c != DBAccess.class) {
                Constructor<?> constructor = c.getDeclaredConstructor();
                constructor.setAccessible(true);
                value = constructor.newInstance();
            }
            field.set(null, value);
        }
        sService = null;
    }

    /** Starts the app from the launcher as a user does, and follows it into PlayerActivity. */
    public static PlayerActivity launch() throws Exception {
        newProcess();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        service();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        final Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(splash.get()).getNextStartedActivity()) != null);
        if (next[0] == null || !PlayerActivity.class.getName().equals(next[0].getComponent().getClassName())) {
            throw new AssertionError("The splash screen did not open the player: " + next[0]);
        }
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, next[0]).setup().get();
        idleUntil(() -> false == player.isFinishing() && sService != null);
        return player;
    }

    /** The texts that a screen shows, in the order of its views. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The device's media extractor reads a file's audio track (format, sample rate, channels). */
    @Implements(android.media.MediaExtractor.class)
    public static class DeviceExtractor extends org.robolectric.shadows.ShadowMediaExtractor {
        @Implementation
        protected void setDataSource(String path) {
            try {
                org.jaudiotagger.audio.AudioHeader header = AudioFileIO.read(new File(path)).getAudioHeader();
                int channels = header.getChannels().contains("Mono") ? 1 : 2;
                addTrack(DataSource.toDataSource(path), android.media.MediaFormat.createAudioFormat(
                        "audio/mpeg", header.getSampleRateAsNumber(), channels), new byte[0]);
            } catch (Exception e) {
                // A file that can't be read has no track.
            }
            super.setDataSource(path);
        }
    }

    /** Runs the shared-element enter transition that Android plays for a screen opened with a scene transition. */
    public static void enterScene(Activity activity) {
        ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
        android.transition.TransitionManager.beginDelayedTransition(root, activity.getWindow().getSharedElementEnterTransition());
        root.requestLayout();
    }
}
