package v4;

import com.ralrodex.zmh.application.XApplication;

import app.model.UserInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A goods item and how many of it are wanted: in the goods list, the cart, an order and a printed
 * label. Prices are in yuan.
 */
public class CartGoods {

	private String goodsId;
	private String name;
	private String cover;
	private float price;
	private float vipPrice;
	private int count;
	/** 0: anyone may buy it; above 0, the member level it needs. */
	private int limitLevel;
	/** 0: no limit; else the most one order takes. */
	private int limitCount;
	private int storage;
	private String specId;
	/** spec id -> its value, as the goods list gives them. */
	private final Map<String, String> specValues = new LinkedHashMap<>();
	private String printKey;
	private String indexText;
	private String orderNote;
	private String orderTime;

	public static CartGoods fromJson(JSONObject json) {
		CartGoods goods = new CartGoods();
		goods.goodsId = json.optString("id");
		goods.name = json.optString("goodsName");
		goods.cover = json.optString("goodsCover");
		// A missing price or vipPrice reads as 0.
		goods.price = (float) json.optDouble("price", 0);
		goods.vipPrice = (float) json.optDouble("vipPrice", 0);
		// A missing shopNum counts as 1; missing limits read as 0 (no limit), but a missing
		// storage of 0 makes checkCount refuse every count.
		goods.count = json.optInt("shopNum", 1);
		goods.limitLevel = json.optInt("limitLevel");
		goods.limitCount = json.optInt("limitCount");
		goods.storage = json.optInt("storage");
		JSONArray specs = json.optJSONArray("specList");
		// No specList leaves specValues empty.
		for (int i = 0; specs != null && i < specs.length(); i++) {
			JSONObject spec = specs.optJSONObject(i);
			// A repeated spec id replaces the earlier value but keeps the first one's place in the
			// map's order.
			goods.specValues.put(spec.optString("id"), spec.optString("value"));
		}
		return goods;
	}

	/** The limits as the shop states them, or "" when there are none. */
	public String getLimitText() {
		StringBuilder text = new StringBuilder();
		if (limitLevel > 0) {
			// The trailing space parts the two limits; trim drops it when there is no count limit.
			// Level 2 and count 3 give "限2级会员购买 每单限购3件".
			text.append("限").append(limitLevel).append("级会员购买 ");
		}
		if (limitCount > 0) {
			text.append("每单限购").append(limitCount).append("件");
		}
		return text.toString().trim();
	}

	/** Null when this many may be bought (by the user, for a member-only goods), else why not. */
	public String checkCount(int wanted) {
		// Checks run in this order and the first failure's message is returned: count, per-order
		// limit, storage, member level.
		if (wanted <= 0) {
			return "请选择数量";
		}
		if (limitCount > 0 && wanted > limitCount) {
			return "每单限购" + limitCount + "件";
		}
		if (wanted > storage) {
			return "库存不足";
		}
		UserInfo user = XApplication.getInstance().getUser();
		// The user is looked up only here, so goods with no level limit pass without anyone signed
		// in.
		if (limitLevel > 0 && (user == null || !user.isEffective() || user.getMemberLevel() < limitLevel)) {
			return "限" + limitLevel + "级会员购买";
		}
		return null;
	}

	public String findSpecValue(String specId) {
		// Null for a spec id the goods list did not give.
		return specValues.get(specId);
	}

	public void markSpecSelected(String specId) {
		// Records the id only; it is not checked against specValues.
		this.specId = specId;
	}

	public String getSpecId() {
		return specId;
	}

	public String getGoodsId() {
		return goodsId;
	}

	public void setGoodsId(String goodsId) {
		this.goodsId = goodsId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCover() {
		return cover;
	}

	public void setCover(String cover) {
		this.cover = cover;
	}

	public float getPrice() {
		return price;
	}

	public void setPrice(float price) {
		this.price = price;
	}

	public float getVipPrice() {
		return vipPrice;
	}

	public void setVipPrice(float vipPrice) {
		this.vipPrice = vipPrice;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getLimitLevel() {
		return limitLevel;
	}

	public int getLimitCount() {
		return limitCount;
	}

	public int getStorage() {
		return storage;
	}

	public void setLimitLevel(int limitLevel) {
		this.limitLevel = limitLevel;
	}

	public void setLimitCount(int limitCount) {
		this.limitCount = limitCount;
	}

	public void setStorage(int storage) {
		this.storage = storage;
	}

	public String getPrintKey() {
		return printKey;
	}

	public void setPrintKey(String printKey) {
		this.printKey = printKey;
	}

	public String getIndexText() {
		return indexText;
	}

	public void setIndexText(String indexText) {
		this.indexText = indexText;
	}

	public String getOrderNote() {
		return orderNote;
	}

	public void setOrderNote(String orderNote) {
		this.orderNote = orderNote;
	}

	public String getOrderTime() {
		return orderTime;
	}

	public void setOrderTime(String orderTime) {
		this.orderTime = orderTime;
	}
}
