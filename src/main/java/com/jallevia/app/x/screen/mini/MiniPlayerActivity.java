/*
 * Hosts the mini player as a dialog fragment. The activity reads a song location from its intent
 * and stops setup when there is none. It passes the location to a MiniPlayerFragment under the
 * same extra key. On recreation it picks up the fragment the fragment manager restored by tag
 * instead of showing a second one.
 */
package com.jallevia.app.x.screen.mini;

import android.os.Bundle;

import com.jallevia.app.x.R;
import com.jallevia.app.x.base.BaseActivity;

public class MiniPlayerActivity extends BaseActivity {
    private String mPath;
    private MiniPlayerFragment mMiniPlayerFragment;

    @Override
    protected boolean initActivity(Bundle savedInstanceState) {
        super.initActivity(savedInstanceState);

        if (getIntent() != null) {
            mPath = getIntent().getStringExtra("com.jallevia.app.x.intent.data.song_uri");
        }

        // Without a path there is nothing to play, so setup reports failure to the base class.
        if (mPath == null) {
            return false;
        }

        // After recreation the fragment manager restores the dialog itself; keeping its reference
        // makes showMiniPlayerFragment skip creating a duplicate.
        if (savedInstanceState != null) {
            mMiniPlayerFragment = (MiniPlayerFragment) getSupportFragmentManager().findFragmentByTag(MiniPlayerFragment.TAG);
        }

        return true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_mini_player;
    }

    @Override
    protected void initViews() {
        showMiniPlayerFragment();
    }

    @Override
    protected void setupViews() {

    }

    private void showMiniPlayerFragment() {
        if (mMiniPlayerFragment == null) {
            mMiniPlayerFragment = new MiniPlayerFragment();
            Bundle data = new Bundle();
            data.putString("com.jallevia.app.x.intent.data.song_uri", mPath);
            mMiniPlayerFragment.setArguments(data);
            mMiniPlayerFragment.show(getSupportFragmentManager(), MiniPlayerFragment.TAG);
            logEvent("open_mini_mode", new Bundle());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mMiniPlayerFragment = null;
    }
}
