/*
 * Shows a library tab's LibraryItemData as a vertical RecyclerView list with a theme-coloured
 * divider and one reusable XAdapter. onCreateView inflates the layout, then initViews attaches the
 * layout manager and divider, setupViews runs, and setupAdapter builds the adapter with an
 * empty-item placeholder. Loaded data first passes through onResolveLibraryData, which stamps each
 * XAdapterItem with mDefaultViewType, and then reaches fillData, which swaps the adapter's items.
 * Subclasses change the screen by overriding getLayoutId, getEmptyString, createLayoutManager and
 * getDefaultViewType.
 */
package com.jallevia.app.x.screen.main.fragment.library.tab.list;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jallevia.app.x.R;
import com.jallevia.app.x.adapter.XAdapter;
import com.jallevia.app.x.adapter.decoration.DividerDecorationForVerticalLinearLayoutManager;
import com.jallevia.app.x.adapter.item.IAdaptableItem;
import com.jallevia.app.x.adapter.item.XAdapterItem;
import com.jallevia.app.x.adapter.item.XEmptyItem;
import com.jallevia.app.x.adapter.item.decorator.ItemDecorator;
import com.jallevia.app.x.item.library.LibraryItemData;
import com.jallevia.app.x.item.song.Song;
import com.jallevia.app.x.screen.main.fragment.library.tab.LibraryItemDataFragment;
import com.jallevia.app.x.theme.XTheme;
import com.jallevia.app.x.theme.XThemeManager;

public class ListTypeFragment extends LibraryItemDataFragment {
    protected RecyclerView mRecyclerView;
    protected XAdapter     mAdapter;

    /**
     * View type given to every XAdapterItem in onResolveLibraryData; it is filled in initVars from
     * getDefaultViewType, so a subclass override decides its value.
     */
    protected int mDefaultViewType;

    @Override
    public String getFragmentName() {
        return null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(getLayoutId(), container, false);

        initViews();
        setupViews();
        // setupAdapter uses mRecyclerView without a null check, so it must come after initViews
        // has found the view.
        setupAdapter();

        return mRootView;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_library_list;
    }

    @Override
    protected void initVars() {
        super.initVars();

        // In this class getDefaultViewType returns the field itself, so only an override
        // (PlaylistFragment returns PLAYLIST_MEDIUM) changes the stored value.
        setDefaultViewType();
    }

    @Override
    protected void initViews() {
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        // With no recycler_view in the layout, the layout manager and the divider are both
        // skipped.
        if (mRecyclerView != null) {
            mRecyclerView.setLayoutManager(createLayoutManager());
            setupItemDecoration();
        }
    }

    @Override
    protected void setupViews() {

    }

    protected void setupAdapter() {
        setupAdapter(null);
    }

    protected void setupAdapter(LibraryItemData libraryItemData) {
        // The adapter is built only once; its click listener and empty item are set here only, so
        // later calls just replace the items.
        if (mAdapter == null) {
            mAdapter = new XAdapter();
            mAdapter.setOnViewHolderClickListener(this);
            mAdapter.setEmptyItem(createEmptyItem(getEmptyString()));
        }

        // Clearing first makes each fillData replace the list instead of appending to it.
        mAdapter.clearItems();
        if (libraryItemData != null) {
            mAdapter.addItems(libraryItemData.getItems());
        }

        // The adapter is attached only the first time, so the recycler keeps the same adapter
        // across reloads.
        if (mRecyclerView.getAdapter() == null) {
            mRecyclerView.setAdapter(mAdapter);
        }
    }

    protected RecyclerView.LayoutManager createLayoutManager() {
        return new LinearLayoutManager(getActivity());
    }

    protected void setupItemDecoration() {
        XTheme theme = XThemeManager.getInstance().getTheme();

        // Without a current theme no divider is added at all.
        if (theme == null) {
            return;
        }

        // Transparent, divider colour, transparent, spread left to right, so each line fades out
        // toward both edges.
        int[] gradientColors = new int[3];
        gradientColors[0] = Color.TRANSPARENT;
        gradientColors[1] = theme.getDividerColor();
        gradientColors[2] = Color.TRANSPARENT;

        Drawable drawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, gradientColors);
        // The line thickness comes from R.dimen.divider_height.
        DividerDecorationForVerticalLinearLayoutManager divider = new DividerDecorationForVerticalLinearLayoutManager(drawable, getResources().getDimensionPixelOffset(R.dimen.divider_height));
        mRecyclerView.addItemDecoration(divider);
    }

    protected CharSequence getEmptyString() {
        return getString(R.string.msg_no_data);
    }

    protected XEmptyItem createEmptyItem(CharSequence msg) {
        XEmptyItem item = new XEmptyItem(msg);
        int padding = getResources().getDimensionPixelSize(R.dimen.margin_medium);
        // The empty-state item gets the same margin_medium padding on all four sides.
        ItemDecorator decorator = new ItemDecorator(padding, padding, padding, padding);
        item.setDecorator(decorator);

        return item;
    }

    private void setDefaultViewType() {
        mDefaultViewType = getDefaultViewType();
    }

    public int getDefaultViewType() {
        return mDefaultViewType;
    }

    @Override
    protected LibraryItemData onResolveLibraryData(LibraryItemData libraryItemData) {
        // Null or empty data is returned untouched; otherwise the items are changed in place and
        // the same object is returned.
        if (libraryItemData != null && libraryItemData.hasData()) {
            for (IAdaptableItem item : libraryItemData.getItems()) {
                // Items that are not XAdapterItem keep whatever view type they already had.
                if (item instanceof XAdapterItem) {
                    XAdapterItem xAdapterItem = (XAdapterItem) item;
                    xAdapterItem.setViewType(mDefaultViewType);
                }
            }
        }

        return libraryItemData;
    }

    @Override
    protected void fillData(LibraryItemData libraryItemData) {
        setupAdapter(libraryItemData);
    }

    @Override
    protected void showEmpty() {
        mAdapter.clearOnly();
        mAdapter.makeListFine();
        // Unlike fillData, the adapter stays in place and the whole list is redrawn through
        // notifyDataSetChanged.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSongPlayed(int index, Song song) {
        super.onSongPlayed(index, song);
    }

    private void findAndHighLightPlayingItem(Song song) {
        if (mAdapter != null) {
            int index = mAdapter.findItemIndex(song);
            if (index >= 0 && index <= mAdapter.getItemCount() - 1) {
            }
        }
    }

    @Override
    protected void applyXTheme(XTheme theme) {
        super.applyXTheme(theme);
    }

    @Override
    public void forceRebindData() {
        super.forceRebindData();
        // The adapter is null until setupAdapter has run, so the redraw is skipped before then.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }
}
