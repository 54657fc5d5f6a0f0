/*
 * Turns a recruitment post's JSON into four strings through fromJson. A null object gives a null
 * post instead of an exception, and each absent key reads as "".
 */
package v4;

import org.json.JSONObject;

/**
 * One recruitment post, read whole.
 */
public class Recruitment {

	private String title;
	private String authorName;
	private String content;
	private String coverUrl;

	/** Null for null. */
	public static Recruitment fromJson(JSONObject json) {
		if (json == null) {
			return null;
		}
		Recruitment post = new Recruitment();
		post.title = json.optString("title");
		// The name comes from the "author" key.
		post.authorName = json.optString("author");
		post.content = json.optString("content");
		post.coverUrl = json.optString("cover");
		return post;
	}

	public String getTitle() {
		return title;
	}

	public String getAuthorName() {
		return authorName;
	}

	public String getContent() {
		return content;
	}

	public String getCoverUrl() {
		return coverUrl;
	}
}
