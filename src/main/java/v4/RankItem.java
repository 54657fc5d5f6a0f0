/*
 * Fills one shop from JSON in fromJson, renaming several server keys to field names
 * (merchantsName, locationStr, businessBeginTime, distanceNum, lng). Score and price stay strings
 * as the server sends them; only the distance, the coordinates and two flags are numbers or
 * booleans. The text fields and the distance have setters, so a screen can build or adjust an item
 * by hand. The sign flag, video path, coordinates and upload flag are fixed once parsed.
 */
package v4;

import org.json.JSONObject;

/**
 * One shop in the shop, rank and nearby lists (the newer form of app.model.MerchantInfo, with the
 * same keys where both have a field).
 */
public class RankItem {

	private String shopId;
	private String shopName;
	private String branchName;
	private String categories;
	private String score;
	private String price;
	private String city;
	private String address;
	private String locationInfo;
	private String signInfo;
	private String workTime;
	private int distance;
	private boolean todaySign;
	private String videoPath;
	private float lat;
	private float lon;
	private boolean canUpload;

	public static RankItem fromJson(JSONObject json) {
		RankItem item = new RankItem();
		item.shopId = json.optString("id");
		item.shopName = json.optString("merchantsName");
		item.branchName = json.optString("branchName");
		item.categories = json.optString("categories");
		item.score = json.optString("score");
		item.price = json.optString("price");
		item.city = json.optString("city");
		item.address = json.optString("address");
		item.locationInfo = json.optString("locationStr");
		item.signInfo = json.optString("signInfo");
		// Only the opening-time key "businessBeginTime" is read; no closing time is kept.
		item.workTime = json.optString("businessBeginTime");
		item.distance = json.optInt("distanceNum");
		// Keeps only whether anyone signed in today: signCount 3 gives true, and 0 or a missing
		// key gives false.
		item.todaySign = json.optInt("signCount") > 0;
		item.videoPath = json.optString("videoPath");
		// Missing coordinates default to 0. The double is narrowed to float, which keeps about
		// seven significant digits, so a value such as 121.473701 may round in its last places.
		item.lat = (float) json.optDouble("lat", 0);
		item.lon = (float) json.optDouble("lng", 0);
		// Only the value 1 allows uploads; 0, a missing key or any other number gives false.
		item.canUpload = json.optInt("canUpload") == 1;
		return item;
	}

	public String getShopId() {
		return shopId;
	}

	public void setShopId(String shopId) {
		this.shopId = shopId;
	}

	public String getShopName() {
		return shopName;
	}

	public void setShopName(String shopName) {
		this.shopName = shopName;
	}

	public String getBranchName() {
		return branchName;
	}

	public void setBranchName(String branchName) {
		this.branchName = branchName;
	}

	public String getCategories() {
		return categories;
	}

	public void setCategories(String categories) {
		this.categories = categories;
	}

	public String getScore() {
		return score;
	}

	public void setScore(String score) {
		this.score = score;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getLocationInfo() {
		return locationInfo;
	}

	public void setLocationInfo(String locationInfo) {
		this.locationInfo = locationInfo;
	}

	public String getSignInfo() {
		return signInfo;
	}

	public void setSignInfo(String signInfo) {
		this.signInfo = signInfo;
	}

	public String getWorkTime() {
		return workTime;
	}

	public void setWorkTime(String workTime) {
		this.workTime = workTime;
	}

	/** Metres from the user. */
	public int getDistance() {
		return distance;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}

	public boolean isTodaySign() {
		return todaySign;
	}

	public String getVideoPath() {
		return videoPath;
	}

	public float getLat() {
		return lat;
	}

	public float getLon() {
		return lon;
	}

	public boolean isCanUpload() {
		return canUpload;
	}
}
