package se.calbedex.polyglutt.ui.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

import se.calbedex.polyglutt.ILTApplication;
import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.TestApp;
import se.calbedex.polyglutt.services.ILTAPI;
import se.calbedex.polyglutt.ui.bookshelf.BookShelfActivity;
import se.calbedex.polyglutt.ui.bookshelf.MenuFragment;
import standin.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class LocaleSelectTest {

    /** From the menu, Suomi and then Davvisámegiella: the bookshelf, a language name and a category name follow each. */
    @Test
    public void theChosenLanguageIsStoredAndTheAppFollowsIt() throws Exception {
        Locale.setDefault(new Locale("sv", "SE")); // the Swedish service: its languages are sv, se, fi and en
        Activity shelf = TestApp.openBookShelf("teacher", 0);
        assertEquals("sv", ILTApplication.getSelectedUILanguage(shelf));
        assertShows(shelf, "[button] Kategorier", "Svenska", "Alla böcker");

        shelf = choose(shelf, 2, "Suomi");
        assertEquals("fi", ILTApplication.getSelectedUILanguage(shelf));
        assertEquals("fi", shelf.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("fi", ILTApplication.getLocalisedContext().getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertShows(shelf, "[button] Kategoriat", "Ruotsi", "Kaikki kirjat");

        shelf = choose(shelf, 1, "Davvisámegiella");
        assertEquals("se", ILTApplication.getSelectedUILanguage(shelf));
        assertShows(shelf, "[button] Kategoriijat", "Ruoŧagiella", "Buot girjjit");
    }

    /** The bookshelf shows the text, Swedish has the language name and the all-books category the name. */
    private static void assertShows(Activity shelf, String text, String swedish, String allBooks) {
        assertTrue(AppHost.visibleTexts(shelf.getWindow().getDecorView()).contains(text));
        assertEquals(swedish, ILTAPI.languagesCodeToLongMap.get("sv"));
        assertEquals(allBooks, ILTAPI.getInstance().featuredCategoriesList.get(0).localizedName);
    }

    /** Chooses the language at the position of the menu's language list; returns the bookshelf that opens again. */
    private static Activity choose(Activity shelf, int position, String name) throws Exception {
        TestApp.tap(shelf.findViewById(R.id.menu_button));
        View menu = AppHost.dialog(shelf, MenuFragment.TAG);
        TestApp.tap(menu.findViewById(R.id.setting_button));
        TestApp.tap(menu.findViewById(R.id.select_languages_button));
        Activity locales = AppHost.next(shelf, 1000);
        RecyclerView list = locales.findViewById(R.id.locale_recycler_view);
        assertEquals(4, list.getChildCount());
        View row = list.getChildAt(position);
        assertEquals(name, ((TextView) row.findViewById(R.id.locale_name)).getText().toString());
        TestApp.tap(row);
        Activity next = AppHost.next(locales, 5000);
        assertEquals(BookShelfActivity.class, next.getClass());
        return next;
    }
}
