/*
 * Holds one merchant's listing details, built from a JSON object by fromJson and then read through
 * getters. Each field is copied from one JSON key, except signed, which is derived from a count.
 */
package app.model;

import org.json.JSONObject;

public class MerchantInfo {

	private String merchantId;
	private String merchantsName;
	private String videoPath;
	private String businessBeginTime;

	private int distanceNum;
	private String locationStr;
	private String privilegeInfo;
	/**
	 * Set only from signCount in fromJson or by setSigned; the count itself is not kept.
	 */
	private boolean signed;

	/**
	 * Returns null only for a null object. Missing keys leave the opt defaults, an empty string
	 * for text and 0 for numbers, so distanceNum is 0 when absent.
	 */
	public static MerchantInfo fromJson(JSONObject json) {
		if (json == null) {
			return null;
		}

		MerchantInfo merchantInfo = new MerchantInfo();
		try {
			merchantInfo.setMerchantId(json.optString("id"));
			merchantInfo.setMerchantsName(json.optString("merchantsName"));
			merchantInfo.setDistanceNum(json.optInt("distanceNum"));
			merchantInfo.setLocationStr(json.optString("locationStr"));
			merchantInfo.setPrivilegeInfo(json.optString("privilegeInfo"));
			merchantInfo.setBusinessBeginTime(json.optString("businessBeginTime"));
			merchantInfo.setVideoPath(json.optString("videoPath"));

			// Any positive signCount marks the merchant signed: 3 gives true, while 0, a negative
			// value or a missing key gives false.
			merchantInfo.setSigned(json.optInt("signCount") > 0);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return merchantInfo;
	}

	public String getLocationStr() {
		return locationStr;
	}

	public void setDistanceNum(int distanceNum) {
		this.distanceNum = distanceNum;
	}

	public void setLocationStr(String locationStr) {
		this.locationStr = locationStr;
	}

	public void setSigned(boolean signed) {
		this.signed = signed;
	}

	public String getPrivilegeInfo() {
		return privilegeInfo;
	}

	public void setPrivilegeInfo(String privilegeInfo) {
		this.privilegeInfo = privilegeInfo;
	}

	public int getDistanceNum() {
		return distanceNum;
	}

	public void setMerchantId(String merchantId) {
		this.merchantId = merchantId;
	}

	public String getMerchantId() {
		return merchantId;
	}

	public void setMerchantsName(String merchantsName) {
		this.merchantsName = merchantsName;
	}

	public String getMerchantsName() {
		return merchantsName;
	}

	public void setVideoPath(String videoPath) {
		this.videoPath = videoPath;
	}

	public String getVideoPath() {
		return videoPath;
	}

	public void setBusinessBeginTime(String businessBeginTime) {
		this.businessBeginTime = businessBeginTime;
	}

	public String getBusinessBeginTime() {
		return businessBeginTime;
	}

	public boolean isSigned() {
		return signed;
	}

}
