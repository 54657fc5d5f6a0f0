// Stand-in for the FFmpeg video recorder's file helper (not served by a registry).
package video;

import java.io.File;

public final class VideoFileUtils {
    /** Deletes the files in the folder, and the files in its folders. */
    public static void deleteFiles(String dir) {
        File[] files = new File(dir).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                deleteFiles(file.getPath());
            }
            file.delete();
        }
    }
}
