/*
 * Hosts the main player screen: three fragments fill the control, body and library containers, and
 * the library panel opens or closes by animating the heights of those containers. onCreate reuses
 * fragments the fragment manager restored under their tags, detaches restored control or body
 * fragments whose module id differs from the current theme module, builds any that are missing
 * from the theme's footer and header modules or from defaults, and replaces all three into their
 * containers. openLibrary, closeLibrary and the action button's shrink share the mLibraryAnim
 * flag, so none starts while another runs, and back presses are ignored while it is set. The
 * background is recoloured in a chain: requestUpdateBackground fades the third gradient colour in,
 * album art is then loaded into the background image, and the image's onImageSet callback fades
 * that colour back down.
 */
package com.jallevia.app.x.screen;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;

import com.jallevia.app.x.R;
import com.jallevia.app.x.base.player.BasePlayerActivity;
import com.jallevia.app.x.dialog.QuickSettingDialog;
import com.jallevia.app.x.item.song.Song;
import com.jallevia.app.x.loader.image.AlbumArtLoader;
import com.jallevia.app.x.manager.SongManager;
import com.jallevia.app.x.screen.main.fragment.body.BasePlayerBodyFragment;
import com.jallevia.app.x.screen.main.fragment.body.basic.AlbumArtFragment;
import com.jallevia.app.x.screen.main.fragment.control.BasePlayerControlFragment;
import com.jallevia.app.x.screen.main.fragment.control.DefaultPlayerControlFragment;
import com.jallevia.app.x.screen.main.fragment.library.LibraryFragment;
import com.jallevia.app.x.theme.XTheme;
import com.jallevia.app.x.theme.XThemeManager;
import com.jallevia.app.x.theme.module.IPlayerModule;
import com.jallevia.app.x.theme.module.XThemeModule;
import com.jallevia.app.x.view.MainBackgroundImageView;

public class PlayerActivity extends BasePlayerActivity implements MainBackgroundImageView.OnNewImageSetListener {
    /**
     * Lowest alpha, on the 0 to 255 scale, that the third gradient colour of the background view
     * settles at; both opacity animations run between it and fully opaque 255.
     */
    private static final int MIN_BG_ALPHA = 90;
    private View mRootView;
    private View mLibraryView;
    private View mBodyView;
    private View mControlView;
    private View mViewBg;
    private MainBackgroundImageView mIvBg;
    private FloatingActionButton mFABLibrary;
    private BasePlayerControlFragment mPlayerControlFragment;
    /**
     * Fragment shown in the body container; it is added under BasePlayerBodyFragment.TAG, which is
     * the tag onCreate looks up after recreation.
     */
    private BasePlayerControlFragment mPlayerBodyFragment;
    private LibraryFragment mLibraryFragment;
    /**
     * Set while a library open or close animation or the action button's shrink runs; openLibrary,
     * closeLibrary and onBackPressed check it, and the matching end callbacks clear it.
     */
    private boolean mLibraryAnim;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment manager can only hold earlier fragments after a recreation, so the tag
        // lookups let those instances be reused rather than rebuilt.
        if (savedInstanceState != null) {
            mPlayerControlFragment = (BasePlayerControlFragment)
                    getSupportFragmentManager().findFragmentByTag(BasePlayerControlFragment.TAG);

            mPlayerBodyFragment = (BasePlayerControlFragment)
                    getSupportFragmentManager().findFragmentByTag(BasePlayerBodyFragment.TAG);

            mLibraryFragment = (LibraryFragment)
                    getSupportFragmentManager().findFragmentByTag(LibraryFragment.TAG);
        }

        final XThemeModule module = XThemeManager.getInstance().getThemeModule();
        // Must run before the null checks below: a restored control or body fragment built for
        // another theme module is detached and nulled here, so the following steps build a fresh
        // one for the current module.
        checkModuleValid(module);

        if(mPlayerControlFragment == null) {
            mPlayerControlFragment = getPlayerControlFragment();
        }
        // The listener is set whether the fragment was restored or newly built, so both kinds
        // report back to this activity.
        mPlayerControlFragment.setPlayerControllableListener(this);

        if(mPlayerBodyFragment == null) {
            mPlayerBodyFragment = getPlayerBodyFragment();
        }
        mPlayerBodyFragment.setPlayerControllableListener(this);

        if(mLibraryFragment == null) {
            mLibraryFragment = getLibraryFragment();
        }
        mLibraryFragment.setPlayerControllableListener(this);

        // Replacing in all three containers also covers restored fragments already attached there;
        // each tag matches the lookup in the first block, so the next recreation finds the same
        // fragments.
        final FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        trans.replace(R.id.layout_player_control_container, mPlayerControlFragment, BasePlayerControlFragment.TAG);
        trans.replace(R.id.layout_player_body_container, mPlayerBodyFragment, BasePlayerBodyFragment.TAG);
        trans.replace(R.id.layout_library, mLibraryFragment, LibraryFragment.TAG);
        trans.commit();

        // With no songs in SongManager a pinned snackbar shows the empty-playlist message; the
        // screen still opens normally.
        if(SongManager.getInstance().getCount() < 1) {
            showPinnedSnackBar(getString(R.string.msg_playlist_empty));
        }
    }

    @Override
    public void onXThemeModuleChanged(XThemeModule module) {
        super.onXThemeModuleChanged(module);
        // Recreating re-enters onCreate, where checkModuleValid detaches any fragment whose module
        // id no longer matches the new module.
        recreate();
    }

    /**
     * A mismatch detaches the fragment with commitNow, so the detach has finished before
     * onCreate's own replace transaction, and nulling the field makes onCreate build a new one.
     * Only the control and body fragments are checked; the library fragment is not tied to a
     * module.
     */
    private void checkModuleValid(XThemeModule module) {
        if(mPlayerControlFragment != null && mPlayerControlFragment.getModuleId() != module.getId()) {
            getSupportFragmentManager().beginTransaction().detach(mPlayerControlFragment).commitNow();
            mPlayerControlFragment = null;
        }

        if(mPlayerBodyFragment != null && mPlayerBodyFragment.getModuleId() != module.getId()) {
            getSupportFragmentManager().beginTransaction().detach(mPlayerBodyFragment).commitNow();
            mPlayerBodyFragment = null;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    /**
     * Uses the theme's footer module itself as the fragment when it is a
     * BasePlayerControlFragment, so the very instance the theme module holds is added; any other
     * type, null included, falls back to DefaultPlayerControlFragment.
     */
    private BasePlayerControlFragment getPlayerControlFragment() {
        final IPlayerModule module = XThemeManager.getInstance()
                .getThemeModule()
                .getFooterModule();

        final BasePlayerControlFragment fragment;
        if(module instanceof BasePlayerControlFragment) {
            Log.e("xxx", "Loaded footer module: " + module);
            fragment = (BasePlayerControlFragment)module;
        } else {
            fragment = new DefaultPlayerControlFragment();
        }

        return fragment;
    }

    /**
     * Same choice as for the control fragment, drawing on the header module and falling back to
     * AlbumArtFragment.
     */
    private BasePlayerControlFragment getPlayerBodyFragment() {
        final IPlayerModule module = XThemeManager.getInstance()
                .getThemeModule()
                .getHeaderModule();

        final BasePlayerControlFragment fragment;
        if(module instanceof BasePlayerControlFragment) {
            Log.e("xxx", "Loaded header module: " + module);
            fragment = (BasePlayerControlFragment)module;
        } else {
            fragment = new AlbumArtFragment();
        }

        return fragment;
    }

    private LibraryFragment getLibraryFragment() {
        return new LibraryFragment();
    }

    /**
     * Views are looked up once and kept in fields; the open and close animations resize these
     * containers through their layout params.
     */
    @Override
    protected void initViews() {
        mRootView = findViewById(R.id.layout_root);
        mLibraryView = findViewById(R.id.layout_library);
        mBodyView = findViewById(R.id.layout_player_body_container);
        mControlView = findViewById(R.id.layout_player_control_container);
        mViewBg = findViewById(R.id.view_main_bg);
        mIvBg = (MainBackgroundImageView)findViewById(R.id.iv_main_bg);
        mFABLibrary = (FloatingActionButton) findViewById(R.id.fab_action_main);
    }

    @Override
    protected void setupViews() {
        // The action button may be missing from the layout, so the click listener is only attached
        // when it was found.
        if(mFABLibrary != null) {
            mFABLibrary.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    prepareOpenLibraryFromActionMain();
                }
            });
        }
    }

    @Override
    protected void applyXTheme(XTheme theme) {
        super.applyXTheme(theme);
        if(theme != null) {
            XThemeManager.getInstance().applyThemeForActiveIcons(mFABLibrary);
            XThemeManager.getInstance().applyThemeForAccentViews(mFABLibrary);
        }
    }

    @Override
    public void openLibrary(int type) {
        // Runs only when the library container has no height and no animation is active, so
        // repeated calls while the panel is open or moving do nothing.
        if(mLibraryView.getHeight() <= 0 && !mLibraryAnim) {
            mLibraryAnim = true;

            final int maxControlViewHeight = mControlView.getHeight();
            final int minControlViewHeight = getResources().getDimensionPixelSize(R.dimen.player_control_height_min);

            // The library grows over the body plus the height the control area gives up. Example:
            // body 1200 px, control 300 px and minimum control 100 px give a library of 1200 +
            // (300 - 100) = 1400 px.
            final int newLibraryHeight = mBodyView.getHeight() + (maxControlViewHeight - minControlViewHeight);

            // A 0 to 1 fraction is animated instead of pixels, so one value drives both heights
            // and the control fragment's onMinimizing progress.
            final ValueAnimator valueAnimator = ValueAnimator.ofFloat(0f, 1f);
            valueAnimator.setDuration(getResources().getInteger(R.integer.anim_normal));
            valueAnimator.setInterpolator(new DecelerateInterpolator(2.5f));
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (float)animation.getAnimatedValue();

                    mPlayerControlFragment.onMinimizing(value);

                    // Interpolates from max down to min: with the example sizes it is 300 px at
                    // value 0, (100 - 300) * 0.5 + 300 = 200 px at 0.5 and 100 px at 1.
                    mControlView.getLayoutParams().height =
                            (int)((minControlViewHeight - maxControlViewHeight) * value) + maxControlViewHeight;

                    // The library goes from 0 to its full target: 1400 px becomes 700 px at value
                    // 0.5.
                    mLibraryView.getLayoutParams().height = (int)(newLibraryHeight * value);
                    mLibraryView.requestLayout();
                }
            });

            valueAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    mLibraryFragment.onStartMaximizing();
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // Clearing the flag lets a later closeLibrary or back press act once the panel
                    // is fully open; the fragments then get their final-state callbacks.
                    mLibraryAnim = false;
                    mPlayerControlFragment.onMinimized();
                    mPlayerBodyFragment.onMinimized();
                    mLibraryFragment.onMaximized();
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });

            // Start callbacks reach all three fragments before start(), so they come before the
            // first onMinimizing update.
            mPlayerControlFragment.onStartMinimizing();
            mLibraryFragment.onStartMaximizing();
            mPlayerBodyFragment.onStartMinimizing();

            valueAnimator.start();
        }
    }

    @Override
    public void closeLibrary() {
        Log.e("xxx", "closeLibrary: " + mLibraryAnim);
        // Unlike openLibrary there is no height check, so this runs whenever no animation is
        // active; it shrinks from the library's present height and brings the control area back to
        // the player_control_height dimension, not to the height it had before opening.
        if(!mLibraryAnim) {
            mLibraryAnim = true;

            final int maxControlViewHeight = getResources().getDimensionPixelSize(R.dimen.player_control_height);
            final int minControlViewHeight = mControlView.getHeight();
            // Captured once so the shrink is linear in the fraction: a 1400 px library is 700 px
            // at value 0.5 and 0 at 1.
            final int currentLibraryHeight = mLibraryView.getHeight();

            final ValueAnimator valueAnimator = ValueAnimator.ofFloat(0f, 1f);
            valueAnimator.setDuration(getResources().getInteger(R.integer.anim_normal));
            valueAnimator.setInterpolator(new DecelerateInterpolator(2f));

            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (float) animation.getAnimatedValue();
                    mPlayerControlFragment.onMaximizing(value);

                    // Goes from the current minimized height up to the full one: 100 px to 300 px
                    // passes 200 px at value 0.5.
                    mControlView.getLayoutParams().height =
                            (int)((maxControlViewHeight - minControlViewHeight) * value) + minControlViewHeight;

                    mLibraryView.getLayoutParams().height = (int)(currentLibraryHeight * (1 - value));
                    mLibraryView.requestLayout();
                }
            });

            valueAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    mLibraryAnim = false;
                    mPlayerControlFragment.onMaximized();
                    mPlayerBodyFragment.onMaximized();
                    mLibraryFragment.onMinimized();

                    // The action button grows back only after the panel has closed, mirroring the
                    // shrink that comes before opening from it.
                    restoreActionMain();
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });

            mPlayerControlFragment.onStartMaximizing();
            mLibraryFragment.onStartMinimizing();
            mPlayerBodyFragment.onStartMaximizing();

            valueAnimator.start();
        }
    }

    @Override
    public void onBackPressed() {
        // Back is handled in order: when checkLinePopUp returns true nothing else happens;
        // otherwise it is ignored during an animation, then offered to the library, body and
        // control fragments in turn, and the first to return true stops the chain. An open library
        // is closed next, and only after all these does the activity take the default back action.
        if(!checkLinePopUp()) {
            if (mLibraryAnim) {
                Log.e("xxx", "onBackPressed: ignored due to anim");
            } else if (mLibraryFragment.onBackPressed()) {
                Log.e("xxx", "onBackPressed: ignored due to lib");
            } else if (mPlayerBodyFragment.onBackPressed()) {
                Log.e("xxx", "onBackPressed: ignored due to body");
            } else if (mPlayerControlFragment.onBackPressed()) {
                Log.e("xxx", "onBackPressed: ignored due to control");
            } else if (mLibraryView.getLayoutParams().height > 0) {
                Log.e("xxx", "onBackPressed: ignored due to close");
                closeLibrary();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSleepTimerTriggered() {
        super.onSleepTimerTriggered();
        // The trigger is forwarded only when getQuickSettingDialog returns a dialog.
        final QuickSettingDialog dialog = getQuickSettingDialog();
        if(dialog != null) {
            dialog.onSleepTimerTriggered();
        }
    }

    /**
     * Builds the three gradient colours: 0, the theme background colour and the last sweep colour
     * the background image holds. mutate keeps the colour changes on this view's own drawable
     * instead of shared drawable state. Nothing happens when no theme is loaded.
     */
    public void requestUpdateBackground(Song song, final int lastBgColor, boolean ignoreCache) {
        final GradientDrawable gradientDrawable = (GradientDrawable)mViewBg.getBackground();
        gradientDrawable.mutate();

        final XTheme theme = XThemeManager.getInstance().getTheme();
        if(theme != null) {
            final int[] oldColors = mIvBg.getSweepColors();
            //Keep the previous last sweep color, if there is one
            int lastSweepColor = 0;

            // Only a three-element array is read; any other length, or null, leaves the third
            // colour at 0.
            if(oldColors != null && oldColors.length == 3) {
                lastSweepColor = oldColors[2];
            }

            final int[] colors = new int[] {0, theme.getBackgroundColor(), lastSweepColor};
            playChangeBackgroundScene(colors, lastBgColor, song, ignoreCache);
        }
    }

    @Override
    public void onImageSet(Bitmap bm, int[] colors, int lastColor) {
        revealMainBackground(colors, lastColor);
    }

    /**
     * The image view gets the colours and last colour before any animation, and this activity as
     * its image listener, so onImageSet can start the fade-down. When the third colour already
     * equals bgColor the fade-in is skipped and art loading starts at once.
     */
    private void playChangeBackgroundScene(final int[] colors, final int bgColor, final Song song, final boolean ignoreCache) {
        mIvBg.setSweepColors(colors);
        mIvBg.setLastColor(bgColor);
        mIvBg.setOnNewImageSetListener(this);

        if(colors[2] != bgColor) {
            playOpacityBackground(colors, bgColor, song, ignoreCache);
        } else {
            startRevealingMainBackground(colors, bgColor, song, ignoreCache);
        }
    }

    /**
     * Fades the third colour in from alpha MIN_BG_ALPHA to 255 while keeping bgColor's RGB,
     * writing into the colors array in place, then requests the album art.
     */
    private void playOpacityBackground(final int[] colors, final int bgColor, final Song song, final boolean ignoreCache) {
        final GradientDrawable gradientDrawable = (GradientDrawable)mViewBg.getBackground();

        final ValueAnimator animator =
                ValueAnimator.ofInt(MIN_BG_ALPHA, 255);

        animator.setDuration(getResources().getInteger(R.integer.anim_normal));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                final int value = (int)valueAnimator.getAnimatedValue();
                // Replaces only the alpha byte: value 128 with bgColor 0xFF336699 gives (128 <<
                // 24) | 0x336699 = 0x80336699.
                colors[2] = (value << 24) | (bgColor & 0xffffff);

                gradientDrawable.setColors(colors);
                mViewBg.setBackground(gradientDrawable);
            }
        });

        animator.addListener(new Animator.AnimatorListener() {
            @Override public void onAnimationStart(Animator animator) { }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Art loading starts only after the fade-in ends, so the fade-down that follows
                // onImageSet begins from a fully opaque colour.
                startRevealingMainBackground(colors, bgColor, song, ignoreCache);
            }

            @Override public void onAnimationCancel(Animator animator) { }

            @Override
            public void onAnimationRepeat(Animator animator) { }
        });

        animator.start();
    }

    private void startRevealingMainBackground(int[] colors, int bgColor, Song song, boolean ignoreCache) {
        // With a null song no art is requested. Otherwise the loader targets the background image
        // view, with ignoreMemCache set from ignoreCache, and ok() starts the request.
        if(song != null) {
            final AlbumArtLoader.Builder artBuilder =
                    AlbumArtLoader.getInstance()
                            .startFor(mIvBg)
                            .ignoreMemCache(ignoreCache)
                            .setSong(song);

            artBuilder.ok();
        }
    }

    /**
     * Reverse of the fade-in: the third colour's alpha runs from 255 down to MIN_BG_ALPHA, so it
     * ends partly visible rather than transparent, using the colours and last colour passed to
     * onImageSet.
     */
    private void revealMainBackground(int[] colors, int bgColor) {
        final GradientDrawable gradientDrawable = (GradientDrawable)mViewBg.getBackground();

        final ValueAnimator animator =
                ValueAnimator.ofInt(255, MIN_BG_ALPHA);

        animator.setDuration(getResources().getInteger(R.integer.anim_normal));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                final int value = (int)valueAnimator.getAnimatedValue();
                colors[2] = (value << 24) | (bgColor & 0xffffff);

                gradientDrawable.setColors(colors);
                mViewBg.setBackground(gradientDrawable);
            }
        });
        animator.start();
    }

    /**
     * Both prepareOpenLibraryFromActionMain and restoreActionMain do nothing for the button while
     * it is not visible, so hiding it here also turns off its shrink and grow.
     */
    public void setUseActionMain(boolean yes) {
        if(yes) {
            mFABLibrary.setVisibility(View.VISIBLE);
        } else {
            mFABLibrary.setVisibility(View.GONE);
        }
    }

    /**
     * Hide the FABLibrary action button and then open the library.
     * Does nothing when the action button is not visible.
     */
    private void prepareOpenLibraryFromActionMain() {
        if(mFABLibrary.getVisibility() == View.VISIBLE) {
            // The flag is set before the shrink so back presses and other open or close calls
            // wait; it must be cleared in onAnimationEnd before openLibrary, which refuses to run
            // while it is set.
            mLibraryAnim = true;
            mFABLibrary.animate()
                    .scaleX(0f)
                    .scaleY(0f)
                    .setDuration(getResources().getInteger(R.integer.anim_short))
                    .setListener(new Animator.AnimatorListener() {
                        @Override public void onAnimationStart(Animator animator) { }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            mLibraryAnim = false;
                            openLibrary(0);
                            // Removing the listener keeps this callback from firing again on later
                            // animations of the same button, such as the grow in
                            // restoreActionMain.
                            mFABLibrary.animate().setListener(null);
                        }

                        @Override public void onAnimationCancel(Animator animator) { }
                        @Override public void onAnimationRepeat(Animator animator) { }
                    })
                    .start();
        }
    }

    private void restoreActionMain() {
        if(mFABLibrary.getVisibility() != View.VISIBLE) {
            Log.e("xxx", "restoreActionMain ignored. This theme does not use this view");
        } else {
            // Grows the button back to full scale with an overshoot; the null listener also drops
            // any leftover shrink listener.
            mFABLibrary.animate()
                    .scaleY(1f)
                    .scaleX(1f)
                    .setDuration(getResources().getInteger(R.integer.anim_short))
                    .setInterpolator(new OvershootInterpolator())
                    .setListener(null)
                    .start();
        }
    }
}
