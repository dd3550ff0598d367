/*
 * Bio tab of the artist screen. Once the host activity exists, it starts a pool-thread task that
 * first publishes the artist info cached in the artist database. The task then requests
 * artist.getinfo from the remote API, hands the fresh result to the database and delivers it as
 * the final value. Both deliveries pass through updateArtistInfo on the UI thread, which fills the
 * bio text and asks ArtistActivity to load a new avatar only when the thumbnail link changes.
 */
package com.jallevia.app.x.screen.library.artist;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jallevia.app.x.R;
import com.jallevia.app.x.base.BaseFragment;
import com.jallevia.app.x.db.ArtistDB;
import com.jallevia.app.x.db.DBAccess;
import com.jallevia.app.x.item.api.ArtistAPI;
import com.jallevia.app.x.item.api.ArtistAPIData;
import com.jallevia.app.x.item.library.LibraryItem;
import com.jallevia.app.x.theme.XTheme;

import java.util.HashMap;

import vn.norvavan.support.builder.UrlBuilder;
import vn.norvavan.support.loader.DataLoader;

public class BioFragment extends BaseFragment {
    static final int MODE_OFFLINE = 1;
    static final int MODE_ONLINE = 2;

    /**
     * Artist item taken from the arguments set by ArtistDetailAdapter; it stays null if no
     * arguments were given.
     */
    private LibraryItem mLibraryItem;
    private TextView mTvPublishedDate;
    private TextView mTvBio;
    private AsyncTask<Void, ArtistAPI, ArtistAPI> mLoader;
    /**
     * Last info shown. It lets a later delivery compare thumbnail links, and it keeps a null
     * delivery from replacing data already on screen.
     */
    private ArtistAPI mArtistAPI;

    @Override
    public String getFragmentName() {
        return null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if(bundle != null) {
            mLibraryItem = bundle.getParcelable("com.jallevia.app.x.intent.data.library_item");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup,
                             @Nullable Bundle bundle) {
        mRootView = layoutInflater.inflate(R.layout.fragment_artist_bio, viewGroup, false);
        mTvBio = (TextView) mRootView.findViewById(R.id.tv_content);
        return mRootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        startLoadingArtistInfo();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops a running load so it no longer delivers into this fragment.
        if(mLoader != null && !mLoader.isCancelled()) mLoader.cancel(true);
    }

    @Override
    protected void applyXTheme(XTheme xTheme) {
        super.applyXTheme(xTheme);
        if(xTheme != null) {
            mTvBio.setTextColor(xTheme.getPrimaryTextColor());
        }
    }

    private void updateArtistInfo(ArtistAPI artistAPI) {
        // Example: if the cache is empty and the network call fails, two nulls arrive in a row and
        // the no-artist message shows. If the cache delivered info first, a later null from the
        // network leaves that info on screen.
        if(artistAPI == null && mArtistAPI == null) {
            mTvBio.setText(getString(R.string.msg_no_artist));
        } else if(artistAPI != null) {
            if(artistAPI.getBio() != null) {
                mTvBio.setText(Html.fromHtml(artistAPI.getBio()));
            }
            String oldLink = null;
            if(mArtistAPI != null) oldLink = mArtistAPI.getMediumThumb();
            String newLink = artistAPI.getMediumThumb();
            // With no earlier info, the old link is null, so any non-null new link loads. The same
            // link arriving from the cache and then the network loads only once, since the
            // comparison ignores case.
            if(newLink != null && !newLink.equalsIgnoreCase(oldLink)) {
                if(getActivity() instanceof ArtistActivity) {
                    ((ArtistActivity) getActivity()).requestLoadingArtistAvatar(newLink);
                }
            }

            mArtistAPI = artistAPI;
        }
    }

    private void startLoadingArtistInfo() {
        // Only one load runs at a time; a restart cancels the earlier task first.
        if(mLoader != null && !mLoader.isCancelled()) mLoader.cancel(true);
        // The worker reads resources through the application, as the fragment may be detached
        // while it runs.
        final Context context = getActivity().getApplicationContext();

        mLoader = new AsyncTask<Void, ArtistAPI, ArtistAPI>() {
            @Override
            protected ArtistAPI doInBackground(Void... voids) {
                ArtistAPI artistAPI = null;
                if(mLibraryItem != null) {
                    ArtistDB db = DBAccess.getInstance().getArtistDB();
                    if(db != null) {
                        // Cached info is published before the network call so the screen can show
                        // something while the request runs; the cached value may be null.
                        publishProgress(db.getArtistAPI(mLibraryItem.getName()));
                    }

                    HashMap<String, String> prs = new HashMap<>();
                    prs.put("method", "artist.getinfo");

                    if(mLibraryItem.getName() != null) {
                        prs.put("artist", mLibraryItem.getName());
                    }

                    prs.put("api_key", context.getString(R.string.lfm_ak));
                    prs.put("format", "json");
                    DataLoader.Builder<ArtistAPIData> builder = new DataLoader.Builder<>();
                    builder.setObjectType(ArtistAPIData.class);
                    builder.setLink(new UrlBuilder().build(context,
                                                           R.string.api_base_artist,
                                                           R.string.api_artist, prs));
                    ArtistAPIData data = builder.ok();
                    if(data != null) {
                        artistAPI = data.getArtist();
                        // The cache read and this sync are both skipped when no artist database is
                        // available, but the network request still runs.
                        if(db != null) db.syncArtistAPI(artistAPI);
                    }
                }

                return artistAPI;
            }

            @Override
            protected void onProgressUpdate(ArtistAPI... values) {
                // isAdded guards against a fragment removed while the task ran, because
                // updateArtistInfo calls getString and getActivity.
                if(values.length >= 1 && isAdded()) {
                    updateArtistInfo(values[0]);
                }
            }

            @Override
            protected void onPostExecute(ArtistAPI artistAPI) {
                // The same guard applies to the final network result, which may arrive long after
                // the cached one.
                if(isAdded()) {
                    updateArtistInfo(artistAPI);
                }
            }
        };

        mLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
