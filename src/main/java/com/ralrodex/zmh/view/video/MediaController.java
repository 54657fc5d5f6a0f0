package com.ralrodex.zmh.view.video;

/**
 * Playback controls of the video view; only the speed callbacks are used.
 */
public class MediaController {

	/**
	 * Called when one of the three speeds is chosen.
	 */
	public interface ControlListener {
		void onSlowSpeed();

		void onNormalSpeed();

		void onFastSpeed();
	}
}
