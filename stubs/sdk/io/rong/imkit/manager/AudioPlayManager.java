// Part of the RongCloud IMKit/IMLib replacement: plays one voice clip at a time with MediaPlayer.
package io.rong.imkit.manager;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

import io.rong.common.RLog;

public class AudioPlayManager {
    private static final AudioPlayManager instance = new AudioPlayManager();
    private MediaPlayer player;
    private Uri playingUri;

    public static AudioPlayManager getInstance() {
        return instance;
    }

    /**
     * This takes no play listener, unlike IMKit's startPlay, so no caller is told when a clip
     * starts, stops or finishes.
     */
    public void startPlay(Context context, Uri uri) {
        stopPlay();
        player = new MediaPlayer();
        try {
            player.setDataSource(context, uri);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopPlay();
                }
            });
            player.prepare();
            player.start();
            playingUri = uri;
        } catch (IOException | RuntimeException e) {
            RLog.e("AudioPlayManager", "cannot play " + uri + ": " + e);
            stopPlay();
        }
    }

    public void stopPlay() {
        if (player != null) {
            player.release();
            player = null;
        }
        playingUri = null;
    }

    /** The clip playing now, or null. */
    public Uri getPlayingUri() {
        return playingUri;
    }
}
