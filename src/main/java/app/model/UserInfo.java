/*
 * Holds a user's profile, membership and shop flags, parsed from one JSON object by fromJson.
 * Integer flags in the JSON become booleans, with only the value 1 counting as true. Money values
 * keep the units the JSON sends. Most fields have no setter and keep the values fromJson gave
 * them.
 */
package app.model;

import app.util.DebugLog;

import org.json.JSONObject;

public class UserInfo {

	private String userId;
	private String nickName;
	private String headImg;
	/**
	 * Not read by fromJson, so it stays null until setExtraInfo is called.
	 */
	private String extraInfo;
	private String token;
	private String phone;
	/**
	 * Comes from isEffective; effectiveTime beside it stays the raw text the JSON holds.
	 */
	private boolean effective;
	private String effectiveTime;
	private boolean payMember;
	private String summary;
	private int memberType;
	private int memberLevel;
	private int balance;
	private double discount;
	private double serviceRate;
	private int vipQuota;
	private boolean shopOpened;
	private long shopId;
	private String merchantId;
	private boolean fansVisible;
	private boolean weekRankVisible;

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
			// Only an exact 1 counts as true; 2, 0 or a missing key all give false.
			info.setEffective(json.optInt("isEffective") == 1);
			info.setPayMember(json.optInt("isPayMembers") == 1);
			info.setSummary(json.optString("signInfo"));
			info.memberType = json.optInt("memberType");
			info.memberLevel = json.optInt("memberLevel");
			// the balance is in fen
			info.balance = json.optInt("balance");
			// e.g. 0.8 for 20% off
			info.discount = json.optDouble("discount", 1);
			// A missing serviceRate defaults to 0, so nothing is kept.
			info.serviceRate = json.optDouble("serviceRate", 0);
			info.vipQuota = json.optInt("vipQuota");
			info.shopOpened = json.optInt("isOpenShop") == 1;
			// The same merchantsId key is read twice: as a number for shopId, which is 0 when
			// missing or not numeric, and as text for merchantId, which is empty when missing.
			info.shopId = json.optLong("merchantsId");
			info.merchantId = json.optString("merchantsId");
			info.fansVisible = json.optInt("isShowFans") == 1;
			info.weekRankVisible = json.optInt("isShowWeekRank") == 1;

		} catch (Exception e) {
			// A failure is only logged, and the partly filled object is still returned with every
			// field set before the failure kept.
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

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	/** 0 when the user never had a membership. */
	public int getMemberType() {
		return memberType;
	}

	public int getMemberLevel() {
		return memberLevel;
	}

	/** In fen. */
	public int getBalance() {
		return balance;
	}

	public double getDiscount() {
		return discount;
	}

	/** Percent kept from a withdrawal. */
	public double getServiceRate() {
		return serviceRate;
	}

	public int getVipQuota() {
		return vipQuota;
	}

	public boolean isShopOpened() {
		return shopOpened;
	}

	public long getShopId() {
		return shopId;
	}

	public String getMerchantId() {
		return merchantId;
	}

	/**
	 * Mirrors isShowFans == 1 from the JSON.
	 */
	public boolean canViewFans() {
		return fansVisible;
	}

	/**
	 * Mirrors isShowWeekRank == 1 from the JSON.
	 */
	public boolean canViewWeekRank() {
		return weekRankVisible;
	}

}
