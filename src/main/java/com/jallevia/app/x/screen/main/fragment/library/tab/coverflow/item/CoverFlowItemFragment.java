/*
 * Shows a single library item, taken from the fragment's arguments in onCreate, as a card with its
 * name, source, a pluralised song count and a default cover image. Tapping the card opens the
 * detail screen with the card and the small thumb as shared-element transitions. Tapping the small
 * thumb opens the action menu anchored on the card. Because there is only one item, data loading
 * and adapter setup do nothing, and getItemAt returns that item for any index. A successful delete
 * asks a parent LibraryCoverFlowItemFragment to drop this page instead of removing an adapter row.
 */
package com.jallevia.app.x.screen.main.fragment.library.tab.coverflow.item;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallevia.app.x.R;
import com.jallevia.app.x.adapter.item.IAdaptableItem;
import com.jallevia.app.x.item.library.ILibraryItem;
import com.jallevia.app.x.item.library.LibraryItem;
import com.jallevia.app.x.item.library.LibraryItemData;
import com.jallevia.app.x.screen.main.fragment.library.tab.coverflow.LibraryCoverFlowItemFragment;
import com.jallevia.app.x.screen.main.fragment.library.tab.list.LibraryItemFragment;

import java.util.List;

public class CoverFlowItemFragment extends LibraryItemFragment {
    /**
     * The one item this page shows. It stays null when there are no arguments or the key is
     * absent.
     */
    private LibraryItem mLibraryItem;
    private View mAlbumCoverView;
    private View mIbSmallThumb;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // This is the same extra key that AllArtistFragment puts on its ArtistActivity intent.
            mLibraryItem = arguments.getParcelable("com.jallevia.app.x.intent.data.library_item");
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_coverflow_item;
    }

    @Override
    protected void startLoadingData() {
    }

    @Override
    public String getFragmentName() {
        return null;
    }

    @Override
    protected void initViews() {
        super.initViews();
        mAlbumCoverView = findViewById(R.id.card_album_view);
        mIbSmallThumb = findViewById(R.id.ib_small_thumb);
    }

    @Override
    protected void setupViews() {
        // Only the text and image setup is skipped for a null item; both listeners below are still
        // attached, so initViews must have found both views.
        if (mLibraryItem != null) {
            TextView tvTitle = (TextView) findViewById(R.id.tv_title);
            if (tvTitle != null) {
                tvTitle.setText(mLibraryItem.getName());
            }
            TextView tvArtist = (TextView) findViewById(R.id.tv_artist);
            if (tvArtist != null) {
                tvArtist.setText(mLibraryItem.getSource());
            }
            TextView tvCount = (TextView) findViewById(R.id.tv_count);
            if (tvCount != null) {
                // The plural form is chosen by the count and the same count is then formatted into
                // it. For example, a count of 1 selects the singular pattern and fills in 1.
                tvCount.setText(String.format(getResources().getQuantityString(R.plurals.song_count_, mLibraryItem.getCount()), mLibraryItem.getCount()));
            }
            ImageView ivThumb = (ImageView) findViewById(R.id.iv_album_art);
            if (ivThumb != null) {
                ivThumb.setImageResource(R.drawable.img_def_art);
            }
        }
        mAlbumCoverView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAlbumDetail();
            }
        });

        mIbSmallThumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The page index is passed as the action index; the handlers look it up through
                // getItemAt, which here ignores it and returns mLibraryItem.
                showActions(mAlbumCoverView, buildActionItems(mLibraryItem), getPageIndex(), CoverFlowItemFragment.this);
            }
        });
    }

    private void openAlbumDetail() {
        // The detail screen can only match these views if it uses the same transition names, which
        // come from string resources.
        Pair<View, String> headerPair = Pair.create(mAlbumCoverView, getString(R.string.iv_header));
        Pair<View, String> thumbPair = Pair.create(mIbSmallThumb, getString(R.string.iv_thumb));
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), headerPair, thumbPair);
        openDetailActivity(mLibraryItem, options.toBundle());
    }

    @Override
    protected void setupAdapter(LibraryItemData data) {
    }

    @Override
    protected List<? extends ILibraryItem> loadLibraryItems() {
        return null;
    }

    @Override
    public IAdaptableItem getItemAt(int fromIndex) {
        // This page holds a single item, so the index is ignored.
        return getLibraryItem();
    }

    public LibraryItem getLibraryItem() {
        return mLibraryItem;
    }

    @Override
    protected void onDeleteLibrarySuccess(ILibraryItem libraryItem, int index) {
        // This replaces the base behaviour of removing or reloading adapter rows; the removal is
        // passed to the parent cover-flow fragment, if it is one, by index.
        recheckNowPlayingAfterDeleting();
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof LibraryCoverFlowItemFragment) {
            ((LibraryCoverFlowItemFragment) parentFragment).notifyItemRemoved(index);
        }
    }
}
