package v4;

import org.json.JSONObject;

/**
 * A news or recruitment post in the list.
 */
public class NewsItem {

	private String id;
	private String title;
	private String coverUrl;
	private String createTime;

	public static NewsItem parse(JSONObject json) {
		NewsItem item = new NewsItem();
		item.id = json.optString("id");
		item.title = json.optString("title");
		item.coverUrl = json.optString("cover");
		item.createTime = json.optString("createTime");
		return item;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getCoverUrl() {
		return coverUrl;
	}

	public String getCreateTime() {
		return createTime;
	}
}
