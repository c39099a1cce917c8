package se.calbedex.polyglutt.ui.splash;

import static org.junit.Assert.assertEquals;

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
import se.calbedex.polyglutt.ui.bookshelf.BookShelfActivity;
import se.calbedex.polyglutt.ui.bookshelf.MenuFragment;
import standin.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class LocaleSelectTest {

    @Test
    public void theChosenLanguageIsStoredAndTheAppFollowsIt() throws Exception {
        Locale.setDefault(Locale.GERMANY); // the German service: its languages are de and en
        Activity shelf = TestApp.openBookShelf("teacher", 0);
        assertEquals("de", ILTApplication.getSelectedUILanguage(shelf));
        assertEquals("de", shelf.getResources().getConfiguration().getLocales().get(0).getLanguage());
        TestApp.tap(shelf.findViewById(R.id.menu_button));
        View menu = AppHost.dialog(shelf, MenuFragment.TAG);
        TestApp.tap(menu.findViewById(R.id.setting_button));
        TestApp.tap(menu.findViewById(R.id.select_languages_button));
        Activity locales = AppHost.next(shelf, 1000);
        RecyclerView list = locales.findViewById(R.id.locale_recycler_view);
        assertEquals(2, list.getChildCount());
        View english = list.getChildAt(1);
        assertEquals("English", ((TextView) english.findViewById(R.id.locale_name)).getText().toString());

        TestApp.tap(english);
        Activity next = AppHost.next(locales, 5000);

        assertEquals(BookShelfActivity.class, next.getClass());
        assertEquals("en", ILTApplication.getSelectedUILanguage(next));
        assertEquals("en", next.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("en", ILTApplication.getLocalisedContext().getResources().getConfiguration().getLocales().get(0).getLanguage());
    }
}
