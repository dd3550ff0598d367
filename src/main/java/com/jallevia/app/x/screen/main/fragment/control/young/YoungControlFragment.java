/*
 * The player control screen for the young theme module shows the whole song queue as small rows in
 * a vertical RecyclerView. initViews builds the adapter from the song manager's items, adds a
 * faded divider and scrolls to the current song. Player callbacks keep the list in step: a
 * prepared song refreshes the rows on screen, a now-playing change rebuilds the list, and an
 * updated song refreshes one row, with scrolling back to the playing index where the code calls
 * for it. The code treats adapter positions and song manager indices as the same numbers: a tapped
 * row plays its own position.
 */
package com.jallevia.app.x.screen.main.fragment.control.young;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.jallevia.app.x.R;
import com.jallevia.app.x.adapter.ViewType;
import com.jallevia.app.x.adapter.XAdapter;
import com.jallevia.app.x.adapter.decoration.DividerDecorationForVerticalLinearLayoutManager;
import com.jallevia.app.x.adapter.holder.SongSmallViewHolder;
import com.jallevia.app.x.adapter.holder.XViewHolder;
import com.jallevia.app.x.item.song.Song;
import com.jallevia.app.x.manager.SongManager;
import com.jallevia.app.x.screen.PlayerActivity;
import com.jallevia.app.x.screen.main.fragment.control.BasePlayerControlFragment;
import com.jallevia.app.x.theme.XTheme;
import com.jallevia.app.x.theme.XThemeManager;
import com.jallevia.app.x.theme.module.XThemeModule;

public class YoungControlFragment extends BasePlayerControlFragment implements XViewHolder.OnViewHolderClickListener {
    private RecyclerView mRecyclerView;
    /**
     * This stays null until initViews, which is why the player callbacks check it before touching
     * the list.
     */
    private XAdapter mAdapter;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_player_control_young;
    }

    @Override
    protected void initViews() {
        super.initViews();
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter = new XAdapter();
        mAdapter.setOnViewHolderClickListener(this);
        // The list content comes from the song manager's items wrapped as small song rows;
        // refreshList rebuilds it the same way.
        mAdapter.setItems(SongManager.getInstance().wrapSongItems(ViewType.SONG_WRAP_SMALL));
        setupItemDecoration();
        mRecyclerView.setAdapter(mAdapter);
        // Scrolling uses the current song index as an adapter position, so the playing row is
        // visible when the screen opens.
        mRecyclerView.getLayoutManager().scrollToPosition(SongManager.getInstance().getCurrentSongIndex());
        if (getActivity() instanceof PlayerActivity) {
            ((PlayerActivity) getActivity()).setUseActionMain(true);
        }
    }

    /**
     * The divider is added only when a theme is present; without a theme the list has no
     * separators. The gradient runs from transparent (0) to the divider color and back to
     * transparent, so the line fades out at both edges.
     */
    protected void setupItemDecoration() {
        XTheme theme = XThemeManager.getInstance().getTheme();

        if (theme != null) {

            int[] colors = {0, theme.getDividerColor(), 0};
            Drawable gra = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
            mRecyclerView.addItemDecoration(new DividerDecorationForVerticalLinearLayoutManager(gra,
                    getResources().getDimensionPixelOffset(R.dimen.divider_height)));
        }
    }

    @Override
    public boolean onHandleQuickSettingCommand(int command) {
        return false;
    }

    @Override
    public int getModuleId() {
        return XThemeModule.THEME_MODULE_YOUNG;
    }

    @Override
    protected boolean useSolidBackground() {
        return true;
    }

    @Override
    public void onHolderClicked(View v, XViewHolder holder) {
        if (holder instanceof SongSmallViewHolder) {
            // Plays the song at the tapped row's adapter position, passing the opposite of the
            // current playing state as the second argument.
            play(holder.getAdapterPosition(), !isPlaying());
        }
    }

    @Override
    public void onSongPrepared(int index, Song song, int currentDuration) {
        super.onSongPrepared(index, song, currentDuration);
        // Only the rows currently attached to the RecyclerView are refreshed, not the whole
        // adapter, so the highlight moves without rebinding every item. Before initViews there is
        // no list and nothing to refresh.
        int count = mRecyclerView == null ? 0 : mRecyclerView.getChildCount();
        // These hold the positions just outside the visible rows, so a highlight that leaves the
        // screen edge is cleared too. For example, if the children sit at positions 10 to 14, then
        // count is 5, extraHolderPos becomes 9 and extraLastHolderPos becomes 15. With a single
        // child, only the first branch runs, so extraLastHolderPos stays -1.
        int extraHolderPos = -1;
        int extraLastHolderPos = -1;
        View v;
        int pos;

        for (int i = 0; i < count; i++) {
            v = mRecyclerView.getChildAt(i);
            pos = mRecyclerView.getChildAdapterPosition(v);
            mAdapter.notifyItemChanged(pos);
            if (i == 0) {
                extraHolderPos = pos - 1;
            } else if (i == count - 1) {
                extraLastHolderPos = pos + 1;
            }
        }

        // When the first visible row is position 0, extraHolderPos is -1 and no row above is
        // notified.
        if (extraHolderPos != -1) {
            mAdapter.notifyItemChanged(extraHolderPos);
        }

        // The row below the last visible one is refreshed only if it exists. With 15 items,
        // position 15 is past the end and is skipped.
        if (extraLastHolderPos != -1 && extraLastHolderPos <= mAdapter.getItemCount() - 1) {
            mAdapter.notifyItemChanged(extraLastHolderPos);
        }

        scrollToPlayingIndex();
    }

    @Override
    public void onNowPlayingChanged() {
        super.onNowPlayingChanged();
        // A changed queue means the adapter items no longer match, so the list is rebuilt from the
        // song manager.
        refreshList();
    }

    @Override
    public void onNowPlayingReset() {
        super.onNowPlayingReset();
        refreshList();
    }

    @Override
    public void onSongUpdated(Song song) {
        super.onSongUpdated(song);
        // Before initViews there is no adapter to notify.
        if (song != null && mAdapter != null) {
            // The song manager's index is used directly as the adapter position. Out-of-range
            // results, including a negative value for a song that is not found, are ignored.
            int index = SongManager.getInstance().findSongIndexById(song.getId());

            if (index >= 0 && index <= mAdapter.getItemCount() - 1) {
                mAdapter.notifyItemChanged(index);
            }
        }
    }

    /**
     * Does nothing before initViews has created the list and adapter.
     */
    private void refreshList() {
        if (mRecyclerView != null && mAdapter != null) {
            mAdapter.setItems(SongManager.getInstance().wrapSongItems(ViewType.SONG_WRAP_SMALL));
            scrollToPlayingIndex();
        }
    }

    private void scrollToPlayingIndex() {
        if (mRecyclerView != null) {
            mRecyclerView.getLayoutManager().scrollToPosition(SongManager.getInstance().getCurrentSongIndex());
        }
    }
}
