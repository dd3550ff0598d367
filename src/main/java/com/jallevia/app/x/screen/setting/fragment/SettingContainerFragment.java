/*
 * Hosts one settings page as a child fragment under a shared header that has a title and a back
 * button. The page type comes from the INTENT_DATA_TYPE int argument. After recreation onCreate
 * reuses the child restored under FRAG_TAG; otherwise createSettingFragment builds a new page, and
 * the activity finishes if the type maps to no page. Each child page calls updateTitle from its
 * own onCreateView to set the header text. applyXTheme colours the header and the back icon.
 */
package com.jallevia.app.x.screen.setting.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jallevia.app.x.R;
import com.jallevia.app.x.base.BaseFragment;
import com.jallevia.app.x.screen.setting.fragment.theme.ThemeChooserFragment;
import com.jallevia.app.x.theme.XTheme;
import com.jallevia.app.x.theme.XThemeManager;

public class SettingContainerFragment extends BaseFragment {
    /**
     * createSettingFragment reads this argument key as an int. If the key is absent it reads -1,
     * which matches no page.
     */
    public static final String INTENT_DATA_TYPE = "com.jallevia.app.x.screen.setting.type";
    /**
     * Only these exact values produce a page. The gaps are not ranges, so a value such as 2 or 11
     * falls through the switch and yields null.
     */
    public static final int TYPE_MAIN = 0;
    public static final int TYPE_THEME = 1;
    public static final int TYPE_ALBUM_ART = 10;
    public static final int TYPE_FOLDER = 20;
    public static final int TYPE_AUDIO = 30;
    public static final int TYPE_ABOUT = 100;
    public static final int TYPE_ABOUT_TRANSLATIONS = 105;

    private TextView mTvTitle;
    private View mViewBack;

    private SettingFragment mSettingFragment;

    /**
     * The child is committed under this tag so it can be found again after the fragment is
     * recreated.
     */
    static final String FRAG_TAG = "setting_frag_tag";

    @Override
    public String getFragmentName() {
        return null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation the child fragment manager has already restored the previous page.
        // Reusing it avoids stacking a second copy.
        if (savedInstanceState != null) {
            mSettingFragment = (SettingFragment) getChildFragmentManager().findFragmentByTag(FRAG_TAG);
        }

        if (mSettingFragment == null) {
            mSettingFragment = createSettingFragment();
        }

        // A missing or unknown type closes the activity instead of leaving the container empty.
        if (mSettingFragment == null) {
            getActivity().finish();
        } else {
            // replace keeps exactly one page in layout_container. commit() only schedules the
            // transaction, so the container view inflated in onCreateView exists when the page is
            // attached.
            getChildFragmentManager().beginTransaction().replace(R.id.layout_container, mSettingFragment, FRAG_TAG).commit();
        }
    }

    protected SettingFragment createSettingFragment() {
        SettingFragment fragment = null;
        if (getArguments() != null) {
            // The default of -1 matches no case, so absent arguments also return null.
            int type = getArguments().getInt(INTENT_DATA_TYPE, -1);
            switch (type) {
                case TYPE_MAIN:
                    fragment = new MainSettingFragment();
                    break;
                case TYPE_THEME:
                    fragment = new ThemeChooserFragment();
                    break;
                case TYPE_ALBUM_ART:
                    fragment = new AlbumArtSettingFragment();
                    break;
                case TYPE_FOLDER:
                    fragment = new FolderSettingFragment();
                    break;
                case TYPE_AUDIO:
                    fragment = new AudioSettingFragment();
                    break;
                case TYPE_ABOUT:
                    fragment = new AboutFragment();
                    break;
                case TYPE_ABOUT_TRANSLATIONS:
                    fragment = new TranslationsFragment();
                    break;
            }
        }
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_setting_container, container, false);
        initViews();
        setupViews();
        return mRootView;
    }

    protected void initViews() {
        // These are assigned only once the view is created. updateTitle and applyXTheme depend on
        // them being non-null.
        mTvTitle = (TextView) findViewById(R.id.tv_title);
        mViewBack = findViewById(R.id.ib_back);
    }

    protected void setupViews() {
        mViewBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null) {
                    getActivity().finish();
                    // Passing zero for both animations closes the activity with no exit
                    // transition.
                    getActivity().overridePendingTransition(0, 0);
                }
            }
        });
    }

    public void updateTitle(String s) {
        // Child pages call this from their onCreateView, which runs after this container's view
        // and mTvTitle exist.
        mTvTitle.setText(s);
    }

    @Override
    protected void applyXTheme(XTheme xTheme) {
        super.applyXTheme(xTheme);
        // A null theme leaves the layout's default colours in place.
        if (xTheme != null) {
            View headerView = findViewById(R.id.layout_header);
            mTvTitle.setTextColor(xTheme.getPrimaryTextColor());

            // The header uses the dialog title colour, while the title text uses the primary text
            // colour.
            headerView.setBackgroundColor(xTheme.getDialogTitleColor());

            XThemeManager.getInstance().applyThemeForActiveIcons(mViewBack);
        }
    }
}
