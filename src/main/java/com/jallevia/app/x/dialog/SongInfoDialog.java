/*
 * Shows one song's title and a line of format details over a header image, with a two-tab pager
 * (info, lyrics) whose pages can be edited in place. onCreate reads the song from the arguments,
 * initViews finds the views and fills the text, and setupViews wires the pager, tabs, edit button
 * and web-search button. The edit button toggles between edit and cancel states. While editing,
 * swipes and tabs are blocked and the close button becomes a done button. A close tap in done asks
 * the current page to commit, and notifySongInfoUpdated later restores view mode and broadcasts
 * the change.
 */
package com.jallevia.app.x.dialog;

import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jallevia.app.x.R;
import com.jallevia.app.x.base.BaseFragment;
import com.jallevia.app.x.common.Constant;
import com.jallevia.app.x.item.song.Song;
import com.jallevia.app.x.loader.image.AlbumArtLoader;
import com.jallevia.app.x.screen.share.ContentEditableFragment;
import com.jallevia.app.x.screen.share.ISongGettable;
import com.jallevia.app.x.screen.share.SongInfoFragment;
import com.jallevia.app.x.screen.share.SongLyricsFragment;
import com.jallevia.app.x.theme.XTheme;
import com.jallevia.app.x.theme.XThemeManager;
import com.jallevia.app.x.util.Util;
import com.jallevia.app.x.view.MyImageView;
import com.jallevia.app.x.view.MyViewPager;
import com.jallevia.app.x.view.StateButton;

import java.util.HashMap;
import java.util.List;

import vn.norvavan.support.builder.UrlBuilder;

public class SongInfoDialog extends BottomDialogFragment implements ISongGettable {

    public static final String TAG = "SongInfoDialog";
    private MyImageView mIvHeader;
    private TextView mTvTitle, mTvSub;
    private MyViewPager mPager;
    private Song mSong;
    private StateButton mIbEdit;
    /**
     * Tab titles; getCount returns its length, so it must be filled before the pager asks for
     * pages.
     */
    private String[] TAB_ITEMS;
    /**
     * Ids for the edit button's states: EDIT shows the edit icon while viewing, CANCEL is shown
     * while an edit is open. DONE is added to the close button.
     */
    private static final int STATE_EDIT = 1;
    private static final int STATE_CANCEL = 2;
    private static final int STATE_DONE = 10;
    private View mViewForeground, mViewForegroundTab;
    private ImageButton mIbBrowser;
    private MyAdapter mAdapter;
    /**
     * Last scroll state reported by the pager; the edit and browser clicks are ignored unless it
     * is idle.
     */
    private int mPagerState = ViewPager.SCROLL_STATE_IDLE;
    private TabLayout mTabLayout;
    private View mViewContent, mLayoutHeaderBg;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments mSong stays null, and updateViews then leaves the title and sub texts
        // untouched.
        Bundle b = getArguments();
        if (b != null) {
            mSong = b.getParcelable(Constant.INTENT_DATA_SONG);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_song_info;
    }

    @Override
    protected void initVars() {
        TAB_ITEMS = new String[]{getString(R.string.info), getString(R.string.lyrics)};
    }

    @Override
    protected void initViews() {
        super.initViews();
        mViewContent = findViewById(R.id.layout_content);
        mTvTitle = (TextView) findViewById(R.id.tv_title);
        mTvSub = (TextView) findViewById(R.id.tv_sub);
        mIvHeader = (MyImageView) findViewById(R.id.iv_thumb);
        mPager = (MyViewPager) findViewById(R.id.pager);
        mIbEdit = (StateButton) findViewById(R.id.sb_edit);
        mViewForeground = findViewById(R.id.view_foreground);
        mViewForegroundTab = findViewById(R.id.view_foreground_tab);
        mIbBrowser = (ImageButton) findViewById(R.id.ib_browser);
        mTabLayout = (TabLayout) mRootView.findViewById(R.id.tab_layout);
        mLayoutHeaderBg = mRootView.findViewById(R.id.layout_header_bg);
        // Runs only after every view above is found, since it writes into mTvTitle and mTvSub.
        updateViews();
    }

    @Override
    protected void applyTheme(XTheme theme) {
        super.applyTheme(theme);
        if (theme != null) {
            mViewContent.setBackgroundColor(theme.getDialogColor());
            XThemeManager.getInstance().applyThemeForTextViews(theme.getTextUsedWithPrimaryColor(), mTvTitle);
            XThemeManager.getInstance().applyThemeForTextViews(theme.getSecondaryTextColor(), mTvSub);
            XThemeManager.getInstance().applyThemeForViews(theme.getBackgroundColor(), mIvHeader);
            XThemeManager.getInstance().applyThemeForViews(theme.getBackgroundColor(), mIvHeader);
            XThemeManager.getInstance().applyThemeForActiveIcons(mIbEdit, mIbBrowser);
            mTabLayout.setTabTextColors(theme.getSecondaryTextColor(), theme.getTextUsedWithPrimaryColor());
            // mutate() gives this view its own drawable state, so changing the colors does not
            // recolor other views that share the same background resource.
            GradientDrawable bg = (GradientDrawable) mLayoutHeaderBg.getBackground();
            bg.mutate();
            // Transparent, dialog color, transparent: the header backdrop fades in from both ends
            // to the dialog color in the middle.
            int colors[] = new int[3];
            colors[0] = 0;
            colors[1] = theme.getDialogColor();
            colors[2] = 0;
            bg.setColors(colors);
            mLayoutHeaderBg.setBackground(bg);
        }
    }

    @Override
    protected boolean isThemeApplyForRootView() {
        return false;
    }

    @Override
    protected void setupViews() {
        super.setupViews();
        // The child fragment manager nests the pages inside this dialog, and the adapter
        // constructor scans it for restored pages.
        mAdapter = new MyAdapter(getChildFragmentManager());
        mPager.setAdapter(mAdapter);

        mTabLayout.setupWithViewPager(mPager);
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // getFragment returns null for a page not yet instantiated; instanceof is then
                // false and the search button is hidden.
                ContentEditableFragment f = mAdapter.getFragment(position);
                if (f instanceof SongLyricsFragment) {
                    showSearch(true);
                } else {
                    showSearch(false);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                mPagerState = state;
            }
        });

        // Loading waits for the dialog's enter animation duration, read from resources.
        mIvHeader.postDelayed(new Runnable() {
            @Override
            public void run() {
                AlbumArtLoader.getInstance().startCombinedFor(mIvHeader).setLibraryItem(mSong).ok();
            }
        }, getResources().getInteger(R.integer.dialog_enter_anim));

        // Each state stores its icon as a drawable id turned into a string.
        mIbEdit.addState(STATE_EDIT, String.valueOf(R.drawable.ic_edit));
        mIbEdit.addState(STATE_CANCEL, String.valueOf(R.drawable.ic_close));
        // Index 0 is STATE_EDIT, so the button starts with the edit icon, without animation.
        mIbEdit.setState(0, false);
        mIbEdit.setOnStateChangedListener(new StateButton.OnStateChangedListener() {
            @Override
            public void onStateChanged(int newState) {
                // Removes the overlays that the click handler put up before the state change.
                enableInteractive();
                ContentEditableFragment f = getCurrentFragment();
                if (f != null) {
                    // newState is the state now shown. Tapping the edit icon moves the button to
                    // CANCEL, which opens editing; tapping the close icon moves it back to EDIT,
                    // which cancels.
                    switch (newState) {
                        case STATE_EDIT:
                            disableEdit(f);
                            break;
                        case STATE_CANCEL:
                            enableEdit(f);
                            break;
                    }
                }
            }
        });

        mIbEdit.setOnClickListener(new StateButton.OnClickListener() {
            @Override
            public boolean onClicked(View v) {
                // Returning true while the pager is moving consumes the click, so the
                // state does not change mid-swipe. Otherwise overlays block input until
                // onStateChanged runs.
                if (mPagerState != ViewPager.SCROLL_STATE_IDLE) {
                    return true;
                } else {
                    disableInteractive();
                    return false;
                }
            }
        });

        // The close button gains a DONE state, which enableEdit switches to so the user can
        // commit.
        if (mIbClose != null) {
            mIbClose.addState(STATE_DONE, String.valueOf(R.drawable.ic_done));
        }

        if (mIbBrowser != null) {
            mIbBrowser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mPagerState != ViewPager.SCROLL_STATE_IDLE) {
                        return;
                    }
                    if (mSong != null) {
                        // For artist "A" and title "B" the query is "A B lyrics".
                        String q = mSong.getArtist() + " " + mSong.getTitle() + " lyrics";
                        Intent webIntent = new Intent(Intent.ACTION_WEB_SEARCH);
                        webIntent.putExtra(SearchManager.QUERY, q);
                        // A web-search handler is used if one resolves. Otherwise a search URL
                        // with q is built and opened with ACTION_VIEW, and a snackbar is shown if
                        // nothing handles that either.
                        if (webIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                            startActivity(webIntent);
                        } else {
                            try {
                                HashMap<String, String> prs = new HashMap<>();
                                prs.put("q", q);
                                String url = new UrlBuilder().build(getActivity(), R.string.api_base_search, R.string.api_search, prs);
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                            } catch (ActivityNotFoundException e) {
                                showLongSnackBar(getString(R.string.msg_no_activity_found));
                            }
                        }
                    }
                }
            });
        }
    }

    class MyAdapter extends FragmentPagerAdapter {

        /**
         * Live page fragments keyed by pager position, so the dialog can reach the page being
         * shown or edited.
         */
        private SparseArray<ContentEditableFragment> mAvailableFragments;

        public MyAdapter(FragmentManager fm) {
            super(fm);
            mAvailableFragments = new SparseArray<>();
            // After recreation the fragment manager already holds the restored pages. They are
            // mapped here, info to 0 and lyrics to 1 as in getItem, so getFragment works before
            // instantiateItem records them.
            List<Fragment> fs = fm.getFragments();
            if (Util.isListValid(fs)) {
                for (Fragment f : fs) {
                    if (f instanceof SongInfoFragment) {
                        mAvailableFragments.put(0, (ContentEditableFragment) f);
                    } else if (f instanceof SongLyricsFragment) {
                        mAvailableFragments.put(1, (ContentEditableFragment) f);
                    }
                }
            }
        }

        @Override
        public Fragment getItem(int position) {
            BaseFragment f = null;
            // Only positions 0 and 1 build a page; any other position returns null.
            switch (position) {
                case 0:
                    f = new SongInfoFragment();
                    break;
                case 1:
                    f = new SongLyricsFragment();
                    break;
            }
            return f;
        }

        @Override
        public int getCount() {
            return TAB_ITEMS.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super returns either the existing fragment for this position or a new one from
            // getItem; both are recorded.
            Object obj = super.instantiateItem(container, position);
            if (obj instanceof ContentEditableFragment) {
                mAvailableFragments.put(position, (ContentEditableFragment) obj);
            }
            return obj;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Dropped so getFragment never hands back a page the pager has let go.
            mAvailableFragments.remove(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return TAB_ITEMS[position];
        }

        public ContentEditableFragment getFragment(int index) {
            return mAvailableFragments.get(index);
        }
    }

    private void updateViews() {
        if (mSong != null) {
            mTvTitle.setText(mSong.getTitle());
            // %1$s is the separator placed between the four values, giving "duration ● bitrate ●
            // sample rate ● channels".
            String sub = String.format("%2$s %1$s %3$s %1$s %4$s %1$s %5$s", "●".toLowerCase(),
                    mSong.getDisplayDuration(), mSong.getDisplayBitRate(), mSong.getDisplaySampleRate(), mSong.getDisplayChannelCount());
            mTvSub.setText(sub);
        }
    }

    @Override
    public Song getSong() {
        return mSong;
    }

    private ContentEditableFragment getCurrentFragment() {
        // Null before setupViews creates the adapter, or when the current page is not instantiated
        // yet.
        return mAdapter != null ? mAdapter.getFragment(mPager.getCurrentItem()) : null;
    }

    private void enableInteractive() {
        if (mViewForeground != null) {
            mViewForeground.setVisibility(View.GONE);
        }
        enableTabInteractive();
    }

    private void enableTabInteractive() {
        if (mViewForegroundTab != null) {
            mViewForegroundTab.setVisibility(View.GONE);
        }
    }

    private void disableInteractive() {
        if (mViewForeground != null) {
            mViewForeground.setVisibility(View.VISIBLE);
        }
        disableTabInteractive();
    }

    private void disableTabInteractive() {
        if (mViewForegroundTab != null) {
            mViewForegroundTab.setVisibility(View.VISIBLE);
        }
    }

    private void enableEdit(ContentEditableFragment fragment) {
        if (fragment != null) {
            // The pager is disabled and the tabs are covered while the page is in edit mode.
            mPager.setEnabled(false);
            fragment.onEdit();
            // The close button animates to the DONE icon, so the next close tap commits through
            // onClosedClicked.
            mIbClose.setStateById(STATE_DONE, true, false);
            disableTabInteractive();
        }
    }

    private void disableEdit(ContentEditableFragment fragment) {
        if (fragment != null) {
            mPager.setEnabled(true);
            fragment.onCancel();
            mIbClose.setStateById(STATE_CLOSE, true, false);
            enableTabInteractive();
        }
    }

    public void notifySongInfoUpdated() {
        // A null title view means the views are not built yet, so nothing is reset or broadcast.
        if (mTvTitle != null) {
            // The write has finished: the dialog goes back to view mode
            // and other screens learn of the edit through a local broadcast carrying the song.
            mTvTitle.setText(mSong.getTitle());
            mIbClose.setStateById(STATE_CLOSE, true, false);
            mIbEdit.setStateById(STATE_EDIT, true, false);
            mPager.setEnabled(true);
            enableTabInteractive();
            broadCastSongChanged();
        }
    }

    @Override
    protected boolean onClosedClicked(View v) {
        // A close tap in the DONE state commits the edit first. The state is reset, and the change
        // broadcast, by notifySongInfoUpdated once the fragment's write has succeeded.
        if (mIbClose.getCurrentStateId() == STATE_DONE) {
            ContentEditableFragment fragment = getCurrentFragment();
            if (fragment != null) {
                fragment.onDone();
            }
        }
        return super.onClosedClicked(v);
    }

    private void broadCastSongChanged() {
        Intent in = new Intent(Constant.ACTION_SONG_UPDATED);
        // The whole song is carried in the intent for receivers of ACTION_SONG_UPDATED.
        in.putExtra(Constant.INTENT_DATA_SONG, mSong);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(in);
    }

    /**
     * Called on each page selection, with true only for the lyrics page.
     */
    public void showSearch(boolean show) {
        if (show) {
            mIbBrowser.setVisibility(View.VISIBLE);
        } else {
            mIbBrowser.setVisibility(View.GONE);
        }
    }

    public void requestLoadAlbumArt() {
        // Skipped once the dialog is detached. The memory cache is bypassed so a changed cover is
        // read again instead of the cached one.
        if (isAdded()) {
            AlbumArtLoader.getInstance().startFor(mIvHeader).ignoreMemCache(true).setSong(mSong).ok();
        }
    }
}
