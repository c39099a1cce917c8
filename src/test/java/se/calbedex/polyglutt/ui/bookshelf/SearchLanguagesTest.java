/*
 * Checks that the language choice opened from the search box icon narrows the current results and
 * is kept for later searches. A search for "frog" finds two books. Choosing German leaves one, and
 * the title names the language. Closing the selector stores only "de" as the application's search
 * languages.
 */
package se.calbedex.polyglutt.ui.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import se.calbedex.polyglutt.ILTApplication;
import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.TestApp;
import standin.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class SearchLanguagesTest {

    @Test
    public void theSearchIconsLanguageChoiceNarrowsTheSearch() throws Exception {
        BookShelfActivity activity = TestApp.openBookShelf("teacher", 0);
        EditText searchBox = activity.findViewById(R.id.search_box);
        searchBox.setText("frog");
        // Sending IME_ACTION_SEARCH runs the typed search as the keyboard's search key would.
        searchBox.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        SearchFragment search = (SearchFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        TextView title = search.getView().findViewById(R.id.result_textview);
        // The count sits in parentheses at the end of the title, so "(2)" means two results.
        AppHost.waitFor(() -> title.getText().toString().endsWith("(2)"), 20000);

        Shelves.tap(activity.findViewById(R.id.search_box_icon));
        LanguageSelectorFragment selector = (LanguageSelectorFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(LanguageSelectorFragment.TAG);
        assertNotNull(selector);
        RecyclerView languages = selector.selectLanguagesRecyclerView;
        View german = null;
        // The German row is found by its holder's languageCode, so the list's order does not
        // matter.
        for (int i = 0; i < languages.getChildCount(); i++) {
            LanguageSelectorViewHolder holder = (LanguageSelectorViewHolder) languages.getChildViewHolder(languages.getChildAt(i));
            if ("de".equals(holder.languageCode)) {
                german = holder.itemView;
            }
        }
        Shelves.tap(german);
        // The results narrow while the selector is still open, before it is closed.
        AppHost.waitFor(() -> title.getText().toString().endsWith("(1)"), 20000);
        assertEquals("Search results \"frog\" in German (1)", title.getText().toString());

        // Closing keeps the choice for later searches.
        Shelves.tap(selector.getView().findViewById(R.id.search_button));
        // The choice is only checked after the selector's search button closes it.
        assertEquals(List.of("de"), ILTApplication.getSearchSelectedLanguages());
    }
}
