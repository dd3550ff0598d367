/*
 * Shows the playing queue's album art as a swipeable pager, with one ImageFragment page per song,
 * and keeps it in step with the player. The pager is built over a copy of the song list. It is
 * rebuilt when the queue changes or is reset, or when a song's local art changes. Player callbacks
 * move it to the current index. A swipe that begins with a user touch and comes to rest plays the
 * song on the landing page. The adapter tracks which page fragments exist, so bitmap requests and
 * quick-setting changes reach live pages.
 */
package com.jallevia.app.x.screen.main.fragment.body.basic;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.jallevia.app.x.R;
import com.jallevia.app.x.base.BaseFragment;
import com.jallevia.app.x.item.song.Song;
import com.jallevia.app.x.loader.image.AlbumArtLoader;
import com.jallevia.app.x.manager.SongManager;
import com.jallevia.app.x.screen.main.fragment.body.BasePlayerBodyFragment;
import com.jallevia.app.x.setting.module.DefaultModuleSetting;
import com.jallevia.app.x.setting.module.ModuleSetting;
import com.jallevia.app.x.theme.XTheme;
import com.jallevia.app.x.theme.XThemeManager;
import com.jallevia.app.x.theme.module.QuickSettingFragment;
import com.jallevia.app.x.theme.module.XThemeModule;

import java.util.List;

public class AlbumArtFragment extends BasePlayerBodyFragment {
  private List<Song> mSongs;
  private ViewPager mPager;
  /**
   * Edge overlay whose alpha is animated between 0 and 1 to show or hide the blurred edge.
   */
  private View mViewBlur;
  private MyAdapter mAdapter;
  /**
   * Set by a finger-down on the pager and cleared by a cancel, by the next idle state, or before
   * any player-driven page change; it is what marks a page change as the user's.
   */
  private boolean mTouchFromUser;

  @Override
  protected int getLayoutId() {
    return R.layout.fragment_body_default_art;
  }

  @Override
  protected void initViews() {
    mViewBlur = findViewById(R.id.view_blur_edge);
    mPager = (ViewPager) findViewById(R.id.pager);
    // Holds a copy of the song list; resetUpPager takes a fresh copy when the queue changes.
    mSongs = SongManager.getInstance().copyItems();
    mAdapter = new MyAdapter(getChildFragmentManager(), mSongs);
    mPager.setAdapter(mAdapter);
  }

  @Override
  protected void setupViews() {
    mPager.setOnTouchListener(new View.OnTouchListener() {
      // Only down and cancel are looked at to track the flag; every other event returns false and
      // is left to the pager.
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
          case MotionEvent.ACTION_DOWN:
            mTouchFromUser = true;
            return true;
          case MotionEvent.ACTION_CANCEL:
            mTouchFromUser = false;
        }

        return false;
      }
    });

    mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

      }

      @Override
      public void onPageSelected(int position) {

      }

      @Override
      public void onPageScrollStateChanged(int state) {
        // Only the idle state is handled, when the pager has come to rest and getCurrentItem is
        // the final page of the swipe or jump.
        switch (state) {
          case ViewPager.SCROLL_STATE_IDLE: {
            Log.e(TAG, "onPageScrollStateChanged: play -> " + mTouchFromUser);
            // The flag is cleared once it is used, and before each setCurrentItem from player
            // callbacks (a tap sets it with no idle state to follow), so pages moved by the player
            // do not start playback again.
            if (mTouchFromUser) {
              play(mPager.getCurrentItem());
              mTouchFromUser = false;
            }

            // Notifies the page now shown whether the user or the player moved it; a position with
            // no instantiated fragment gives null and is skipped.
            ImageFragment fragment = mAdapter.getActiveFragment(mPager.getCurrentItem());
            if(fragment != null) {
              fragment.onSelected();
            }
          }
        }
      }
    });
  }

  /**
   * Paints the root view's background views with the theme's background color.
   */
  @Override
  protected void applyXTheme(XTheme theme) {
    super.applyXTheme(theme);
    if (theme != null) {
      XThemeManager.getInstance().applyThemeForBackgroundViews(theme.getBackgroundColor(), mRootView);
    }
  }

  /**
   * Runs after layout, so mViewBlur has a measured width for the gradient radius. For example, a
   * 370 px wide view gives 370 / 1.85 = 200 px. The radial gradient runs from the first color at
   * the centre to the theme background at that radius.
   */
  @Override
  protected void onLayoutReady() {
    super.onLayoutReady();
    XTheme theme = XThemeManager.getInstance().getTheme();
    if (theme != null) {
      int[] colors = new int[] {
          0x00000000, theme.getBackgroundColor()
      };
      GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.BL_TR, colors);
      gd.setGradientType(GradientDrawable.RADIAL_GRADIENT);
      float gradientRadius = mViewBlur.getWidth() / 1.85f;
      // mutate gives this drawable its own state before the radius is changed.
      gd.mutate();
      gd.setGradientRadius(gradientRadius);
      mViewBlur.setBackground(gd);

      DefaultModuleSetting defaultModuleSetting = (DefaultModuleSetting) XThemeManager.getInstance()
          .getThemeModule()
          .getModuleSetting();
      Log.e("kkk", "module setting: " + defaultModuleSetting);
      // Starts the overlay fading to the alpha that matches the saved blur-edge setting.
      playBlurEdge(defaultModuleSetting.isBlurEdgeArt());
    }
  }

  @Override
  public Bitmap getCurrentAlbumArtBitmap() {
    // Null when the current page has no instantiated fragment or its image is not a
    // BitmapDrawable.
    ImageFragment fragment = mAdapter.getActiveFragment(mPager.getCurrentItem());
    return fragment != null ? fragment.getImageBitmap() : null;
  }

  @Override
  public void onVolumeChanged(float volLeft, float volRight) {}

  @Override
  public void onStateChanged(int newState) {}

  @Override
  public void onSongPlaying(Song song, long position) {}

  @Override
  public void onSongPlayed(int index, Song song) {}

  @Override
  public void onSongPaused(Song song) {}

  @Override
  public void onSongPrepared(int index, Song song, int curDur) {
  }

  /**
   * Both the preparing and the ready callbacks move the pager, so the art follows the player
   * however the song was chosen.
   */
  @Override
  public void onSongPreparing(int index, Song song) {
    mTouchFromUser = false;
    mPager.setCurrentItem(index);
  }

  @Override
  public void onPlayerReady(int index, Song song, int curDur) {
    mTouchFromUser = false;
    mPager.setCurrentItem(index);
  }

  @Override
  public void onPlayerError() {

  }

  @Override
  public void onPlayerCompletion() {

  }

  @Override
  public void onNowPlayingChanged() {
    super.onNowPlayingChanged();
    resetUpPager();
  }

  @Override
  public void onNowPlayingReset() {
    super.onNowPlayingReset();
    resetUpPager();
  }

  /**
   * Builds a new adapter over a fresh copy of the queue instead of updating the old one, dropping
   * the old adapter and its active-fragment map. The pager is then placed at SongManager's current
   * index; index 3 of a 10-song queue shows the fourth art page.
   */
  private void resetUpPager() {
    mSongs = SongManager.getInstance().copyItems();
    mAdapter = new MyAdapter(getChildFragmentManager(), mSongs);
    mPager.setAdapter(mAdapter);
    mTouchFromUser = false;
    mPager.setCurrentItem(SongManager.getInstance().getCurrentSongIndex());
  }

  @Override
  public void onRepeatModeChanged(int repeatMode) {

  }

  @Override
  public void onShuffleModeChanged(int shuffleMode) {

  }

  /**
   * Cancels any running fade first, so a quick toggle animates from the current alpha toward the
   * new target. It is skipped when the fragment is not added, since getResources needs an attached
   * fragment.
   */
  private void playBlurEdge(boolean isOn) {
    if (isAdded()) {
      mViewBlur.animate().cancel();
      mViewBlur.animate()
          .alpha(isOn ? 1.0f : 0.0f)
          .setDuration(getResources().getInteger(R.integer.anim_short))
          .start();
    }
  }

  /**
   * Handles the show-art and blur-edge commands only when the theme module's setting is a
   * DefaultModuleSetting, returning true for them; any other command or setting type returns
   * false.
   */
  @Override
  public boolean onHandleQuickSettingCommand(int command) {
    ModuleSetting moduleSetting = XThemeManager.getInstance()
        .getThemeModule()
        .getModuleSetting();
    if (moduleSetting instanceof DefaultModuleSetting) {
      switch (command) {
        case QuickSettingFragment.QUICK_SETTING_DEF_SHOW_ART: {
          // Only pages that exist now are updated; pages created later read the show-art setting
          // themselves in onCreateView.
          SparseArray<ImageFragment> fragments = mAdapter.mActiveFragments;
          for (int i = 0; i < fragments.size(); i++) {
            int key = fragments.keyAt(i);
            ImageFragment fragment = fragments.get(key);
            if(fragment != null) {
              fragment.setArtVisibility(((DefaultModuleSetting) moduleSetting).isShowArt());
            }
          }
          return true;
        }
        case QuickSettingFragment.QUICK_SETTING_DEF_BLUR_EDGE_ART: {
          playBlurEdge(((DefaultModuleSetting) moduleSetting).isBlurEdgeArt());
          return true;
        }
      }
    }

    return false;
  }

  @Override
  public int getModuleId() {
    return XThemeModule.THEME_MODULE_DEFAULT;
  }

  /**
   * Rebuilds every page so each image is loaded again with the changed art.
   */
  @Override
  public void onLocalArtChanged(Song song) {
    resetUpPager();
  }

  /**
   * Creates an ImageFragment for each song position and keeps the fragments it has instantiated in
   * mActiveFragments, keyed by position, so the outer fragment can reach the live page for a
   * position. Destroyed pages are removed from the map.
   */
  static class MyAdapter extends FragmentStatePagerAdapter {
    private List<Song> mItems;
    private SparseArray<ImageFragment> mActiveFragments = new SparseArray<>();

    public MyAdapter(FragmentManager fm, List<Song> items) {
      super(fm);
      mItems = items;
    }

    @Override
    public Fragment getItem(int position) {
      ImageFragment fragment = new ImageFragment();
      Bundle extras = new Bundle();
      extras.putParcelable(ImageFragment.INTENT_DATA_SONG, mItems.get(position));
      fragment.setArguments(extras);
      return fragment;
    }

    @Override
    public int getCount() {
      // A null list gives zero pages.
      return mItems == null ? 0 : mItems.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      // super may return a fragment restored from saved state instead of calling getItem, so the
      // map is filled here to cover both cases.
      ImageFragment fragment = (ImageFragment) super.instantiateItem(container, position);
      mActiveFragments.put(position, fragment);
      return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      super.destroyItem(container, position, object);
      mActiveFragments.remove(position);
    }

    public ImageFragment getActiveFragment(int position) {
      return mActiveFragments.get(position);
    }
  }

  /**
   * One pager page: reads its song from the arguments MyAdapter set and shows that song's art, or
   * the default image when showing art is off.
   */
  public static class ImageFragment extends BaseFragment {
    public static final String INTENT_DATA_SONG = "com.jallevia.app.x.intent_album_art";
    private Song mSong;
    private ImageView mIvAlbumArt;
    private ImageView mIvAlbumArtBg;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      Bundle extras = getArguments();
      if (extras != null) {
        mSong = extras.getParcelable(INTENT_DATA_SONG);
      }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
      View rootView = inflater.inflate(R.layout.fragment_album_art_content, container, false);
      // Without a song, mIvAlbumArt stays null, which getImageBitmap treats as having no bitmap.
      if (mSong != null) {
        mIvAlbumArt = (ImageView) rootView.findViewById(R.id.iv_album_art);

        ModuleSetting moduleSetting = XThemeManager.getInstance()
            .getThemeModule()
            .getModuleSetting();
        if (moduleSetting instanceof DefaultModuleSetting) {
          setArtVisibility(((DefaultModuleSetting) moduleSetting).isShowArt());
        }
      }

      return rootView;
    }

    @Override
    public String getFragmentName() {
      return null;
    }

    @Override
    public void onSelected() {

    }

    public Bitmap getImageBitmap() {
      if(mIvAlbumArt != null) {
        Drawable drawable = mIvAlbumArt.getDrawable();
        if(drawable instanceof BitmapDrawable) {
          return  ((BitmapDrawable) drawable).getBitmap();
        }
      }

      return null;
    }

    /**
     * When visible, the art loads asynchronously with a fade and fills the view with CENTER_CROP,
     * with the default image shown while loading and on error. When hidden, the default image is
     * shown with CENTER_INSIDE, which only scales down.
     */
    public void setArtVisibility(boolean isVisible) {
      if (isVisible) {
        mIvAlbumArt.setScaleType(ImageView.ScaleType.CENTER_CROP);
        AlbumArtLoader.getInstance()
            .startFor(mIvAlbumArt)
            .setSong(mSong)
            .setAnimType(AlbumArtLoader.ANIM_FADE)
            .setErrorDrawableId(R.drawable.img_def_art)
            .setLoadingDrawableId(R.drawable.img_def_art)
            .ok();
      } else {
        mIvAlbumArt.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        mIvAlbumArt.setImageResource(R.drawable.img_def_art);
      }
    }

    /**
     * Fill clears all margins; otherwise the image gets the medium margin on three sides and twice
     * that on top, so a 16 px margin gives 16, 32, 16 and 16 for left, top, right and bottom.
     */
    public void setFillArt(boolean isFill) {
      FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mIvAlbumArt.getLayoutParams();
      int margin;
      if (!isFill) {
        margin = getResources().getDimensionPixelOffset(R.dimen.margin_medium);
        lp.leftMargin = margin;
        lp.topMargin = margin * 2;
        lp.rightMargin = margin;
        lp.bottomMargin = margin;
      } else {
        lp.leftMargin = 0;
        lp.topMargin = 0;
        lp.rightMargin = 0;
        lp.bottomMargin = 0;
      }
      mIvAlbumArt.setLayoutParams(lp);
    }
  }
}
