/*
 * Builds an order from JSON through fromJson, turning each "shopGoodsList" entry into a CartGoods
 * through CartGoods.fromJson. The order's remark and creation time stay on the order itself. The
 * goods' own orderNote and orderTime, which the label printer draws, are not set here.
 */
package v4;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A goods order: its number, status (4 paid and waiting to be sent, 5 sent) and goods.
 */
public class OrderItem {

	private String orderNo;
	private int status;
	private String orderNote;
	private String orderTime;
	/**
	 * getGoodsList hands out this list itself, so a caller's changes alter the order's goods.
	 */
	private final List<CartGoods> goodsList = new ArrayList<>();

	public static OrderItem fromJson(JSONObject json) {
		OrderItem order = new OrderItem();
		order.orderNo = json.optString("orderCode");
		order.status = json.optInt("orderStatus");
		order.orderNote = json.optString("remarks");
		order.orderTime = json.optString("createTime");
		JSONArray goods = json.optJSONArray("shopGoodsList");
		for (int i = 0; goods != null && i < goods.length(); i++) {
			order.goodsList.add(CartGoods.fromJson(goods.optJSONObject(i)));
		}
		return order;
	}

	public String getOrderNo() {
		return orderNo;
	}

	public int getStatus() {
		return status;
	}

	public String getOrderNote() {
		return orderNote;
	}

	public String getOrderTime() {
		return orderTime;
	}

	public List<CartGoods> getGoodsList() {
		return goodsList;
	}
}
