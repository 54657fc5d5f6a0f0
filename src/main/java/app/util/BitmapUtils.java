/*
 * Writes a Bitmap to a file path as JPEG or PNG, creating missing parent folders and optionally a
 * .nomedia marker, and reports success as a boolean.
 */
package app.util;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class BitmapUtils {

	/**
	 * Defaults are JPEG at quality 100 with no .nomedia file.
	 */
	public static boolean saveBitmap(Bitmap bitmap, String saveFilePath) {
		return saveBitmap(bitmap, saveFilePath, 100, false, Bitmap.CompressFormat.JPEG);
	}

	/**
	 * 保存bitmap图片到sd卡
	 * 
	 * @param bitmap 需要保存的bitmap图片
	 * @param saveFilePath 保存图片的全路径名
	 * @param compressQuality bitmap压缩质量，范围1-100，此参数只对jpg格式的图片起作用
	 * @param generateNoMediaFile 是否在保存图片的文件夹自动创建一个.nomedia文件
	 * @param format Bitmap.CompressFormat.JPEG or Bitmap.CompressFormat.PNG
	 * @return 是否保存成功
	 */
	public static boolean saveBitmap(Bitmap bitmap, String saveFilePath, int compressQuality, boolean generateNoMediaFile, CompressFormat format) {
		if (bitmap == null) {
			return false;
		}

		boolean isSuccess = false;
		try {
			File saveFile = new File(saveFilePath);
			// getParentFile is null for a path with no folder part, and the exception that follows
			// ends in false through the catch.
			if (!saveFile.getParentFile().exists()) {
				saveFile.getParentFile().mkdirs();
			}

			if (generateNoMediaFile) {
				// .nomedia文件路径
				String noMediaDirPath = saveFile.getParent() + File.separator + ".nomedia";
				File noMediaDir = new File(noMediaDirPath);
				if (!noMediaDir.exists()) {
					// An empty .nomedia file tells Android's media scanner to skip this folder.
					noMediaDir.createNewFile();
				}
			}

			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(saveFile));
			// Quality outside 1 to 100 falls back to 100, so 0 or 150 both become 100.
			if (compressQuality > 100 || compressQuality < 1) {
				compressQuality = 100;
			}

			// A null format means JPEG.
			if (format == null) {
				format = CompressFormat.JPEG;
			}

			bitmap.compress(format, compressQuality, bos);
			bos.flush();
			bos.close();
			// Success ignores the compress result.
			isSuccess = true;
		} catch (Exception e) {
			DebugLog.logDebug(e.getMessage());
		}
		return isSuccess;
	}

}
