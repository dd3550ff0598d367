/*
 * Loads a song's lyrics from the song database in the background, shows them in one text field,
 * and saves edits back through the same database. The song comes from the parent fragment through
 * ISongGettable. mLyrics holds the last loaded or saved text, and fillLayout shows it both after
 * loading and on cancel. Editing follows the onEdit, onDone and onCancel calls; onDone starts at
 * most one save task at a time and reports its outcome through onUpdateResult.
 */
package com.jallevia.app.x.screen.share;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.jallevia.app.x.R;
import com.jallevia.app.x.db.DBAccess;
import com.jallevia.app.x.db.SongDB;
import com.jallevia.app.x.dialog.SongInfoDialog;
import com.jallevia.app.x.item.song.Song;
import com.jallevia.app.x.theme.XTheme;
import com.jallevia.app.x.theme.XThemeManager;

public class SongLyricsFragment extends ContentEditableFragment {

    /**
     * Result codes of the save task, each mapped to one snackbar message in onUpdateResult.
     */
    static final int CODE_SUCCESS = 0;
    static final int CODE_FAILED = 1;

    private EditText mEtContent;

    /**
     * Non-null while a save is running, which blocks requestUpdateLyrics from starting another.
     */
    private AsyncTask<Void, Void, Integer> mUpdateTask;

    /**
     * Written by the load task on a background thread and by the save task's onPostExecute; read
     * by fillLayout on the main thread.
     */
    private String mLyrics;

    String sampleLyrics = "1. Từ bao lâu em không gặp anh \n" +
            "Bao lâu em không còn đếm \n" +
            "Ngày nào xa lắm có biết bao mùa qua \n" +
            "Ngày thu nắng hay ngày giông gió. \n" +
            "\n" +
            "Nhiều năm sau kỷ niệm dần quên \n" +
            "Chợt chiều nay em nghe tiếng anh \n" +
            "Từ nơi xa lắm tiếng nói sao thật quen \n" +
            "Gặp nhau nhé có điều muốn nói. \n" +
            "\n" +
            "[ĐK:] \n" +
            "Chợt những ngày xưa về mang nhiều xao xuyến \n" +
            "Ký ức về những tháng năm gần nhau \n" +
            "Bỗng em chợt giống những ngày yêu dấu \n" +
            "Chợt em nhận thấy mình đâu còn như trước \n" +
            "Biết bao điều đã khiến ta đổi thay \n" +
            "Biết anh còn có như thuở ban đầu. \n" +
            "\n" +
            "2. Ngồi lặng yên ngắm khuôn mặt mình trong gương \n" +
            "Vì giờ đây em đã khác xưa \n" +
            "Lặng nhìn cặp mắt đã ưu tư nhiều hơn \n" +
            "Và vầng trán thêm nhiều lo lắng. \n" +
            "\n" +
            "* Từng hẹn thề bên nhau mãi \n" +
            "Đến nay chia hai lối rồi.";

    @Override
    public String getFragmentName() {
        return null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_song_lyrics, container, false);
        initViews();

        return mRootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loading starts once the activity exists, after onCreateView has set up the field.
        startLoadingData();
    }

    private void initViews() {
        mEtContent = (EditText) findViewById(R.id.et_lyrics);
        // The field starts read-only until onEdit enables it.
        disableEditMode();
    }

    @Override
    protected void applyXTheme(XTheme theme) {
        super.applyXTheme(theme);

        if (theme != null) {
            XThemeManager.getInstance().applyThemeForTextViews(theme.getPrimaryTextColor(), theme.getSecondaryTextColor(), new TextView[]{mEtContent});
            XThemeManager.getInstance().applyThemeForAccentViews(mEtContent);
        }
    }

    private Song getSong() {
        return getParentFragment() instanceof ISongGettable ? ((ISongGettable) getParentFragment()).getSong() : null;
    }

    /**
     * With no song nothing is loaded and the field keeps its initial contents. If the database is
     * unavailable, mLyrics is left unchanged, so fillLayout shows its current value, which is null
     * on a first load. The loaded text is shown only if the fragment is still added.
     */
    private void startLoadingData() {
        final Song song = getSong();
        if (song != null) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    SongDB songDB = DBAccess.getInstance().getSongDB();
                    if (songDB != null) {
                        mLyrics = songDB.getLyrics(song.getId());
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    if (isAdded()) {
                        fillLayout();
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void fillLayout() {
        if (mEtContent != null) {
            // With no lyrics the field is empty and shows the layout's placeholder hint, which is
            // never saved.
            mEtContent.setText(mLyrics);
        }
    }

    @Override
    public void onEdit() {
        super.onEdit();

        enableEditMode();
    }

    @Override
    public void onCancel() {
        super.onCancel();

        disableEditMode();
        // Restores the last loaded or saved text.
        fillLayout();
    }

    @Override
    public boolean onDone() {
        super.onDone();

        // True means a save was started, not that it succeeded; the field stays editable when no
        // save could start.
        boolean result = requestUpdateLyrics();
        if (result) {
            disableEditMode();
        }

        return result;
    }

    private void enableEditMode() {
        setEnableEditMode(true);
    }

    private void disableEditMode() {
        setEnableEditMode(false);
    }

    private void setEnableEditMode(boolean enable) {
        mEtContent.setEnabled(enable);
    }

    /**
     * Returns true only when a save task was started. It returns false when there is no song,
     * after reporting CODE_FAILED, and also when a save is already running, in which case nothing
     * is shown.
     */
    private boolean requestUpdateLyrics() {
        boolean status = false;
        final Song song = getSong();
        if (song == null) {
            onUpdateResult(CODE_FAILED);
        } else {
            if (mUpdateTask == null) {
                // The text is read on the main thread before the task starts, so typing after
                // onDone does not change what gets saved.
                final String lyrics = mEtContent.getText().toString();

                mUpdateTask = new AsyncTask<Void, Void, Integer>() {
                    @Override
                    protected Integer doInBackground(Void... params) {
                        SongDB songDB = DBAccess.getInstance().getSongDB();
                        if (songDB != null) {
                            // syncLyrics's boolean result maps directly onto the two result codes;
                            // a missing database counts as a failure.
                            boolean result = songDB.syncLyrics(song.getId(), lyrics);
                            return result ? CODE_SUCCESS : CODE_FAILED;
                        } else {
                            return CODE_FAILED;
                        }
                    }

                    @Override
                    protected void onPostExecute(Integer code) {
                        // The saved text and the task reference are kept even when the fragment
                        // is detached, so a reattached instance restores and saves as before.
                        if (code == CODE_SUCCESS) {
                            mLyrics = lyrics;
                        }
                        mUpdateTask = null;
                        if (isAdded()) {
                            onUpdateResult(code);
                        }
                    }
                };

                mUpdateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                status = true;
            }
        }
        return status;
    }

    private void onUpdateResult(int code) {
        switch (code) {
            case CODE_SUCCESS:
                showShortSnackBar(getString(R.string.msg_lyrics_updated));
                // Notifies the parent only when it is a SongInfoDialog; other parents get only the
                // snackbar.
                if (getParentFragment() instanceof SongInfoDialog) {
                    ((SongInfoDialog) getParentFragment()).notifySongInfoUpdated();
                }
                break;

            case CODE_FAILED:
                showShortSnackBar(getString(R.string.msg_lyrics_updated_failed));
                break;
        }
    }
}
