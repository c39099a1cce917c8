/*
 * Checks that the categories view shows a carousel of four featured categories and that the
 * category picked in it decides both the label text and the books in the grid.
 */
package se.calbedex.polyglutt.ui.bookshelf;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.TestApp;
import standin.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class CategoriesTest {

    @Test
    public void carouselOfFeaturedCategoriesChoosesTheGridsBooks() throws Exception {
        BookShelfActivity activity = TestApp.openBookShelf("teacher", 0);
        Shelves.tap(activity.findViewById(R.id.categories_button));
        CategoriesFragment fragment = (CategoriesFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        TextView label = fragment.getView().findViewById(R.id.category_result_textview);
        RecyclerView grid = fragment.getView().findViewById(R.id.bookresult_recyclerview);

        // The carousel's adapter holds four items. The label's count in parentheses must match the
        // grid's item count: 4 for "All books" and 2 for "Animals".
        assertEquals(4, fragment.carouselAdapter.getItemCount());
        // The result of the wait is not asserted; the assertEquals that follows is what checks the
        // label.
        AppHost.waitFor(() -> label.getText().toString().startsWith("Category \"All books\""), 20000);
        assertEquals("Category \"All books\" (4)", label.getText().toString());
        assertEquals(4, grid.getAdapter().getItemCount());

        // Tapping "Animals" centres it, and the grid follows.
        RecyclerView carousel = fragment.carouselRecyclerView;
        // findViewHolderForAdapterPosition returns null for an item that is not laid out, so this
        // needs carousel position 2 to be bound already.
        Shelves.tap(carousel.findViewHolderForAdapterPosition(2).itemView);
        AppHost.waitFor(() -> label.getText().toString().startsWith("Category \"Animals\""), 20000);
        assertEquals("Category \"Animals\" (2)", label.getText().toString());
        assertEquals(2, grid.getAdapter().getItemCount());
    }
}
