/*
 * Changes each child-mode option in the settings dialog, starts child mode, and checks what the
 * profile then holds: audio off, auto play, text highlighting, bookmarks and the stored language
 * list.
 */
package se.calbedex.polyglutt.ui.childmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static se.calbedex.polyglutt.ui.childmode.ChildModeSteps.shown;
import static se.calbedex.polyglutt.ui.childmode.ChildModeSteps.tap;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

import se.calbedex.polyglutt.ILTApplication;
import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.TestApp;
import se.calbedex.polyglutt.ui.bookshelf.BookShelfActivity;
import se.calbedex.polyglutt.ui.bookshelf.LanguageSelectorViewHolder;

@RunWith(RobolectricTestRunner.class)
public class ChildModeSettingsTest {

    @Test
    public void chosenSettingsAreStoredForTheProfileOnStart() throws Exception {
        BookShelfActivity shelf = TestApp.openBookShelf("preschool", 0);
        tap(shelf.findViewById(R.id.childmode_button));
        View settings = shown(shelf, ChildModeSettingsFragment.TAG);

        RecyclerView languages = settings.findViewById(R.id.language_selector_recyclerview);
        // Only the rows laid out are checked; after the German row is tapped, the stored list is
        // expected to hold exactly English and Swedish.
        for (int i = 0; i < languages.getChildCount(); i++) {
            View row = languages.getChildAt(i);
            if ("de".equals(((LanguageSelectorViewHolder) languages.getChildViewHolder(row)).languageCode)) {
                tap(row);
            }
        }
        tap(settings.findViewById(R.id.child_mode_auto_play_icon));
        tap(settings.findViewById(R.id.child_mode_hightlight_text_icon));
        tap(settings.findViewById(R.id.child_mode_bookmark_icon));
        // Each option is tapped once, and each flag read below is expected to be true afterwards;
        // the sound toggle is read back as audio disabled.
        tap(settings.findViewById(R.id.sound_toggle_button));
        tap(settings.findViewById(R.id.start_childmode_button));

        assertTrue(ILTApplication.getProfileChildModeAudioDisabledSetting(shelf));
        assertTrue(ILTApplication.getProfileAutoPlayEnabledSetting(shelf));
        assertTrue(ILTApplication.getProfileChildModeTextHiglightToggleEnabledSetting());
        assertTrue(ILTApplication.getProfileChildModeBookmarkSetting(shelf));
        // Languages are stored as a JSON array string; the default of [] has length 0, so a
        // missing key fails the count check.
        JSONArray stored = new JSONArray(ILTApplication.getSharedPreferences(shelf).getString("ILT_CHILDMODE_SETTINGS_LANGUAGES", "[]"));
        assertEquals(2, stored.length());
        // Compared as sets, because the order in storage is not part of what is checked.
        assertEquals(new HashSet<>(Arrays.asList("en", "sv")), new HashSet<>(Arrays.asList(stored.getString(0), stored.getString(1))));
    }
}
