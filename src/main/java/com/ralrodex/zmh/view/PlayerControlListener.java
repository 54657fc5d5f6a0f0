/*
 * Maps the media controller's slow, normal and fast speed commands to fixed values, which it
 * passes to setPlaySpeed on the owner's video view.
 */
package com.ralrodex.zmh.view;

import com.ralrodex.zmh.view.video.MediaController;

class PlayerControlListener implements MediaController.ControlListener {

	  private final PreVideoView owner;

	  PlayerControlListener(PreVideoView view) {
		  owner = view;
	  }

	 @Override
	  public void onSlowSpeed() {
		  owner.videoView.setPlaySpeed(65538);
	  }

	 @Override
	  public void onNormalSpeed() {
		owner.videoView.setPlaySpeed(65537);
	  }

	 @Override
	  public void onFastSpeed() {
		owner.videoView.setPlaySpeed(131073);
	  }
}
