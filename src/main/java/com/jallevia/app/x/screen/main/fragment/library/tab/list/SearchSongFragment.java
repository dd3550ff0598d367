/*
 * Searches all songs for the keyword typed into the search field. Each text change stores the
 * keyword, rebuilds the empty-state message and reloads the list. An empty keyword queries nothing
 * and shows a hint, while a keyword with no match shows a message that contains it. Selecting the
 * tab enables and focuses the field; leaving the tab disables it, and touching the list only drops
 * focus and hides the keyboard.
 */
package com.jallevia.app.x.screen.main.fragment.library.tab.list;

import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.jallevia.app.x.R;
import com.jallevia.app.x.db.DBAccess;
import com.jallevia.app.x.db.SongDB;
import com.jallevia.app.x.item.song.Song;
import com.jallevia.app.x.theme.XTheme;
import com.jallevia.app.x.theme.XThemeManager;

import java.util.List;

public class SearchSongFragment extends SongsFragment {
    private EditText mEtSearch;
    /**
     * Null until the first text change; TextUtils.isEmpty treats null and empty the same, so both
     * show the search hint.
     */
    private String   mKeyword;

    @Override
    protected void initViews() {
        super.initViews();
        mEtSearch = (EditText) findViewById(R.id.et_search);
    }

    @Override
    protected CharSequence getEmptyString() {
        return TextUtils.isEmpty(mKeyword) ? getString(R.string.msg_search_desc) : Html.fromHtml(getString(R.string.msg_no_song_found_for_keyword, mKeyword));
    }

    @Override
    protected List<Song> loadLibraryItems() {
        // With an empty keyword the database is not queried and null is returned.
        if (!TextUtils.isEmpty(mKeyword)) {
            SongDB songDB = DBAccess.getInstance().getSongDB();
            return songDB != null ? songDB.searchAll(mKeyword) : null;
        }

        return null;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_search;
    }

    @Override
    protected void applyXTheme(XTheme theme) {
        super.applyXTheme(theme);
        if (theme != null) {
            XThemeManager.getInstance().applyThemeForBackgroundViews(theme.getBackgroundColor(), mEtSearch);
            XThemeManager.getInstance().applyThemeForTextViews(theme.getPrimaryTextColor(), theme.getSecondaryTextColor(), new TextView[] {mEtSearch});
        }
    }

    @Override
    protected void setupViews() {
        super.setupViews();
        mEtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mKeyword = mEtSearch.getText().toString();
                // The empty item is replaced before the reload because its message depends on the
                // keyword. mAdapter is created after setupViews, but it exists by the time the
                // user types.
                mAdapter.setEmptyItem(createEmptyItem(getEmptyString()));

                startLoadingData();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mEtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    forceHideKeyBoard();
                }
                // Returning false leaves the editor's default handling of the action in place.
                return false;
            }
        });

        mRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // When a finger lifts off the list, the field loses focus and the keyboard is
                // hidden but the field stays enabled. Returning false lets scrolling and row
                // clicks go on.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    disableSearch(false);
                }
                return false;
            }
        });
    }

    @Override
    public void onSelected() {
        super.onSelected();
        enableSearch();
    }

    @Override
    public void onUnselected() {
        super.onUnselected();
        disableSearch(true);
    }

    private void enableSearch() {
        mEtSearch.setEnabled(true);
        mEtSearch.requestFocus();
    }

    /**
     * true also disables the field, which is done when the tab is left; false only hides the
     * keyboard.
     */
    private void disableSearch(boolean disableEtAsWell) {
        mEtSearch.clearFocus();

        if (disableEtAsWell) {
            mEtSearch.setEnabled(false);
        } else {
            forceHideKeyBoard();
        }
    }
}
