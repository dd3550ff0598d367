/*
 * Requests and releases music-stream audio focus through the system AudioManager and passes focus
 * changes on to an IAudioFocusable. The helper registers itself as the listener, so the same
 * instance must be used for both requestFocus and abandonFocus. A focus gain calls
 * onGainedAudioFocus. Permanent and transient losses call onLostAudioFocus(false), and duckable
 * losses call onLostAudioFocus(true).
 */
package com.jallevia.app.x.service.player;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    AudioManager   mAM;
    IAudioFocusable mFocusable;

    public AudioFocusHelper(Context ctx, IAudioFocusable focusable) {
        mAM = (AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE);
        mFocusable = focusable;
    }

    public boolean requestFocus() {
        // Returns true only on an immediate grant; any other result is reported as false.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
                mAM.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);
    }

    public boolean abandonFocus(){
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAM.abandonAudioFocus(this);
    }


    @Override
    public void onAudioFocusChange(int focusChange) {
        Log.d("mmm", "onAudioFocusChange() called with: focusChange = [" + focusChange + "]");
        // With no focusable, changes are logged but not acted on.
        if (mFocusable == null) return;
        // Focus codes not listed below are ignored.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                mFocusable.onGainedAudioFocus();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            // A transient loss is handled like a permanent one, so the callee is told it cannot
            // duck.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                mFocusable.onLostAudioFocus(false);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                mFocusable.onLostAudioFocus(true);
                break;
        }
    }
}
