// Stand-in for the libffmpeg Android wrapper: callbacks of FFmpeg.execute, called on the main thread.
package com.github.hiteshsondhi88.libffmpeg;

public class ExecuteBinaryResponseHandler {

    public void onStart() {
    }

    /** ffmpeg 输出的每一行 */
    public void onProgress(String message) {
    }

    /** ffmpeg 退出码不为 0，message 为全部输出 */
    public void onFailure(String message) {
    }

    /** ffmpeg 正常结束，message 为全部输出 */
    public void onSuccess(String message) {
    }

    public void onFinish() {
    }
}
