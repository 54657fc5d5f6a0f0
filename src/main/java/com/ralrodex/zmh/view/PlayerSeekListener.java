/*
 * Logs a debug line each time the player reports a completed seek, and does nothing else.
 */
package com.ralrodex.zmh.view;

import com.pili.pldroid.player.PLOnSeekCompleteListener;

import app.util.DebugLog;

class PlayerSeekListener implements PLOnSeekCompleteListener {

 private final PreVideoView owner;

  PlayerSeekListener(PreVideoView view) {
    owner = view;
  }

  @Override
  public void onSeekComplete() {
      DebugLog.logDebug("VideoPlay-->onSeekComplete !");
    }

}
