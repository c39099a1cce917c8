/*
 * Checks autoplay on book 101. Autoplay is switched on from the seekbar's popup menu, and one tap
 * on play must then highlight each sentence in order and turn the pages on until page 6 shows. The
 * order of highlights is sampled during the wait. Afterwards the audio output is searched for the
 * start of the first three clips.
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.TestApp;

@RunWith(RobolectricTestRunner.class)
public class ReaderAudioTest {

    @Test
    public void playsTheClipsInOrderHighlightingEachAndAutoplayTurnsThePages() throws Exception {
        Activity reader = ReaderScreens.openFromBookInfo(TestApp.openBookShelf("teacher", 0), 101);
        ByteArrayOutputStream output = ReaderMedia.audioOutput();
        ILTSeekbar seekbar = reader.findViewById(R.id.seekbar);
        ReaderScreens.tap(reader.findViewById(R.id.center_touch_area_button)::performClick);
        ReaderScreens.tap(seekbar.popupMenuToggleButton::performClick);
        ReaderScreens.tap(seekbar.autoPlayToggleButton::performClick);
        View play = reader.findViewById(R.id.play_pause_button);
        assertEquals(View.VISIBLE, play.getVisibility());
        ReaderScreens.tap(play::performClick);

        List<String> highlights = new ArrayList<>();
        // noteHighlight runs on every poll and adds a sentence only when it differs from the last
        // one noted, so a highlight seen over many polls is listed once.
        assertTrue(ReaderMedia.waitInRealTime(() -> {
            ReaderMedia.noteHighlight(reader, highlights);
            return ReaderScreens.describe(reader).contains("page 6: Slut.");
        }, 30000));
        assertEquals(Arrays.asList("Räven om natten.", "Månen lyser över skogen.", "Lilla räven vaknar.",
                "Hon hör en uggla.", "Nu är de vänner."), highlights);
        for (String file : new String[] {"audio/p01.wav", "audio/p02.wav", "audio/p03.wav"}) {
            assertTrue(file, ReaderMedia.played(output, ReaderMedia.recording("fox-at-night", file, 800)));
        }
    }
}
