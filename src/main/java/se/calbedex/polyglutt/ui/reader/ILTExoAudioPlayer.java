/*
 * Plays local audio through an ExoPlayer fed by a progressive file data source, and adds a
 * one-shot notification when playback reaches a chosen position. A caller sets a file or URI
 * source, which prepares the player, and then plays, pauses, seeks or changes speed. Whenever a
 * target time is pending and playback is active, the wall-clock delay to it is recomputed from the
 * current position and rate and posted to a main-looper handler. The listener is told when
 * playback ends while play-when-ready is set, and when the timed notification fires.
 */
package se.calbedex.polyglutt.ui.reader;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.FileDataSource;

/**
 Audio player backed by ExoPlayer
 */
public class ILTExoAudioPlayer {

    public interface AudioPlayerListener {
        void audioPlayerDidFinishPlaying(ILTExoAudioPlayer player, boolean wasPlaying);

        void  audioPlayerTimedNotification(ILTExoAudioPlayer player);

    }

    private AudioPlayerListener audioPlayerListener;
    private MediaSource mediaSource;
    private String filePath;

    private ExoPlayer player;
    private float rate = 1.0f;
    /**
     * Target playback position in milliseconds for the pending timed notification; 0 means none is
     * pending, so play, seekTo and setPlaybackRate only reschedule when it is positive.
     */
    private long notificationTimeMillis;
    private Context context;

    /**
     * The notification runnable is posted here, so the timed callback runs on the main thread.
     */
    private final Handler mainLooperHandler = new Handler(Looper.getMainLooper());


    ILTExoAudioPlayer(Context context) {
        this.player = new ExoPlayer.Builder(context).build();
        player.addListener(listener);
        this.context = context;
    }

    public void setAudioPlayerListener(AudioPlayerListener audioPlayerListener) {
        this.audioPlayerListener = audioPlayerListener;
    }


    private MediaSource buildMediaSource(Uri uri) {

        FileDataSource.Factory dataSourceFactory = new FileDataSource.Factory();
        MediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                .createMediaSource(MediaItem.fromUri(uri));
        return mediaSource;
    }

    public void setUriSource(Uri uri) {
         this.mediaSource = buildMediaSource(uri);
         this.player.setMediaSource(this.mediaSource);
         this.player.prepare();
    }

    public void setFileSource(String path) {
        setUriSource(Uri.parse(path));
        // Stored after the source is set; isPlayingFileSource compares against it with equals, and
        // stop clears it.
        this.filePath = path;
    }

    public boolean isPlaying() {
        if (this.player != null) {
            // Reports the play-when-ready flag, so this stays true while the player is still
            // buffering.
            return this.player.getPlayWhenReady();
        }
        return false;
    }

    public boolean isPlayingFileSource(String path) {
        if (this.filePath == null) {
            return false;
        }
        if (filePath.equals(path) == false) {
            return false;
        }
        return isPlaying();
    }

    public void play() {
        if (this.player == null) {
            return;
        }
        this.player.setPlayWhenReady(true);
        // pause removed the posted runnable but kept the target time, so resuming re-arms it.
        if (this.notificationTimeMillis > 0) {
            notifyAtTime(this.notificationTimeMillis);
        }
    }

    public void start() {
        play();
    }

    public void setPlaybackRate(float playbackRate) {
        this.rate = playbackRate;
        if (this.player != null) {
            this.player.setPlaybackSpeed(this.rate);
        }
        // The delay depends on the rate, so a pending callback is re-posted with the delay for the
        // new speed.
        if (this.notificationTimeMillis > 0 && isPlaying()) {
            notifyAtTime(this.notificationTimeMillis);
        }
    }

    public void pause () {
        if (this.player == null) {
            return;
        }
        this.player.setPlayWhenReady(false);
        // notificationTimeMillis is kept so a later play re-arms the same target.
        mainLooperHandler.removeCallbacks(this.notificationRunnable);
    }

    public void seekTo(long positionMilli) {
        if (this.player == null) {
            return;
        }
        this.player.seekTo(positionMilli);
        if (this.notificationTimeMillis > 0 && isPlaying()) {
            notifyAtTime(this.notificationTimeMillis);
        }
    }

    public void notifyAtTime (long timeMilli) {

        // A target at or before the current position is ignored, leaving any earlier target and
        // posted callback as they were.
        if (this.player.getCurrentPosition() < timeMilli) {
            this.notificationTimeMillis = timeMilli;
            // A zero rate is forced to 1 so the division below gives a finite delay.
            if (this.rate == 0.0) {
                this.rate = 1.0f;
            }
            // delay in wall-clock time, scaled by the playback rate
            long dt =  (long)((timeMilli - this.player.getCurrentPosition()) / this.rate);
            if (dt > 0) {

                // Removing first keeps at most one callback queued, so a new target replaces the
                // old one.
                mainLooperHandler.removeCallbacks(this.notificationRunnable);
                mainLooperHandler.postDelayed(this.notificationRunnable, dt);
            }
        }
    }

    private Runnable notificationRunnable = new Runnable() {
        @Override
        public void run() {

            ILTExoAudioPlayer.this.timedNotification();
        }
    };

    private void timedNotification() {
        // Cleared before the listener runs, so the notification fires once; the listener can set a
        // new target with notifyAtTime.
        this.notificationTimeMillis = 0;
        if (this.audioPlayerListener != null) {
            this.audioPlayerListener.audioPlayerTimedNotification(this);
        }
    }

    public void stop() {

        if (this.player != null) {
            this.player.stop();
            this.player.setPlayWhenReady(false);
        }
        mainLooperHandler.removeCallbacks(this.notificationRunnable);
        this.notificationTimeMillis = 0;
        // Clearing the path makes isPlayingFileSource return false; reset, by contrast, keeps the
        // path and the play-when-ready flag.
        this.filePath = null;
    }

    public void reset() {
        if (this.player != null) {
            this.player.stop();
        }
        mainLooperHandler.removeCallbacks(this.notificationRunnable);
        this.notificationTimeMillis = 0;
    }
    void release() {

        if (this.player != null) {
            // The listener is removed first so no further state changes reach this object during
            // teardown.
            this.player.removeListener(this.listener);
            this.player.stop();
            this.player.release();
            this.player = null;
        }
        this.mediaSource = null;
        this.audioPlayerListener = null;
        this.context = null;
    }

    private final Player.Listener listener =  new Player.Listener() {

        @Override
        public void onPlaybackStateChanged(int playbackState) {
            if (ILTExoAudioPlayer.this.player.getPlayWhenReady()) {
                if (playbackState == Player.STATE_ENDED) {
                    // stop runs before the listener is told, so the pending notification and the
                    // file path are already cleared and isPlaying returns false inside the
                    // callback.
                    ILTExoAudioPlayer.this.stop();
                    if (audioPlayerListener != null) {
                        audioPlayerListener.audioPlayerDidFinishPlaying(ILTExoAudioPlayer.this, true);
                    }
                }

            }
        }
    };

    private void debug_log(String debugString) {
        Log.d(this.getClass().getSimpleName(), debugString);
    }


}
