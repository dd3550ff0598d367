/*
 * A cover-flow library tab that shows each loaded LibraryItem as a child fragment in a padded
 * ViewPager. The inherited background load wraps loadCoverFlowItems in a LibraryItemData. fillData
 * then builds the adapter, so the pager has no adapter until data arrives. The adapter and
 * notifyItemRemoved share mLibraryItemData's list, and a removal shifts the pages through
 * getItemPosition.
 */
package com.jallevia.app.x.screen.main.fragment.library.tab.coverflow;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jallevia.app.x.R;
import com.jallevia.app.x.adapter.item.IAdaptableItem;
import com.jallevia.app.x.base.BaseFragment;
import com.jallevia.app.x.item.library.LibraryItem;
import com.jallevia.app.x.item.library.LibraryItemData;
import com.jallevia.app.x.screen.main.fragment.library.tab.LibraryItemDataFragment;
import com.jallevia.app.x.screen.main.fragment.library.tab.coverflow.item.CoverFlowItemFragment;
import com.jallevia.app.x.util.Util;

import java.util.List;

public class LibraryCoverFlowItemFragment extends LibraryItemDataFragment {
    private ViewPager mPager;
    private CoverFlowAdapter mAdapter;

    public LibraryCoverFlowItemFragment() {
        super();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // initViews runs here, not later, so mPager exists before setupViews uses it.
        mRootView = inflater.inflate(R.layout.fragment_library_coverflow, container, false);
        initViews();
        return mRootView;
    }

    @Override
    protected void initViews() {
        mPager = (ViewPager) findViewById(R.id.pager);
    }

    @Override
    protected void setupViews() {
        // The side padding lets the neighbouring pages show at the edges. The same value is passed
        // to the transformer to correct the page position.
        int padding = getResources().getDimensionPixelSize(R.dimen.margin_cover_flow);
        mPager.setPadding(padding, 0, padding, 0);
        mPager.setPageTransformer(false, new CoverFlowTransformer(padding));

        // A new adapter is created on each fillData call. It uses the child fragment manager, so
        // the pages belong to this fragment.
        mAdapter = new CoverFlowAdapter(getChildFragmentManager());
        mPager.setAdapter(mAdapter);
    }

    @Override
    protected LibraryItemData onLoadLibraryData() {
        LibraryItemData data = new LibraryItemData();
        data.setItems(loadCoverFlowItems());
        return data;
    }

    protected List<LibraryItem> loadCoverFlowItems() {
        return null;
    }

    @Override
    protected void fillData(LibraryItemData data) {
        setupViews();
    }

    public ViewPager getPager() {
        return mPager;
    }

    public List<? extends IAdaptableItem> getItems() {
        return mLibraryItemData != null ? mLibraryItemData.getItems() : null;
    }

    /**
     * The item is removed from the same list the adapter reads. The refresh then asks
     * getItemPosition for each page and drops the removed one. The position must be within the
     * list, or List.remove throws.
     */
    public void notifyItemRemoved(int position) {
        if (mLibraryItemData != null) {
            List<? extends IAdaptableItem> items = mLibraryItemData.getItems();
            if (Util.isListValid(items)) {
                items.remove(position);
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Pages more than one page from the centre stay at scale 0.75 and alpha 0.25. Within that
     * range they grow to 1.2 and full alpha at the centre.
     */
    class CoverFlowTransformer implements ViewPager.PageTransformer {
        private float MIN_SCALE = 0.75f;
        private float MAX_SCALE = 1.2f;
        private float MIN_ALPHA = 0.25f;
        private float MAX_ALPHA = 1f;

        private int mPadding;

        CoverFlowTransformer(int padding) {
            mPadding = padding;
        }

        @Override
        public void transformPage(View page, float position) {
            int pageWidth = page.getWidth();

            // Shift the position so the padded, centered page counts as position 0
            float offsetPosition = position - ((mPadding * 1.0f) / pageWidth);
            // The minimum values are set first, so pages outside the range never keep a larger
            // scale from an earlier frame.
            page.setScaleX(MIN_SCALE);
            page.setScaleY(MIN_SCALE);
            page.setAlpha(MIN_ALPHA);
            // With padding 100 and width 500, the offset is 0.2, so a raw position of 0.2 becomes
            // 0, the centred page.
            if (offsetPosition >= -1.0f && offsetPosition <= 1.0f) {
                float endScale = MAX_SCALE;
                float endMinScale = MIN_SCALE;

                float absPos = Math.abs(offsetPosition);
                // Scale goes from 1.2 at the centre down to 0.75 at one page away. For example, at
                // 0.5 it is 1.2 - 0.45 * 0.5 = 0.975, in both directions.
                float scaleFactor = endScale - (endScale - endMinScale) * absPos;
                page.setScaleX(scaleFactor);
                page.setScaleY(scaleFactor);

                float endAlpha = MAX_ALPHA;
                float endMinAlpha = MIN_ALPHA;
                // The alpha falls linearly and is clamped at 0.25. For example, at 0.5 it is 0.5,
                // and at 0.9 it would be 0.1, so it becomes 0.25.
                float alphaFactor = Math.max(endMinAlpha, endAlpha - Math.abs(offsetPosition));
                page.setAlpha(alphaFactor);
            }
        }
    }

    class CoverFlowAdapter extends FragmentStatePagerAdapter {
        public CoverFlowAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public BaseFragment getItem(int position) {
            // Each page receives its index and its item through the arguments, plus the player
            // controller of this fragment.
            CoverFlowItemFragment fragment = new CoverFlowItemFragment();

            Bundle bundle = new Bundle();
            bundle.putInt("com.jallevia.app.x.intent.data.index", position);
            bundle.putParcelable("com.jallevia.app.x.intent.data.library_item",
                    mLibraryItemData.getItem(position));
            fragment.setPlayerControllableListener(getPlayerControllable());
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public int getCount() {
            // Zero pages while nothing is loaded or the data is empty, so getItem is only asked
            // for indexes within the list.
            return mLibraryItemData != null && mLibraryItemData.hasData()
                    ? mLibraryItemData.getCount() : 0;
        }

        @Override
        public int getItemPosition(Object object) {
            // Each page is matched to its item's current index, so pages that survive a removal
            // move to their new slots. An item that is no longer found, or any other object,
            // returns POSITION_NONE, which makes the pager remove that page.
            if (object instanceof CoverFlowItemFragment) {
                LibraryItem item = ((CoverFlowItemFragment) object).getLibraryItem();
                List<? extends IAdaptableItem> items = getItems();
                if (Util.isListValid(items)) {
                    int position = items.indexOf(item);
                    return position >= 0 ? position : POSITION_NONE;
                }
            }

            return POSITION_NONE;
        }
    }
}
