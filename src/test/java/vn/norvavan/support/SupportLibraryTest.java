/*
 * Robolectric tests of the support library: relative time text, the updater and data loader
 * against a local AppInfoServer, the device id, and three custom views driven with synthetic
 * touches. setUp creates a new server for each test and tearDown stops it, so the versions added
 * to the server never carry over. The updater's checks run in the background, so awaitRequests
 * waits in real time for the server's request count and an idle AsyncTask pool. The view tests
 * build their views in code, attach them to a bare Activity and run the main looper so layout and
 * animations happen.
 */
package vn.norvavan.support;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import server.AppInfoServer;
import vn.norvavan.support.helper.DeviceHelper;
import vn.norvavan.support.loader.DataLoader;
import vn.norvavan.support.updater.AppInfo;
import vn.norvavan.support.updater.Updater;
import vn.norvavan.support.util.Formatter;
import vn.norvavan.support.view.AntsAboutView;
import vn.norvavan.support.view.LimitSeekBar;
import vn.norvavan.support.view.SwipeLinearLayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SupportLibraryTest {
    private Context mContext;
    private AppInfoServer mServer;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        mServer = new AppInfoServer();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void formatterGivesRelativeTimesThroughItsResources() {
        // formatShortTime takes seconds since the epoch; the ages checked are 0, 302, 10802 and
        // 46800 seconds.
        long now = System.currentTimeMillis() / 1000;
        assertEquals("Just now", Formatter.formatShortTime(mContext, now));
        assertEquals("5 minutes ago", Formatter.formatShortTime(mContext, now - 5 * 60 - 2));
        assertEquals("3 hours ago", Formatter.formatShortTime(mContext, now - 3 * 3600 - 2));
        assertEquals("Today", Formatter.formatShortTime(mContext, now - 13 * 3600));
    }

    @Test
    public void updaterCachesANewerVersionAndReportsItOnTheNextCheck() throws Exception {
        mServer.addVersion("v1");
        Updater updater = new Updater(mContext).setAppId("test-app");
        // The first check has nothing cached and returns null; its request runs in the background,
        // hence the wait for one request.
        assertNull(updater.check());
        awaitRequests(1);
        // The installed version is 1: the same one is no update and is not cached.
        assertFalse(mContext.getSharedPreferences("temp", Context.MODE_PRIVATE).contains("nu"));

        mServer.addVersion("v125");
        // Still null: this check starts a fetch of the newer version, and only the next check,
        // after the second request, returns the cached info.
        assertNull(updater.check());
        awaitRequests(2);
        AppInfo info = updater.check();
        assertEquals("v125", info.getVersion());
    }

    @Test
    public void dataLoaderParsesStreamsAndAnswersAndGivesNullOnABadOne() throws Exception {
        // loadFromStream parses the JSON straight into the given class.
        AppInfo fromStream = DataLoader.loadFromStream(new ByteArrayInputStream(
                "{\"version\":\"v7\"}".getBytes(StandardCharsets.UTF_8)), AppInfo.class);
        assertEquals("v7", fromStream.getVersion());

        mServer.addVersion("v9");
        String link = "http://127.0.0.1:" + AppInfoServer.PORT + "/app/info";
        DataLoader.Builder<AppInfo> builder = new DataLoader.Builder<>(AppInfo.class);
        builder.setLink(link);
        // The header carries the same app id that the updater test sets with setAppId.
        builder.addRequestProperty("x-auth-token", "test-app");
        // ok() runs the request and returns the parsed object directly.
        assertEquals("v9", builder.ok().getVersion());

        // Without the header the server refuses.
        DataLoader.Builder<AppInfo> refused = new DataLoader.Builder<>();
        // The no-argument builder needs the type set separately; on the refused request ok() gives
        // null rather than throwing.
        refused.setObjectType(AppInfo.class);
        refused.setLink(link);
        assertNull(refused.ok());
    }

    @Test
    public void deviceIdSkipsThePlaceholderSerial() {
        // The platform here reports the build serial as "unknown", as recent devices do.
        Settings.Secure.putString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c");
        assertEquals("5f3a9c", DeviceHelper.getAndroidId(mContext, "token"));
    }

    @Test
    public void limitSeekBarMaxThumbStaysWhereItsValueIs() {
        LimitSeekBar bar = new LimitSeekBar(mContext);
        bar.layout(0, 0, 400, 48);
        // The thumb is 24 dp converted to pixels; at Robolectric's default density of 1 that is
        // 24, so the drags go from 308 to 300 and then from 288 to 250.
        int thumb = Math.round(24 * mContext.getResources().getDisplayMetrics().density);
        // Drags the max thumb (right edge at 80 of 100) to 75, then grabs it again at its middle.
        drag(bar, 400 * 80 / 100 - thumb / 2, 300);
        drag(bar, 300 - thumb / 2, 250);
        assertEquals(62, bar.getCurrentMax());
        assertEquals(20, bar.getCurrentMin());
    }

    @Test
    public void aboutViewShowsTheStartItemSetBeforeItsSetup() {
        final Activity activity = Robolectric.buildActivity(Activity.class).create().visible().get();
        final int iconId = View.generateViewId();
        // No layout of the app holds this view or an iv_icon id; the test names its icon so, as a
        // layout using the view would.
        final Resources resources = new Resources(activity.getAssets(),
                activity.getResources().getDisplayMetrics(), activity.getResources().getConfiguration()) {
            @Override
            public int getIdentifier(String name, String defType, String defPackage) {
                return "iv_icon".equals(name) ? iconId : super.getIdentifier(name, defType, defPackage);
            }
        };
        // The wrapper gives the view the resources above, so its lookup of "iv_icon" by name
        // yields the icon's generated id.
        AntsAboutView about = new AntsAboutView(new ContextWrapper(activity) {
            @Override
            public Resources getResources() {
                return resources;
            }
        });
        ImageView icon = new ImageView(activity);
        icon.setId(iconId);
        TextView content = new TextView(activity);
        // The content view takes the app's tv_content id, the id the about view writes its text
        // to.
        content.setId(com.jallevia.app.x.R.id.tv_content);
        about.addView(icon);
        about.addView(content);
        about.addContentItem(android.R.drawable.ic_media_play, "one");
        about.addContentItem(android.R.drawable.ic_media_pause, "two");
        // Index 1 is the second item; it is set before the view is attached, and once the looper
        // has run, the shown text must be "two".
        about.setStartContentIndex(1);
        activity.setContentView(about);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("two", content.getText().toString());
    }

    @Test
    public void swipeLayoutLeavesUpwardAndClosesOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().visible().get();
        SwipeLinearLayout layout = new SwipeLinearLayout(activity);
        layout.setSwipeHorizontal(false);
        View child = new View(activity);
        child.setClickable(true);
        layout.addView(child, 300, 400);
        // A one-element array lets the anonymous listener count the close calls.
        final int[] closed = new int[1];
        layout.setOnLayoutCloseListener(new SwipeLinearLayout.OnLayoutCloseListener() {
            @Override
            public void onClosing(float delta) {
            }

            @Override
            public void onClosed() {
                closed[0]++;
            }
        });
        activity.setContentView(layout);
        shadowOf(Looper.getMainLooper()).idle();
        int height = layout.getHeight();

        // A fast swipe upward, 40 px a move, 10 ms apart.
        long down = SystemClock.uptimeMillis();
        // Down at y 300, four moves of 40 px up to y 140, and up 50 ms after down: 160 px in 50
        // ms.
        layout.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 300, 0));
        for (int i = 1; i <= 4; i++) {
            layout.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, MotionEvent.ACTION_MOVE, 100, 300 - 40 * i, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 100, 140, 0));
        // The main thread is busy for 100 ms before the next frame, so the scroller has ended
        // before the animator's frames start.
        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The layout ends moved up by its full height, and the close listener ran once only.
        assertEquals(-height, layout.getTranslationY(), 0f);
        assertEquals(1, closed[0]);
    }

    /**
     * Presses at the view's vertical middle, moves once to toX and lifts there, 10 ms per step.
     */
    private void drag(View view, float fromX, float toX) {
        long down = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_MOVE, toX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_UP, toX, y, 0));
    }

    /**
     * Waits up to 10 s of real time until the server has counted the requests and no AsyncTask
     * pool thread is still busy, so the response has been handled too; on timeout it returns
     * quietly.
     */
    private void awaitRequests(int count) throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end
                && (mServer.getRequestCount() < count || pool.getActiveCount() > 0)) {
            Thread.sleep(20);
        }
    }
}
