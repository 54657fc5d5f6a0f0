/*
 * Registered with the player by PreVideoView for buffering updates; the percentage it receives is
 * ignored.
 */
package com.ralrodex.zmh.view;

import com.pili.pldroid.player.PLOnBufferingUpdateListener;

class PlayerBufferingListener implements PLOnBufferingUpdateListener {

  private final PreVideoView owner;

  PlayerBufferingListener(PreVideoView view) {
    owner = view;
  }

   @Override
    public void onBufferingUpdate(int percent) {
    }

}
