/*
 * Shows a song's tag fields, lets the user edit them and write them into the audio file, and lets
 * the user pick a gallery image as the song's album art. The song comes from the parent fragment
 * through ISongGettable and is fetched again on each use. Editing follows the onEdit, onDone and
 * onCancel calls: onDone validates the fields, copies them into the song, then writes the file tag
 * and syncs the song database on a background task, and the outcome reaches the user through
 * onUpdateResult. A picked image goes from onActivityResult to a second background task. That task
 * scales the image, saves it in the album art cache under the song's art key, and asks the parent
 * dialog to load the art again.
 */
package com.jallevia.app.x.screen.share;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.util.Log;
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
import com.jallevia.app.x.loader.image.AlbumArtLoader;
import com.jallevia.app.x.loader.image.Util;
import com.jallevia.app.x.theme.XTheme;
import com.jallevia.app.x.theme.XThemeManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;

import vn.norvavan.support.util.Formatter;

public class SongInfoFragment extends ContentEditableFragment {

    /**
     * Result codes passed to onUpdateResult, which maps each one to its own snackbar message;
     * CODE_FAILED_SONG_NULL has no case there, so that outcome shows no message.
     */
    static final int CODE_SUCCESS = 0;
    static final int CODE_FAILED_SONG_NULL = 1;
    static final int CODE_FAILED_CANT_WRITE = 2;
    static final int CODE_FAILED_UNKNOWN = 100;

    /**
     * Ties the chooser started in openDeviceGallery to its result in onActivityResult.
     */
    static final int RQ_SELECT_IMAGE = 1000;

    private EditText mEtTitle;
    private EditText mEtArtist;
    private EditText mEtAlbum;
    private EditText mEtTrackNumber;
    private EditText mEtGenre;
    private TextView mTvFilePath;
    private TextView mTvChooseLocalArt;

    /**
     * Non-null while a tag write is running; requestUpdateTag starts no new write until this
     * reference is cleared in onPostExecute.
     */
    private AsyncTask<Void, Void, Integer> mUpdateTask;
    private AsyncTask<Void, Void, Boolean> mLocalArtLoader;

    @Override
    public String getFragmentName() {
        return null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The views are looked up and wired only after inflation here; their contents are filled
        // later, in onActivityCreated.
        mRootView = inflater.inflate(R.layout.fragment_song_info, container, false);

        initViews();
        setupViews();

        return mRootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // With no song the fields keep whatever the layout gives them.
        fillLayout();
    }

    private void initViews() {
        mEtTitle = (EditText) findViewById(R.id.et_title);
        mEtArtist = (EditText) findViewById(R.id.et_artist);
        mEtAlbum = (EditText) findViewById(R.id.et_album);
        mEtTrackNumber = (EditText) findViewById(R.id.et_track_number);
        mEtGenre = (EditText) findViewById(R.id.et_genre);
        mTvFilePath = (TextView) findViewById(R.id.tv_file_path);
        mTvChooseLocalArt = (TextView) findViewById(R.id.tv_use_local_album_art);
    }

    private void setupViews() {
        mTvChooseLocalArt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openDeviceGallery();
            }
        });
    }

    @Override
    protected void applyXTheme(XTheme theme) {
        super.applyXTheme(theme);

        // A null theme leaves all colours unchanged. The editable fields and the file path get the
        // secondary text colour and the accent, while the static labels and the local-art link get
        // the primary colour.
        if (theme != null) {
            XThemeManager.getInstance().applyThemeForTextViews(theme.getSecondaryTextColor(),
                    new TextView[]{mEtTitle,
                    mEtArtist,
                    mEtAlbum,
                    mEtTrackNumber,
                    mEtGenre, mTvFilePath});

            XThemeManager.getInstance().applyThemeForAccentViews(
                    mEtTitle,
                    mEtArtist,
                    mEtAlbum,
                    mEtTrackNumber,
                    mEtGenre, mTvFilePath);

            TextView tvTitle = (TextView) findViewById(R.id.tv_title_static);
            TextView tvArtist = (TextView) findViewById(R.id.tv_artist_static);
            TextView tvAlbum = (TextView) findViewById(R.id.tv_album_static);
            TextView tvTrackNum = (TextView) findViewById(R.id.tv_track_number_static);
            TextView tvGenre = (TextView) findViewById(R.id.tv_genre_static);
            TextView tvFilePath = (TextView) findViewById(R.id.tv_file_path_static);

            XThemeManager.getInstance().applyThemeForTextViews(theme.getPrimaryTextColor(),
                    new TextView[]{tvTitle, tvArtist, tvAlbum, tvTrackNum, tvGenre, tvFilePath, mTvChooseLocalArt});
        }
    }

    private Song getSong() {
        // Returns null when the parent fragment is not an ISongGettable, which includes having no
        // parent fragment.
        return getParentFragment() instanceof ISongGettable ? ((ISongGettable) getParentFragment()).getSong() : null;
    }

    private void fillLayout() {
        final Song song = getSong();
        if (song != null) {
            mEtTitle.setText(song.getTitle());
            mEtArtist.setText(song.getArtist());
            mEtAlbum.setText(song.getAlbumName());
            mEtGenre.setText(song.getGenre());
            mEtTrackNumber.setText(song.getTrackNumber());
            mTvFilePath.setText(song.getSource());
        }
    }

    @Override
    public void onEdit() {
        super.onEdit();


        enableEditMode();
    }

    @Override
    public boolean onDone() {
        // The result is true once a background write has started, not once it has finished; the
        // write's outcome arrives later through onUpdateResult. Edit mode ends only when a write
        // started, so after failed validation the fields stay editable for correction.
        super.onDone();

        boolean result = requestUpdateTag();
        if (result) {
            disableEditMode();
        }
        return result;
    }

    @Override
    public void onCancel() {
        super.onCancel();

        disableEditMode();
        // Reloads the fields from the song. validateNewInfo copies values into the song only after
        // every check passes, so edits rejected by validation are discarded here.
        fillLayout();
    }

    private void enableEditMode() {
        setEnableEditMode(true);
    }

    private void disableEditMode() {
        setEnableEditMode(false);
    }

    private void setEnableEditMode(boolean enable) {
        mEtTitle.setEnabled(enable);
        mEtArtist.setEnabled(enable);
        mEtAlbum.setEnabled(enable);
        mEtGenre.setEnabled(enable);
        mEtTrackNumber.setEnabled(enable);
    }

    /**
     * Checks title, album, artist, genre and then track number, in that order, and shows only the
     * first failure. The track number is parsed with 0 as the fallback, so text that parses below
     * one is rejected; for example "07" parses to 7 and is stored as "7". Only when every check
     * passes and a song exists are the values copied into the song object, which happens before
     * any file write is attempted.
     */
    private boolean validateNewInfo() {
        boolean res = false;

        if (mEtTitle.getText().length() < 1) {
            showShortSnackBar(getString(R.string.msg_title_must_not_be_empty));
        } else if (mEtAlbum.getText().length() < 1) {
            showShortSnackBar(getString(R.string.msg_album_must_not_be_empty));
        } else if (mEtArtist.getText().length() < 1) {
            showShortSnackBar(getString(R.string.msg_artist_must_not_be_empty));
        } else if (mEtGenre.getText().length() < 1) {
            showShortSnackBar(getString(R.string.msg_genre_must_not_be_empty));
        } else {
            int trackNum = Formatter.parseInt(mEtTrackNumber.getText().toString(), 0);
            if (trackNum < 1) {
                showShortSnackBar(getString(R.string.msg_track_number_must_be_greater_than_zero));
            } else {
                Song song = getSong();
                if (song != null) {
                    song.setTitle(mEtTitle.getText().toString());
                    song.setArtist(mEtArtist.getText().toString());
                    song.setAlbumName(mEtAlbum.getText().toString());
                    song.setGenre(mEtGenre.getText().toString());
                    song.setTrackNumber(String.valueOf(trackNum));
                    res = true;
                }
            }
        }

        return res;
    }

    /**
     * Returns true only when a new background write was started. It returns false when there is no
     * song, when validation fails, or when a write is already running; validation runs before that
     * last check.
     */
    private boolean requestUpdateTag() {
        boolean status = false;
        final Song song = getSong();
        if (song == null) {
            onUpdateResult(CODE_FAILED_SONG_NULL);
        } else {
            if (validateNewInfo()) {
                if (mUpdateTask == null) {
                    mUpdateTask = new AsyncTask<Void, Void, Integer>() {
                        @Override
                        protected Integer doInBackground(Void... params) {
                            // The database sync runs after the tag write whatever result code the
                            // write returned.
                            int result = updateTag(song);
                            SongDB songDB = DBAccess.getInstance().getSongDB();
                            if (songDB != null) {
                                songDB.syncSong(song);
                            }
                            return result;
                        }

                        @Override
                        protected void onPostExecute(Integer code) {
                            // The result is reported, and the task reference cleared, only while
                            // the fragment is still added.
                            if (isAdded()) {
                                onUpdateResult(code);
                                mUpdateTask = null;
                            }
                        }
                    };

                    // The thread pool executor lets the write run alongside other AsyncTasks
                    // instead of waiting in the default serial queue.
                    mUpdateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    status = true;
                }
            }
        }

        return status;
    }

    /**
     * Writes the song's fields into the tag of the audio file at getSource(). Title, artist, album,
     * genre and year are skipped when null, and the track is always written.
     */
    private int updateTag(final Song song) {
        int resultCode;
        try {
            long t = System.currentTimeMillis();
            AudioFile f = AudioFileIO.read(new File(song.getSource()));
            // getTagOrCreateDefault supplies an empty tag when the file has none, so untagged
            // files still receive the fields.
            Tag tag = f.getTagOrCreateDefault();

            if (song.getTitle() != null) {
                tag.setField(FieldKey.TITLE, song.getTitle());
            }
            if (song.getArtist() != null) {
                tag.setField(FieldKey.ARTIST, song.getArtist());
            }
            if (song.getAlbumName() != null) {
                tag.setField(FieldKey.ALBUM, song.getAlbumName());
            }
            if (song.getGenre() != null) {
                tag.setField(FieldKey.GENRE, song.getGenre());
            }
            if (song.getYear() != null) {
                tag.setField(FieldKey.YEAR, song.getYear());
            }

            tag.setField(FieldKey.TRACK, song.getTrackNumber());
            // The file on disk is left unchanged until commit; any exception before this point
            // leaves it as it was.
            f.commit();
            Log.e("xxx", "update time: " + (System.currentTimeMillis() - t));
            resultCode = CODE_SUCCESS;
        } catch (CannotReadException | IOException | ReadOnlyFileException | TagException | CannotWriteException e) {
            e.printStackTrace();
            resultCode = CODE_FAILED_CANT_WRITE;
        } catch (InvalidAudioFrameException e) {
            e.printStackTrace();
            resultCode = CODE_FAILED_UNKNOWN;
        }

        return resultCode;
    }

    private void onUpdateResult(int code) {
        switch (code) {
            case CODE_SUCCESS:
                showShortSnackBar(getString(R.string.msg_song_info_updated));
                // Notifies the parent only when it is a SongInfoDialog; other parents get only the
                // snackbar.
                if (getParentFragment() instanceof SongInfoDialog) {
                    ((SongInfoDialog) getParentFragment()).notifySongInfoUpdated();
                }
                break;

            case CODE_FAILED_CANT_WRITE:
                showShortSnackBar(getString(R.string.msg_song_info_updated_failed_cant_write));
                break;

            case CODE_FAILED_UNKNOWN:
                showShortSnackBar(getString(R.string.msg_song_info_updated_failed));
                break;
        }
    }

    private void openDeviceGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, ""), RQ_SELECT_IMAGE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Handles only its own request code with an OK result, so a cancelled pick does nothing.
        // If decoding throws an IOException, the error is only logged and no art task starts.
        if (requestCode == RQ_SELECT_IMAGE) {
            if (resultCode == Activity.RESULT_OK) {
                Log.e("xxx", "image found: ");
                try {
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), data.getData());
                    onLocalArtLoaded(bitmap);
                    logSelectEvent("local_art", "");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Starts a background task on each call, without checking for one already running.
     */
    private void onLocalArtLoaded(final Bitmap bitmap) {
        mLocalArtLoader = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                Boolean success;
                if (bitmap == null) {
                    success = false;
                } else {
                    Song song = getSong();
                    if (song == null) {
                        success = false;
                    } else {
                        String imgKey;
                        // An existing art key is reused so the new image overwrites the old cache
                        // file. Otherwise a key is derived as the MD5 of "id_title_artist", for
                        // example "42_Song_Artist" for song 42 titled Song by Artist, and stored
                        // on the song.
                        if (song.getArtKey() != null) {
                            imgKey = song.getArtKey();
                        } else {
                            imgKey = Util.encodeMD5(song.getId() + "_" + song.getTitle() + "_" + song.getArtist());
                            song.setArtKey(imgKey);
                        }

                        String path = AlbumArtLoader.getInstance().findCachePath();
                        if (path == null) {
                            success = false;
                        } else {
                            File file = new File(path + File.separatorChar + imgKey);
                            try {
                                // The false flag truncates any existing file. The image is scaled
                                // to 512 by 512 whatever its aspect ratio; PNG is lossless, so
                                // Bitmap.compress ignores the quality value 80.
                                FileOutputStream fos = new FileOutputStream(file, false);
                                Bitmap bm = Bitmap.createScaledBitmap(bitmap, 512, 512, true);
                                bm.compress(Bitmap.CompressFormat.PNG, 80, fos);
                                fos.flush();
                                fos.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                                // Nothing was written, so the key is not saved and the user is told.
                                return false;
                            }

                            // The database sync stores the song after the image is written, which
                            // includes any art key newly set above.
                            SongDB songDB = DBAccess.getInstance().getSongDB();
                            if (songDB != null) {
                                songDB.syncSong(song);
                            }
                            // Clears the loader's in-memory entry for this key, so that a later
                            // load is not served an image held from before the file changed.
                            AlbumArtLoader.getInstance().clearMemCache(imgKey);

                            success = true;
                        }
                    }
                }

                return success;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                // Only a still-added fragment reacts. On success it passes the song to
                // notifyLocalArtChanged and asks a SongInfoDialog parent to load the art again; on
                // failure it shows a snackbar.
                if (isAdded()) {
                    if (success) {
                        notifyLocalArtChanged(getSong());
                        if (getParentFragment() instanceof SongInfoDialog) {
                            ((SongInfoDialog) getParentFragment()).requestLoadAlbumArt();
                        }
                    } else {
                        showShortSnackBar(getString(R.string.msg_load_local_art_failed));
                    }
                }
            }
        };

        mLocalArtLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
