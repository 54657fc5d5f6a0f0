// Stand-in for the FFmpeg video recorder's variable bit rate setting: see video.VideoCompressor.
package com.zero.smallvideorecord.model;

public class AutoVBRMode {
}
