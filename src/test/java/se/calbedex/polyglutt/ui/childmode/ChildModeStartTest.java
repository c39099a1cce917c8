/*
 * Covers three ways child mode starts, set by how many books it is given. From the shelf's
 * child-mode button with no books, start opens the child categories screen. From a shelf with
 * several books it opens the grid, where back asks for the unlock box and leaves the grid open.
 * From one book's info it starts the reader in child mode with the close button enabled.
 */
package se.calbedex.polyglutt.ui.childmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.calbedex.polyglutt.ui.childmode.ChildModeSteps.openSettingsForShelf;
import static se.calbedex.polyglutt.ui.childmode.ChildModeSteps.shelfRow;
import static se.calbedex.polyglutt.ui.childmode.ChildModeSteps.shown;
import static se.calbedex.polyglutt.ui.childmode.ChildModeSteps.tap;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.TestApp;
import se.calbedex.polyglutt.ui.bookinfo.BookInfoFragment;
import se.calbedex.polyglutt.ui.bookshelf.BookShelfActivity;
import se.calbedex.polyglutt.ui.bookshelf.CategoriesFragment;
import se.calbedex.polyglutt.ui.reader.ReaderActivity;
import standin.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class ChildModeStartTest {

    @Test
    public void withoutBookListStartOpensTheChildCategories() throws Exception {
        BookShelfActivity shelf = TestApp.openBookShelf("preschool", 0);
        tap(shelf.findViewById(R.id.childmode_button));
        tap(shown(shelf, ChildModeSettingsFragment.TAG).findViewById(R.id.start_childmode_button));

        ChildModeCategoriesActivity categories = (ChildModeCategoriesActivity) AppHost.next(shelf, 10000);
        // The categories screen is expected to host CategoriesFragment in its fragment container.
        assertTrue(categories.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof CategoriesFragment);
    }

    @Test
    public void withSeveralBooksStartOpensTheBookGrid() throws Exception {
        BookShelfActivity shelf = TestApp.openBookShelf("preschool", 0);
        tap(openSettingsForShelf(shelf, "Favorites").findViewById(R.id.start_childmode_button));

        Activity grid = AppHost.next(shelf, 10000);
        assertEquals(ChildModeActivity.class, grid.getClass());
        RecyclerView books = grid.findViewById(R.id.bookresult_recyclerview);
        assertEquals(2, books.getAdapter().getItemCount());
        // back asks for the unlock box and the grid stays
        grid.onBackPressed();
        // shown() fails the test if the unlock box doesn't appear within 10 s.
        shown((ChildModeActivity) grid, UnlockBoxFragment.TAG);
        assertFalse(grid.isFinishing());
    }

    @Test
    public void withOneBookStartOpensTheReaderInChildMode() throws Exception {
        BookShelfActivity shelf = TestApp.openBookShelf("preschool", 0);
        RecyclerView favorites = shelfRow(shelf, "Favorites").findViewById(R.id.shelf_recyclerview);
        // The Favorites covers are bound after the row appears, so the test waits for one before
        // tapping the first.
        AppHost.waitFor(() -> favorites.getChildCount() > 0, 10000);
        tap(favorites.getChildAt(0));
        tap(shown(shelf, BookInfoFragment.TAG).findViewById(R.id.childmode_button));
        tap(shown(shelf, ChildModeSettingsFragment.TAG).findViewById(R.id.start_childmode_button));

        // The reader is not awaited as an activity; the intent the bookshelf started is inspected
        // instead.
        Intent reader = shadowOf(shelf).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        // Expects 101 to be the first Favorites cover.
        assertEquals(101, reader.getIntExtra("bookId", 0));
        assertTrue(reader.getBooleanExtra("childModeEnabled", false));
        assertTrue(reader.getBooleanExtra("shouldShowChildModeCloseButton", false));
    }
}
