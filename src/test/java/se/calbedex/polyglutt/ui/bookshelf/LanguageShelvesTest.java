/*
 * Checks that the language-shelves view builds one shelf per language, named with the language and
 * a book count in parentheses. It must do this even when the cached book list has been cleared, so
 * the list has to be fetched again before the shelves can be built.
 */
package se.calbedex.polyglutt.ui.bookshelf;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.TestApp;
import se.calbedex.polyglutt.services.ILTAPI;
import standin.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class LanguageShelvesTest {

    @Test
    public void oneShelfPerLanguageAlsoWhenTheBookListIsLoadedFirst() throws Exception {
        BookShelfActivity activity = TestApp.openBookShelf("teacher", 0);
        // As after a change of subscription: the book list is fetched again.
        ILTAPI.getInstance().clearBookData();

        Shelves.tap(activity.findViewById(R.id.language_shelves_button));
        BookShelfFragment fragment = Shelves.shown(activity);
        // Three shelves, one each for English, German and Swedish.
        AppHost.waitFor(() -> Shelves.names(fragment).size() == 3, 20000);

        // getClass equality demands exactly LanguageShelfFragment, not merely some other
        // BookShelfFragment.
        assertEquals(LanguageShelfFragment.class, fragment.getClass());
        // The assertion also fixes the order of the shelves and the count shown in each name.
        assertEquals(Arrays.asList("English (3)", "German (3)", "Swedish (4)"), Shelves.names(fragment));
    }
}
