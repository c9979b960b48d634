/*
 * Extends MediaPlayer with a state flag that start, stop and release keep current. It adds helpers
 * to read a file's duration, replay a file on one player, and fire one-off sounds on background
 * threads.
 */
package com.galnelix.education.decorate;

import android.media.MediaPlayer;

import java.io.IOException;
import java.util.HashMap;

public class ZwyMediaPlayer extends MediaPlayer {

    public int state = 0;// 0:初始化,1:开始播放,2:已经stop/release

    @Override
    public void start() throws IllegalStateException {
        super.start();
        state = 1;
    }

    @Override
    public void stop() throws IllegalStateException {
        super.stop();
        state = 2;
    }

    @Override
    public void release() {
        super.release();
        state = 2;
    }


    /**
     * 确保自己创建的播放器，执行了 stop/release
     */
    public static void ensuareClose(ZwyMediaPlayer aPlayer) {
        if (aPlayer == null)
            return;
        // Only a player in state 1 is stopped and released; one that was never started, or was
        // already stopped or released, is left as it is.
        if (aPlayer.state == 1) {
            aPlayer.stop();
            aPlayer.release();
        }
    }

    /**
     * Prepares synchronously and returns the value from getDuration, or -1 after an IOException;
     * the temporary player is released in every case.
     */
    public static int getAudioDuration(String aFile) {
        int res = -1;
        ZwyMediaPlayer mp = new ZwyMediaPlayer();
        try {
            mp.setDataSource(aFile);
            mp.prepare();
            res = mp.getDuration();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            mp.release();
        }
        return res;

    }

    public void play(String aFile) {
        // A playing player is stopped and reset so that a new data source can be set. Playback
        // then starts from the prepared callback after asynchronous preparation.
        if (state == 1) {
            stop();
            reset();
        }
        try {
            setDataSource(aFile);
            setOnPreparedListener(new OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mp) {
                    start();
                }
            });
            prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * 音效播放器
     */
    static HashMap<String, String> mSoundMap = new HashMap<String, String>();

    public static void playAudio(final String aFile) {

        // Each call uses its own thread and player, so sounds can overlap; the player is released
        // on failure or when playback completes.
        new Thread() {
            public void run() {
                ZwyMediaPlayer mp = new ZwyMediaPlayer();
                try {
                    mp.setDataSource(aFile);
                    mp.prepare();
                    mp.start();
                } catch (Exception e) {
                    e.printStackTrace();
                    mp.release();
                }

                mp.setOnCompletionListener(new OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });
            }
        }.start();
    }

}
