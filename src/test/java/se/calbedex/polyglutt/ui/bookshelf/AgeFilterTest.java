/*
 * Opens the age filter from the shelf screen, sets the range slider to 7–18 and confirms. It then
 * checks that only the shelves with books in that range remain, with their books filtered. The
 * filter button must be selected and the header must show the ages.
 */
package se.calbedex.polyglutt.ui.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.google.android.material.slider.RangeSlider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.TestApp;
import standin.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class AgeFilterTest {

    @Test
    public void anAgeRangeLeavesItsBooksOnTheShelvesAndShowsTheAges() throws Exception {
        BookShelfActivity activity = TestApp.openBookShelf("teacher", 0);
        BookShelfFragment fragment = Shelves.shown(activity);
        AppHost.waitFor(() -> Shelves.names(fragment).size() == 4, 20000);
        View filterButton = activity.findViewById(R.id.agesfilter_button);

        Shelves.tap(filterButton);
        AgeFilterSettingsFragment filter = (AgeFilterSettingsFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(AgeFilterSettingsFragment.TAG);
        RangeSlider slider = filter.getView().findViewById(R.id.range_slider);
        // Sets both thumbs directly instead of dragging; OK then applies whatever values the
        // slider holds.
        slider.setValues(7f, 18f);
        Shelves.tap(filter.getView().findViewById(R.id.ok_button));

        // Applying the filter reloads the shelves, so the test waits until only two are left.
        AppHost.waitFor(() -> Shelves.names(fragment).size() == 2, 20000);
        assertEquals(List.of("New books", "Reading this week"), Shelves.names(fragment));
        assertEquals(1, Shelves.shelf(fragment, "Reading this week").books.size());
        assertTrue(filterButton.isSelected());
        assertEquals("ages 7-18", ((TextView) activity.findViewById(R.id.agesfilter_textview)).getText().toString());
    }
}
