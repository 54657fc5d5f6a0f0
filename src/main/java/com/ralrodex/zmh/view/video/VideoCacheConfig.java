package com.ralrodex.zmh.view.video;

/**
 * Where the video player keeps its cache; set at application start.
 */
public class VideoCacheConfig {

	/**
	 * This is null until assigned; assign it before the player first needs it.
	 */
	public static String cacheDir;
}
