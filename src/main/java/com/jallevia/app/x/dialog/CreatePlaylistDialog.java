/*
 * Collects a playlist name, checks it, and stores a new empty playlist through the playlist
 * database. The create button passes the edit text to createPlaylist, which asks
 * validatePlaylistName for a code. An error code only rewrites the status line and leaves the
 * dialog open. The OK code saves through createEmptyPlaylist, reports the result as a snackbar
 * when the host is a BaseActivity, and closes the dialog, calling the listener set by
 * setOnPlaylistChanged only after a successful save.
 */
package com.jallevia.app.x.dialog;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jallevia.app.x.R;
import com.jallevia.app.x.base.BaseActivity;
import com.jallevia.app.x.db.DBAccess;
import com.jallevia.app.x.db.PlayListDB;
import com.jallevia.app.x.item.library.Playlist;
import com.jallevia.app.x.theme.XTheme;
import com.jallevia.app.x.theme.XThemeManager;

public class CreatePlaylistDialog extends BaseDialogFragment {
    public static final String TAG = "CreatePlaylistDialog";

    /**
     * Result codes returned by validatePlaylistName and switched on in createPlaylist; any new
     * code needs its own case there or it falls to the empty default.
     */
    private static final int CODE_ERR_NAME_EMPTY = 1;
    private static final int CODE_ERR_NAME_TOO_LONG = 2;
    private static final int CODE_OK = 10;

    /**
     * Upper bound on the character count, also inserted into the too-long message.
     */
    private static final int MAX_PLAYLIST_NAME_LENGTH = 50;

    private EditText mEtContent;
    private ImageButton mIbCancel;
    private ImageButton mIbCreate;
    private TextView mTvStatus;

    /**
     * May be null; createPlaylist checks it before calling.
     */
    private OnPlaylistChanged mOnPlaylistChanged;

    public OnPlaylistChanged getOnPlaylistChanged() {
        return mOnPlaylistChanged;
    }

    public void setOnPlaylistChanged(OnPlaylistChanged onPlaylistChanged) {
        mOnPlaylistChanged = onPlaylistChanged;
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_create_playlist;
    }

    @Override
    protected void initViews() {
        mTvStatus = (TextView) findViewById(R.id.tv_status);
        mEtContent = (EditText) findViewById(R.id.et_content);
        mIbCancel = (ImageButton) findViewById(R.id.ib_cancel);
        mIbCreate = (ImageButton) findViewById(R.id.ib_done);
    }

    @Override
    protected void setupViews() {
        mIbCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel closes without saving, and the listener is not called.
                dismissAllowingStateLoss();
            }
        });

        mIbCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createPlaylist(mEtContent.getText().toString());
            }
        });
    }

    @Override
    protected void applyTheme(XTheme theme) {
        super.applyTheme(theme);

        if (theme != null) {
            XThemeManager.getInstance().applyThemeForActiveIcons(mIbCancel, mIbCreate);
            XThemeManager.getInstance().applyThemeForTextViews(theme.getPrimaryTextColor(), mTvStatus);
            XThemeManager.getInstance().applyThemeForTextViews(theme.getSecondaryTextColor(), mEtContent);
            XThemeManager.getInstance().applyThemeForAccentViews(mEtContent);
        }
    }

    private void createPlaylist(String name) {
        switch (validatePlaylistName(name)) {
            case CODE_ERR_NAME_EMPTY:
                // The status view is reused for errors, and each error sets its text size to 14
                // scaled pixels whatever the layout gave it.
                mTvStatus.setText(getString(R.string.msg_err_playlist_name_empty));
                mTvStatus.setTextSize(14);
                break;
            case CODE_ERR_NAME_TOO_LONG:
                // The limit fills the message string's format slot, so a 51-character name shows
                // the message with 50 in it.
                mTvStatus.setText(String.format(getString(R.string.msg_err_playlist_name_too_long), MAX_PLAYLIST_NAME_LENGTH));
                mTvStatus.setTextSize(14);
                break;
            case CODE_OK:
                // Both success and failure close the dialog below, but only success notifies the
                // listener.
                if (createEmptyPlaylist(name)) {
                    if (getActivity() instanceof BaseActivity) {
                        ((BaseActivity) getActivity()).showLongSnackBar(String.format(getString(R.string.msg_create_playlist_successfully), name));
                    }
                    if (mOnPlaylistChanged != null) {
                        mOnPlaylistChanged.onPlaylistChanged();
                    }
                } else if (getActivity() instanceof BaseActivity) {
                    ((BaseActivity) getActivity()).showLongSnackBar(getString(R.string.msg_create_playlist_failed));
                }

                dismissAllowingStateLoss();
                break;
            default:
                break;
        }
    }

    private int validatePlaylistName(String name) {
        // Length is counted on the raw text with no trimming, so a single space passes; 50
        // characters pass and 51 return the too-long code.
        if (name == null || name.length() < 1) {
            return CODE_ERR_NAME_EMPTY;
        }

        if (name.length() > MAX_PLAYLIST_NAME_LENGTH) {
            return CODE_ERR_NAME_TOO_LONG;
        }

        return CODE_OK;
    }

    private boolean createEmptyPlaylist(String name) {
        // With no playlist database the method returns false and the caller shows the failure
        // snackbar.
        PlayListDB db = DBAccess.getInstance().getPlayListDB();
        boolean result = false;

        if (db != null) {
            Playlist playlist = new Playlist();
            playlist.setName(name);

            // Created and updated dates share one millisecond timestamp, so a new playlist starts
            // out unmodified.
            long curDate = System.currentTimeMillis();
            playlist.setCreatedDate(curDate);
            playlist.setUpdatedDate(curDate);

            // The boolean from syncPlaylist decides which snackbar createPlaylist shows.
            result = db.syncPlaylist(playlist);
        }

        return result;
    }
}
