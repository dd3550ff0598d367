/*
 * Models a single audio track as a library entry, holding tags, technical properties and a
 * favorite flag. resolveMetaData reads the tags from the media file and fills a missing album,
 * artist or genre with placeholder strings, which the getReal and hasReal methods later filter
 * out. Album art comes either from the file's embedded picture or from the album art loader's
 * memory and disk caches. As a library entry a song stands for a one-song list, and compare orders
 * songs under the sort modes from Setting, with compareTo using the currently selected mode.
 * Fields travel through a Parcel in a fixed order shared by the constructor and writeToParcel.
 */
package com.jallevia.app.x.item.song;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.WorkerThread;
import android.text.Html;

import com.jallevia.app.x.R;
import com.jallevia.app.x.item.BaseItem;
import com.jallevia.app.x.item.extra.DBResultItem;
import com.jallevia.app.x.item.library.ILibraryItem;
import com.jallevia.app.x.item.library.LibraryItem;
import com.jallevia.app.x.loader.image.AlbumArtLoader;
import com.jallevia.app.x.setting.Setting;
import com.jallevia.app.x.util.Util;

import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class Song extends BaseItem implements Parcelable, ILibraryItem {
    /**
     * Placeholders written by resolveMetaData when a tag is missing; the getReal and hasReal
     * methods compare against them ignoring case.
     */
    static final String UNKNOWN_TITLE = "Unknown song title";
    static final String UNKNOWN_ALBUM = "Unknown album";
    static final String UNKNOWN_ARTIST = "Unknown artist";
    static final String UNKNOWN_GENRE = "Unknown genre";

    /**
     * Labels returned by getDisplayChannelCount for one and two channels.
     */
    static final String CHANNEL_MONO = "Mono";
    static final String CHANNEL_STEREO = "Stereo";

    private int mId;
    private String mTitle;
    /**
     * mTitleAlias is the key compare uses for name sorts; if either song lacks one, the pair
     * compares as equal under every mode.
     */
    private String mTitleAlias;
    private String mSource;
    /**
     * Also serves as the cache key that loadDownloadedAlbumArt looks up.
     */
    private String mArtPath;
    private String mAlbumName;
    private String mArtist;
    private String mGenre;
    private long mDuration;
    private String mTrackNumber;
    private String mYear;
    private int mBitRate;
    private int mSampleRate;
    private int mChannelCount;
    private long mAddedDate;
    private String mFolder;
    private boolean mFavorite;

    public static final Parcelable.Creator<Song> CREATOR = new Parcelable.Creator<Song>() {
        @Override
        public Song createFromParcel(Parcel parcel) {
            return new Song(parcel);
        }

        @Override
        public Song[] newArray(int length) {
            return new Song[length];
        }
    };

    public Song() {
        super();
    }

    /**
     * Must match writeToParcel exactly, after the base class reads its part; bit rate is followed
     * by folder and favorite, while sample rate, channel count and added date come last.
     */
    protected Song(Parcel in) {
        super(in);

        mId = in.readInt();
        mTitle = in.readString();
        mTitleAlias = in.readString();
        mSource = in.readString();
        mArtPath = in.readString();
        mAlbumName = in.readString();
        mArtist = in.readString();
        mGenre = in.readString();
        mDuration = in.readLong();
        mBitRate = in.readInt();
        mFolder = in.readString();
        // The favorite flag travels as one byte: 1 reads as true, any other value as false.
        mFavorite = in.readByte() == 1;
        mTrackNumber = in.readString();
        mYear = in.readString();
        mSampleRate = in.readInt();
        mChannelCount = in.readInt();
        mAddedDate = in.readLong();
    }

    /**
     * Builds a song with only an id and art key; every other field keeps its default.
     */
    public Song(int id, String artPath) {
        super();

        mId = id;
        mArtPath = artPath;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    @Override
    public String getSource() {
        return mSource;
    }

    @Override
    public CharSequence getAddedMessage(Context context, DBResultItem dbResultItem, ILibraryItem targetPlayList) {
        String result = null;

        // Unlike LibraryItem, a missing target playlist here gives the failure message instead of
        // throwing; as there, nothing added and nothing already present is a failure too.
        if (dbResultItem == null || targetPlayList == null
                || (dbResultItem.getAdded() == 0 && dbResultItem.getIgnored() == 0)) {
            result = context.getString(R.string.msg_add_library_item_failed, getName());
        } else {
            if (dbResultItem.getAdded() > 0) {
                result = context.getString(R.string.msg_add_library_item_success, getName(), targetPlayList.getName());
            }

            // If both counts are positive the already-present message replaces the success one.
            if (dbResultItem.getIgnored() > 0) {
                result = context.getString(R.string.msg_add_library_item_exist, getName(), targetPlayList.getName());
            }
        }

        return Html.fromHtml(result);
    }

    @Override
    public CharSequence getRemovedMessage(Context context, DBResultItem dbResultItem) {
        return dbResultItem == null || dbResultItem.getDeleted() <= 0 ? context.getString(R.string.msg_delete_library_item_failed, getName()) : context.getString(R.string.msg_delete_library_item_success, getName());
    }

    @Override
    public CharSequence getUpdatedMessage(Context context, boolean success) {
        return success ? context.getString(R.string.msg_update_success, getName()) : context.getString(R.string.msg_update_failed, getName());
    }

    public void setSource(String source) {
        mSource = source;
    }

    public String getArtKey() {
        return mArtPath;
    }

    public void setArtKey(String path) {
        mArtPath = path;
    }

    public boolean hasArtPath() {
        return mArtPath != null && mArtPath.length() > 0;
    }

    public String getAlbumName() {
        return mAlbumName;
    }

    /**
     * Returns null for an empty, missing or placeholder album; "UNKNOWN ALBUM" matches the
     * placeholder despite its case.
     */
    public String getRealAlbumName() {
        return !hasAlbumName() || UNKNOWN_ALBUM.equalsIgnoreCase(mAlbumName) ? null : mAlbumName;
    }

    public void setAlbumName(String albumName) {
        mAlbumName = albumName;
    }

    public String getArtist() {
        return mArtist;
    }

    /**
     * Filters the same way as getRealAlbumName, against the artist placeholder.
     */
    public String getRealArtist() {
        return !hasArtist() || UNKNOWN_ARTIST.equalsIgnoreCase(mArtist) ? null : mArtist;
    }

    public void setArtist(String artist) {
        mArtist = artist;
    }

    public String getGenre() {
        return mGenre;
    }

    public void setGenre(String genre) {
        mGenre = genre;
    }

    public long getDuration() {
        return mDuration;
    }

    public void setDuration(long duration) {
        mDuration = duration;
    }

    public String getTrackNumber() {
        return mTrackNumber;
    }

    public void setTrackNumber(String trackNumber) {
        mTrackNumber = trackNumber;
    }

    public String getYear() {
        return mYear;
    }

    public void setYear(String year) {
        mYear = year;
    }

    public int getBitRate() {
        return mBitRate;
    }

    /**
     * Integer division truncates to whole kilobits: 320000 gives "320 Kbps" and 128999 gives "128
     * Kbps".
     */
    public String getDisplayBitRate() {
        return String.format("%1$s Kbps", mBitRate / 1000);
    }

    public int getSampleRate() {
        return mSampleRate;
    }

    /**
     * Shows one decimal in the default locale: 44100 gives "44.1 KHz", with a comma instead in
     * locales that use one.
     */
    public String getDisplaySampleRate() {
        return String.format(Locale.getDefault(), "%1$.1f KHz", mSampleRate * 1.0f / 1000.0f);
    }

    public void setSampleRate(int sampleRate) {
        mSampleRate = sampleRate;
    }

    public int getChannelCount() {
        return mChannelCount;
    }

    /**
     * Any count other than 1 or 2, including 0 when the format was never read, gives an empty
     * string.
     */
    public String getDisplayChannelCount() {
        return mChannelCount == 1 ? CHANNEL_MONO : (mChannelCount == 2 ? CHANNEL_STEREO : "");
    }

    public void setChannelCount(int channelCount) {
        mChannelCount = channelCount;
    }

    public void setBitRate(int bitRate) {
        mBitRate = bitRate;
    }

    public String getDisplayDuration() {
        return Util.formatDuration(mDuration);
    }

    public String getFolder() {
        return mFolder;
    }

    public void setFolder(String folder) {
        mFolder = folder;
    }

    public boolean isFavorite() {
        return mFavorite;
    }

    public void setFavorite(boolean favorite) {
        mFavorite = favorite;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is the Parcel format the protected constructor reads back; keep both in
        // step when adding a field.
        super.writeToParcel(dest, flags);

        dest.writeInt(mId);
        dest.writeString(mTitle);
        dest.writeString(mTitleAlias);
        dest.writeString(mSource);
        dest.writeString(mArtPath);
        dest.writeString(mAlbumName);
        dest.writeString(mArtist);
        dest.writeString(mGenre);
        dest.writeLong(mDuration);
        dest.writeInt(mBitRate);
        dest.writeString(mFolder);
        dest.writeByte((byte) (mFavorite ? 1 : 0));
        dest.writeString(mTrackNumber);
        dest.writeString(mYear);
        dest.writeInt(mSampleRate);
        dest.writeInt(mChannelCount);
        dest.writeLong(mAddedDate);
    }

    /**
     * Equality depends only on id, so two instances with the same id but different tags are equal;
     * non-Song objects never are.
     */
    @Override
    public boolean equals(Object o) {
        boolean ret = false;

        if (o instanceof Song && ((Song) o).getId() == getId()) {
            ret = true;
        }

        return ret;
    }

    public String toString() {
        return String.format("[%1$s][%2$s][%3$s]", mId, mFolder, mTitle);
    }

    /**
     * A song counts as valid when it has a non-empty source path.
     */
    public boolean isValid() {
        return mSource != null && mSource.length() > 0;
    }

    /**
     * Reads tags with MediaMetadataRetriever, then sample rate and channel count from the first
     * track through MediaExtractor. A missing title keeps the current one, and a missing album,
     * artist or genre becomes its placeholder. A missing bit rate, duration, track or year leaves
     * that field unchanged. Any exception returns false, but fields set before it stay set, and
     * both readers are released in finally either way.
     */
    @WorkerThread
    public boolean resolveMetaData() {
        boolean ok = true;

        MediaExtractor mediaExtractor = null;
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();

        try {
            mediaMetadataRetriever.setDataSource(getSource());

            String title = mediaMetadataRetriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_TITLE);
            if (title != null) {
                setTitle(title);
            }

            String album = mediaMetadataRetriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_ALBUM);
            if (album == null) {
                album = UNKNOWN_ALBUM;
            }
            setAlbumName(album);

            String artist = mediaMetadataRetriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_ARTIST);
            if (artist == null) {
                artist = UNKNOWN_ARTIST;
            }
            setArtist(artist);

            String genre = mediaMetadataRetriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_GENRE);
            if (genre == null) {
                genre = UNKNOWN_GENRE;
            }
            setGenre(genre);

            String bitRate = mediaMetadataRetriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_BITRATE);
            if (bitRate != null) {
                setBitRate(Util.parseInt(bitRate));
            }

            String duration = mediaMetadataRetriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (duration != null) {
                setDuration(Util.parseLong(duration));
            }

            String trackNum = mediaMetadataRetriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);
            if (trackNum != null) {
                setTrackNumber(trackNum);
            }

            String year = mediaMetadataRetriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_YEAR);
            if (year != null) {
                setYear(year);
            }

            mediaExtractor = new MediaExtractor();
            mediaExtractor.setDataSource(getSource());
            // Assumes track 0 carries the audio format whose keys are read below.
            mediaExtractor.selectTrack(0);

            MediaFormat mediaFormat = mediaExtractor.getTrackFormat(0);

            // getInteger throws if the key is absent; that lands in the catch and reports failure.
            mSampleRate = mediaFormat.getInteger("sample-rate");
            mChannelCount = mediaFormat.getInteger("channel-count");
        } catch (Exception e) {
            ok = false;
        } finally {
            if (mediaExtractor != null) {
                mediaExtractor.release();
            }
            try { mediaMetadataRetriever.release(); } catch (IOException ignored) { }
        }

        return ok;
    }

    /**
     * True while any of album, artist or genre is empty. Once resolveMetaData gets past the genre
     * read, all three hold a value (placeholders included), so this turns false.
     */
    public boolean needSyncMetaData() {
        return !hasAlbumName() || !hasArtist() || !hasGenre();
    }

    public boolean hasAlbumName() {
        return mAlbumName != null && mAlbumName.length() > 0;
    }

    /**
     * The hasReal checks treat placeholder values as absent, while the plain has checks accept
     * them.
     */
    public boolean hasRealAlbumName() {
        return hasAlbumName() && !UNKNOWN_ALBUM.equalsIgnoreCase(mAlbumName);
    }

    public boolean hasArtist() {
        return mArtist != null && mArtist.length() > 0;
    }

    public boolean hasRealArtist() {
        return hasArtist() && !UNKNOWN_ARTIST.equalsIgnoreCase(mArtist);
    }

    public boolean hasGenre() {
        return mGenre != null && mGenre.length() > 0;
    }

    public boolean hasRealGenre() {
        return hasGenre() && !UNKNOWN_GENRE.equalsIgnoreCase(mGenre);
    }

    /**
     * Decodes the file's embedded picture. It returns null when there is none, when BitmapFactory
     * cannot decode it, or when any step throws, and the retriever is released in every case.
     */
    @WorkerThread
    public Bitmap extractBuildInAlbumArt() {
        Bitmap ret = null;
        boolean ok = true;

        MediaMetadataRetriever mediaMetaData = new MediaMetadataRetriever();

        try {
            mediaMetaData.setDataSource(getSource());
            byte[] data = mediaMetaData.getEmbeddedPicture();

            if (data != null) {
                ret = BitmapFactory.decodeByteArray(data, 0, data.length);
            }

        } catch (Exception e) {
            ok = false;
        } finally {
            try { mediaMetaData.release(); } catch (IOException ignored) { }
        }

        return !ok ? null : ret;
    }

    /**
     * Checks the loader's memory cache first and falls back to the disk cache only on a miss;
     * without an art path it returns null and touches neither cache.
     */
    @WorkerThread
    public Bitmap loadDownloadedAlbumArt() {
        Bitmap ret = null;

        if (hasArtPath()) {
            ret = AlbumArtLoader.getInstance().getMemCache(getArtKey());
            if (ret == null) {
                ret = AlbumArtLoader.getInstance().getBitmapFromDiskCache(getArtKey(), 0, 0);
            }
        }

        return ret;
    }

    @Override
    public String getName() {
        return getTitle();
    }

    @Override
    public void setName(String name) {
        setTitle(name);
    }

    /**
     * Always TYPE_SONG, whatever the fields hold.
     */
    @Override
    public int getType() {
        return LibraryItem.TYPE_SONG;
    }

    /**
     * Returns a new one-element list holding this song on each call, so changing the returned list
     * does not affect the song.
     */
    @Override
    public List<? extends Song> getSongs() {
        List<Song> ret = new ArrayList<>();
        ret.add(this);

        return ret;
    }

    /**
     * A song reports a count of 0 and, below, null for child entries.
     */
    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public List<? extends ILibraryItem> getChildLibraryItems() {
        return null;
    }

    /**
     * Copies only the title, album, artist, genre and track number; id, source, duration, audio
     * properties, art key and favorite flag keep this song's values.
     */
    public void copyBasicFrom(Song s) {
        setTitle(s.getTitle());
        setAlbumName(s.getAlbumName());
        setArtist(s.getArtist());
        setGenre(s.getGenre());
        setTrackNumber(s.getTrackNumber());
    }

    /**
     * A non-Song argument, a song missing a title alias, or an unlisted sort code all give 0. The
     * Collator at PRIMARY strength ignores case and accents, so "Été" and "ete" tie. Date and
     * duration cases return -1, 0 or 1 directly: durations 180000 and 240000 under
     * SORT_DURATION_SHORTEST give -1, putting this song first.
     */
    @Override
    public int compare(ILibraryItem library, int sort) {
        if (!(library instanceof Song)) {
            return 0;
        }

        Song ss = (Song) library;

        if (mTitleAlias == null || ss.getTitleAlias() == null) {
            return 0;
        }

        Collator c = Collator.getInstance();
        c.setStrength(Collator.PRIMARY);

        int ret = 0;

        // Even sort types are ascending, odd ones descending, except date added: newest (2) first
        switch (sort) {
            case Setting.SORT_NAME_AZ:
                ret = c.compare(mTitleAlias, ss.getTitleAlias());
                break;
            case Setting.SORT_NAME_ZA:
                ret = -c.compare(mTitleAlias, ss.getTitleAlias());
                break;
            case Setting.SORT_DATE_ADDED_NEWEST:
                ret = mAddedDate > ss.getAddedDate() ? -1 : (mAddedDate < ss.getAddedDate() ? 1 : 0);
                break;
            case Setting.SORT_DATE_ADDED_OLDEST:
                ret = mAddedDate > ss.getAddedDate() ? 1 : (mAddedDate < ss.getAddedDate() ? -1 : 0);
                break;
            case Setting.SORT_ALBUM_AZ:
                // A song without album or artist yet (its tags unread) sorts as an empty name.
                ret = c.compare(Objects.toString(mAlbumName, ""), Objects.toString(ss.getAlbumName(), ""));
                break;
            case Setting.SORT_ALBUM_ZA:
                ret = -c.compare(Objects.toString(mAlbumName, ""), Objects.toString(ss.getAlbumName(), ""));
                break;
            case Setting.SORT_ARTIST_AZ:
                ret = c.compare(Objects.toString(mArtist, ""), Objects.toString(ss.getArtist(), ""));
                break;
            case Setting.SORT_ARTIST_ZA:
                ret = -c.compare(Objects.toString(mArtist, ""), Objects.toString(ss.getArtist(), ""));
                break;
            case Setting.SORT_DURATION_SHORTEST:
                ret = mDuration > ss.getDuration() ? 1 : (mDuration < ss.getDuration() ? -1 : 0);
                break;
            case Setting.SORT_DURATION_LONGEST:
                ret = mDuration > ss.getDuration() ? -1 : (mDuration < ss.getDuration() ? 1 : 0);
                break;
        }

        return ret;
    }

    public String getInfoFromDuration(int duration) {
        return null;
    }

    public String getTitleAlias() {
        return mTitleAlias;
    }

    public void setTitleAlias(String titleAlias) {
        mTitleAlias = titleAlias;
    }

    public long getAddedDate() {
        return mAddedDate;
    }

    public void setAddedDate(long addedDate) {
        mAddedDate = addedDate;
    }

    /**
     * Returns the text after the last dot, or null when the source is null, has no dot, or has its
     * only dot as the first character: "/m/a.mp3" gives "mp3", ".flac" gives null, and a trailing
     * dot gives an empty string.
     */
    public String getExt() {
        String ret = null;

        if (mSource != null) {
            int start = mSource.lastIndexOf(".") + 1;
            if (start > 1 && start <= mSource.length()) {
                ret = mSource.substring(start);
            }
        }

        return ret;
    }

    /**
     * True only for a "flac" extension in any letter case; a null extension gives false.
     */
    public boolean supportCrossFade() {
        String ext = getExt();
        return "flac".equalsIgnoreCase(ext);
    }

    /**
     * Orders songs by the sort mode currently set in Setting; the cast throws ClassCastException
     * for an object that is not an ILibraryItem.
     */
    @Override
    public int compareTo(Object another) {
        return compare((ILibraryItem) another, Setting.getInstance().getSort());
    }
}
