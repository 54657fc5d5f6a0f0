/*
 * Answers the player's error callback per code: it returns false only for -3, and true for -4 and
 * for any other code.
 */
package com.ralrodex.zmh.view;

import com.pili.pldroid.player.PLOnErrorListener;

class PlayerErrorListener implements PLOnErrorListener {
 
  private final PreVideoView owner;

  PlayerErrorListener(PreVideoView view) {
    owner = view;
  }

  @Override
  public boolean onError(int errorCode) {
        switch (errorCode) {
            case -4:
                return true;
            case -3:
                return false;
            default:
                return true;
        }
   }
}
