/*
 * Checks the reader's language segments on book 101. Choosing EN plays the English recording of
 * the first clip and not the Swedish one, while the page text stays unhighlighted. Choosing SV
 * then highlights the first sentence and plays the Swedish clip. Clips are matched by their first
 * 800 PCM bytes in the captured audio output.
 */
package se.calbedex.polyglutt.ui.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;

import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.TestApp;

@RunWith(RobolectricTestRunner.class)
public class ReaderLanguageTest {

    @Test
    public void aLanguageSegmentPlaysTheBooksRecordingInThatLanguage() throws Exception {
        Activity reader = ReaderScreens.openFromBookInfo(TestApp.openBookShelf("teacher", 0), 101);
        ByteArrayOutputStream output = ReaderMedia.audioOutput();
        ReaderScreens.tap(reader.findViewById(R.id.center_touch_area_button)::performClick);
        ReaderScreens.tap(ReaderMedia.languageSegment(reader, "EN")::performClick);

        byte[] english = ReaderMedia.recording("fox-at-night", "audio/en/p01.wav", 800);
        byte[] swedish = ReaderMedia.recording("fox-at-night", "audio/p01.wav", 800);
        assertTrue(ReaderMedia.waitInRealTime(() -> ReaderMedia.played(output, english), 5000));
        // Checked right after the English match, so any Swedish audio played up to that point
        // fails the test.
        assertFalse(ReaderMedia.played(output, swedish));
        // Sentences are highlighted in the book's own language only.
        assertEquals("[page 1: Räven om natten.]", ReaderScreens.describe(reader).toString());

        ReaderScreens.tap(ReaderMedia.languageSegment(reader, "SV")::performClick);
        assertTrue(ReaderMedia.waitInRealTime(() -> ReaderScreens.describe(reader).contains("highlighted: Räven om natten."), 5000));
        assertTrue(ReaderMedia.waitInRealTime(() -> ReaderMedia.played(output, swedish), 5000));
    }
}
