/*
 * Robolectric tests of colour themes, theme modules, quick settings and the pro upgrade, all
 * reached from the player screen. Under Robolectric a started activity is only recorded, not
 * launched. follow builds the activity of the recorded intent, and the lifecycle callback from
 * start records every activity created, so last can fetch the player the app recreates after a
 * change. idle alternates waiting for Device.TASKS to reach zero with two seconds of looper time.
 * PaidStore is bound as the store's billing service in the test that needs a purchase; the other
 * tests run with no billing service bound. find searches fragments depth-first through child
 * managers, so fragments inside dialogs are found from their activity.
 */
package com.jallevia.app.x;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.jallevia.app.x.dialog.ColorChooserDialog;
import com.jallevia.app.x.dialog.InfoDialog;
import com.jallevia.app.x.dialog.QuickSettingDialog;
import com.jallevia.app.x.dialog.ThemeChooserDialog;
import com.jallevia.app.x.dialog.UpgradeDialog;
import com.jallevia.app.x.screen.PlayerActivity;
import com.jallevia.app.x.screen.eq.EQActivity;
import com.jallevia.app.x.screen.main.fragment.body.basic.AlbumArtFragment;
import com.jallevia.app.x.screen.main.fragment.body.style.StyleArtFragment;
import com.jallevia.app.x.screen.main.fragment.body.young.YoungBodyFragment;
import com.jallevia.app.x.screen.main.fragment.control.DefaultPlayerControlFragment;
import com.jallevia.app.x.screen.setting.SettingActivity;
import com.jallevia.app.x.theme.XTheme;
import com.jallevia.app.x.theme.XThemeManager;
import com.jallevia.app.x.theme.module.XThemeModule;
import com.jallevia.app.x.theme.module.classical.ThemeDefaultQuickSettingFragment;
import com.jallevia.app.x.view.MainBackgroundImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Colour themes, theme modules, quick settings and the pro upgrade, from the player's screen. */
@RunWith(RobolectricTestRunner.class)
public class ThemeTest {
    /**
     * Every activity created after start() registered its callback, in creation order. JUnit makes
     * a new test instance per test, so the list never carries over between tests.
     */
    private final List<Activity> mCreated = new ArrayList<>();

    @Test
    public void colourThemeRecoloursTheScreensAndStaysAfterRestart() throws Exception {
        Device.putSamples();
        PlayerActivity player = start();
        // Before any theme change, the player's action button already has an icon.
        assertNotNull(((ImageView) player.findViewById(R.id.ib_action)).getDrawable());
        Activity main = openFromQuickSettings(player, R.id.ib_setting);
        Activity themePage = follow(click(main, R.id.tv_open_theme));
        click(themePage, R.id.layout_change_color);
        ColorChooserDialog colours = find(themePage, ColorChooserDialog.class);
        RecyclerView grid = (RecyclerView) colours.findViewById(R.id.recycler_view);
        // Waits until the grid has laid out all six circles; the adapter must also report exactly
        // six themes.
        Device.idleUntil(() -> grid.getAdapter() != null && grid.getChildCount() == 6);
        assertEquals(6, grid.getAdapter().getItemCount());
        XTheme[] themes = XThemeManager.getInstance().loadBuiltInThemes(player);
        // Picks the sixth circle; the test takes themes[5] from loadBuiltInThemes as the theme in
        // that grid position.
        grid.getChildAt(5).findViewById(R.id.view_big_circle).performClick();
        idle();

        XTheme violet = themes[5];
        assertEquals(violet.getId(), XThemeManager.getInstance().getTheme().getId());
        // The theme page recolours in place: its title text and its header background take the new
        // theme's colours.
        TextView title = (TextView) themePage.findViewById(R.id.tv_title);
        assertEquals(violet.getPrimaryTextColor(), title.getCurrentTextColor());
        View header = themePage.findViewById(R.id.layout_header);
        assertEquals(violet.getDialogTitleColor(), ((ColorDrawable) header.getBackground()).getColor());
        // The app creates a new player after the change, so the newest PlayerActivity in mCreated
        // is checked instead of the old instance.
        PlayerActivity recreated = last(PlayerActivity.class);
        ImageView fab = recreated.findViewById(R.id.fab_action_main);
        assertEquals(violet.getAccentColor(), fab.getBackgroundTintList().getDefaultColor());
        // The word of the library button shows its accent through an icon of the icon colour, and
        // the player's action button, with no filled background, shows the screen behind it.
        assertEquals(violet.getPrimaryIconColor(), fab.getImageTintList().getDefaultColor());
        assertEquals(0, ((RippleDrawable) recreated.findViewById(R.id.ib_action).getBackground()).getNumberOfLayers());
        // Every built-in theme must keep its icon colour at a contrast ratio of at least 3 against
        // both its accent and its background colour, as ColorUtils.calculateContrast computes it.
        for (XTheme theme : themes) {
            assertTrue("theme " + theme.getId(), ColorUtils.calculateContrast(theme.getPrimaryIconColor(), theme.getAccentColor()) >= 3
                    && ColorUtils.calculateContrast(theme.getPrimaryIconColor(), theme.getBackgroundColor()) >= 3);
        }
        // ShadowLog keeps Log output by tag; the analytics tag's log must mention both a select
        // event and theme_color.
        String events = ShadowLog.getLogsForTag("FirebaseAnalytics").toString();
        assertTrue(events, events.contains("event select") && events.contains("theme_color"));

        // A fresh launch must read the chosen theme back, so the choice persists beyond the
        // running activities.
        PlayerActivity again = Device.launch();
        assertEquals(violet.getId(), XThemeManager.getInstance().getTheme().getId());
        assertEquals(violet.getAccentColor(), again.findViewById(R.id.fab_action_main)
                .getBackgroundTintList().getDefaultColor());
    }

    @Test
    public void themeModulesWithoutProKeepDefaultAndOfferTheUpgrade() throws Exception {
        Device.putSamples();
        PlayerActivity player = start();
        // The quick settings theme entry starts SettingActivity directly.
        Activity themePage = openFromQuickSettings(player, R.id.tv_theme);
        assertEquals(SettingActivity.class, themePage.getClass());
        UpgradeDialog upgrade = null;
        // Tries both pro modules; before the second pick, the first upgrade dialog is dismissed so
        // find returns the new one. After each pick, the module stays the default.
        for (int module : new int[]{XThemeModule.THEME_MODULE_STYLE, XThemeModule.THEME_MODULE_YOUNG}) {
            if (upgrade != null) {
                upgrade.dismissAllowingStateLoss();
            }
            pickModule(themePage, module);
            upgrade = find(themePage, UpgradeDialog.class);
            assertEquals(XThemeModule.THEME_MODULE_DEFAULT, XThemeManager.getInstance().getThemeModule().getId());
        }
        // No billing service is bound in this test, so the upgrade button must not start a
        // purchase through an IntentSender.
        upgrade.findViewById(R.id.tv_upgrade).performClick();
        idle();
        assertNull("the unpaid store offers no purchase", shadowOf(themePage).getLastIntentSenderRequest());
        // Rechecking the purchase keeps the upgrade dialog open and shows an InfoDialog with the
        // verification-failed message.
        upgrade.findViewById(R.id.tv_recheck).performClick();
        idle();
        assertTrue(upgrade.isAdded());
        InfoDialog info = find(themePage, InfoDialog.class);
        assertEquals(themePage.getString(R.string.msg_verify_purchased_failed),
                ((TextView) info.findViewById(R.id.tv_content)).getText().toString());
        upgrade.dismissAllowingStateLoss();
        // The default module needs no purchase, so picking it makes the app start a new player
        // with the default body and control fragments.
        pickModule(themePage, XThemeModule.THEME_MODULE_DEFAULT);
        PlayerActivity shown = last(PlayerActivity.class);
        assertNotSame(player, shown);
        assertNotNull(find(shown, AlbumArtFragment.class));
        assertNotNull(find(shown, DefaultPlayerControlFragment.class));
    }

    @Test
    public void leavingTheThemePageWhileAModuleLoadsKeepsTheAppRunning() throws Exception {
        Device.putSamples();
        PlayerActivity player = start();
        // The page is built by hand from the started intent so the test holds its controller and
        // can end its lifecycle at will.
        openQuickSettings(player).findViewById(R.id.tv_theme).performClick();
        idle();
        ActivityController<?> page = Robolectric.buildActivity(SettingActivity.class,
                shadowOf(player).getNextStartedActivity()).setup();
        idle();
        // The module is clicked and the page is destroyed with no idle in between, so whatever the
        // click started runs only after destruction. The test passes if that later work throws
        // nothing and the module stays the default.
        modulePreview(page.get(), XThemeModule.THEME_MODULE_DEFAULT).performClick();
        page.pause().stop().destroy();
        idle();
        assertEquals(XThemeModule.THEME_MODULE_DEFAULT, XThemeManager.getInstance().getThemeModule().getId());
    }

    @Test
    public void quickSettingsToggleTheModuleAndOpenTheEqualizer() throws Exception {
        Device.putSamples();
        PlayerActivity player = start();
        QuickSettingDialog dialog = openQuickSettings(player);
        // find searches the player's fragments and their child managers, which is how this
        // fragment of the dialog is reached.
        ThemeDefaultQuickSettingFragment toggles = find(player, ThemeDefaultQuickSettingFragment.class);
        TextView title = (TextView) toggles.getView().findViewById(R.id.tv_qs_click_song_title);
        // After the three toggles and one idle, the blur edge is fully transparent, the art is
        // drawn CENTER_INSIDE, and the song-title entry's text names opening now playing.
        toggles.getView().findViewById(R.id.tv_qs_show_album_art).performClick();
        toggles.getView().findViewById(R.id.tv_qs_blur_edge_art).performClick();
        title.performClick();
        idle();
        assertEquals(0f, player.findViewById(R.id.view_blur_edge).getAlpha(), 0f);
        ImageView art = (ImageView) player.findViewById(R.id.iv_album_art);
        assertEquals(ImageView.ScaleType.CENTER_INSIDE, art.getScaleType());
        assertTrue(title.getText().toString().contains(player.getString(R.string.open_now_playing)));

        // Without pro, the speed and pitch page offers 0.5 to 1.5.
        dialog.findViewById(R.id.tv_speed_pitch).performClick();
        idle();
        assertSpeedRange(dialog, "0.5", "1.5");
        // The first back press leaves the speed page and the second closes the dialog, so a fresh
        // dialog can be opened for the equalizer entry.
        dialog.onBackPressed();
        idle();
        dialog.onBackPressed();
        idle();
        openQuickSettings(player).findViewById(R.id.tv_eq).performClick();
        idle();
        assertEquals(EQActivity.class, follow(player).getClass());
    }

    @Test
    public void paidStoreOpensStyleYoungAndTheWiderSpeedRange() throws Exception {
        // Robolectric binds any bindService call for this intent to the PaidStore binder, so the
        // app's billing checks in this test see a purchase.
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), new PaidStore());
        Device.putSamples();
        PlayerActivity player = start();
        Activity themePage = openFromQuickSettings(player, R.id.tv_theme);
        pickModule(themePage, XThemeModule.THEME_MODULE_STYLE);
        // Rechecking with the paid store shows the verified message in an InfoDialog.
        find(themePage, UpgradeDialog.class).findViewById(R.id.tv_recheck).performClick();
        idle();

        assertEquals(themePage.getString(R.string.msg_verify_purchased),
                ((TextView) find(themePage, InfoDialog.class).findViewById(R.id.tv_content)).getText().toString());
        // With the purchase verified, the same pick now switches to the style module, and the
        // recreated player shows StyleArtFragment.
        pickModule(themePage, XThemeModule.THEME_MODULE_STYLE);
        player = last(PlayerActivity.class);
        assertNotNull(find(player, StyleArtFragment.class));
        QuickSettingDialog dialog = openQuickSettings(player);
        // Turning on the accent colour toggle and closing the dialog must leave the main
        // background's last colour equal to the theme's accent.
        dialog.findViewById(R.id.tv_qs_use_accent_color_style).performClick();
        dialog.onBackPressed();
        idle();
        XTheme theme = XThemeManager.getInstance().getTheme();
        assertEquals(theme.getAccentColor(), ((MainBackgroundImageView) player.findViewById(R.id.iv_main_bg)).getLastColor());

        pickModule(themePage, XThemeModule.THEME_MODULE_YOUNG);
        player = last(PlayerActivity.class);
        assertNotNull(find(player, YoungBodyFragment.class));
        dialog = openQuickSettings(player);
        dialog.findViewById(R.id.tv_speed_pitch).performClick();
        idle();
        // With pro, the young module's speed page offers the wider 0.1 to 3.0 range.
        assertSpeedRange(dialog, "0.1", "3.0");
    }

    /** The billing service of a store in which the pro upgrade was bought. */
    static class PaidStore extends IInAppBillingService.Stub {
        /**
         * Returns success (response code 0) with one owned item in the purchase list.
         */
        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", 0);
            bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(Arrays.asList("pro_version")));
            return bundle;
        }

        /**
         * Answers every buy request with response code 7, the billing API's code for an item
         * already owned, so no purchase flow starts.
         */
        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", 7);
            return bundle;
        }
    }

    /**
     * Compares the speed page's minimum and maximum labels as text.
     */
    private static void assertSpeedRange(QuickSettingDialog dialog, String min, String max) {
        assertEquals(min, ((TextView) dialog.findViewById(R.id.tv_min)).getText().toString());
        assertEquals(max, ((TextView) dialog.findViewById(R.id.tv_max)).getText().toString());
    }

    /** Settings > Theme > Change theme, and a tap on the preview of the module. */
    private static void pickModule(Activity themePage, int id) throws Exception {
        modulePreview(themePage, id).performClick();
        idle();
    }

    /** Settings > Theme > Change theme: the preview of the module. */
    private static View modulePreview(Activity themePage, int id) throws Exception {
        // Opens the chooser; moving to the last page makes the pager create the pages up to it, so
        // the loop can find each module page among the chooser's child fragments.
        click(themePage, R.id.layout_change_theme);
        ThemeChooserDialog chooser = find(themePage, ThemeChooserDialog.class);
        ViewPager pager = (ViewPager) chooser.findViewById(R.id.pager);
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        idle();
        for (Fragment page : chooser.getChildFragmentManager().getFragments()) {
            // Each page keeps its module as a parcelable argument under the "module_id" key; its
            // view_foreground view is clicked to pick it.
            XThemeModule module = page.getArguments().getParcelable("module_id");
            if (module.getId() == id) {
                return page.getView().findViewById(R.id.view_foreground);
            }
        }
        // Reached when no page holds the asked module, so the test fails with its id.
        throw new AssertionError("no module " + id);
    }

    /**
     * Registers the recording callback before launching, so the first player is recorded too; each
     * call adds another callback, and each test calls it once.
     */
    private PlayerActivity start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) { mCreated.add(a); }
            public void onActivityStarted(Activity a) { }
            public void onActivityResumed(Activity a) { }
            public void onActivityPaused(Activity a) { }
            public void onActivityStopped(Activity a) { }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            public void onActivityDestroyed(Activity a) { }
        });
        return Device.launch();
    }

    /** Opens the quick settings with the player's button and taps an entry of it. */
    private static Activity openFromQuickSettings(PlayerActivity player, int entry) throws Exception {
        openQuickSettings(player).findViewById(entry).performClick();
        idle();
        return follow(player);
    }

    private static QuickSettingDialog openQuickSettings(PlayerActivity player) throws Exception {
        click(player, R.id.ib_open_quick_setting);
        return find(player, QuickSettingDialog.class);
    }

    /**
     * Fails with the view id and activity when the view is absent, and returns the same activity
     * so a call can be passed on to follow.
     */
    private static Activity click(Activity activity, int id) throws Exception {
        View view = activity.findViewById(id);
        assertNotNull("no view " + id + " on " + activity, view);
        view.performClick();
        idle();
        return activity;
    }

    /** Runs the main looper through animations and the background tasks that it starts. */
    private static void idle() throws Exception {
        // Three rounds, each waiting for Device.TASKS to reach zero and then running two seconds
        // of looper time, catch tasks that start animations, or animations that start tasks, after
        // an earlier round.
        for (int round = 0; round < 3; round++) {
            Device.idleUntil(() -> Device.TASKS.get() == 0);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
    }

    /** Starts the activity that the given one asked for, as Android does. */
    private static Activity follow(Activity from) throws Exception {
        // Takes the next recorded intent, loads its component's class, and runs it through create,
        // start and resume with setup. The intent must name an explicit component.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from, intent);
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity next = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return next;
    }

    /**
     * Searches from the newest entry back, so a recreated activity wins over the instance it
     * replaced; returns null when none matches.
     */
    private <T extends Activity> T last(Class<T> type) {
        for (int i = mCreated.size() - 1; i >= 0; i--) {
            if (type.isInstance(mCreated.get(i))) {
                return type.cast(mCreated.get(i));
            }
        }
        return null;
    }

    private static <T extends Fragment> T find(Activity activity, Class<T> type) {
        T found = find(((FragmentActivity) activity).getSupportFragmentManager(), type);
        assertNotNull("no " + type.getSimpleName() + " on " + activity, found);
        return found;
    }

    /**
     * Depth-first: a fragment of the type is returned before its own children are searched. Only
     * added fragments have their child managers searched.
     */
    private static <T extends Fragment> T find(FragmentManager fm, Class<T> type) {
        for (Fragment fragment : fm.getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
            T found = fragment.isAdded() ? find(fragment.getChildFragmentManager(), type) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
