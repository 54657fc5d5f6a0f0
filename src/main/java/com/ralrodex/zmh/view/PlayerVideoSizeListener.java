/*
 * Receives the player's new video width and height and takes no action on them.
 */
package com.ralrodex.zmh.view;

import com.pili.pldroid.player.PLOnVideoSizeChangedListener;

class PlayerVideoSizeListener implements PLOnVideoSizeChangedListener {

	private final PreVideoView owner;

	PlayerVideoSizeListener(PreVideoView view) {
		owner = view;
	}

	@Override
	public void onVideoSizeChanged(int width, int height) {
  }

}
