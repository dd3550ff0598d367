/*
 * Declares one no-argument callback, onPlaylistChanged, for implementers.
 */
package com.jallevia.app.x.dialog;

public interface OnPlaylistChanged {
	void onPlaylistChanged();
}
