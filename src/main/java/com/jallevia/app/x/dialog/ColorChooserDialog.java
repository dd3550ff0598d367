/*
 * Offers the built-in themes as a three-column grid of color circles at the bottom of the screen.
 * The themes load on a background thread once the activity exists, and fillData wraps each one in
 * a ThemeColorItem inside a new adapter. Tapping a circle forwards the chosen theme to the host
 * activity, closes the dialog and logs the pick under the color's English name.
 */
package com.jallevia.app.x.dialog;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.jallevia.app.x.R;
import com.jallevia.app.x.adapter.XAdapter;
import com.jallevia.app.x.adapter.holder.ThemeColorCircleHolder;
import com.jallevia.app.x.adapter.holder.XViewHolder;
import com.jallevia.app.x.base.BaseActivity;
import com.jallevia.app.x.item.theme.ThemeColorItem;
import com.jallevia.app.x.theme.XTheme;
import com.jallevia.app.x.theme.XThemeManager;

import java.util.ArrayList;
import java.util.List;

public class ColorChooserDialog extends BottomDialogFragment implements XViewHolder.OnViewHolderClickListener {
    public static final String TAG = "ColorChooserDialog";

    private RecyclerView mRecyclerView;

    /**
     * Non-null while a load is running, so a second call to startLoadingData does nothing until
     * the first finishes; it is cleared only when the result arrives while the fragment is
     * attached.
     */
    private AsyncTask<Void, Void, XTheme[]> mLoader;

    @Override public int getLayoutId() {
        return R.layout.dialog_color_chooser;
    }

    @Override protected void initViews() {
        super.initViews();
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        int margin = getResources().getDimensionPixelSize(R.dimen.margin_tiny);
        mRecyclerView.setPadding(margin, margin, 0, 0);
    }

    @Override protected void applyTheme(XTheme theme) {
        super.applyTheme(theme);
        if (theme != null) {
            TextView tvHeader = (TextView) findViewById(R.id.tv_header);
            tvHeader.setTextColor(theme.getPrimaryTextColor());
        }
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        startLoadingData();
    }

    private void startLoadingData() {
        if (mLoader == null) {
            mLoader = new AsyncTask<Void, Void, XTheme[]>() {

                @Override protected XTheme[] doInBackground(Void... voids) {
                    // Loading needs a context, so a detached fragment yields null and nothing is
                    // filled.
                    return getActivity() != null ? XThemeManager.getInstance()
                                                                .loadBuiltInThemes(getActivity()) : null;
                }

                @Override protected void onPostExecute(XTheme[] themes) {
                    // When the fragment is no longer attached the result is dropped and mLoader
                    // keeps its value.
                    if (isAdded()) {
                        if (themes != null) {
                            fillData(themes);
                        }
                        mLoader = null;
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        }
    }

    /**
     * Builds a new adapter on every call instead of updating one, and sets this dialog as its
     * click listener.
     */
    private void fillData(XTheme[] themes) {
        XAdapter adapter = new XAdapter();
        if (themes != null) {
            List<ThemeColorItem> items = new ArrayList<>();
            for (XTheme theme : themes) {
                items.add(new ThemeColorItem(theme));
            }
            adapter.setItems(items);
        }
        adapter.setOnViewHolderClickListener(this);
        mRecyclerView.setAdapter(adapter);
    }

    @Override public void onHolderClicked(View v, XViewHolder holder) {
        if (holder instanceof ThemeColorCircleHolder) {
            ThemeColorItem item = (ThemeColorItem) holder.getItemData();
            // The theme change goes to the host activity first; the selection is logged only when
            // the host is a BaseActivity and the item carries a theme.
            notifyThemeColorChanged(item.getTheme());
            dismissAllowingStateLoss();
            if (getActivity() instanceof BaseActivity) {
                if (item.getTheme() != null) {
                    ((BaseActivity) getActivity()).logSelectEvent("theme_color",
                                                                  ThemeColorItem.getColorNameEn(item.getTheme()
                                                                                                    .getId()));
                }
            }
        }
    }
}
