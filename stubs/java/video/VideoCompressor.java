// Stand-in for the FFmpeg video compressor (not served by a registry, and its native FFmpeg
// cannot run here): hands back a copy of the video in its folder instead of a re-encoded one.
package video;

import com.zero.smallvideorecord.model.LocalMediaConfig;

import java.io.File;
import java.nio.file.Files;

public final class VideoCompressor {
    private final LocalMediaConfig config;

    public VideoCompressor(LocalMediaConfig config) {
        this.config = config;
    }

    /** Blocks; call it off the main thread. */
    public Result startCompress() throws Exception {
        File source = new File(config.getVideoPath());
        File copy = new File(source.getParentFile(), "compressed_" + System.currentTimeMillis() + "_" + source.getName());
        Files.copy(source.toPath(), copy.toPath());
        return new Result(copy.getPath());
    }

    public static final class Result {
        private final String videoPath;

        Result(String videoPath) {
            this.videoPath = videoPath;
        }

        public String getVideoPath() {
            return videoPath;
        }
    }
}
