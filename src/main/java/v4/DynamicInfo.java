/*
 * Reads a post from a JSON object through fromJson, which also builds its shop as a RankItem and
 * each comment as a DynamicParser. After parsing, only the like state, the comment list, the video
 * path and the shop change, through toggleLike, addComment and the two setters. toggleLike and
 * addComment keep the counts in step with the local change; neither makes a server call here.
 * Absent keys read as "" or 0 through optString and optInt, so fromJson leaves no field null
 * except the shop.
 */
package v4;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A dynamic (post): text with pictures or a video, by a user, maybe at a shop; also the row type
 * of check-in records and uploaded videos.
 */
public class DynamicInfo {

	private String id;
	private int tableType;
	private String userId;
	private String nickName;
	private String headImg;
	private String content;
	private String createTime;
	private String videoPath;
	private List<String> images = new ArrayList<>();
	private boolean liked;
	private int likeCount;
	private int commentCount;
	private int lookCount;
	private RankItem shop;
	/** Newest first. */
	private List<DynamicParser> comments = new ArrayList<>();

	/**
	 * No null check: a null json throws NullPointerException on the first optString.
	 */
	public static DynamicInfo fromJson(JSONObject json) {
		DynamicInfo info = new DynamicInfo();
		info.id = json.optString("id");
		info.tableType = json.optInt("tableType");
		info.userId = json.optString("userId");
		info.nickName = json.optString("nickName");
		info.headImg = json.optString("headImg");
		info.content = json.optString("content");
		info.createTime = json.optString("createTime");
		info.videoPath = json.optString("videoPath");
		JSONArray images = json.optJSONArray("images");
		// The null test sits in the loop condition, so a missing "images" array leaves the list
		// empty instead of failing.
		for (int i = 0; images != null && i < images.length(); i++) {
			info.images.add(images.optString(i));
		}
		// Only the value 1 counts as liked; a missing key reads as 0, which means not liked.
		info.liked = json.optInt("isLike") == 1;
		info.likeCount = json.optInt("likeCount");
		info.commentCount = json.optInt("commentCount");
		info.lookCount = json.optInt("lookCount");
		// Without a "merchants" object the shop stays null, so callers of getShop have to check
		// for it.
		JSONObject shop = json.optJSONObject("merchants");
		if (shop != null) {
			info.shop = RankItem.fromJson(shop);
		}
		JSONArray comments = json.optJSONArray("comments");
		// The comments array and the "commentCount" key are read separately, so the list size and
		// the count need not match.
		for (int i = 0; comments != null && i < comments.length(); i++) {
			info.comments.add(DynamicParser.parse(comments.optJSONObject(i)));
		}
		return info;
	}

	public String getId() {
		return id;
	}

	public int getTableType() {
		return tableType;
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

	public String getVideoPath() {
		return videoPath;
	}

	public void setVideoPath(String videoPath) {
		this.videoPath = videoPath;
	}

	public List<String> getImages() {
		return images;
	}

	public boolean isLiked() {
		return liked;
	}

	/** Likes or unlikes, counting it. */
	public void toggleLike() {
		// Flips first, then counts by the new state: liked=false and likeCount=5 become true and
		// 6, and a second call gives false and 5.
		liked = !liked;
		likeCount += liked ? 1 : -1;
	}

	public int getLikeCount() {
		return likeCount;
	}

	public int getCommentCount() {
		return commentCount;
	}

	/**
	 * Holds the "lookCount" key.
	 */
	public int getViewCount() {
		return lookCount;
	}

	public RankItem getShop() {
		return shop;
	}

	public void setShop(RankItem shop) {
		this.shop = shop;
	}

	public List<DynamicParser> getComments() {
		return comments;
	}

	/** A new comment: it heads the comments and counts. */
	public void addComment(DynamicParser comment) {
		// Inserting at index 0 keeps the newest comment first; the count rises by one alongside
		// it, whatever the two were before.
		comments.add(0, comment);
		commentCount++;
	}
}
