/*
 * When playback ends and the owner's autoReplay is set, schedules a DelayedStartTask that restarts
 * the video 500 ms later; otherwise it only logs.
 */
package com.ralrodex.zmh.view;

import com.pili.pldroid.player.PLOnCompletionListener;

import app.util.DebugLog;

class PlayerCompletionListener implements PLOnCompletionListener {

  final PreVideoView owner;

  PlayerCompletionListener(PreVideoView view) {
    owner = view;
  }

  @Override
  public void onCompletion() {
      DebugLog.logDebugFormat("VideoPlay-->Play Completed isAutoReplay:%b",this.owner.autoReplay);
      if (this.owner.autoReplay) {
		  this.owner.videoView.postDelayed(new DelayedStartTask(this),500L);
	  }
  }

}
