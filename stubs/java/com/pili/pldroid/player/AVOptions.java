// Stand-in for the PLDroid video player SDK (not served by a registry): the player options, which
// the stand-in's MediaPlayer has no use for (see widget/PLVideoTextureView.setAVOptions).
package com.pili.pldroid.player;

public class AVOptions {

    public void setInteger(String key, int value) {
    }

    public void setString(String key, String value) {
    }
}
