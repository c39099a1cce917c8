/*
 * Stand-in for the device's audio output (a Robolectric shadow of AudioTrack, registered in
 * robolectric.properties). Robolectric's own shadow counts every written frame as played at once,
 * so ExoPlayer would run through a file faster than the app's clip timers. Here the frames play at
 * the track's sample rate on the simulated clock, up to the frames written.
 */
package standin.host;

import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(AudioTrack.class)
public class ShadowAudioTrack extends org.robolectric.shadows.ShadowAudioTrack {

    @RealObject
    private AudioTrack track;
    private long playedFrames;
    // The time up to which playedFrames counts; -1 until play() is called.
    private long countedUntil = -1;

    @Implementation
    @Override
    protected int getPlaybackHeadPosition() {
        long now = SystemClock.uptimeMillis();
        if (countedUntil >= 0) {
            if (track.getPlayState() != AudioTrack.PLAYSTATE_PAUSED) {
                playedFrames += (now - countedUntil) * track.getSampleRate() / 1000;
            }
            countedUntil = now;
        }
        playedFrames = Math.min(playedFrames, super.getPlaybackHeadPosition());
        return (int) playedFrames;
    }

    @Implementation
    @Override
    protected void play() {
        getPlaybackHeadPosition();
        super.play();
        countedUntil = SystemClock.uptimeMillis();
    }

    @Implementation
    @Override
    protected void flush() {
        super.flush();
        playedFrames = 0;
    }
}
