/*
 * Checks where the player's album art comes from, by starting the app through Device with a local
 * image search server and a Wi-Fi or mobile network set on the ConnectivityManager shadow. Each
 * test launches, then polls the AlbumArtFragment with waitForArt until the bitmap has the expected
 * width and height. It then checks the server's search count or the cache directory. Launch resets
 * the app's singletons, so a later launch in the same test sees only what reached the disk.
 */
package com.jallevia.app.x;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.jallevia.app.x.loader.image.AlbumArtLoader;
import com.jallevia.app.x.screen.PlayerActivity;
import com.jallevia.app.x.screen.main.fragment.body.BasePlayerBodyFragment;
import com.jallevia.app.x.screen.main.fragment.body.basic.AlbumArtFragment;
import com.jallevia.app.x.screen.setting.SettingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;

import server.ImageSearchServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Album art in the player: embedded art, the caches, the web image search, clearing the cache. */
@RunWith(RobolectricTestRunner.class)
public class AlbumArtTest {
    /**
     * Made new in setUp and stopped in tearDown, so search counts never carry over between tests.
     */
    private ImageSearchServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = new ImageSearchServer();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void embeddedArtIsShownAndNothingIsSearchedOffWifi() throws Exception {
        // Index 1 of Device.SAMPLES is river_road.mp3; setWifi is never called here, so the search
        // count must stay at zero.
        Device.embedArt(Device.putSamples().get(1), 40, 30);

        PlayerActivity player = Device.launch();
        assertEquals("40x30", waitForArt(player, "40x30"));
        assertEquals(0, mServer.getSearchCount());
    }

    @Test
    public void artFoundOnWifiIsDownloadedCachedAndShown() throws Exception {
        Device.putSamples();
        setWifi(true);
        // The first start reads the songs' tags in the background (launch waits for them), and a
        // page searched before then asks by file name; the next start searches by album.
        Device.launch();
        PlayerActivity player = Device.launch();
        // River Road, of the album First Songs: the stand-in's first_songs.png, 24x20
        assertEquals("24x20", waitForArt(player, "24x20"));
        File[] cached = new File(AlbumArtLoader.getInstance().findCachePath()).listFiles();
        assertNotNull(cached);
        assertEquals(true, cached.length > 0);

        // the next start, off Wi-Fi, shows it from the disk cache
        setWifi(false);
        // Launch runs newProcess, which replaces the AlbumArtLoader singleton, so this 24x20 can
        // only come from files in the cache path.
        player = Device.launch();
        assertEquals("24x20", waitForArt(player, "24x20"));

        // cleared from the album-art settings
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, new Intent(player, SettingActivity.class)
                .putExtra("com.jallevia.app.x.screen.setting.type", 10)).setup().get();
        SongInfoTest.idle(1000);
        settings.findViewById(R.id.tv_clear_album_art_cache).performClick();
        SongInfoTest.idle(500);
        // The clear asks for confirmation; only after the positive button is clicked must the
        // directory be empty.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SongInfoTest.idle(500);
        assertEquals(0, new File(AlbumArtLoader.getInstance().findCachePath()).listFiles().length);
    }

    /**
     * Polls at most 200 times, each running 100 ms of main-looper time and sleeping 20 ms for
     * background loads. It returns the last size seen, or null, so the caller's assertEquals shows
     * what was there.
     */
    private static String waitForArt(PlayerActivity player, String size) throws InterruptedException {
        AlbumArtFragment body = (AlbumArtFragment) player.getSupportFragmentManager().findFragmentByTag(BasePlayerBodyFragment.TAG);
        String shown = null;
        for (int i = 0; i < 200 && !size.equals(shown); i++) {
            SongInfoTest.idle(100);
            Thread.sleep(20);
            Bitmap art = body.getCurrentAlbumArtBitmap();
            // A bitmap 24 pixels wide and 20 high reads as "24x20".
            shown = art == null ? null : art.getWidth() + "x" + art.getHeight();
        }
        return shown;
    }

    /**
     * Replaces the active network with a connected one of Wi-Fi or mobile type.
     */
    private static void setWifi(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                on ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }
}
