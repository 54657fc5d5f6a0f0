package v4;

import org.json.JSONObject;

/**
 * One movement of the user's balance; the amount is in fen, negative when paid out.
 */
public class RechargeRecord {

	private String title;
	private int amount;
	private String createTime;

	public static RechargeRecord fromJson(JSONObject json) {
		RechargeRecord record = new RechargeRecord();
		record.title = json.optString("title");
		// 1050 fen is 10.50 yuan; a missing money reads as 0, and optInt drops any fraction.
		record.amount = json.optInt("money");
		record.createTime = json.optString("createTime");
		return record;
	}

	public String getTitle() {
		return title;
	}

	public int getAmount() {
		return amount;
	}

	public String getCreateTime() {
		return createTime;
	}
}
