/*
 * Builds the player notification and the 4x2 home-screen widget for the song that SongManager
 * reports as current. buildAndShowAsync loads album art on a worker thread, trying the song's
 * embedded art first and then a 128x128 disk-cache entry. Back on the main thread, it either
 * refreshes only the widget or builds the notification and passes it, with the art, to the
 * caller's callback. buildPlayerNotification also refreshes the widget, so both surfaces show the
 * same song and play state. Each control button sends PlayerService a request code as an intent
 * extra, and the play button's request is fixed at build time, so the views must be rebuilt
 * whenever play state changes.
 */
package com.jallevia.app.x.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.jallevia.app.x.R;
import com.jallevia.app.x.common.Constant;
import com.jallevia.app.x.item.song.Song;
import com.jallevia.app.x.loader.image.AlbumArtLoader;
import com.jallevia.app.x.manager.SongManager;
import com.jallevia.app.x.screen.SplashActivity;
import com.jallevia.app.x.service.PlayerService;
import com.jallevia.app.x.widget.Widget42Provider;

public class XNotification {

    /**
     * Receives the built notification on the main thread, together with the art used in it, which
     * may be null.
     */
    public interface OnNotificationReady {
        void onReady(Notification notification, Bitmap albumArt);
    }

    /**
     * Same as the four-argument form with updateWidgetOnly false, so a notification is built and
     * the widget is refreshed as a side effect.
     */
    public void buildAndShowAsync(final Context context, final boolean isPlaying,
                                  final OnNotificationReady callback) {
        buildAndShowAsync(context, isPlaying, false, callback);
    }

    public void buildAndShowAsync(final Context context, final boolean isPlaying, final boolean updateWidgetOnly,
                                  final OnNotificationReady callback) {
        // With no current song, nothing is built or updated and the callback is never called.
        final Song song = SongManager.getInstance().getCurrentSong();
        if (song != null) {
            // Art extraction may read the audio file or the disk cache, so it runs in
            // doInBackground; onPostExecute runs on the main thread, where the RemoteViews are
            // filled in.
            new AsyncTask<Void, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(Void... params) {
                    Bitmap albumArt = song.extractBuildInAlbumArt();
                    // The cache lookup is only a fallback for songs without embedded art; if both
                    // miss, the result is null and the no-art layouts and images are used.
                    if (albumArt == null)
                        albumArt =AlbumArtLoader.getInstance().getBitmapFromDiskCache(song.getArtKey(), 128, 128);

                    return albumArt;
                }

                @Override
                protected void onPostExecute(Bitmap albumArt) {
                    // In widget-only mode the callback is skipped entirely, even when it is
                    // non-null.
                    if (updateWidgetOnly) {
                        updateWidgets(context, isPlaying, song, albumArt);
                    } else {
                        Notification notification = buildPlayerNotification(context, isPlaying, song, albumArt);
                        if (callback != null)
                            callback.onReady(notification, albumArt);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Fills two RemoteViews from the same data: the collapsed content and the custom expanded
     * content. A null albumArt switches both to the no-art layouts and the default thumbnail.
     */
    public Notification buildPlayerNotification(Context context, boolean isPlaying, Song song, Bitmap albumArt) {
        RemoteViews smallNotiView = new RemoteViews(context.getPackageName(),
                albumArt != null ? R.layout.notification_small : R.layout.notification_small_no_art);

        RemoteViews expandNotiView = new RemoteViews(context.getPackageName(),
                albumArt != null ? R.layout.notification_expand : R.layout.notification_expand_no_art);

        //Small notification
        if (albumArt != null) {
            smallNotiView.setImageViewBitmap(R.id.iv_noti_thumb, albumArt);
            expandNotiView.setImageViewBitmap(R.id.iv_noti_thumb, albumArt);
        } else {
            smallNotiView.setImageViewResource(R.id.iv_noti_thumb, R.drawable.img_def_art);
            expandNotiView.setImageViewResource(R.id.iv_noti_thumb, R.drawable.img_def_art);
        }

        smallNotiView.setTextViewText(R.id.tv_title, song.getTitle());
        smallNotiView.setTextViewText(R.id.tv_artist, song.getArtist());
        smallNotiView.setImageViewResource(R.id.ib_noti_prev, R.drawable.ic_previous_24dp);
        // The icon shows the action a tap will perform: a pause icon while playing, a play icon
        // while paused, matching the request put in playIntent below.
        if (isPlaying)
            smallNotiView.setImageViewResource(R.id.ib_noti_play, R.drawable.ic_pause_fill_32dp);
        else
            smallNotiView.setImageViewResource(R.id.ib_noti_play, R.drawable.ic_play_fill_32dp);
        smallNotiView.setImageViewResource(R.id.ib_noti_next, R.drawable.ic_next_24dp);

        //Expand notification
        expandNotiView.setTextViewText(R.id.tv_title, song.getTitle());
        expandNotiView.setTextViewText(R.id.tv_artist, song.getArtist());
        //Start from 0, so current number is +1
        expandNotiView.setTextViewText(R.id.tv_count, String.format("%1$s/%2$s", SongManager.getInstance().getCurrentSongIndex() + 1,
                SongManager.getInstance().getCount()));
        expandNotiView.setImageViewResource(R.id.ib_noti_prev, R.drawable.ic_previous_24dp);
        if (isPlaying)
            expandNotiView.setImageViewResource(R.id.ib_noti_play, R.drawable.ic_pause_fill_32dp);
        else
            expandNotiView.setImageViewResource(R.id.ib_noti_play, R.drawable.ic_play_fill_32dp);
        expandNotiView.setImageViewResource(R.id.ib_noti_next, R.drawable.ic_next_24dp);

        // CLEAR_TOP with SINGLE_TOP brings an existing SplashActivity forward instead of stacking
        // another copy when the notification body is tapped.
        Intent activityIntent = new Intent(context, SplashActivity.class);
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent activityPendingIntent = PendingIntent.getActivity(context, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // All three button intents target the same PlayerService component and differ only in
        // extras. PendingIntent matching ignores extras, so the distinct request codes 100, 200
        // and 300 keep them separate; with a shared code, FLAG_UPDATE_CURRENT would overwrite one
        // PendingIntent's extras and every button would send the last request.
        Intent prevIntent = new Intent(context, PlayerService.class);
        prevIntent.putExtra(Constant.INTENT_DATA_PS_REQUEST, Constant.PS_REQUEST_SONG_PLAY_PREVIOUS);
        PendingIntent piPrev = PendingIntent.getService(context, 100, prevIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        smallNotiView.setOnClickPendingIntent(R.id.ib_noti_prev, piPrev);
        expandNotiView.setOnClickPendingIntent(R.id.ib_noti_prev, piPrev);

        Intent playIntent = new Intent(context, PlayerService.class);
        // The request is chosen from isPlaying at build time, so a tap sends pause if the song was
        // playing when the notification was built, and play otherwise.
        playIntent.putExtra(Constant.INTENT_DATA_PS_REQUEST,
                isPlaying ? Constant.PS_REQUEST_SONG_PAUSE : Constant.PS_REQUEST_SONG_PLAY);
        PendingIntent piPlay = PendingIntent.getService(context, 200, playIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        smallNotiView.setOnClickPendingIntent(R.id.ib_noti_play, piPlay);
        expandNotiView.setOnClickPendingIntent(R.id.ib_noti_play, piPlay);

        Intent nextIntent = new Intent(context, PlayerService.class);
        nextIntent.putExtra(Constant.INTENT_DATA_PS_REQUEST, Constant.PS_REQUEST_SONG_PLAY_NEXT);
        PendingIntent piNext = PendingIntent.getService(context, 300, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        smallNotiView.setOnClickPendingIntent(R.id.ib_noti_next, piNext);
        expandNotiView.setOnClickPendingIntent(R.id.ib_noti_next, piNext);

        NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(context);
        notiBuilder.setSmallIcon(R.drawable.ic_play_fill_white_32dp);
        // The notification can be swiped away only while paused; during playback it stays ongoing.
        notiBuilder.setOngoing(isPlaying);
        notiBuilder.setContent(smallNotiView);
        notiBuilder.setCustomBigContentView(expandNotiView);
        notiBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        notiBuilder.setContentIntent(activityPendingIntent);
        notiBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        // Every notification build also pushes the same song, art and play state to the widget.
        updateWidgets(context, isPlaying, song, albumArt);

        return notiBuilder.build();
    }

    public void updateWidgets(Context context, boolean isPlaying, Song song, Bitmap albumArt) {
        updateWidget42(context, isPlaying, song, albumArt);
    }

    /**
     * Replaces the views of every placed Widget42Provider instance at once, because the update is
     * addressed by component name rather than by widget id.
     */
    public void updateWidget42(Context context, boolean isPlaying, Song song, Bitmap albumArt) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_4_2);
        ComponentName thisWidget = new ComponentName(context.getApplicationContext(), Widget42Provider.class);

        if (albumArt != null)
            remoteViews.setImageViewBitmap(R.id.iv_wg_thumb, albumArt);
        else
            remoteViews.setImageViewResource(R.id.iv_wg_thumb, R.drawable.gradient_black_bottom_top);

        remoteViews.setTextViewText(R.id.tv_wg_title, song.getTitle());
        remoteViews.setTextViewText(R.id.tv_wg_artist, song.getArtist());

        remoteViews.setImageViewResource(R.id.ib_wg_prev, R.drawable.ic_previous_white_24dp);
        if (isPlaying)
            remoteViews.setImageViewResource(R.id.ib_wg_play, R.drawable.ic_pause_fill_white_32dp);
        else
            remoteViews.setImageViewResource(R.id.ib_wg_play, R.drawable.ic_play_fill_white_32dp);
        remoteViews.setImageViewResource(R.id.ib_wg_next, R.drawable.ic_next_white_24dp);

        //Start from 0, so current number is +1
        remoteViews.setTextViewText(R.id.tv_wg_count, String.format("%1$s/%2$s", SongManager.getInstance().getCurrentSongIndex() + 1,
                SongManager.getInstance().getCount()));

        Intent activityIntent = new Intent(context, SplashActivity.class);
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent activityPendingIntent = PendingIntent.getActivity(context, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Tapping the widget's content area opens SplashActivity with the same flags and request
        // code 0 as the notification's content intent.
        remoteViews.setOnClickPendingIntent(R.id.layout_wg_content, activityPendingIntent);

        Intent prevIntent = new Intent(context, PlayerService.class);
        prevIntent.putExtra(Constant.INTENT_DATA_PS_REQUEST, Constant.PS_REQUEST_SONG_PLAY_PREVIOUS);
        // Request codes 1000, 2000 and 3000 keep the widget's button intents apart from each other
        // and from the notification's 100, 200 and 300.
        PendingIntent piPrev = PendingIntent.getService(context, 1000, prevIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.ib_wg_prev, piPrev);

        Intent playIntent = new Intent(context, PlayerService.class);
        playIntent.putExtra(Constant.INTENT_DATA_PS_REQUEST,
                isPlaying ? Constant.PS_REQUEST_SONG_PAUSE : Constant.PS_REQUEST_SONG_PLAY);
        PendingIntent piPlay = PendingIntent.getService(context, 2000, playIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.ib_wg_play, piPlay);

        Intent nextIntent = new Intent(context, PlayerService.class);
        nextIntent.putExtra(Constant.INTENT_DATA_PS_REQUEST, Constant.PS_REQUEST_SONG_PLAY_NEXT);
        PendingIntent piNext = PendingIntent.getService(context, 3000, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.ib_wg_next, piNext);

        // The application context is used here, so the update does not rely on the caller's
        // context, which may be a short-lived activity or service.
        AppWidgetManager.getInstance(context.getApplicationContext()).updateAppWidget(thisWidget, remoteViews);
    }
}
