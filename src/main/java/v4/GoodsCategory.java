package v4;

import org.json.JSONObject;

/**
 * A category tab of shops or goods; its title holds the category's video address.
 */
public class GoodsCategory {

	private String id;
	private String name;
	private String title;

	public static GoodsCategory fromJson(JSONObject json) {
		GoodsCategory category = new GoodsCategory();
		category.id = json.optString("id");
		category.name = json.optString("name");
		// The title is filled from the videoPath key, not a title key.
		category.title = json.optString("videoPath");
		return category;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
