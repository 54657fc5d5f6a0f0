/*
 * Deletes one file by path if it exists and logs the outcome; errors are logged, never thrown.
 */
package app.util;

import java.io.File;

public class FileUtils {

	public static void deleteFile(String filePath) {
		try {
			File file = new File(filePath);
			if (file.exists()) {
				boolean isSuccess = file.delete();
				DebugLog.logDebugFormat("delete file isSuccess:%b path:%s", isSuccess, filePath);
			} else {
				DebugLog.logDebugFormat("delete file not exists:%s", filePath);
			}
		} catch (Exception e) {
			DebugLog.logDebug(e.getMessage());
		}
	}

}
