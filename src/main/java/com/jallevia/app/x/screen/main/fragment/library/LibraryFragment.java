/*
 * Library panel: a ViewPager of list pages with a TabLayout header. The tab order is fixed in
 * initVars, and MyAdapter turns each tab id into a page fragment, which it tracks by position so
 * tab events can reach live pages. After the activity is created, a background task asks the song
 * manager for unresolved songs and queues them with the metadata resolver. The pager, tabs and
 * click handlers are wired in setupViews only once every pending song has been reported extracted,
 * once a queue attempt fails, or at once when nothing is pending. Of the player callbacks, only
 * onSongPlayed is forwarded to child pages, and maximizing rebinds every page before fading the
 * pager back in.
 */
package com.jallevia.app.x.screen.main.fragment.library;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageButton;

import com.jallevia.app.x.R;
import com.jallevia.app.x.base.player.BasePlayerFragment;
import com.jallevia.app.x.base.player.IPlayerListenable;
import com.jallevia.app.x.item.song.Song;
import com.jallevia.app.x.manager.SongManager;
import com.jallevia.app.x.screen.PlayerActivity;
import com.jallevia.app.x.screen.main.fragment.library.tab.LibraryItemDataFragment;
import com.jallevia.app.x.screen.main.fragment.library.tab.list.AllAlbumFragment;
import com.jallevia.app.x.screen.main.fragment.library.tab.list.AllArtistFragment;
import com.jallevia.app.x.screen.main.fragment.library.tab.list.AllFolderFragment;
import com.jallevia.app.x.screen.main.fragment.library.tab.list.AllGenreFragment;
import com.jallevia.app.x.screen.main.fragment.library.tab.list.AllSongFragment;
import com.jallevia.app.x.screen.main.fragment.library.tab.list.FavoriteSongsFragment;
import com.jallevia.app.x.screen.main.fragment.library.tab.list.MostPlayedFragment;
import com.jallevia.app.x.screen.main.fragment.library.tab.list.NowPlayingFragment;
import com.jallevia.app.x.screen.main.fragment.library.tab.list.PlaylistFragment;
import com.jallevia.app.x.screen.main.fragment.library.tab.list.RecentlyAddedFragment;
import com.jallevia.app.x.screen.main.fragment.library.tab.list.SearchSongFragment;
import com.jallevia.app.x.task.resolver.SongMetaDataResolver;
import com.jallevia.app.x.theme.XTheme;
import com.jallevia.app.x.theme.XThemeManager;
import com.jallevia.app.x.util.Util;

import java.util.ArrayList;
import java.util.List;

public class LibraryFragment extends BasePlayerFragment implements SongMetaDataResolver.OnSongMetaDataExtractedListener {
    public static final String TAG = LibraryFragment.class.getSimpleName();
    /**
     * These ids identify tabs and are matched in MyAdapter.getItem; they are not pager positions.
     * For example, TYPE_SEARCH (20) sits at position 0 because of the order in initVars.
     */
    public static final int TYPE_NOW_PLAYING = 0;
    public static final int TYPE_MOST_PLAYED = 1;
    public static final int TYPE_RECENTLY = 2;
    public static final int TYPE_PLAYLIST = 3;
    public static final int TYPE_SONG = 4;
    public static final int TYPE_FOLDER = 5;
    public static final int TYPE_ARTIST = 6;
    public static final int TYPE_ALBUM = 7;
    public static final int TYPE_GENRE = 8;
    public static final int TYPE_FAVORITE = 9;

    public static final int TYPE_SEARCH = 20;

    /**
     * These are the result codes of the background check in checkSongFullyResolved.
     */
    private static final int CODE_OK = 1;
    private static final int CODE_NEED_RESOLVE = 2;


    private ViewPager mPager;
    private MyAdapter mAdapter;
    private List<TabItem> mTabItems;
    private int mSortType;
    private TabLayout mTabLayout;
    private View mLayoutHeader;
    private ImageButton mIbCollapse;
    private TabLayout.OnTabSelectedListener mOnTabSelectedListener;
    /**
     * Filled on a background thread in doInBackground, then read and shrunk on the UI thread in
     * onPostExecute and onMetaDataExtracted.
     */
    private List<Song> mUnresolvedSongs;

    @Override
    public void onPlayerReady(int index, Song currentSong, int curDur) {

    }

    @Override
    public void onSongPreparing(int index, Song song) {

    }

    @Override
    public void onSongPrepared(int index, Song song, int currentDuration) {

    }

    @Override
    public void onSongPlayed(int index, Song song) {
        // Only child fragments that the child fragment manager currently holds and that implement
        // IPlayerListenable receive the played song.
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        if (Util.isListValid(fragments)) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof IPlayerListenable) {
                    ((IPlayerListenable)fragment).onSongPlayed(index, song);
                }
            }
        }
    }

    @Override
    public void onSongPaused(Song song) {

    }

    @Override
    public void onSongPlaying(Song song, long currentDuration) {

    }

    @Override
    public void onVolumeChanged(float left, float right) {

    }

    @Override
    public void onRepeatModeChanged(int mode) {

    }

    @Override
    public void onShuffleModeChanged(int mode) {

    }

    @Override
    public void onPlayerError() {

    }

    @Override
    public void onPlayerCompletion() {

    }

    /**
     * Reaches only page fragments that exist right now; pages the pager has not created are not
     * notified.
     */
    public void notifyPlaylistChanged() {
        List<Fragment> fragments = getChildFragmentManager().getFragments();

        if (Util.isListValid(fragments)) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof LibraryItemDataFragment) {
                    ((LibraryItemDataFragment) fragment).onPlaylistChanged();
                }
            }
        }
    }

    class MyAdapter extends FragmentStatePagerAdapter {
        /**
         * Maps a pager position to its live page. It is filled in instantiateItem and emptied in
         * destroyItem, so tab listeners can reach a page without creating one.
         */
        private SparseArray<LibraryItemDataFragment> mFragmentSparseArray = new SparseArray<>();

        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            LibraryItemDataFragment fragment;
            // The tab's id, not its position, picks the page class; any id not listed falls back
            // to AllSongFragment.
            TabItem item = mTabItems.get(position);

            switch (item.id) {
                case TYPE_ALBUM:
                    fragment = new AllAlbumFragment();
                    break;
                case TYPE_FAVORITE:
                    fragment = new FavoriteSongsFragment();
                    break;
                case TYPE_MOST_PLAYED:
                    fragment = new MostPlayedFragment();
                    break;
                case TYPE_NOW_PLAYING:
                    fragment = new NowPlayingFragment();
                    break;
                case TYPE_PLAYLIST:
                    fragment = new PlaylistFragment();
                    break;
                case TYPE_ARTIST:
                    fragment = new AllArtistFragment();
                    break;
                case TYPE_FOLDER:
                    fragment = new AllFolderFragment();
                    break;
                case TYPE_GENRE:
                    fragment = new AllGenreFragment();
                    break;
                case TYPE_RECENTLY:
                    fragment = new RecentlyAddedFragment();
                    break;
                case TYPE_SEARCH:
                    fragment = new SearchSongFragment();
                    break;
                case TYPE_SONG:
                default:
                    fragment = new AllSongFragment();
                    break;
            }
            // Each new page gets this fragment's player controllable so it can drive playback.
            fragment.setPlayerControllableListener(getPlayerControllable());
            return fragment;
        }

        @Override
        public int getCount() {
            // Reports no pages until initVars has built the tab list.
            return mTabItems == null ? 0 : mTabItems.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTabItems.get(position).name;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The base class may hand back an already existing fragment instead of calling
            // getItem, so whatever it returns is recorded. The cast assumes every page is a
            // LibraryItemDataFragment.
            Object obj = super.instantiateItem(container, position);
            mFragmentSparseArray.put(position, (LibraryItemDataFragment)obj);
            return obj;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Once a page is destroyed, getFragmentAt returns null for its position, and the tab
            // listeners skip it.
            mFragmentSparseArray.remove(position);
        }

        public LibraryItemDataFragment getFragmentAt(int index) {
            return mFragmentSparseArray.get(index);
        }
    }

    @Override
    public String getFragmentName() {
        return TAG;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_library;
    }

    @Override
    protected void initVars() {
        // The insertion order sets the tab positions: 0 is search and 1 is now playing, which
        // setupViews selects first.
        mTabItems = new ArrayList<>();
        mTabItems.add(new TabItem(TYPE_SEARCH, getString(R.string.search)));
        mTabItems.add(new TabItem(TYPE_NOW_PLAYING, getString(R.string.now_playing)));
        mTabItems.add(new TabItem(TYPE_FAVORITE, getString(R.string.favorite)));
        mTabItems.add(new TabItem(TYPE_MOST_PLAYED, getString(R.string.most_played)));
        mTabItems.add(new TabItem(TYPE_RECENTLY, getString(R.string.recently)));
        mTabItems.add(new TabItem(TYPE_PLAYLIST, getString(R.string.play_lists)));
        mTabItems.add(new TabItem(TYPE_SONG, getString(R.string.songs)));
        mTabItems.add(new TabItem(TYPE_FOLDER, getString(R.string.folders)));
        mTabItems.add(new TabItem(TYPE_ARTIST, getString(R.string.artists)));
        mTabItems.add(new TabItem(TYPE_ALBUM, getString(R.string.albums)));
        mTabItems.add(new TabItem(TYPE_GENRE, getString(R.string.genres)));
    }

    @Override
    protected void initViews() {
        mPager = (ViewPager) findViewById(R.id.pager);
        mTabLayout = (TabLayout) findViewById(R.id.tab_layout);
        mIbCollapse = (ImageButton) findViewById(R.id.ib_collapse);
        mLayoutHeader = findViewById(R.id.layout_header);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initViews only looks up views; the adapter and listeners are attached later, when this
        // check leads to setupViews.
        checkSongFullyResolved();
    }

    @Override
    protected void onLayoutReady() {
        super.onLayoutReady();
        if (mTabLayout != null) {
            // The width is read here, after layout, so the fading edge is a third of the measured
            // width rather than zero.
            mTabLayout.setFadingEdgeLength(mTabLayout.getWidth() / 3);
        }
    }

    @Override
    protected void applyXTheme(XTheme theme) {
        super.applyXTheme(theme);
        if (theme != null) {
            mRootView.setBackgroundColor(theme.getBackgroundColor());
            mLayoutHeader.setBackgroundColor(theme.getLightPrimaryColor());
            mTabLayout.setTabTextColors(theme.getSecondaryTextColor(), theme.getTextUsedWithPrimaryColor());
            XThemeManager.getInstance().applyThemeForActiveIcons(mIbCollapse);
        }
    }

    private void checkSongFullyResolved() {
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                mUnresolvedSongs = SongManager.getInstance().getUnresolvedSongs();
                // The result is CODE_NEED_RESOLVE whenever Util.isListValid accepts the returned
                // list; otherwise it is CODE_OK.
                return Util.isListValid(mUnresolvedSongs) ? CODE_NEED_RESOLVE : CODE_OK;
            }

            @Override
            protected void onPostExecute(Integer integer) {
                // If the fragment was detached while the task ran, no views are touched.
                if (isAdded()) {
                    switch (integer) {
                        case CODE_NEED_RESOLVE:
                            Log.e("Xxx", String.format("[%1$d] song need to resolve", mUnresolvedSongs.size()));
                            if (Util.isListValid(mUnresolvedSongs)) {
                                // When all songs are queued, views are set up once resolving finishes
                                for (Song song : mUnresolvedSongs) {
                                    // When startFor returns false, queueing stops at that song and
                                    // the views are built at once. Songs queued before it still
                                    // report to onMetaDataExtracted later.
                                    if (!SongMetaDataResolver.getInstance().startFor(song, LibraryFragment.this)) {
                                        setupViews();
                                        break;
                                    }
                                }
                            } else {
                                setupViews();
                            }
                            break;
                        case CODE_OK:
                            Log.e("Xxx", "dont need to resolve");
                            setupViews();
                            break;
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onMetaDataExtracted(final Song song) {
        if (isAdded()) {
            // The pending list and the view setup are handled on the UI thread, the same thread
            // onPostExecute uses. getActivity is not null here because isAdded was checked.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    boolean fullResolved = false;

                    // When there is no pending list, any extraction counts as fully resolved. For
                    // example, with three pending songs the third extraction empties the list and
                    // calls setupViews, and a fourth extraction takes this else branch and calls
                    // setupViews again.
                    if (Util.isListValid(mUnresolvedSongs)) {
                        // Each extracted song is removed from the pending list. An empty list
                        // means resolving is done, so the views are built; the resolver stays up
                        // for songs found later.
                        if (mUnresolvedSongs.contains(song)) {
                            mUnresolvedSongs.remove(song);
                        }
                        if (!Util.isListValid(mUnresolvedSongs)) {
                            fullResolved = true;
                        }
                    } else {
                        fullResolved = true;
                    }

                    // The fragment may have been detached by the time this runs.
                    if (fullResolved && isAdded()) {
                        setupViews();
                    }
                }
            });
        }
    }

    @Override
    protected void setupViews() {
        Log.e("xxx", "lib setup views");
        // The collapse button closes the library only when the host is a PlayerActivity.
        mIbCollapse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof PlayerActivity) {
                    ((PlayerActivity) getActivity()).closeLibrary();
                }
            }
        });
        // Old page listeners are cleared first, so a repeated setupViews does not leave earlier
        // ones attached.
        mPager.clearOnPageChangeListeners();
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Each call creates a new adapter on the child fragment manager and binds the tabs to it.
        mAdapter = new MyAdapter(getChildFragmentManager());
        mPager.setAdapter(mAdapter);
        mTabLayout.setupWithViewPager(mPager);

        // The previous tab listener is removed, so a second setupViews replaces the listener
        // instead of adding another one.
        if (mOnTabSelectedListener != null) {
            mTabLayout.removeOnTabSelectedListener(mOnTabSelectedListener);
        }

        mOnTabSelectedListener = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The page is looked up through the sparse array and skipped if it does not exist
                // or is not attached. The same check is used for unselect and reselect.
                LibraryItemDataFragment fragment = mAdapter.getFragmentAt(tab.getPosition());
                if (fragment != null && fragment.isAdded()) {
                    fragment.onSelected();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                LibraryItemDataFragment fragment = mAdapter.getFragmentAt(tab.getPosition());
                if (fragment != null && fragment.isAdded()) {
                    fragment.onUnselected();
                }
            }

            @Override
            public void onTabReselected(final TabLayout.Tab tab) {
                int index = tab.getPosition();
                LibraryItemDataFragment fragment = mAdapter.getFragmentAt(index);
                if (fragment != null && fragment.isAdded()) {
                    // Selecting a tab that is already selected calls the page's
                    // onLibraryTabSelected.
                    fragment.onLibraryTabSelected();
                }
            }
        };

        mTabLayout.addOnTabSelectedListener(mOnTabSelectedListener);
        // Opens on position 1, the now-playing tab in initVars order.
        mPager.setCurrentItem(1);
    }

    /**
     * Pairs a tab id, used by getItem, with the title shown by getPageTitle.
     */
    static class TabItem {
        String name;
        int id;

        TabItem(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    public ViewPager getPager() {
        return mPager;
    }

    public boolean onBackPressed() {
        return false;
    }

    @Override
    protected void onXThemeChanged(XTheme newTheme) {
        super.onXThemeChanged(newTheme);
    }

    @Override
    public void onStartMinimizing() {
        super.onStartMinimizing();
        // Alpha is set to 0 as well as hiding the pager, so the fade in onMaximized starts from
        // fully transparent.
        mPager.setVisibility(View.GONE);
        mPager.setAlpha(0);
    }

    @Override
    public void onMinimized() {
        super.onMinimized();
    }

    @Override
    public void onMaximized() {
        super.onMaximized();
        // Every live page rebinds its data before the pager is shown again.
        resolveAdapter();
        mPager.setVisibility(View.VISIBLE);
        // setListener(null) clears any listener left on the view's animator, and the fade takes
        // the anim_short duration.
        mPager.animate()
                .alpha(1)
                .setDuration(getResources().getInteger(R.integer.anim_short))
                .setInterpolator(new AccelerateInterpolator())
                .setListener(null)
                .start();
    }

    @Override
    public void onStartMaximizing() {
        super.onStartMaximizing();
        // Hidden and transparent the same way as when minimizing, until onMaximized fades the
        // pager in.
        mPager.setVisibility(View.GONE);
        mPager.setAlpha(0);
    }

    private void resolveAdapter() {
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        if (Util.isListValid(fragments)) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof LibraryItemDataFragment) {
                    ((LibraryItemDataFragment)fragment).forceRebindData();
                }
            }
        }
    }

    @Override
    public boolean canSort() {
        return true;
    }
}
