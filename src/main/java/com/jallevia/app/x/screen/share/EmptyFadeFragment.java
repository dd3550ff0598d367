/*
 * Supplies a pager page whose whole view is a bare EmptyView, stored in BaseFragment's mRootView
 * and returned; the page has no layout, content or name.
 */
package com.jallevia.app.x.screen.share;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jallevia.app.x.base.BaseFragment;

/**
 * Blank pager page; its EmptyView root is what FadingPagerTransformer tints as the page slides.
 */
public class EmptyFadeFragment extends BaseFragment {
    @Override
    public String getFragmentName() {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = new EmptyView(getContext());
        return mRootView;
    }

    /**
     * Plain View subclass that gives the page root a type of its own.
     */
    public static class EmptyView extends View {
        public EmptyView(Context context) {
            super(context);
        }
    }
}
