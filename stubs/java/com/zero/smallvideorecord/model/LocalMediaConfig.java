// Stand-in for the FFmpeg video recorder's compression settings: see video.VideoCompressor. The
// bit rate mode and frame rate change nothing: the stand-in compressor copies the video.
package com.zero.smallvideorecord.model;

public final class LocalMediaConfig {
    private final String videoPath;

    private LocalMediaConfig(String videoPath) {
        this.videoPath = videoPath;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public static final class Builder {
        private String videoPath;

        public Builder setVideoPath(String path) {
            videoPath = path;
            return this;
        }

        public Builder doH264Compress(AutoVBRMode mode) {
            return this;
        }

        public Builder setFramerate(int framerate) {
            return this;
        }

        public LocalMediaConfig build() {
            return new LocalMediaConfig(videoPath);
        }
    }
}
