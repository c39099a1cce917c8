/*
 * Checks the text-language filter. Choosing English in the languages filter dialog and saving
 * leaves only the shelves with English-text books: here one shelf, "Read aloud", holding one book.
 * The filter button's selected state turns from false to true to mark the active filter.
 */
package se.calbedex.polyglutt.ui.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.TestApp;
import standin.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class LanguageFilterTest {

    @Test
    public void aTextLanguageLeavesItsBooksOnTheShelvesAndMarksTheFilterButton() throws Exception {
        BookShelfActivity activity = TestApp.openBookShelf("teacher", 0);
        BookShelfFragment fragment = Shelves.shown(activity);
        AppHost.waitFor(() -> Shelves.names(fragment).size() == 4, 20000);
        View filterButton = activity.findViewById(R.id.languagesfilter_button);
        // The button's selected state is the marker for an active filter, so it must be off before
        // filtering.
        assertFalse(filterButton.isSelected());

        Shelves.tap(filterButton);
        LanguagesFilterFragment filter = (LanguagesFilterFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(LanguagesFilterFragment.TAG);
        // This switches the dialog to its text-language list, whose rows are bound asynchronously.
        Shelves.tap(filter.getView().findViewById(R.id.textLanguageTextView));
        RecyclerView textLanguages = filter.selectTextLanguagesRecyclerView;
        AppHost.waitFor(() -> textLanguages.getChildCount() > 0, 20000);
        View english = null;
        // The English row is found by its holder's languageCode rather than its position, so the
        // test does not depend on the order of the list. Only rows that are currently children are
        // searched.
        for (int i = 0; i < textLanguages.getChildCount(); i++) {
            LanguagesFilterViewHolder holder = (LanguagesFilterViewHolder) textLanguages.getChildViewHolder(textLanguages.getChildAt(i));
            if ("en".equals(holder.languageCode)) {
                english = holder.itemView;
            }
        }
        Shelves.tap(english);
        Shelves.tap(filter.getView().findViewById(R.id.save_button));

        // The shelves go from four to one after saving.
        AppHost.waitFor(() -> Shelves.names(fragment).size() == 1, 20000);
        assertEquals(List.of("Read aloud"), Shelves.names(fragment));
        assertEquals("The Duck in the Pond", Shelves.shelf(fragment, "Read aloud").books.get(0).title);
        // The selected state flips only after a filter has been saved.
        assertTrue(filterButton.isSelected());
    }
}
