/*
 * Turns selected player info events into debug log lines; the what code picks the message and
 * extra supplies its number.
 */
package com.ralrodex.zmh.view;

import com.pili.pldroid.player.PLOnInfoListener;

import app.util.DebugLog;

class PlayerInfoListener implements PLOnInfoListener {

  private final PreVideoView owner;

  PlayerInfoListener(PreVideoView view) {
    owner = view;
  }

  @Override
  public void onInfo(int what, int extra) {
    // The text stays empty for 701, 702, 20001, 20002 and any unlisted code, so the check at the
    // end logs nothing for them.
    String text = "";
    switch (what) {
      case 340:
              text = owner.videoView.getMetadata().toString();
              break;
      case 701:
              break;
      case 702:
              break;
      case 20001:
              break;
      case 20002:
              break;
      case 10003:
              text = "Gop Time: " + extra;
              break;
      case 802:
              text = "Hardware decoding failure, switching software decoding!";
              break;
      case 200:
              text = "Connected !";
              break;
      case 10001:
              text = "Rotation changed: " + extra;
              break;
     case 10002:
              // For example, extra 120 logs "First audio render time: 120ms".
              text = "First audio render time: " + extra + "ms";
              break;
      default:
              break;
    }

    if (!"".equals(text)) {
       DebugLog.logDebug(text);
    }
  }

}
