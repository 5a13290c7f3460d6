/*
 * Plays one background music track from the app's assets through a single MediaPlayer and can
 * attach a SubRip subtitle track to it. preloadBackgroundMusic has to run first to build the
 * player. playBackgroundMusic then either prepares it asynchronously or restarts it, while pause,
 * resume, stop and volume calls act on that same player and the mIsPaused and mIsPrepared flags
 * mirror its state. The class is itself a Handler: LoadSubtitle sends a message whose handling
 * copies the subtitle resource to internal storage and adds it as a timed text source on the
 * Handler's thread. end releases the player and restores the defaults from initData.
 */
package com.lanmerix.lib;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lanmerix.wc3.cn.R;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ecMusic extends Handler {
    private static final String TAG = "ecMusic";

    /**
     * The Handler superclass is built with its no-argument constructor, so it binds to the Looper
     * of the thread that creates this object, and subtitle messages are handled there.
     */
    public ecMusic (Context context)
    {
        mContext = context;
        initData();
    }

    /**
     * After release the old player cannot be reused, so the fields are reset and a later
     * preloadBackgroundMusic must build a new one. This also resets the volume to 0.5.
     */
    public void end() {
        if (this.mBackgroundMediaPlayer != null)
        {
            this.mBackgroundMediaPlayer.release();
        }
        initData();
    }

    /**
     * Shared by the constructor and end. Clearing mCurrentPath makes the next preload with any
     * path, even the previous one, create a new player.
     */
    private void initData() {
        this.mLeftVolume = 0.5F;
        this.mRightVolume = 0.5F;
        this.mBackgroundMediaPlayer = null;
        this.mIsPaused = false;
        this.mIsPrepared = false;
        this.mCurrentPath = null;
    }

    /**
     * Averages the stored left and right volumes. These are always set to the same value, so after
     * setBackgroundVolume(0.8F) this returns 0.8. Without a player it returns 0 even though a
     * volume is stored.
     */
    public float getBackgroundVolume() {
        if (this.mBackgroundMediaPlayer != null) {
            return (this.mLeftVolume + this.mRightVolume) / 2.0F;
        }
        return 0.0F;
    }

    /**
     * mIsPaused is set only when the player was actually playing, so pausing a stopped or
     * unprepared player leaves resumeBackgroundMusic doing nothing.
     */
    public void pauseBackgroundMusic() {
        if ((mBackgroundMediaPlayer != null) && (mBackgroundMediaPlayer.isPlaying()))
        {
            mBackgroundMediaPlayer.pause();
            this.mIsPaused = true;
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void playBackgroundMusic(boolean isLoop) {
        // A null player means preload was not called, or it failed to open the asset.
        if (this.mBackgroundMediaPlayer == null)
        {
            ecLogUtil.ecLogError(TAG, "playBackgroundMusic: background media player is null");
            return;
        }
        this.mBackgroundMediaPlayer.setLooping(isLoop);
        try
        {
            // A prepared, playing, paused or completed player restarts at once from the beginning.
            if (this.mIsPrepared)
            {
                mBackgroundMediaPlayer.seekTo(0);
                mBackgroundMediaPlayer.start();
                this.mIsPaused = false;
                return;
            }
            // Otherwise playback begins in the callback, after asynchronous preparation. Seeking to
            // 0 makes every call restart from the beginning.
            mBackgroundMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer player) {
                    mIsPrepared = true;
                    mBackgroundMediaPlayer.seekTo(0);
                    mBackgroundMediaPlayer.start();
                }
            });
            // Valid from the Initialized or Stopped state; a call while still preparing throws,
            // and the exception is only logged.
            mBackgroundMediaPlayer.prepareAsync();
            this.mIsPaused = false;
        }
        catch (Exception e)
        {
            ecLogUtil.ecLogError(TAG, "playBackgroundMusic: error state");
        }
    }

    /**
     * Calling again with the current path keeps the existing player and its state. A different
     * path releases the old player first. The new player is only initialized, not prepared, so
     * mIsPrepared is cleared and the next play call goes through prepareAsync.
     */
    public void preloadBackgroundMusic(String path) {
        if ((this.mCurrentPath == null) || (!this.mCurrentPath.equals(path))) {
            if (this.mBackgroundMediaPlayer != null)
            {
                this.mBackgroundMediaPlayer.release();
            }
            this.mBackgroundMediaPlayer = createMediaplayerFromAssets(path);
            this.mIsPrepared = false;
            this.mCurrentPath = path;
        }
    }

    /**
     * Returns a player that has a data source and the current volume but is not yet prepared. It
     * returns null if the asset cannot be opened or the source cannot be set, and the exception is
     * logged.
     */
    private MediaPlayer createMediaplayerFromAssets(String path) {
        MediaPlayer mediaPlayer = null;
        AssetFileDescriptor assetFileDescriptor = null;
        try {
            assetFileDescriptor = this.mContext.getAssets().openFd(path);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(),
                 assetFileDescriptor.getLength());
            mediaPlayer.setVolume(this.mLeftVolume, this.mRightVolume);
        } catch (Exception e) {
            mediaPlayer = null;
            Log.e(TAG, "error: " + e.getMessage(), e);
        } finally {
            // The player keeps its own copy of the descriptor.
            closeStreams(assetFileDescriptor);
        }
        return mediaPlayer;
    }

    /**
     * Only continues a player paused by pauseBackgroundMusic; it does not prepare or restart
     * playback.
     */
    public void resumeBackgroundMusic() {
        if ((this.mBackgroundMediaPlayer != null) && (this.mIsPaused)) {
            this.mBackgroundMediaPlayer.start();
            this.mIsPaused = false;
        }
    }

    /**
     * Clamps the value to the range 0 to 1, for example 1.4 becomes 1.0 and -0.2 becomes 0.0. The
     * value is stored even without a player, so a player created later by preload picks it up.
     */
    public void setBackgroundVolume(float volume) {
        float tmpVolume = volume;
        if (volume < 0.0F) {
            tmpVolume = 0.0F;
        }
        if (volume > 1.0F) {
            tmpVolume = 1.0F;
        }
        this.mRightVolume = tmpVolume;
        this.mLeftVolume = tmpVolume;
        if (this.mBackgroundMediaPlayer != null) {
            this.mBackgroundMediaPlayer.setVolume(this.mLeftVolume, this.mRightVolume);
        }
    }

    /**
     * A stopped player must be prepared again before it can start, so clearing mIsPrepared makes
     * the next play call use prepareAsync instead of seekTo and start.
     */
    public void stopBackgroundMusic() {
        if (this.mBackgroundMediaPlayer != null)
        {
            this.mBackgroundMediaPlayer.stop();
            this.mIsPaused = false;
            this.mIsPrepared = false;
        }
    }

////////////////////////////////////////////////////////////////////////

    private String getSubtitleFile(int res) {
        // The copy is named after the resource entry name and kept in the app's private files
        // directory. If a file with that name exists, it is reused without checking its contents.
        // If copying fails, the exception is printed and an empty string is returned.
        String fileName = mContext.getResources().getResourceEntryName(res);
        File subtitle = mContext.getFileStreamPath(fileName);
        if (subtitle.exists()) {
            ecLogUtil.ecLogDebug(TAG, "Subtitle already exists");
            return subtitle.getAbsolutePath();

        } else {
            // Copy the file from res/raw to data/data
            ecLogUtil.ecLogDebug(TAG, "Subtitle does not exists, copy it from res/raw");

            InputStream inputStream = null;
            FileOutputStream outputStream = null;

            try {
                // File doesn't exist, try to copy it
                inputStream = mContext.getResources().openRawResource(res);
                outputStream = new FileOutputStream(subtitle, false);
                copyFile(inputStream, outputStream);

                // The finally block closes both streams after this return value is computed and
                // before the method returns.
                return subtitle.getAbsolutePath();

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Close streams
                closeStreams(inputStream, outputStream);
            }
        }

        return "";
    }


    /**
     * Null entries are skipped, and each IOException is caught per stream, so one failed close
     * does not stop the remaining streams from closing.
     */
    private void closeStreams(Closeable... closeables) {
        if (closeables != null) {
            for (Closeable stream : closeables) {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Copies in 1 KB chunks until read returns -1. Only the filled part of each buffer is written.
     * The caller closes both streams.
     */
    private void copyFile(InputStream inputStream, OutputStream outputStream) throws IOException {
        final int BUFFER_SIZE = 1024;

        byte[] buffer = new byte[BUFFER_SIZE];
        int length = 0;

        while ((length = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, length);
        }
    }


    /**
     * Only on API 21 and above. Message 0 makes handleMessage call AddTimedTextSource on the
     * Handler's thread. The obj value is not read.
     */
    protected void LoadSubtitle()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Message msg = new Message();
            msg.what = 0;
            msg.obj = 0;
            this.sendMessage(msg);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    protected void AddTimedTextSource() {
        try {

            // Relies on mBackgroundMediaPlayer already existing. If it is null, the
            // NullPointerException is caught below and only printed.
            mBackgroundMediaPlayer.addTimedTextSource(getSubtitleFile(R.raw.sub), MediaPlayer.MEDIA_MIMETYPE_TEXT_SUBRIP);

            MediaPlayer.TrackInfo[] trackInfo = mBackgroundMediaPlayer.getTrackInfo();
            if (trackInfo != null && trackInfo.length > 0) {
                // Select every timed text track
                for (int i = 0; i < trackInfo.length; i++) {
                    if (trackInfo[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                        mBackgroundMediaPlayer.selectTrack(i);
                    }
                }
            }
            mBackgroundMediaPlayer.setOnTimedTextListener(new MediaPlayer.OnTimedTextListener() {
                @Override
                public void onTimedText(MediaPlayer mp, TimedText text) {

                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private int findTrackIndexFor(int mediaTrackType, MediaPlayer.TrackInfo[] trackInfo) {
        for (int i = 0; i < trackInfo.length; i++) {
            if (trackInfo[i].getTrackType() == mediaTrackType) {
                return i;
            }
        }
        return -1;
    }
    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        // Only message code 0 is acted on. Any other code falls through the switch and is ignored.
        switch (msg.what) {

            case 0://Add subtitle file
            {
                AddTimedTextSource();
            }
            break;
        }
    }

////////////////////////////////////////////////////////////////////////
    private Context mContext;


    /**
     * Created by preloadBackgroundMusic and released by preload or end. It is null before the
     * first preload or after a failed one.
     */
    private MediaPlayer mBackgroundMediaPlayer;

    /**
     * True only between a successful pause and the next resume, play or stop.
     */
    private boolean mIsPaused;

    /**
     * Set by the onPrepared callback, and cleared when a new player is created or the player is
     * stopped.
     */
    private boolean mIsPrepared;

    private float mLeftVolume;

    private float mRightVolume;

    /**
     * Asset path of the current player, used by preload to skip rebuilding it for the same track.
     */
    private String mCurrentPath;

}
