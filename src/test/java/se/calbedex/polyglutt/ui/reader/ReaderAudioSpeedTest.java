/*
 * Checks that a playback speed of 2.0 is stored in the profile setting and shortens how long a
 * sentence stays highlighted. The test swipes book 101 to the spread with two sentences, opens the
 * speed slider and drags it from the middle to the right end. It then measures on the simulated
 * clock the time between the first and the second highlight.
 */
package se.calbedex.polyglutt.ui.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.material.slider.Slider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.calbedex.polyglutt.ILTApplication;
import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.TestApp;
import standin.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class ReaderAudioSpeedTest {

    @Test
    public void doubleSpeedPlaysTheClipInHalfItsTimeAndIsKeptForTheProfile() throws Exception {
        Activity reader = ReaderScreens.openFromBookInfo(TestApp.openBookShelf("teacher", 0), 101);
        ILTSeekbar seekbar = reader.findViewById(R.id.seekbar);
        View bookView = reader.findViewById(R.id.bookview);
        long t = SystemClock.uptimeMillis();
        // A right-to-left swipe from 0.8 to 0.2 of the view's width turns forward, here from page
        // 1 to page 3.
        bookView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bookView.getWidth() * 0.8f, 100, 0));
        bookView.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, bookView.getWidth() * 0.2f, 100, 0));
        AppHost.idle(500);
        assertEquals("[page 3: Månen lyser över skogen. Lilla räven vaknar.]", ReaderScreens.describe(reader).toString());
        ReaderScreens.tap(reader.findViewById(R.id.center_touch_area_button)::performClick);
        ReaderScreens.tap(seekbar.playbackSpeedToggleButton::performClick);
        // From half to the full width of the slider, which the assertion below reads back as 2.0.
        drag(seekbar.playbackSpeedSlider, 0.5f, 1f);
        assertEquals(2.0f, ILTApplication.getProfilePlaybackSpeedSetting(reader), 0f);

        ReaderScreens.tap(reader.findViewById(R.id.play_pause_button)::performClick);
        assertTrue(AppHost.waitFor(() -> ReaderScreens.describe(reader).contains("highlighted: Månen lyser över skogen."), 5000));
        // Timing starts once the first sentence is highlighted, so loading before playback is not
        // counted.
        long start = SystemClock.uptimeMillis();
        assertTrue(AppHost.waitFor(() -> ReaderScreens.describe(reader).contains("highlighted: Lilla räven vaknar."), 5000));
        // The first clip lasts 1450 ms at normal speed (simulated clock).
        long shown = SystemClock.uptimeMillis() - start;
        // At 2.0 the 1450 ms clip takes about 725 ms; the 1100 ms bound leaves room for polling
        // and stays below the normal-speed time.
        assertTrue("shown " + shown + " ms", shown < 1100);
    }

    /** Drags the slider's thumb from one fraction of its width to another, as a finger does. */
    private static void drag(Slider slider, float from, float to) {
        long t = SystemClock.uptimeMillis();
        float y = slider.getHeight() / 2f;
        // Down, a move through the midpoint, a move to the target and up, 10 ms apart; with from
        // 0.5 and to 1 the midpoint is 0.75 of the width.
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, slider.getWidth() * from, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, slider.getWidth() * (from + to) / 2, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, slider.getWidth() * to, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, slider.getWidth() * to, y, 0));
    }
}
