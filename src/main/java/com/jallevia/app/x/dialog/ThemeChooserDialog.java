/*
 * Full-screen chooser that shows one preview page per supported theme module in a cover-flow
 * pager. onActivityCreated fills the pager with the module list. Each preview fragment receives
 * its module as a parcelable argument, and a tap on it calls the parent dialog's
 * startLoadingModuleData. That loads the module's settings on a background thread, then hands the
 * module to a BaseActivity host and dismisses the dialog. mLoader is non-null while a load runs
 * and keeps a second load from starting.
 */
package com.jallevia.app.x.dialog;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallevia.app.x.R;
import com.jallevia.app.x.base.BaseActivity;
import com.jallevia.app.x.base.BaseFragment;
import com.jallevia.app.x.screen.share.transformer.CoverFlowTransformer;
import com.jallevia.app.x.theme.XTheme;
import com.jallevia.app.x.theme.XThemeManager;
import com.jallevia.app.x.theme.module.XThemeModule;
import com.jallevia.app.x.theme.module.XThemeModuleHelper;

import java.util.List;

import vn.norvavan.support.util.Converter;

public class ThemeChooserDialog extends BottomDialogFragment {

    public static final String TAG = "ThemeChooserDialog";
    private ViewPager mPager;
    private AsyncTask<Void, Void, Boolean> mLoader;
    private ImageView mIvBackground;

    @Override
    public int getTheme() {
        return R.style.DialogFragmentBottomFullScreen;
    }

    @Override
    public boolean alignBottom() {
        return false;
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_theme_chooser;
    }

    @Override
    protected void initViews() {
        super.initViews();
        mPager = (ViewPager) findViewById(R.id.pager);
        // Side padding of 24dp lets neighbor pages show. The negative margin of half the padding
        // overlaps them; at density 2 that is a 48px padding and a -24px margin.
        int pad = (int) Converter.dpToPx(getActivity(), 24);
        mPager.setPadding(pad, 0, pad, 0);
        mPager.setPageMargin(-pad / 2);
        mPager.setPageTransformer(false, new CoverFlowTransformer(pad));
        mIvBackground = (ImageView) findViewById(R.id.iv_bg);
    }

    @Override
    protected void applyTheme(XTheme theme) {
        super.applyTheme(theme);
        if (theme != null) {
            XThemeManager.getInstance().applyThemeForBackgroundViews(theme.getDialogColor(), mIvBackground);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The module list is read once the activity exists, using the context.
        fillData(XThemeModuleHelper.getInstance().getSupportModules(getContext()));
    }

    private void startLoadingModuleData(final XThemeModule selectedModule) {
        // Taps while a load is running are ignored; onPostExecute clears mLoader, which allows the
        // next load.
        if (mLoader == null) {
            mLoader = new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    // If the activity is gone the settings are not loaded, but the task still
                    // finishes and clears mLoader.
                    if (getActivity() != null) {
                        selectedModule.loadSetting(getActivity());
                    }
                    return true;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    // Skipped once the dialog is detached, since the activity went away during
                    // the load and the dismiss needs its fragment manager.
                    if (isAdded()) {
                        notifyXThemeModuleChanged(selectedModule);
                    }
                    mLoader = null;
                }

            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void fillData(List<XThemeModule> themes) {
        // The child fragment manager makes this dialog each preview's parent fragment, which the
        // preview click handler checks for.
        ThemePreviewAdapter adapter = new ThemePreviewAdapter(getChildFragmentManager(), themes);
        mPager.setAdapter(adapter);
    }

    public void notifyXThemeModuleChanged(XThemeModule module) {
        // A host that is not a BaseActivity is not notified, but the dialog is still dismissed.
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).notifyXThemeModuleChanged(module);
            ((BaseActivity) getActivity()).logSelectEvent("theme_module", XThemeModule.getModuleNameEn(module.getId()));
        }
        // Allowing state loss lets the dismiss go through when called from the async callback
        // after the activity has saved its state.
        dismissAllowingStateLoss();
    }

    class ThemePreviewAdapter extends FragmentPagerAdapter {

        List<XThemeModule> themes;

        public ThemePreviewAdapter(FragmentManager fm, List<XThemeModule> themes) {
            super(fm);
            this.themes = themes;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment f = new ThemePreviewItemFragment();
            Bundle b = new Bundle();
            // Each page gets the module at its position, read back in onCreateView.
            b.putParcelable(ThemePreviewItemFragment.INTENT_DATA_X_MODULE, themes.get(position));
            f.setArguments(b);
            return f;
        }

        @Override
        public int getCount() {
            // A null module list gives an empty pager.
            return themes == null ? 0 : themes.size();
        }
    }

    public static class ThemePreviewItemFragment extends BaseFragment {

        static final String INTENT_DATA_X_MODULE = "module_id";
        private TextView mTvName;
        private View mViewFg;

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            // Inflates with the container's context, so a non-null container is required.
            mRootView = LayoutInflater.from(container.getContext()).inflate(R.layout.fragment_theme_item_preview, container, false);
            Bundle bundle = getArguments();
            if (bundle != null) {
                final XThemeModule module = bundle.getParcelable(INTENT_DATA_X_MODULE);
                if (module != null) {
                    mTvName = (TextView) mRootView.findViewById(R.id.tv_theme_name);
                    if (mTvName != null) {
                        mTvName.setText(module.getName());
                        ImageView iv = (ImageView) mRootView.findViewById(R.id.iv_thumb);
                        int id = module.findPreviewResourceId(getActivity());
                        // Only a positive resource id is set; otherwise the layout's image stays.
                        if (iv != null && id > 0) {
                            iv.setImageResource(id);
                        }
                        mViewFg = mRootView.findViewById(R.id.view_foreground);
                        if (mViewFg != null) {
                            mViewFg.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Only a ThemeChooserDialog parent starts a load; elsewhere
                                    // the tap does nothing.
                                    if (getParentFragment() instanceof ThemeChooserDialog) {
                                        ((ThemeChooserDialog) getParentFragment()).startLoadingModuleData(module);
                                    }
                                }
                            });
                        }
                    }
                }
            }
            return mRootView;
        }

        @Override
        protected void applyXTheme(XTheme theme) {
            super.applyXTheme(theme);
            if (theme != null) {
                XThemeManager.getInstance().applyThemeForTextViews(theme.getPrimaryTextColor(), mTvName);
                XThemeManager.getInstance().applyRippleForViews(mViewFg);
            }
        }

        @Override
        public String getFragmentName() {
            return null;
        }
    }
}
