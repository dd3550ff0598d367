package com.jallevia.app.x.service.player;

public interface IAudioFocusable {

    //IF can duck, let it run but reduce volume -> dont need to pause playback
    void onLostAudioFocus(boolean canDuck);

    /**
     * Called when focus is regained after a loss.
     */
    void onGainedAudioFocus();
}
