/*
 * Checks the reader's lock screen and the child-mode close on book 101. While locked, a swipe
 * leaves page 1 in place; after two taps on unlock the lock frame is gone and the same swipe turns
 * to page 3. In child mode with one book the reader opens at once. Closing it then shows an unlock
 * box: a wrong answer leaves the reader running, and the sum the box asks for finishes it.
 */
package se.calbedex.polyglutt.ui.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import se.calbedex.polyglutt.ILTApplication;
import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.TestApp;
import se.calbedex.polyglutt.services.ILTAPI;
import se.calbedex.polyglutt.ui.bookshelf.BookShelfActivity;
import se.calbedex.polyglutt.ui.childmode.UnlockBoxFragment;
import standin.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class ReaderLockTest {

    @Test
    public void lockedScreenIgnoresSwipesAndChildModeCloseAsksTheSum() throws Exception {
        BookShelfActivity shelf = TestApp.openBookShelf("teacher", 0);
        Activity reader = ReaderScreens.openFromBookInfo(shelf, 101);
        ReaderScreens.tap(reader.findViewById(R.id.lock_button)::performClick);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.lockscreen_frame).getVisibility());
        swipe(reader);
        assertEquals("[page 1: Räven om natten.]", ReaderScreens.describe(reader).toString());
        ReaderScreens.tap(reader.findViewById(R.id.lockscreen_unlock_button)::performClick);
        ReaderScreens.tap(reader.findViewById(R.id.lockscreen_unlock_button)::performClick);
        assertEquals(View.GONE, reader.findViewById(R.id.lockscreen_frame).getVisibility());
        swipe(reader);
        assertEquals("[page 3: Månen lyser över skogen. Lilla räven vaknar.]", ReaderScreens.describe(reader).toString());
        ReaderScreens.tap(reader.findViewById(R.id.close_button)::performClick);
        ReaderScreens.finished(reader);

        // child mode with one book opens it at once; closing asks the unlock sum
        ILTApplication.childModeBookList = Collections.singletonList(ILTAPI.getInstance().getBookWithId(101));
        ILTApplication.startChildModeActivity(shelf);
        Activity child = ReaderScreens.reader(shelf);
        ReaderScreens.tap(child.findViewById(R.id.close_button)::performClick);
        // This first answer must be rejected; the second close tap brings the box up again, and
        // its question is read and answered with the right sum.
        answer(child, "1");
        assertFalse(child.isFinishing());
        ReaderScreens.tap(child.findViewById(R.id.close_button)::performClick);
        // Reads the question without answering, e.g. "3 + 4" yields groups 3 and 4, and 7 is typed
        // in.
        Matcher sum = Pattern.compile("(\\d+) \\+ (\\d+)").matcher(answer(child, null));
        assertTrue(sum.find());
        answer(child, String.valueOf(Integer.parseInt(sum.group(1)) + Integer.parseInt(sum.group(2))));
        assertTrue(child.isFinishing());
    }

    /**
     * A right-to-left swipe from 0.8 to 0.2 of the width, then 500 ms of idle time for the turn to
     * finish.
     */
    private static void swipe(Activity reader) throws InterruptedException {
        View bookView = reader.findViewById(R.id.bookview);
        long t = SystemClock.uptimeMillis();
        bookView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bookView.getWidth() * 0.8f, 100, 0));
        bookView.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, bookView.getWidth() * 0.2f, 100, 0));
        AppHost.idle(500);
    }

    // Returns the unlock box's question; with an answer, types it and taps unlock.
    private static String answer(Activity reader, String answer) throws Exception {
        AppHost.waitFor(() -> ((FragmentActivity) reader).getSupportFragmentManager().findFragmentByTag(UnlockBoxFragment.TAG) != null, 5000);
        DialogFragment box = (DialogFragment) ((FragmentActivity) reader).getSupportFragmentManager().findFragmentByTag(UnlockBoxFragment.TAG);
        String question = ((TextView) box.getDialog().findViewById(R.id.messageLabel)).getText().toString();
        // A null answer only reads the question and leaves the box open.
        if (answer != null) {
            ((EditText) box.getDialog().findViewById(R.id.answer_edittext)).setText(answer);
            ReaderScreens.tap(box.getDialog().findViewById(R.id.unlock_button)::performClick);
        }
        return question;
    }
}
