// Stand-in for the libffmpeg Android wrapper: thrown by FFmpeg.loadBinary when ffmpeg cannot run on this device.
package com.github.hiteshsondhi88.libffmpeg.exceptions;

public class FFmpegNotSupportedException extends Exception {
}
