package v4;

import android.net.Uri;

/**
 * A picture or video picked from the device, as AppUtils.getMediaInfo reads it from MediaStore.
 */
public class MediaItem {

	private Uri uri;
	private String path;
	private boolean video;
	private long duration;
	private int width;
	private int height;

	/**
	 * The constructor leaves uri unset; it is null until setUri.
	 */
	public MediaItem(String path, boolean video, long duration, int width, int height) {
		this.path = path;
		this.video = video;
		this.duration = duration;
		this.width = width;
		this.height = height;
	}

	public Uri getUri() {
		return uri;
	}

	public void setUri(Uri uri) {
		this.uri = uri;
	}

	public String getPath() {
		return path;
	}

	public boolean isVideo() {
		return video;
	}

	/** In milliseconds. */
	public long getDuration() {
		return duration;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/** What Picasso loads to show the item: its content URI (a video gives its thumbnail). */
	public Uri getPreviewSource() {
		// Returns the same uri as getUri, so it is null until setUri is called.
		return uri;
	}
}
