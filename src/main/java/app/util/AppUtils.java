package app.util;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.TypedValue;

import app.model.UserInfo;

/**
 * The two public static counters are shared across callers with no synchronisation.
 */
public class AppUtils {

	public static int sharedIntOne = 0;
	public static int sharedIntTwo = 0;

	public static int dpToPx(float dp, Context context) {
		Resources r = context.getResources();
		// The float result is truncated, so 1.5dp at density 1.0 gives 1px, not 2.
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
		return px;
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
			// The flag is true when "/images/" is absent from the URI, so a media image URI gives
			// false.
			isImage = path.indexOf("/images/") == -1 ? true : false;

			final String[] projection = { MediaStore.Images.Media.DATA };
			cursor = context.getContentResolver().query(uri, projection, null, null, null);
			if (cursor != null) {
				final int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				path = cursor.getString(column_index);
			}

			// Cuts the path to start at the external storage root; if the root is not found,
			// indexOf gives -1 and substring throws, leaving the pre-cut path.
			path = path.substring(path.indexOf(Environment.getExternalStorageDirectory().getPath()), path.length());
		} catch (Exception e) {
			DebugLog.logDebug(e.getMessage());
		} finally {
			// The cursor is closed only below API 14.
			if (Build.VERSION.SDK_INT < 14 && cursor != null) {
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

}
