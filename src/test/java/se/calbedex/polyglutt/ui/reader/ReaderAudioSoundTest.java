/*
 * Checks the reader's sound button on book 101. Turning sound off while a spread plays stops
 * playback and leaves the highlight where it was. Turning it on plays the spread's first clip
 * again. Audio is compared as raw PCM captured from the audio output. The waits advance the main
 * looper in step with real time because playback runs on its own threads.
 */
package se.calbedex.polyglutt.ui.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;

import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.TestApp;

@RunWith(RobolectricTestRunner.class)
public class ReaderAudioSoundTest {

    @Test
    public void soundOffStopsTheAudioAndSoundOnPlaysTheSpreadAgain() throws Exception {
        Activity reader = ReaderScreens.openFromBookInfo(TestApp.openBookShelf("teacher", 0), 101);
        ByteArrayOutputStream output = ReaderMedia.audioOutput();
        View play = reader.findViewById(R.id.play_pause_button);
        View sound = reader.findViewById(R.id.audio_button);
        ReaderScreens.tap(reader.findViewById(R.id.center_touch_area_button)::performClick);
        ReaderScreens.tap(play::performClick);
        assertTrue(ReaderMedia.waitInRealTime(() -> ReaderScreens.describe(reader).contains("highlighted: Räven om natten."), 5000));

        ReaderScreens.tap(sound::performClick);
        // A hidden play button is the sign that sound off took effect.
        assertTrue(ReaderMedia.waitInRealTime(() -> play.getVisibility() == View.GONE, 1000));
        // Nothing plays on: the clip's end (1263 ms) never comes to move the highlight on.
        ReaderMedia.waitInRealTime(() -> false, 1500);
        assertEquals("[page 1: Räven om natten., highlighted: Räven om natten.]", ReaderScreens.describe(reader).toString());

        // Sound on plays the spread from its first clip again.
        byte[] recording = ReaderMedia.recording("fox-at-night", "audio/p01.wav", 800);
        // Cleared so that only audio played after sound on is searched for the first 800 PCM bytes
        // of p01.wav.
        output.reset();
        ReaderScreens.tap(sound::performClick);
        assertTrue(ReaderMedia.waitInRealTime(() -> ReaderMedia.played(output, recording), 5000));
    }
}
