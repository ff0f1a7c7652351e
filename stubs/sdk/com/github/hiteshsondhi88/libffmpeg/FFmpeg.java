// Stand-in for the libffmpeg Android wrapper: runs the command with the system's ffmpeg binary (/usr/bin/ffmpeg)
// on a background thread and reports its output lines and result on the main thread. The library itself
// (com.writingminds:FFmpegAndroid) checks the CPU with a native Android library and ships ffmpeg as
// Android executables, neither of which runs here.
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpeg {

    private static final String BINARY = "/usr/bin/ffmpeg";

    private static FFmpeg instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean running;

    /**
     * The context is ignored here, whereas the library keeps it to find the ffmpeg binary it
     * copies into the app's own files.
     */
    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    /**
     * Never throws FFmpegNotSupportedException and runs every callback before returning, whereas
     * the library throws on a CPU it has no build for and loads in the background; here failure
     * only means the binary is not executable.
     */
    public void loadBinary(LoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
        handler.onStart();
        if (new File(BINARY).canExecute()) {
            handler.onSuccess();
        } else {
            handler.onFailure();
        }
        handler.onFinish();
    }

    public void execute(final String[] cmd, final ExecuteBinaryResponseHandler handler) throws FFmpegCommandAlreadyRunningException {
        if (running) {
            throw new FFmpegCommandAlreadyRunningException("FFmpeg command is already running");
        }
        running = true;
        handler.onStart();
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<String> command = new ArrayList<>();
                command.add(BINARY);
                command.addAll(Arrays.asList(cmd));
                StringBuilder output = new StringBuilder();
                boolean success;
                try {
                    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
                    // 不向 ffmpeg 输入按键
                    process.getOutputStream().close();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        output.append(line).append('\n');
                        final String progress = line;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                handler.onProgress(progress);
                            }
                        });
                    }
                    reader.close();
                    success = process.waitFor() == 0;
                } catch (IOException e) {
                    output.append(e.getMessage());
                    success = false;
                } catch (InterruptedException e) {
                    output.append(e.getMessage());
                    success = false;
                }
                final boolean result = success;
                final String message = output.toString();
                running = false;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result) {
                            handler.onSuccess(message);
                        } else {
                            handler.onFailure(message);
                        }
                        handler.onFinish();
                    }
                });
            }
        }).start();
    }
}
