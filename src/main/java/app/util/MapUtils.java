/*
 * Checks by package name whether either map app is installed and opens a driving route in it
 * through its URI scheme with ACTION_VIEW. The open methods start the activity unchecked, so with
 * the app absent startActivity throws ActivityNotFoundException; check the matching is…Installed
 * method first.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.ralrodex.zmh.application.XApplication;

/**
 * Route planning in the map apps installed on the device (Tencent Maps, Baidu Maps), through
 * their URI schemes.
 */
public class MapUtils {

	private static final String TENCENT_MAP = "com.tencent.map";
	private static final String BAIDU_MAP = "com.baidu.BaiduMap";

	public static boolean isTencentMapInstalled() {
		return isInstalled(TENCENT_MAP);
	}

	public static boolean isBaiduMapInstalled() {
		return isInstalled(BAIDU_MAP);
	}

	private static boolean isInstalled(String packageName) {
		try {
			// Flags 0: only the package's existence matters, and a missing package throws
			// NameNotFoundException instead of returning.
			XApplication.getInstance().getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** Coordinates in GCJ-02, as the app keeps them. */
	public static void openTencentMap(Context context, double fromLat, double fromLng, String fromName, double toLat, double toLng, String toName) {
		// Names are URI-encoded because a space or & in one would break the query.
		Uri uri = Uri.parse("qqmap://map/routeplan?type=drive&from=" + Uri.encode(fromName) + "&fromcoord=" + fromLat + "," + fromLng
				+ "&to=" + Uri.encode(toName) + "&tocoord=" + toLat + "," + toLng + "&referer=" + context.getPackageName());
		context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}

	/** The destination in BD-09 (see toBaiduCoordinate). */
	public static void openBaiduMap(Context context, double fromLat, double fromLng, String fromName, double toLat, double toLng, String toName) {
		// Here | parts a point's coordinates from its name.
		Uri uri = Uri.parse("baidumap://map/direction?origin=latlng:" + fromLat + "," + fromLng + "|name:" + Uri.encode(fromName)
				+ "&destination=latlng:" + toLat + "," + toLng + "|name:" + Uri.encode(toName) + "&mode=driving&src=" + context.getPackageName());
		context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}

	/** GCJ-02 to Baidu's BD-09: {latitude, longitude}. */
	public static double[] toBaiduCoordinate(double lat, double lng) {
		// Treats (lng, lat) as a plane point: z is its distance from the origin and theta its
		// angle, each slightly nudged; the last line turns them back into latitude (sine) and
		// longitude (cosine) plus fixed offsets.
		double z = Math.sqrt(lng * lng + lat * lat) + 0.00002 * Math.sin(lat * Math.PI * 3000.0 / 180.0);
		double theta = Math.atan2(lat, lng) + 0.000003 * Math.cos(lng * Math.PI * 3000.0 / 180.0);
		return new double[] { z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065 };
	}
}
