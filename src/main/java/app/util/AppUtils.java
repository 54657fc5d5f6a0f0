package app.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrodex.zmh.R;
import com.ralrodex.zmh.activity.LoginActivity;
import com.ralrodex.zmh.activity.NewMainActivity;
import com.ralrodex.zmh.application.XApplication;
import com.ralrodex.zmh.server.ServerApi;
import com.ralrodex.zmh.view.PreVideoView;

import app.model.UserInfo;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import listener.PayResultListener;
import v4.MediaItem;

/**
 * The screen size fields are set by the splash screen and shared across callers with no
 * synchronisation.
 */
public class AppUtils {

	public static final int READ_MEDIA_REQUEST = 900;

	public static int screenWidth = 0;
	public static int screenHeight = 0;

	public static int dpToPx(float dp, Context context) {
		Resources r = context.getResources();
		// The float result is truncated, so 1.5dp at density 1.0 gives 1px, not 2.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
	}

	public static void clearUserInfo() {
		SharedPrefsUtils.clearPreferences("userInfo");
	}

	/**
	 * Only id and token are persisted; a null id or token is dropped by putValue without writing.
	 */
	public static void saveUserInfo(UserInfo user) {
		SharedPrefsUtils.putValue("userInfo", "userIdKey", user.getUserId());
		SharedPrefsUtils.putValue("userInfo", "userTokenKey", user.getToken());
	}

	public static Object[] resolveFilePath(Uri uri, Context context) {
		String path = "";
		boolean isImage = false;
		Cursor cursor = null;
		try {
			path = uri.toString();
			// The flag is true when "/images/" is in the URI, as in a media image URI.
			isImage = path.contains("/images/");

			final String[] projection = { MediaStore.Images.Media.DATA };
			cursor = context.getContentResolver().query(uri, projection, null, null, null);
			if (cursor != null) {
				final int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				path = cursor.getString(columnIndex);
			}

			// Cuts the path to start at the external storage root; if the root is not found,
			// indexOf gives -1 and substring throws, leaving the pre-cut path.
			path = path.substring(path.indexOf(Environment.getExternalStorageDirectory().getPath()), path.length());
		} catch (Exception e) {
			DebugLog.logDebug(e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		// Element 0 is a Boolean, element 1 a String; callers must cast in that order.
		return new Object[] { isImage, path };
	}

	/**
	 * Returns null unless storage is mounted read-write.
	 */
	public static String getExternalStoragePath() {
		String sdStatus = Environment.getExternalStorageState();
		if (sdStatus.equals(Environment.MEDIA_MOUNTED)) {
			return Environment.getExternalStorageDirectory().toString();
		}
		return null;
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * True with a login; otherwise opens the login screen and returns false.
	 */
	public static boolean checkLogin(Activity activity) {
		if (XApplication.getInstance().isLoggedIn()) {
			return true;
		}
		activity.startActivity(new Intent(activity, LoginActivity.class));
		return false;
	}

	/**
	 * Ends the session here: user, token and the stored login are cleared, and the main screen's
	 * tabs show it.
	 */
	public static void logout() {
		XApplication.getInstance().setUser(null);
		XApplication.getInstance().setToken(null);
		clearUserInfo();
		if (NewMainActivity.getInstance() != null) {
			NewMainActivity.getInstance().refreshFragments();
		}
	}

	/**
	 * True when the device's pictures and videos may be read; otherwise asks for it (request code
	 * READ_MEDIA_REQUEST) and returns false.
	 */
	public static boolean hasPermission(Activity activity) {
		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			return true;
		}
		ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, READ_MEDIA_REQUEST);
		return false;
	}

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * Yuan to fen, rounded: 6.5 gives 650, 12.34 gives 1234.
	 */
	public static int toFen(float yuan) {
		return Math.round(yuan * 100);
	}

	/**
	 * Fen to yuan: 1200 gives 12.
	 */
	public static float centsToYuan(int cents) {
		return cents / 100f;
	}

	/**
	 * Rounded to fen (two decimals).
	 */
	public static float round(float yuan) {
		return toFen(yuan) / 100f;
	}

	/**
	 * Yuan with two decimals, e.g. "12.50".
	 */
	public static String formatMoney(float yuan) {
		return String.format(Locale.US, "%.2f", yuan);
	}

	/**
	 * The price, then the member price in the accent colour at a smaller size, e.g.
	 * "¥12.00 会员¥10.00".
	 */
	public static CharSequence formatPrice(Context context, float price, float vipPrice, int textSizePx) {
		SpannableStringBuilder text = new SpannableStringBuilder("¥" + formatMoney(price) + " ");
		int start = text.length();
		text.append("会员¥").append(formatMoney(vipPrice));
		text.setSpan(new AbsoluteSizeSpan(textSizePx * 4 / 5), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.accent)), start, text.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return text;
	}

	/**
	 * The parameters of a member order (as MainActivity.createOrder sends them, with the price
	 * already in fen and the pay way 1 WeChat, 2 Alipay, 3 balance); the listener hears when
	 * the user comes back from paying.
	 */
	public static Map<String, String> buildOrderParams(int cardType, int priceFen, int payWay, PayResultListener listener, Context context) {
		XApplication.getInstance().setPayResultListener(listener);
		Map<String, String> params = new HashMap<>();
		params.put("payWay", String.valueOf(payWay));
		params.put("payAmount", String.valueOf(priceFen));
		params.put("tradingType", "2");
		params.put("cardType", String.valueOf(cardType));
		params.put("token", XApplication.getInstance().getToken());
		params.put("uid", XApplication.getInstance().getUser().getUserId());
		return params;
	}

	/**
	 * The largest size with the width-to-height ratio of width x height that fits inside
	 * maxWidth x maxHeight.
	 */
	public static int[] fitSize(int width, int height, int maxWidth, int maxHeight) {
		if (width <= 0 || height <= 0) {
			return new int[] { maxWidth, maxHeight };
		}
		float scale = Math.min(maxWidth / (float) width, maxHeight / (float) height);
		return new int[] { Math.round(width * scale), Math.round(height * scale) };
	}

	/**
	 * When a list of video rows settles: stops each video less than a third in view and, with
	 * autoPlay, starts the one most in view. Rows hold a PreVideoView (videoView) under a play
	 * icon (playImg).
	 */
	public static void playVisibleVideo(RecyclerView list, boolean autoPlay) {
		if (list == null) {
			return;
		}
		View bestRow = null;
		int bestHeight = 0;
		Rect rect = new Rect();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			PreVideoView video = row.findViewById(R.id.videoView);
			if (video == null) {
				continue;
			}
			int visible = video.getGlobalVisibleRect(rect) ? rect.height() : 0;
			if (visible < video.getHeight() / 3) {
				stop(video, row);
			} else if (visible > bestHeight) {
				bestRow = row;
				bestHeight = visible;
			}
		}
		if (autoPlay && bestRow != null) {
			((PreVideoView) bestRow.findViewById(R.id.videoView)).startPlayback();
			View playImage = bestRow.findViewById(R.id.playImg);
			if (playImage != null) {
				playImage.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Stops every video in the list (a list not made yet is left alone).
	 */
	public static void stopVideoPlayback(RecyclerView list) {
		if (list == null) {
			return;
		}
		for (int i = 0; i < list.getChildCount(); i++) {
			PreVideoView video = list.getChildAt(i).findViewById(R.id.videoView);
			if (video != null) {
				stop(video, list.getChildAt(i));
			}
		}
	}

	private static void stop(PreVideoView video, View row) {
		video.forceStop();
		View playImage = row.findViewById(R.id.playImg);
		if (playImage != null) {
			playImage.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Path, kind, length (ms) and size of a picked picture or video, from MediaStore.
	 */
	public static MediaItem getMediaInfo(Uri uri, Context context) {
		String[] projection = { MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.MIME_TYPE, MediaStore.Video.VideoColumns.DURATION,
				MediaStore.MediaColumns.WIDTH, MediaStore.MediaColumns.HEIGHT };
		try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
			if (cursor == null || !cursor.moveToFirst()) {
				return new MediaItem(uri.toString(), false, 0, 0, 0);
			}
			String mimeType = cursor.getString(1);
			return new MediaItem(cursor.getString(0), mimeType != null && mimeType.startsWith("video/"), cursor.getLong(2),
					cursor.getInt(3), cursor.getInt(4));
		}
	}

	/**
	 * Minutes and seconds, e.g. 65000 gives "01:05".
	 */
	public static String formatDuration(long millis) {
		long seconds = millis / 1000;
		return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
	}

	public static String formatMemberDays(int days) {
		return String.valueOf(Math.max(days, 0));
	}

	/**
	 * A head image path the server gives relative is made absolute under BASE_URL.
	 */
	public static String buildAvatarUrl(String headImg) {
		if (headImg == null || headImg.length() == 0 || headImg.startsWith("http")) {
			return headImg;
		}
		return ServerApi.BASE_URL + (headImg.startsWith("/") ? headImg.substring(1) : headImg);
	}

}
