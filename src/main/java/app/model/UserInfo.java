package app.model;

import app.util.DebugLog;

import org.json.JSONObject;

/**
 * Holds the signed-in user's fields parsed from JSON; extraInfo is never filled by fromJson.
 */
public class UserInfo {

	private String userId;
	private String nickName;
	private String headImg;
	private String extraInfo;
	private String token;
	private String phone;
	private boolean effective;
	private String effectiveTime;
	private boolean payMember;

	/**
	 * A null argument throws inside the try, is only logged, and the fresh empty instance is
	 * returned rather than null.
	 */
	public static UserInfo fromJson(JSONObject json) {
		UserInfo info = null;
		try {
			info = new UserInfo();
			info.setPhone(json.optString("phone"));
			info.setUserId(json.optString("id"));
			info.setNickName(json.optString("nickName"));
			info.setHeadImg(json.optString("headImg"));
			info.setToken(json.optString("token"));
			info.setEffectiveTime(json.optString("effectiveTime"));
			// Only the exact value 1 sets the flag; 2, -1 or a missing key all give false.
			info.setEffective(json.optInt("isEffective") == 1);
			// The key is "isPayMembers" with a trailing s; the same exactly-1 rule applies.
			info.setPayMember(json.optInt("isPayMembers") == 1);

		} catch (Exception e) {
			DebugLog.logDebug(e.getMessage());
		}
		return info;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setEffective(boolean effective) {
		this.effective = effective;
	}

	public String getHeadImg() {
		return headImg;
	}

	public void setHeadImg(String headImg) {
		this.headImg = headImg;
	}

	public void setPayMember(boolean payMember) {
		this.payMember = payMember;
	}

	public String getEffectiveTime() {
		return effectiveTime;
	}

	public void setEffectiveTime(String effectiveTime) {
		this.effectiveTime = effectiveTime;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getExtraInfo() {
		return extraInfo;
	}

	public void setExtraInfo(String extraInfo) {
		this.extraInfo = extraInfo;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public boolean isEffective() {
		return effective;
	}

	public boolean isPayMember() {
		return payMember;
	}

}
