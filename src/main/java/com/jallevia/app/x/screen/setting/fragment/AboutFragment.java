/*
 * Fills the About settings page: it shows the app version, shows an upgrade row only when pro
 * features are unavailable, and wires rows that open the changelog, the open-source licenses
 * dialog and the translations screen. All wiring happens in initViews, and setupViews is left
 * empty. Each row is looked up by id and skipped if the layout lacks it.
 */
package com.jallevia.app.x.screen.setting.fragment;

import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.jallevia.app.x.R;
import com.jallevia.app.x.base.BaseActivity;
import com.jallevia.app.x.base.XPlayerApplication;
import com.jallevia.app.x.dialog.OpenSourceLicensesDialog;

public class AboutFragment extends SettingFragment {

    @Override
    public String getFragmentName() {
        return null;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_setting_about;
    }

    @Override
    protected void initViews() {
        // Stays empty when the application is not an XPlayerApplication, so the version field
        // shows blank text instead of failing.
        String versionName = "";
        if (getActivity().getApplication() instanceof XPlayerApplication) {
            versionName = ((XPlayerApplication)getActivity().getApplication()).getVersionName();
        }

        TextView tvVersionName = (TextView) findViewById(R.id.tv_version_desc);
        if (tvVersionName != null) {
            tvVersionName.setText(versionName);
        }

        View viewUpgrade = findViewById(R.id.layout_upgrade);
        if (viewUpgrade != null) {
            // The upgrade row is shown and made clickable only for users without pro features;
            // otherwise it is set to GONE so it takes no layout space.
            if (!((XPlayerApplication)getActivity().getApplication()).canUseProFeature()) {
                viewUpgrade.setVisibility(View.VISIBLE);
                viewUpgrade.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((XPlayerApplication)getActivity().getApplication()).showUpgradeDialog((AppCompatActivity) getActivity(), getString(R.string.upgrade_dialog_desc));
                    }
                });
            } else {
                viewUpgrade.setVisibility(View.GONE);
            }
        }

        View viewChangeLog = findViewById(R.id.layout_change_log);
        if (viewChangeLog != null) {
            viewChangeLog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // showChangelogDialog is not declared in this class, so it comes from
                    // SettingFragment or a type above it.
                    showChangelogDialog();
                }
            });
        }

        View viewOpenSourceLicenses = findViewById(R.id.layout_open_src_licenses);
        if (viewOpenSourceLicenses != null) {
            viewOpenSourceLicenses.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showOpenSourceLicensesDialog();
                }
            });
        }

        View viewTranslations = findViewById(R.id.tv_translations);
        if (viewTranslations != null) {
            viewTranslations.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openTranslations();
                }
            });
        }
    }

    @Override
    protected void setupViews() {

    }

    @Override
    public String getTitle() {
        return getString(R.string.about);
    }

    private void showOpenSourceLicensesDialog() {
        OpenSourceLicensesDialog dialog = new OpenSourceLicensesDialog();
        // The child fragment manager ties the dialog to this fragment rather than to the activity,
        // and the tag names it in that manager.
        dialog.show(getChildFragmentManager(), "OpenSourceLicensesDialog");
    }

    private void openTranslations() {
        // Does nothing when the host activity is not a BaseActivity, since only that type offers
        // openTranslations.
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity)getActivity()).openTranslations();
        }
    }
}
