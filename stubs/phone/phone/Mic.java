// Stand-in for the phone's microphone and camera (test scope; a Robolectric shadow named in
// robolectric.properties): a MediaRecorder that records AMR-NB from start to stop writes a file of that
// length (a quiet room: one no-data frame per 20 ms) to its output file, as a phone's recorder would; one
// that records the camera to MPEG-4 writes a clip of that length of a plain grey picture (made by
// Debian's ffmpeg) at the video size it was given.
package phone;

import android.media.MediaRecorder;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@Implements(MediaRecorder.class)
public class Mic extends ShadowMediaRecorder {
    private long started;

    @Override
    @Implementation
    protected void start() {
        super.start();
        started = SystemClock.uptimeMillis();
    }

    @Override
    @Implementation
    protected void stop() {
        super.stop();
        if (getOutputFormat() == MediaRecorder.OutputFormat.MPEG_4 && getVideoSource() == MediaRecorder.VideoSource.CAMERA
                && getOutputPath() != null) {
            film((SystemClock.uptimeMillis() - started) / 1000.0);
            return;
        }
        if (getOutputFormat() != MediaRecorder.OutputFormat.AMR_NB || getOutputPath() == null) {
            return;
        }
        byte[] frames = new byte[(int) ((SystemClock.uptimeMillis() - started) / 20)];
        Arrays.fill(frames, (byte) 0x7C);
        try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
            out.write("#!AMR\n".getBytes(StandardCharsets.US_ASCII));
            out.write(frames);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void film(double seconds) {
        try {
            Process ffmpeg = new ProcessBuilder("/usr/bin/ffmpeg", "-nostdin", "-y", "-loglevel", "error", "-f", "lavfi",
                    "-i", "color=c=gray:size=" + getVideoWidth() + "x" + getVideoHeight() + ":rate=10", "-t", String.valueOf(seconds), "-pix_fmt", "yuv420p",
                    "-f", "mp4", getOutputPath()).inheritIO().start();
            if (ffmpeg.waitFor() != 0) {
                throw new IllegalStateException("ffmpeg failed");
            }
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
