/*
 * Holds one address as strings read once from JSON. Province, city and district each keep a code
 * and a name, with setters for changing them after a choice.
 */
package model;

import org.json.JSONObject;

/**
 * A delivery address: contact, phone, province (sj), city (sz), district (qx) and the street
 * address, under the keys the address form sends.
 */
public class AddressItem {

	private String id;
	private String contacts;
	private String phone;
	private String address;
	private String sjCode;
	private String sjName;
	private String szCode;
	private String szName;
	private String qxCode;
	private String qxName;

	public static AddressItem fromJson(JSONObject json) {
		AddressItem item = new AddressItem();
		// optString yields an empty string for a missing key, so after fromJson no field is null
		// and absent parts drop out of getFullAddress.
		item.id = json.optString("id");
		item.contacts = json.optString("contacts");
		item.phone = json.optString("phone");
		item.address = json.optString("address");
		item.sjCode = json.optString("sjCode");
		item.sjName = json.optString("sjName");
		item.szCode = json.optString("szCode");
		item.szName = json.optString("szName");
		item.qxCode = json.optString("qxCode");
		item.qxName = json.optString("qxName");
		return item;
	}

	/** Province, city, district and street, e.g. "上海市上海市静安区街角路 1 号". */
	public String getFullAddress() {
		// Joined with no separator, in this order.
		return sjName + szName + qxName + address;
	}

	public String getId() {
		return id;
	}

	public String getContacts() {
		return contacts;
	}

	public String getPhone() {
		return phone;
	}

	public String getAddress() {
		return address;
	}

	public String getSjCode() {
		return sjCode;
	}

	/**
	 * Code and name have separate setters, so a change must set both to keep the pair matching.
	 */
	public void setSjCode(String sjCode) {
		this.sjCode = sjCode;
	}

	public String getSjName() {
		return sjName;
	}

	public void setSjName(String sjName) {
		this.sjName = sjName;
	}

	public String getSzCode() {
		return szCode;
	}

	public void setSzCode(String szCode) {
		this.szCode = szCode;
	}

	public String getSzName() {
		return szName;
	}

	public void setSzName(String szName) {
		this.szName = szName;
	}

	public String getQxCode() {
		return qxCode;
	}

	public void setQxCode(String qxCode) {
		this.qxCode = qxCode;
	}

	public String getQxName() {
		return qxName;
	}

	public void setQxName(String qxName) {
		this.qxName = qxName;
	}
}
