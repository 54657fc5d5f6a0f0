// Stand-in for the PLDroid video player SDK (not served by a registry): see widget/PLVideoTextureView.
package com.pili.pldroid.player;

public interface PLOnBufferingUpdateListener {
    void onBufferingUpdate(int percent);
}
