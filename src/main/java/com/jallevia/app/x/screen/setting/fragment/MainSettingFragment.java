/*
 * A settings menu page that inflates its own layout and turns each of six entries (theme, album
 * art, folder, audio, feedback, about) into a call on the hosting activity.
 * SettingFragment.onCreateView inflates the layout before calling initViews and setupViews, so
 * view lookups here find the page's views. The page does not switch screens itself: each click
 * asks the BaseActivity host to open the matching screen.
 */
package com.jallevia.app.x.screen.setting.fragment;

import android.view.View;

import com.jallevia.app.x.R;
import com.jallevia.app.x.base.BaseActivity;

public class MainSettingFragment extends SettingFragment {
    @Override
    public String getTitle() {
        // SettingFragment.onCreateView passes this string to the parent SettingContainerFragment,
        // which shows it as the header title.
        return getString(R.string.settings);
    }

    @Override
    public String getFragmentName() {
        return null;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_setting_main;
    }


    /**
     * There is nothing to cache, because every entry is looked up and wired in setupViews.
     */
    @Override
    protected void initViews() {
    }


    @Override
    protected void setupViews() {
        // Each lookup is null-checked, so a layout without an entry simply skips it. One local
        // variable is reused for all six entries.
        View viewTheme = findViewById(R.id.tv_open_theme);
        if (viewTheme != null) {
            // The click casts the host activity to BaseActivity, so this page must run inside a
            // BaseActivity or the click throws ClassCastException.
            viewTheme.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((BaseActivity) getActivity()).openThemeSetting();
                }
            });
        }

        viewTheme = findViewById(R.id.tv_open_album_art);
        if (viewTheme != null) {
            viewTheme.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((BaseActivity) getActivity()).openAlbumArtSetting();
                }
            });
        }

        viewTheme = findViewById(R.id.tv_open_folder);
        if (viewTheme != null) {
            viewTheme.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((BaseActivity) getActivity()).openFolderSetting();
                }
            });
        }

        viewTheme = findViewById(R.id.tv_open_audio);
        if (viewTheme != null) {
            viewTheme.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((BaseActivity) getActivity()).openAudioSetting();
                }
            });
        }

        viewTheme = findViewById(R.id.tv_open_feedback);
        if (viewTheme != null) {
            viewTheme.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((BaseActivity) getActivity()).openFeedback();
                }
            });
        }

        viewTheme = findViewById(R.id.tv_open_about);
        if (viewTheme != null) {
            viewTheme.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((BaseActivity) getActivity()).openAbout();
                }
            });
        }
    }
}
