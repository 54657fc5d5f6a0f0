/*
 * Maps one comment's JSON object to five strings through parse, and DynamicInfo.fromJson calls it
 * for each entry of a post's "comments" array. An absent key reads as "" through optString, and
 * with no setters a comment stays as parsed.
 */
package v4;

import org.json.JSONObject;

/**
 * One comment under a dynamic (post).
 */
public class DynamicParser {

	private String userId;
	private String nickName;
	private String headImg;
	private String content;
	private String createTime;

	public static DynamicParser parse(JSONObject json) {
		DynamicParser comment = new DynamicParser();
		comment.userId = json.optString("userId");
		comment.nickName = json.optString("nickName");
		comment.headImg = json.optString("headImg");
		comment.content = json.optString("content");
		comment.createTime = json.optString("createTime");
		return comment;
	}

	public String getUserId() {
		return userId;
	}

	public String getNickName() {
		return nickName;
	}

	public String getHeadImg() {
		return headImg;
	}

	public String getContent() {
		return content;
	}

	public String getCreateTime() {
		return createTime;
	}
}
