/*
 * Static helpers over named private SharedPreferences files, all reached through one stored
 * Context. setContext must run before any other call, since each method reads appContext. Writes
 * use commit, so they reach disk before the method returns.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class SharedPrefsUtils {

	private static Context appContext;

	public static String getString(String prefName, String key) {
		SharedPreferences sp = appContext.getSharedPreferences(prefName, Context.MODE_PRIVATE);

		// A missing key reads as an empty string.
		return sp.getString(key, "");
	}

	/**
	 * A missing key reads as false.
	 */
	public static boolean getBoolean(String prefName, String key) {
		return appContext.getSharedPreferences(prefName, Context.MODE_PRIVATE).getBoolean(key, false);
	}

	/**
	 * A missing key reads as 0.
	 */
	public static long getLong(String prefName, String key) {
		return appContext.getSharedPreferences(prefName, Context.MODE_PRIVATE).getLong(key, 0);
	}

	public static void setContext(Context ctx) {
		appContext = ctx;
	}

	/**
	 * Removes every key in the named file, not a single entry.
	 */
	public static void clearPreferences(String prefName) {
		SharedPreferences preferences = appContext.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.clear();
		editor.commit();
	}

	public static void putValue(String prefName, String key, Object val) {
		try {
			SharedPreferences sp = appContext.getSharedPreferences(prefName, Context.MODE_PRIVATE);
			Editor editor = sp.edit();

			// Matches the exact boxed type of val. A value of any other type stores nothing,
			// though commit still runs, and a null val throws and is only logged.
			if (val.getClass().isAssignableFrom(String.class)) {
				editor.putString(key, (String) val);
			} else if (val.getClass().isAssignableFrom(Integer.class)) {
				editor.putInt(key, (Integer) val);
			} else if (val.getClass().isAssignableFrom(Boolean.class)) {
				editor.putBoolean(key, (Boolean) val);
			} else if (val.getClass().isAssignableFrom(Long.class)) {
				editor.putLong(key, (Long) val);
			} else if (val.getClass().isAssignableFrom(Float.class)) {
				editor.putFloat(key, (Float) val);
			}

			editor.commit();
		} catch (Exception e) {
			DebugLog.logDebug(e.getMessage());
		}
	}
}
