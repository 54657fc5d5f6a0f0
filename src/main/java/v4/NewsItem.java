package v4;

import org.json.JSONObject;

/**
 * A news or recruitment post in the list.
 */
public class NewsItem {

	/** The type of a recruitment post; news is type 2. */
	public static final int RECRUITMENT = 1;

	private String id;
	private int type;
	private String title;
	private String coverUrl;
	private String createTime;

	public static NewsItem parse(JSONObject json) {
		NewsItem item = new NewsItem();
		item.id = json.optString("id");
		// A missing type reads as 0, which is neither RECRUITMENT nor news.
		item.type = json.optInt("type");
		item.title = json.optString("title");
		// The cover address comes from the "cover" key.
		item.coverUrl = json.optString("cover");
		item.createTime = json.optString("createTime");
		return item;
	}

	public String getId() {
		return id;
	}

	public int getType() {
		return type;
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
