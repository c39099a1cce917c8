/*
 * Checks the search box. One typed character shows no live results, while two show a live list
 * that starts with a kind heading followed by matching titles. Tapping a live result runs a search
 * of that kind and hides the live list. A typed search sent with the search action fills the grid
 * and sets its title and count.
 */
package se.calbedex.polyglutt.ui.bookshelf;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.TestApp;
import standin.host.AppHost;

@RunWith(RobolectricTestRunner.class)
// The top bar's buttons leave the search box no width on the default 320 dp screen.
@Config(qualifiers = "w1024dp-h768dp")
public class SearchTest {

    @Test
    public void liveResultsFromTwoCharactersAndTypedSearchFillTheGrid() throws Exception {
        BookShelfActivity activity = TestApp.openBookShelf("teacher", 0);
        EditText searchBox = activity.findViewById(R.id.search_box);
        searchBox.requestFocus();

        searchBox.setText("F");
        // An absence cannot be waited for, so a fixed idle of 300 ms comes before checking that
        // the live frame is still GONE.
        AppHost.idle(300);
        SearchFragment search = (SearchFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        View liveFrame = search.getView().findViewById(R.id.live_search_frame);
        assertEquals(View.GONE, liveFrame.getVisibility());

        searchBox.setText("Fo");
        AppHost.waitFor(() -> liveFrame.getVisibility() == View.VISIBLE, 20000);
        RecyclerView live = search.getView().findViewById(R.id.live_search_recyclerview);
        List<String> rows = new ArrayList<>();
        // The rows are read from the fragment's result list, not from the views. Only the first
        // three are compared, so more rows may follow.
        for (SearchFragment.LiveSearchItem item : search.liveSearchResultList) {
            rows.add(item.textValue);
        }
        assertEquals(List.of("Title", "The Fox and the Owl", "The Fox at Night"), rows.subList(0, 3));

        // A live result searches by its kind.
        Shelves.tap(live.findViewHolderForAdapterPosition(1).itemView);
        TextView title = search.getView().findViewById(R.id.result_textview);
        // A non-null bookList shows that the search by kind has returned.
        AppHost.waitFor(() -> search.bookList != null, 20000);
        // A search by kind has its own title form, "Search results: Title …", unlike the quoted
        // form of a typed search.
        assertEquals("Search results: Title \"The Fox and the Owl\" (1)", title.getText().toString());
        assertEquals(View.GONE, liveFrame.getVisibility());

        searchBox.setText("fox");
        searchBox.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppHost.waitFor(() -> title.getText().toString().startsWith("Search results \"fox\""), 20000);
        // The count in the title and the grid's item count must both be 2.
        assertEquals("Search results \"fox\" (2)", title.getText().toString());
        RecyclerView grid = search.getView().findViewById(R.id.bookresult_recyclerview);
        assertEquals(2, grid.getAdapter().getItemCount());
    }
}
