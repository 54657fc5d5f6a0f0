package v4;

import org.json.JSONObject;

/**
 * A province, city or district, as the area list gives it.
 */
public class AreaItem {

	private String code;
	private String name;

	public static AreaItem fromJson(JSONObject json) {
		AreaItem area = new AreaItem();
		// optString gives "" for a missing key, so code and name are never null after fromJson.
		area.code = json.optString("code");
		area.name = json.optString("name");
		return area;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
