package com.jallevia.app.x;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.AsyncTask;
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
import com.jallevia.app.x.screen.main.fragment.library.LibraryFragment;
import com.jallevia.app.x.service.PlayerService;
import com.jallevia.app.x.setting.Setting;
import com.jallevia.app.x.task.resolver.SongMetaDataResolver;
import com.jallevia.app.x.theme.XThemeManager;
import com.jallevia.app.x.theme.module.XThemeModuleHelper;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.ArtworkFactory;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import vn.norvavan.support.loader.image.ImageLoader;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part under Robolectric: sample songs on the external storage, their tags and
 * durations for the media shadows, the granted storage permission, and the start and binding of
 * PlayerService as Android does them. The app's own classes do the rest.
 */
public final class Device {
    public static final String[] SAMPLES = {"morning_light.mp3", "river_road.mp3", "night_train.mp3"};
    private static PlayerService sService;
    /** The app's AsyncTasks that have not ended yet (counted from a test's first launch on). */
    public static final AtomicInteger TASKS = new AtomicInteger();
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

    /** Embeds a picture of that size in the song file as its album art, as a tag editor does. */
    public static void embedArt(File song, int width, int height) throws Exception {
        File png = new File(song.getParentFile(), "art.png");
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", png);
        AudioFile audio = AudioFileIO.read(song);
        audio.getTag().setField(ArtworkFactory.createArtworkFromFile(png));
        audio.commit();
        registerMedia(song);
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
            if (intent.getComponent() != null && PlayerService.class.getName().equals(intent.getComponent().getClassName())) {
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
     * The old process's work ends first, so that none of it runs against the new singletons.
     */
    public static void newProcess() throws Exception {
        finishTasks();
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
        forgetBroadcasts();
        sService = null;
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            TASKS.incrementAndGet();
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                try {
                    task.run();
                } finally {
                    TASKS.decrementAndGet();
                }
            });
        });
    }

    /**
     * Lets the app's AsyncTasks, the thread pools of its singletons and what they post to the
     * main looper come to their end.
     */
    private static void finishTasks() throws Exception {
        idleTasks();
        for (Class<?> c : SINGLETONS) {
            Object instance = org.robolectric.util.ReflectionHelpers.getStaticField(c, "sInstance");
            for (Field field : c.getDeclaredFields()) {
                if (instance != null && field.getType() == ExecutorService.class) {
                    field.setAccessible(true);
                    ExecutorService pool = (ExecutorService) field.get(instance);
                    pool.shutdown();
                    pool.awaitTermination(20, TimeUnit.SECONDS);
                }
            }
        }
        idleTasks();
    }

    /** Runs the main looper until no AsyncTask of the app runs and nothing is due on the looper. */
    static void idleTasks() throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 20000;
        while (TASKS.get() > 0 || !main.isIdle()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("The app's background tasks did not end: " + TASKS.get());
            }
            main.idle();
            Thread.sleep(10);
        }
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
        // The library reads the tags of the songs that a scan found in the background.
        Object library = player.getSupportFragmentManager().findFragmentByTag(LibraryFragment.TAG);
        idleUntil(() -> {
            List<?> unread = library == null ? null : org.robolectric.util.ReflectionHelpers.getField(library, "mUnresolvedSongs");
            return TASKS.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle() && (unread == null || unread.isEmpty());
        });
        return player;
    }

    /** The texts that a screen shows, in the order of its views. */
    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** The texts that a view and the views in it show, in their order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view != null && view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                out.add(((TextView) view).getText().toString());
            }
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    /** The visible view in a view that shows exactly this text, or null. */
    public static View withText(View view, String text) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The device's media framework also reads a file's embedded picture: the artwork of its tag. */
    @Implements(MediaMetadataRetriever.class)
    public static class DeviceRetriever extends ShadowMediaMetadataRetriever {
        private String mPath;

        @Override
        @Implementation
        protected void setDataSource(String path) {
            mPath = path;
            super.setDataSource(path);
        }

        @Implementation
        protected byte[] getEmbeddedPicture() {
            try {
                Tag tag = AudioFileIO.read(new File(mPath)).getTag();
                return tag != null && tag.getFirstArtwork() != null ? tag.getFirstArtwork().getBinaryData() : null;
            } catch (Exception e) {
                return null;
            }
        }
    }

    /** The live audio effects and the audio session each was made on (kept by the device's shadows below). */
    public static final java.util.Map<android.media.audiofx.AudioEffect, Integer> EFFECTS = new java.util.LinkedHashMap<>();

    /**
     * An audio effect on its session: Robolectric's own shadow records no session for the native
     * setup of sdk 35. The rest (enabled flag, parameters) is the framework shadow's.
     */
    @Implements(android.media.audiofx.AudioEffect.class)
    public static class DeviceEffect extends org.robolectric.shadows.ShadowAudioEffect {
        @org.robolectric.annotation.RealObject
        private android.media.audiofx.AudioEffect mEffect;

        @Implementation
        protected int native_setup(Object thiz, String type, String uuid, int priority, int audioSession, int deviceType,
                String deviceAddress, int[] id, Object[] desc, android.os.Parcel attributionSource, boolean probe) {
            EFFECTS.put(mEffect, audioSession);
            return 0;
        }

        @Implementation
        protected void native_release() {
            EFFECTS.remove(mEffect);
            super.native_release();
        }
    }

    /** The equalizer on its session, with five bands and no presets of its own, as Robolectric's answers. */
    @Implements(android.media.audiofx.Equalizer.class)
    public static class DeviceEqualizer extends DeviceEffect {
        @Override
        protected java.util.Optional<java.nio.ByteBuffer> getDefaultParameter(java.nio.ByteBuffer parameter) {
            int[][] answers = {{android.media.audiofx.Equalizer.PARAM_NUM_BANDS, 5},
                    {android.media.audiofx.Equalizer.PARAM_GET_NUM_OF_PRESETS, 0}};
            for (int[] answer : answers) {
                if (parameter.equals(java.nio.ByteBuffer.wrap(android.media.audiofx.AudioEffect.intToByteArray(answer[0])))) {
                    return java.util.Optional.of(java.nio.ByteBuffer.wrap(
                            android.media.audiofx.AudioEffect.shortToByteArray((short) answer[1])));
                }
            }
            return java.util.Optional.empty();
        }
    }

    /**
     * What Android does to an intent that goes to another app: from Android 7 on, an app that
     * targets 24 or more may put no file:// Uri in it (FileUriExposedException).
     */
    public static void leaveApp(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        if (app.getApplicationInfo().targetSdkVersion >= android.os.Build.VERSION_CODES.N) {
            android.os.StrictMode.enableDeathOnFileUriExposure();
        }
        intent.migrateExtraStreamToClipData(app);
        intent.prepareToLeaveProcess(app);
    }

    /** Starts the activity that the screen started last, as the device does (see open). */
    public static <T extends Activity> T follow(Activity from, Class<T> type) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !type.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("Not started: " + type.getSimpleName() + ", but " + next);
        }
        return open(type, next);
    }

    /** The home screen's widget host: an update for a provider reaches each of its widgets. */
    @Implements(android.appwidget.AppWidgetManager.class)
    public static class DeviceWidgets extends org.robolectric.shadows.ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, android.widget.RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    /**
     * A button of the lock screen (or a headset): the system calls the session's callback stub
     * with the command, e.g. "onPlay", "onPause", "onNext", "onPrevious".
     */
    public static void lockScreen(android.media.session.MediaSession session, String command) throws Exception {
        Field stub = android.media.session.MediaSession.class.getDeclaredField("mCbStub");
        stub.setAccessible(true);
        Object callbacks = stub.get(session);
        java.lang.reflect.Method method = callbacks.getClass().getMethod(command, String.class, int.class, int.class);
        method.setAccessible(true);
        method.invoke(callbacks, "com.android.systemui", 1000, 1000);
    }

    /** A media key of a headset or car, e.g. KEYCODE_MEDIA_NEXT: the system hands the session the button's intent. */
    public static void mediaButton(android.media.session.MediaSession session, int keyCode) throws Exception {
        Field stub = android.media.session.MediaSession.class.getDeclaredField("mCbStub");
        stub.setAccessible(true);
        Object callbacks = stub.get(session);
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, keyCode));
        callbacks.getClass().getMethod("onMediaButton", String.class, int.class, int.class, Intent.class, int.class,
                android.os.ResultReceiver.class).invoke(callbacks, "com.android.systemui", 1000, 1000, button, 0, null);
    }

    /**
     * The end of a test's process: the players it made and its in-process broadcast registrations
     * go with it, so screens left open do not hear the next test's app.
     */
    public static void endProcess() throws Exception {
        ShadowMediaPlayer.setCreateListener(null);
        forgetBroadcasts();
    }

    /** The old process's screens are gone: they hear no broadcast of the new one. */
    private static void forgetBroadcasts() throws Exception {
        Field field = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * Starts an activity that the app asked for, as the device does: created and shown, then its
     * window's enter animation and shared-element enter transition come to their end.
     */
    public static <T extends Activity> T open(Class<T> cls, Intent intent) throws Exception {
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        android.transition.Transition enter = activity.getWindow().getSharedElementEnterTransition();
        List<android.transition.Transition.TransitionListener> listeners = enter == null ? null
                : org.robolectric.util.ReflectionHelpers.getField(enter, "mListeners");
        if (listeners != null) {
            for (android.transition.Transition.TransitionListener listener : new ArrayList<>(listeners)) {
                listener.onTransitionEnd(enter);
            }
        }
        activity.onEnterAnimationComplete();
        return activity;
    }

    /** Back from an opened screen: it finishes, and the caller's scene transition ends (its layout resumes). */
    public static void back(Activity opened, Activity caller) throws Exception {
        opened.onBackPressed();
        ((ViewGroup) caller.getWindow().getDecorView()).suppressLayout(false);
        idleUntil(opened::isFinishing);
    }

    /** The device's media store (authority "media"): keeps the rows inserted into it. */
    public static class MediaStoreProvider extends android.content.ContentProvider {
        private final List<android.content.ContentValues> mRows = new ArrayList<>();

        public static void install() {
            Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        }

        @Override public boolean onCreate() { return true; }
        @Override public android.database.Cursor query(android.net.Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(android.net.Uri uri) { return null; }
        @Override public int update(android.net.Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
        @Override public int delete(android.net.Uri uri, String s, String[] a) { return 0; }

        @Override
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            mRows.add(values);
            return android.content.ContentUris.withAppendedId(uri, mRows.size());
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
}
