/*
 * Artist detail screen with three pager tabs: albums, songs and bio. startLoadingData counts the
 * artist's favourite songs on a pool thread. Then, on the UI thread, it builds ArtistDetailAdapter
 * and links the tab strip to the pager. The bio tab's fragment calls requestLoadingArtistAvatar to
 * replace the placeholder avatar with a fetched image, and that load is cancelled in onDestroy.
 * Tab titles are filled in initVars, so initVars must run before fillData creates the adapter.
 */
package com.jallevia.app.x.screen.library.artist;

import android.os.AsyncTask;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.jallevia.app.x.R;
import com.jallevia.app.x.db.DBAccess;
import com.jallevia.app.x.db.SongDB;
import com.jallevia.app.x.item.library.LibraryItem;
import com.jallevia.app.x.item.song.Song;
import com.jallevia.app.x.screen.library.DetailActivity;
import com.jallevia.app.x.theme.XTheme;
import com.jallevia.app.x.theme.XThemeManager;
import com.jallevia.app.x.util.Util;

import java.util.List;

import vn.norvavan.support.loader.image.ImageLoader;

public class ArtistActivity extends DetailActivity {
    /**
     * Shared static titles, rewritten from string resources each time initVars runs. Their order
     * must match the positions that ArtistDetailAdapter.getItem maps to albums, songs and bio.
     */
    private static String[] TAB_ITEMS = null;
    private ViewPager mPager;
    private TabLayout mTabLayout;
    private ArtistDetailAdapter mAdapter;
    private ImageView mIvArtist;

    @Override
    protected void initVars() {
        super.initVars();
        TAB_ITEMS = new String[]{getString(R.string.albums),
                                 getString(R.string.songs),
                                 getString(R.string.bio)};
    }

    @Override
    protected LibraryItem resolveMissingLibraryItemInfo() {
        SongDB songDB = DBAccess.getInstance().getSongDB();
        return songDB == null ? null : songDB.getArtist(mLibraryItem.getName());
    }

    @Override
    protected void initViews() {
        super.initViews();

        mPager = (ViewPager) findViewById(R.id.pager);
        // A limit of 3 keeps all three tab pages attached at once, so none is torn down while
        // swiping between them.
        mPager.setOffscreenPageLimit(3);
        mTabLayout = (TabLayout) findViewById(R.id.tab_layout);
        mIvArtist = (ImageView) findViewById(R.id.iv_artist_avatar);

        if(mIvArtist != null) {
            mIvArtist.setImageResource(R.drawable.ic_artist);
        }

        if(mTvDesc != null) {
            mTvDesc.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void setupViews() {
        super.setupViews();

        if(mIvArtist != null) {
            mIvArtist.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Tapping the avatar jumps to page 2, which is the bio tab.
                            mPager.setCurrentItem(2);
                        }
                    }
            );
        }
    }

    @Override
    protected void applyXTheme(XTheme xTheme) {
        super.applyXTheme(xTheme);
        if(xTheme != null) {
            mTabLayout.setTabTextColors(xTheme.getSecondaryTextColor(),
                                        xTheme.getTextUsedWithPrimaryColor());
            XThemeManager.getInstance().applyThemeForActiveIcons(mIvArtist);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_artist;
    }

    @Override
    protected void startLoadingData() {
        // Reset before each load, because the background loop below only increments the count;
        // without the reset, a repeat load would add onto the old total.
        mFavoriteCount = 0;
        AsyncTask<Void, Void, List<Song>> task = new AsyncTask<Void, Void, List<Song>>() {
            @Override
            protected List<Song> doInBackground(Void... voids) {
                SongDB songDB = DBAccess.getInstance().getSongDB();
                if(songDB != null) {
                    List<Song> songs = songDB.getSongsByArtist(mLibraryItem.getName());
                    // Only a valid list is counted and returned; in every other case null reaches
                    // onPostExecute.
                    if(Util.isListValid(songs)) {
                        for(Song song : songs) {
                            if(song.isFavorite()) {
                                mFavoriteCount++;
                            }
                        }

                        return songs;
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(List<Song> songs) {
                // The task can outlive the activity if the screen closes first. Its views would
                // then belong to a destroyed activity, so the result is dropped.
                if(isDestroyed()) {
                    Log.e("Xxx", this + " has been finished. onPostExecute");
                    return;
                }

                notifyDataLoaded();
                fillData(songs);
            }
        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void fillData(List<Song> songs) {
        // The adapter receives only the artist item and the titles; each page fragment gets the
        // item through its arguments.
        mAdapter = new ArtistDetailAdapter(getSupportFragmentManager(), mLibraryItem, TAB_ITEMS);
        mAdapter.setIPlayerControllable(this);

        mPager.setAdapter(mAdapter);
        mPager.setVisibility(View.VISIBLE);
        mTabLayout.setupWithViewPager(mPager);
    }

    @Override
    protected void onPreCloseScene() {
        super.onPreCloseScene();
        mPager.setVisibility(View.INVISIBLE);
    }

    /**
     * Called by BioFragment when a new thumbnail link arrives. If the image fails to load, the
     * artist placeholder icon is shown again.
     */
    public void requestLoadingArtistAvatar(String link) {
        ImageLoader.getInstance().startFor(mIvArtist)
                  .setLink(link)
                  .setErrorDrawableId(R.drawable.ic_artist)
                  .ok();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any pending avatar load so the loader stops writing into this activity's view
        // after it is gone.
        ImageLoader.getInstance().cancel(mIvArtist);
    }
}
