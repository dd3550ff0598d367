/*
 * Base screen that shows one library item, with a header, a themed options popup and open and
 * close animations. The item comes from an intent parcelable. When the shared-element enter
 * transition ends, or straight away on a recreated instance, the header is filled, the FAB and
 * header animate in, and only then does the subclass's startLoadingData run. With the
 * default-animation flag set, the item is first re-read from SongDB on a background thread, after
 * which the same path runs. Back plays the reverse animation, fading the subclass's content first
 * if there is one, then sets mResultCode as the result. mSceneAnim keeps the open and close scenes
 * from overlapping and ignores back presses while either is playing.
 */
package com.jallevia.app.x.screen.library;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.transition.Transition;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jallevia.app.x.R;
import com.jallevia.app.x.base.player.BasePlayerActivity;
import com.jallevia.app.x.base.player.BasePlayerFragment;
import com.jallevia.app.x.base.player.action.ActionItem;
import com.jallevia.app.x.base.player.action.OnActionItemClickListener;
import com.jallevia.app.x.db.DBAccess;
import com.jallevia.app.x.db.SongDB;
import com.jallevia.app.x.helper.ViewHelper;
import com.jallevia.app.x.item.library.LibraryItem;
import com.jallevia.app.x.item.library.Playlist;
import com.jallevia.app.x.loader.image.AlbumArtLoader;
import com.jallevia.app.x.theme.XTheme;
import com.jallevia.app.x.theme.XThemeManager;
import com.jallevia.app.x.view.LinePopupWindow;
import com.jallevia.app.x.view.MyImageView;

import java.util.ArrayList;
import java.util.List;

public abstract class DetailActivity extends BasePlayerActivity {
    private View mRootView;
    /**
     * Set as soon as the database lookup starts, so a repeated onEnterAnimationComplete call does
     * not start a second lookup.
     */
    private boolean mResolvedMissingLibraryItem;
    /**
     * Passed to setResult when the close scene ends. It stays -100 unless setResultCode changes
     * it, for example after a now-playing change.
     */
    private int mResultCode = -100;
    private TextView mTvName;
    private MyImageView mIvThumb;
    private TextView mTvSongCount;
    private TextView mTvDuration;
    private FloatingActionButton mFABOptions;
    private View mHeaderView;
    private ImageView mIvSmallThumb;
    private ImageButton mIbBack;
    /**
     * True while the open or close animator set is running, and reset in that set's
     * onAnimationEnd.
     */
    private boolean mSceneAnim;
    /**
     * Filled by subclass loaders and shown by notifyDataLoaded.
     */
    protected int mFavoriteCount;
    protected TextView mTvFavSongCount;
    protected BasePlayerFragment mBasePlayerFragment;
    protected LibraryItem mLibraryItem;
    private View mHeaderRootView;
    protected TextView mTvDesc;
    /**
     * Read from the intent. When true, the item is re-resolved from the database after the
     * window's enter animation.
     */
    private boolean mUseDefaultAnimFlag;

    @Override
    protected boolean initActivity(Bundle savedInstanceState) {
        super.initActivity(savedInstanceState);
        mLibraryItem = getIntent().getParcelableExtra("com.jallevia.app.x.intent.data.library_item");

        if (mLibraryItem == null) {
            showLibraryError();
            return false;
        }

        mUseDefaultAnimFlag = getIntent().getBooleanExtra("com.jallevia.app.x.intent.data.extras_boolean", false);
        getWindow().getSharedElementEnterTransition().addListener(mEnterTransitionListener);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation, the header fill, the open scene and the data load start directly instead
        // of waiting for the transition listener.
        if(savedInstanceState!=null){
            onEnterAnimationEnd();
        }
    }

    @Override
    protected void applyXTheme(XTheme theme) {
        super.applyXTheme(theme);

        if (theme != null) {
            mRootView = getWindow().getDecorView().getRootView().findViewById(android.R.id.content);

            if (mRootView != null) {
                mRootView.setBackgroundColor(theme.getBackgroundColor());
            }

            XThemeManager.getInstance().applyThemeForTextViews(theme.getTextUsedWithPrimaryColor(),
                    mTvName);
            XThemeManager.getInstance().applyThemeForTextViews(theme.getSecondaryTextColor(), mTvDesc,
                    mTvDuration, mTvFavSongCount, mTvSongCount);
            XThemeManager.getInstance().applyThemeForTextViewDrawables(mTvDuration,
                    mTvFavSongCount, mTvSongCount);
            XThemeManager.getInstance().applyThemeForActiveIcons(mIbBack, mIvSmallThumb,
                    mFABOptions);
            XThemeManager.getInstance().applyThemeForAccentViews(mFABOptions);

            // Keeps only the RGB part; for example, 0xFF336699 becomes 0x336699, and each stop
            // below ORs its own alpha back in.
            int backgroundColor = 0xFFFFFF & theme.getBackgroundColor();
            // Three stops of the same colour, opaque, then alpha 0x69, then 0x28, laid from bottom
            // to top.
            int[] colors = new int[]{
                    0xFF000000 | backgroundColor,
                    0x69000000 | backgroundColor,
                    0x28000000 | backgroundColor};
            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);

            // Header keeps the background color with a partial alpha
            mHeaderView.setBackgroundColor(theme.getBackgroundColor() & 0xFFFFFF | 0xB9 << 24);
            // The header root takes the theme colour unchanged, behind the header's translucent
            // copy of it (alpha 0xB9).
            mHeaderRootView.setBackgroundColor(theme.getBackgroundColor());
        }
    }

    @Override
    protected void initVars() {

    }

    private void resolveMissingLibraryItem() {
        // The lookup runs on the thread pool. onPostExecute goes back to the main thread and
        // continues with onEnterAnimationEnd whether or not an item was found.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                LibraryItem resolvedItem = resolveMissingLibraryItemInfo();

                // A failed lookup keeps the item from the intent, so the header still has
                // something to show.
                if (resolvedItem != null) {
                    mLibraryItem = resolvedItem;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                onEnterAnimationEnd();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Looks up a full item by name for an artist, album or folder (an album also by source). A null
     * result leaves mLibraryItem unchanged.
     */
    protected LibraryItem resolveMissingLibraryItemInfo() {
        SongDB songDB = DBAccess.getInstance().getSongDB();

        // With no database, or for any type other than artist, album or folder, the lookup returns
        // null.
        if (songDB != null) {
            switch (mLibraryItem.getType()) {
                case LibraryItem.TYPE_ARTIST:
                    return songDB.getArtist(mLibraryItem.getName());

                case LibraryItem.TYPE_ALBUM:
                    return songDB.getAlbum(mLibraryItem.getName(), mLibraryItem.getSource());

                case LibraryItem.TYPE_FOLDER:
                    return songDB.getFolder(mLibraryItem.getName());
            }
        }
        return null;
    }

    @Override
    public void onEnterAnimationComplete() {
        super.onEnterAnimationComplete();

        if (mUseDefaultAnimFlag) {
            if (!mResolvedMissingLibraryItem) {
                resolveMissingLibraryItem();
                // Set right after starting the task, so later calls find it true even before the
                // task finishes.
                mResolvedMissingLibraryItem = true;
            }
        }
    }

    /**
     * Calls onEnterAnimationEnd once on transition end and then removes itself. A cancelled
     * transition does not call it.
     */
    private Transition.TransitionListener mEnterTransitionListener = new Transition.TransitionListener() {
        @Override
        public void onTransitionStart(Transition transition) {

        }

        @Override
        public void onTransitionEnd(Transition transition) {
            onEnterAnimationEnd();
            // Remove listener
            getWindow().getSharedElementEnterTransition().removeListener(this);
        }

        @Override
        public void onTransitionCancel(Transition transition) {}
        @Override
        public void onTransitionPause(Transition transition) {}
        @Override
        public void onTransitionResume(Transition transition) {}
    };

    private void showLibraryError() {
        Toast.makeText(getApplicationContext(), getString(R.string.msg_library_item_failed), Toast.LENGTH_SHORT).show();
    }

    protected BasePlayerFragment getFragment() {
        return null;
    }

    /**
     * Binds the shared header views. The small thumb's icon depends on the item type; artists and
     * any other type keep whatever image the layout gives.
     */
    @Override
    protected void initViews() {
        mIbBack = (ImageButton) findViewById(R.id.ib_back);
        mHeaderRootView = findViewById(R.id.layout_header_root);
        mHeaderView = findViewById(R.id.layout_header);
        mTvName = (TextView) findViewById(R.id.tv_name);
        mTvDesc = (TextView) findViewById(R.id.tv_desc);
        mTvSongCount = (TextView) findViewById(R.id.tv_song_count);
        mTvFavSongCount = (TextView) findViewById(R.id.tv_fav_song_count);
        mTvDuration = (TextView) findViewById(R.id.tv_total_duration);
        mFABOptions = (FloatingActionButton) findViewById(R.id.fab_action);
        mIvSmallThumb = (ImageView) findViewById(R.id.iv_library_item_thumb);
        mIvThumb = (MyImageView) findViewById(R.id.iv_thumb);

        if (mLibraryItem != null) {
            switch (mLibraryItem.getType()) {
                case LibraryItem.TYPE_ALBUM:
                    mIvSmallThumb.setImageResource(R.drawable.ic_album);
                    break;

                case LibraryItem.TYPE_FOLDER:
                    mIvSmallThumb.setImageResource(R.drawable.ic_folder);
                    break;

                case LibraryItem.TYPE_GENRE:
                    mIvSmallThumb.setImageResource(R.drawable.ic_genre);
                    break;

                case LibraryItem.TYPE_PLAYLIST:
                    mIvSmallThumb.setImageResource(R.drawable.ic_playlist);
                    break;
            }
        }
    }

    @Override
    protected void setupViews() {
        if (mIbBack != null) {
            mIbBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        if (mIvSmallThumb != null) {
            mIvSmallThumb.setOnClickListener(createOptionClickEvent());
        } else if (mFABOptions != null) {
            mFABOptions.setOnClickListener(createOptionClickEvent());
        }
    }

    /**
     * The popup window field is created on the first click and reused afterwards. Each click
     * resets its full-screen layout params and click listener, then shows it anchored to the
     * clicked view with a freshly built item list.
     */
    private View.OnClickListener createOptionClickEvent() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mLinePopupWindow == null) {
                    mLinePopupWindow = new LinePopupWindow(DetailActivity.this);
                }

                mLinePopupWindow.setLayoutParams(new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));

                mLinePopupWindow.setOnActionItemClickedListener(new OnActionItemClickListener() {
                    @Override
                    public void onActionItemClicked(int index, ActionItem actionItem) {
                        handleActionItemClick(actionItem);
                    }
                });
                mLinePopupWindow.show(v, buildActionItems());
            }
        };
    }

    /**
     * The ids here match the switch in handleActionItemClick. The -1 entry, with no icon and no
     * text, separates the play actions from the playlist actions. Merge (11) is added only for a
     * Playlist, so an album gets five entries and a playlist six. Returns null when there is no
     * item.
     */
    private List<ActionItem> buildActionItems() {
        if (mLibraryItem == null) {
            return null;
        }

        List<ActionItem> items = new ArrayList<>();
        // One accent-coloured circle, sized from menu_indicator_size, is shared by every entry.
        Drawable drawable = ViewHelper.createCircleDrawable(getResources().getDimensionPixelSize(R.dimen.menu_indicator_size),
                XThemeManager.getInstance().getTheme().getAccentColor());

        items.add(new ActionItem(1, drawable, getString(R.string.play)));
        items.add(new ActionItem(2, drawable, getString(R.string.play_next)));
        items.add(new ActionItem(3, drawable, getString(R.string.enqueue)));
        items.add(new ActionItem(-1, 0, ""));
        items.add(new ActionItem(10, drawable, getString(R.string.add_to_playlist)));

        if (mLibraryItem instanceof Playlist) {
            items.add(new ActionItem(11, drawable, getString(R.string.merge_to_playlist)));
        }
        return items;
    }

    /**
     * Subclasses return the view to fade out first when closing. Null skips that step.
     */
    public View getMainContentView() {
        return null;
    }

    /**
     * Fills the header, then starts the open scene, whose end starts data loading, and logs an
     * open event with the item's display type.
     */
    protected void onEnterAnimationEnd() {
        updateHeaderUI();
        playOpenScene();
        logOpenEvent("library_item", mLibraryItem.getDisplayType(this));
    }

    /**
     * Does nothing without an item. Art loading is posted so that it runs after mIvThumb has its
     * size. The request is for half of it, so a 1080x600 view asks for 540x300.
     */
    private void updateHeaderUI() {
        if (mLibraryItem != null) {
            mTvName.setText(mLibraryItem.getName());
            mTvDesc.setText(mLibraryItem.getSource());
            mTvSongCount.setText(String.valueOf(mLibraryItem.getCount()));
            mTvDuration.setText(mLibraryItem.getDisplayTotalDuration());

            mIvThumb.post(new Runnable() {
                @Override
                public void run() {
                    AlbumArtLoader.getInstance().startCombinedFor(mIvThumb)
                            .setLibraryItem(mLibraryItem)
                            .setArtChild(1)
                            .specificSize(mIvThumb.getWidth() / 2, mIvThumb.getHeight() / 2)
                            .ok();
                }
            });
        }
    }

    private void playOpenScene() {
        // A call made while a scene is playing is ignored, so a second trigger neither replays the
        // animation nor loads data twice.
        if (!mSceneAnim) {
            mSceneAnim = true;

            ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(mFABOptions, "scaleX", 0, 1f);
            ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(mFABOptions, "scaleY", 0, 1f);
            ObjectAnimator headerAnim = ObjectAnimator.ofFloat(mHeaderView, "alpha", 0, 1f);

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.setDuration(getResources().getInteger(R.integer.anim_short));
            animatorSet.setInterpolator(new DecelerateInterpolator());
            animatorSet.playTogether(scaleXAnim, scaleYAnim, headerAnim);
            animatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mSceneAnim = false;
                    // Data loading starts only when the open scene finishes, never on cancel.
                    startLoadingData();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

            animatorSet.start();
        }
    }

    private void playCloseScene() {
        // Runs onPreCloseScene first and then reverses the open scene. When there is a content
        // view, it first fades over 150 ms, and the header and FAB set is played after it in
        // sequence.
        if (!mSceneAnim) {
            mSceneAnim = true;

            onPreCloseScene();

            AnimatorSet mainAnim = null;
            ObjectAnimator contentViewAnim = null;

            View contentView = getMainContentView();
            if (contentView != null) {
                contentViewAnim = ObjectAnimator.ofFloat(contentView, "alpha", 1, 0);
                contentViewAnim.setDuration(150L);
            }

            ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(mFABOptions, "scaleX", 1, 0);
            ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(mFABOptions, "scaleY", 1, 0);
            ObjectAnimator headerAnim = ObjectAnimator.ofFloat(mHeaderView, "alpha", 1, 0);

            mainAnim = new AnimatorSet();
            mainAnim.setDuration(getResources().getInteger(R.integer.anim_short));
            mainAnim.setInterpolator(new DecelerateInterpolator());
            mainAnim.playTogether(scaleXAnim, scaleYAnim, headerAnim);

            // Fade out the content first, then the header and FAB
            if (contentViewAnim != null) {
                AnimatorSet contentAnim = new AnimatorSet();
                contentAnim.setDuration(getResources().getInteger(R.integer.anim_short));
                contentAnim.setInterpolator(new DecelerateInterpolator());
                contentAnim.playSequentially(contentViewAnim, mainAnim);
                mainAnim = contentAnim;
            }

            mainAnim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Goes straight to the normal back handling through super. Calling this
                    // class's onBackPressed here would start the close scene again.
                    mSceneAnim = false;
                    setResult(mResultCode);
                    DetailActivity.super.onBackPressed();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            mainAnim.start();
        }
    }

    @Override
    public void onBackPressed() {
        if (!mSceneAnim) {
            if (!checkLinePopUp()) {
                playCloseScene();
            }
        }
    }

    protected void onPreCloseScene() {
    }

    /**
     * Called at the end of the open scene. Subclasses load here and then call notifyDataLoaded.
     */
    protected void startLoadingData() {
    }

    /**
     * Shows mFavoriteCount and hides the view when the count is below 1; for example, 3 is shown
     * and visible, while 0 is hidden.
     */
    protected void notifyDataLoaded() {
        if (mTvFavSongCount != null) {
            mTvFavSongCount.setText(String.valueOf(mFavoriteCount));

            if (mFavoriteCount < 1) {
                mTvFavSongCount.setVisibility(View.GONE);
            } else {
                mTvFavSongCount.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Stored and given to setResult when the close scene finishes.
     */
    public void setResultCode(int code) {
        mResultCode = code;
    }

    @Override
    public void notifyNowPlayingChanged() {
        // Both now-playing notifications mark the result, so the launching screen receives
        // RSC_NOW_PLAYING_CHANGED when this one closes.
        setResultCode(RSC_NOW_PLAYING_CHANGED);
        super.notifyNowPlayingChanged();
    }

    @Override
    public void notifyNowPlayingReset() {
        setResultCode(RSC_NOW_PLAYING_CHANGED);
        super.notifyNowPlayingReset();
    }

    /**
     * Maps the popup ids from buildActionItems to the base player requests on the current item.
     * The -1 separator, unknown ids and a null item do nothing.
     */
    private void handleActionItemClick(ActionItem actionItem) {
        if (actionItem != null) {
            int id = actionItem.getId();

            switch (id) {
                case 1:
                    requestActionPlay(mLibraryItem);
                    break;

                case 2:
                    requestActionPlayNext(mLibraryItem);
                    break;

                case 3:
                    requestActionEnqueue(mLibraryItem);
                    break;

                case 10:
                    requestActionAddToPlaylist(mLibraryItem);
                    break;

                case 11:
                    requestActionMergeToPlaylist(mLibraryItem);
                    break;
            }
        }
    }
}
