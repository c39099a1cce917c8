/*
 * Checks the three ways to turn pages in the reader on book 101 and that each turn is logged to
 * the server. A swipe and a right-arrow key each move forward one spread, and the thumbnail
 * seekbar jumps back. One simulated minute is then run so the periodic upload sends the read log
 * and the activity events. Both logs must list the same pages, the start page included.
 */
package se.calbedex.polyglutt.ui.reader;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.TestApp;
import standin.host.AppHost;
import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ReaderPageTurnTest {

    @Test
    public void swipeKeysAndSeekbarTurnPagesAndEachTurnIsLogged() throws Exception {
        StandInServer server = TestApp.server();
        Activity reader = ReaderScreens.openFromBookInfo(TestApp.openBookShelf("teacher", 0), 101);

        View bookView = reader.findViewById(R.id.bookview);
        long t = SystemClock.uptimeMillis();
        bookView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bookView.getWidth() * 0.8f, 100, 0));
        bookView.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, bookView.getWidth() * 0.2f, 100, 0));
        AppHost.idle(500);
        assertEquals("[page 3: Månen lyser över skogen. Lilla räven vaknar.]", ReaderScreens.describe(reader).toString());

        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        AppHost.idle(500);
        assertEquals("[page 4: Hon hör en uggla. Nu är de vänner.]", ReaderScreens.describe(reader).toString());

        SeekBar seekBar = reader.findViewById(R.id.thumbnail_seekbar);
        SeekBar.OnSeekBarChangeListener drag = Shadows.shadowOf(seekBar).getOnSeekBarChangeListener();
        // The listener is taken from the shadow and called around setProgress, which reproduces a
        // user's drag start, move and release.
        drag.onStartTrackingTouch(seekBar);
        seekBar.setProgress(100); // spread 1
        drag.onStopTrackingTouch(seekBar);
        AppHost.idle(500);
        assertEquals("[page 3: Månen lyser över skogen. Lilla räven vaknar.]", ReaderScreens.describe(reader).toString());

        // the minute's upload hands the entries to the stand-in
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        // Waits for at least 4 read-log entries and 6 activity events; other event types can be
        // among the events, so only PageTurnedEventV1 entries are compared.
        AppHost.waitFor(() -> server.readLog.size() >= 4 && server.activityEvents.size() >= 6, 20000);
        List<Integer> logged = new ArrayList<>();
        for (JsonElement entry : server.readLog) {
            logged.add(entry.getAsJsonObject().get("pagenumber").getAsInt());
        }
        List<String> turned = new ArrayList<>();
        for (JsonElement event : server.activityEvents) {
            JsonObject e = event.getAsJsonObject();
            if (e.get("type").getAsString().equals("PageTurnedEventV1")) {
                turned.add(e.getAsJsonObject("payload").getAsJsonObject("location").get("page").getAsString());
            }
        }
        // 1 is logged for the opened book, 3 and 5 for the two forward turns, and 3 again for the
        // seekbar jump.
        assertEquals("[1, 3, 5, 3]", logged.toString());
        assertEquals("[1, 3, 5, 3]", turned.toString());
    }
}
