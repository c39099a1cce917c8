/*
 * Checks the unlock box that leaves child mode, entered here with no book list. A back press or
 * the off button shows a box asking a sum. A wrong answer must keep the activity and the stored
 * languages. The right one must finish child mode, clear the stored and in-memory languages, start
 * no other screen and leave the bookshelf open.
 */
package se.calbedex.polyglutt.ui.childmode;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.calbedex.polyglutt.ui.childmode.ChildModeSteps.shown;
import static se.calbedex.polyglutt.ui.childmode.ChildModeSteps.tap;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import se.calbedex.polyglutt.ILTApplication;
import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.TestApp;
import se.calbedex.polyglutt.ui.bookshelf.BookShelfActivity;
import standin.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class ChildModeUnlockTest {

    private static final String STORED_LANGUAGES = "ILT_CHILDMODE_SETTINGS_LANGUAGES";

    @Test
    public void wrongSumKeepsChildModeAndRightSumClearsItAndReturnsToTheBookshelf() throws Exception {
        BookShelfActivity shelf = TestApp.openBookShelf("preschool", 0);
        tap(shelf.findViewById(R.id.childmode_button));
        tap(shown(shelf, ChildModeSettingsFragment.TAG).findViewById(R.id.start_childmode_button));
        ChildModeCategoriesActivity childMode = (ChildModeCategoriesActivity) AppHost.next(shelf, 10000);
        SharedPreferences prefs = ILTApplication.getSharedPreferences(childMode);

        // back asks the sum as well
        childMode.onBackPressed();
        View box = shown(childMode, UnlockBoxFragment.TAG);
        assertFalse(childMode.isFinishing());
        // One more than the sum is always wrong, so the box must stay and the stored languages
        // remain.
        answer(box, sum(box) + 1);
        assertFalse(childMode.isFinishing());
        assertNotNull(prefs.getString(STORED_LANGUAGES, null));

        // The second attempt opens the box with the off button, so both ways of asking are
        // covered.
        box = unlockBox(childMode);
        answer(box, sum(box));
        assertTrue(childMode.isFinishing());
        assertNull(prefs.getString(STORED_LANGUAGES, null));
        assertNull(ILTApplication.childModeSelectedLanguageList);
        // No started intent means finishing falls back to the existing bookshelf instead of
        // opening a new screen.
        assertNull(shadowOf(childMode).getNextStartedActivity());
        assertFalse(shelf.isFinishing());
    }

    private static View unlockBox(ChildModeCategoriesActivity childMode) throws InterruptedException {
        tap(childMode.findViewById(R.id.childmode_off_button));
        return shown(childMode, UnlockBoxFragment.TAG);
    }

    /** The sum the box asks, e.g. "What is 12 + 15?". */
    private static int sum(View box) {
        // Takes the first "a + b" in the message; for "What is 12 + 15?" the groups are 12 and 15,
        // giving 27. A message without a sum fails the assertion.
        Matcher terms = Pattern.compile("(\\d+) \\+ (\\d+)").matcher(((TextView) box.findViewById(R.id.messageLabel)).getText());
        assertTrue(terms.find());
        return Integer.parseInt(terms.group(1)) + Integer.parseInt(terms.group(2));
    }

    private static void answer(View box, int value) throws InterruptedException {
        ((EditText) box.findViewById(R.id.answer_edittext)).setText(Integer.toString(value));
        // The answer is typed as digits and only counts once the unlock button is tapped.
        tap(box.findViewById(R.id.unlock_button));
    }
}
