/*
 * Plays the given paths strictly in order with one MediaPlayer at a time. play resets the index to
 * 0, and each player's completion listener releases it and either starts the next path or clears
 * player once the list is exhausted. isPlaying is true only while a player exists and reports
 * playing, which is what stop requires.
 */
package com.zensavan.maker_screentest.radiant_common;

import android.media.MediaPlayer;

import java.io.IOException;
import java.util.List;

/**
 * Plays a list of audio files one after another.
 */
public class BgmPlayer {
    private List<String> playList;
    private int index;
    private MediaPlayer player;

    public void setPlayList(List<String> paths) {
        playList = paths;
    }

    public void play() {
        index = 0;
        // The list must hold at least one path, since index 0 is read with no size check.
        playCurrent();
    }

    private void playCurrent() {
        player = new MediaPlayer();
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // The finished player is released before the next is created, so at most one
                // MediaPlayer holds resources.
                mp.release();
                index++;
                if (index < playList.size()) {
                    playCurrent();
                } else {
                    player = null;
                }
            }
        });
        try {
            player.setDataSource(playList.get(index));
            // prepare is the blocking call, so each file is opened on the calling thread before it
            // starts.
            player.prepare();
            player.start();
        } catch (IOException ex) {
            // a file that cannot be read ends the list
            player.release();
            player = null;
        }
    }

    /**
     * Only for a list that is playing (see isPlaying).
     */
    public void stop() {
        player.stop();
        player.release();
        player = null;
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }
}
