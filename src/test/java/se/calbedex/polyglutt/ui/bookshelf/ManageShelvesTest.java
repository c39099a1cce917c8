/*
 * Checks managing an own shelf through menu, profile and manage shelves. The shelf is first
 * renamed. The editor is then closed while its save is still in flight. Finally the shelf is
 * removed after a confirmation dialog. openManageShelves walks the whole menu path each time and
 * picks the shelf by its row text, so after the rename it must be given the new name.
 */
package se.calbedex.polyglutt.ui.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.TestApp;
import se.calbedex.polyglutt.ui.shared.DialogBoxFragment;
import standin.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class ManageShelvesTest {

    @Test
    public void anOwnShelfIsRenamedAndRemovedAfterConfirming() throws Exception {
        BookShelfActivity activity = TestApp.openBookShelf("teacher", 0);
        BookShelfFragment shelves = Shelves.shown(activity);
        AppHost.waitFor(() -> Shelves.names(shelves).size() == 4, 20000);

        ManageShelfFragment manage = openManageShelves(activity, "Reading this week");
        Shelves.tap(manage.getView().findViewById(R.id.edit_button));
        ShelfEditFragment edit = Shelves.dialog(activity, ShelfEditFragment.class);
        edit.shelfNameEditText.setText("Reading next week");
        Shelves.tap(edit.saveButton);
        AppHost.waitFor(() -> Shelves.names(shelves).contains("Reading next week"), 20000);
        // A rename keeps the shelf count at four.
        assertEquals(4, Shelves.names(shelves).size());

        // closing the editor while its save waits for the server leaves the shelves touchable
        manage = openManageShelves(activity, "Reading next week");
        Shelves.tap(manage.getView().findViewById(R.id.edit_button));
        ShelfEditFragment again = Shelves.dialog(activity, ShelfEditFragment.class);
        Thread.sleep(650);
        // The click and the dismiss run back to back, so the editor closes before its save has
        // completed.
        again.saveButton.performClick();
        again.dismiss(); // what its cancel button does
        // This makes the dismissal take effect at once instead of waiting for the looper.
        activity.getSupportFragmentManager().executePendingTransactions();
        // The AND isolates FLAG_NOT_TOUCHABLE among the window flags; it must read 0 within 10 s,
        // meaning the shelves accept touches again.
        assertTrue(AppHost.waitFor(() -> (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0, 10000));

        manage = openManageShelves(activity, "Reading next week");
        Shelves.tap(manage.getView().findViewById(R.id.remove_button));
        DialogBoxFragment confirm = Shelves.dialog(activity, DialogBoxFragment.class);
        Shelves.tap(confirm.getView().findViewById(R.id.ok_button));
        // Confirming with OK removes the shelf, taking the count from four to three.
        AppHost.waitFor(() -> Shelves.names(shelves).size() == 3, 20000);
        assertFalse(Shelves.names(shelves).contains("Reading next week"));
    }

    /** Menu, profile, manage shelves, and the shelf chosen in the list. */
    private static ManageShelfFragment openManageShelves(BookShelfActivity activity, String shelf) throws Exception {
        Shelves.tap(activity.findViewById(R.id.menu_button));
        MenuFragment menu = Shelves.dialog(activity, MenuFragment.class);
        Shelves.tap(menu.getView().findViewById(R.id.profile_button));
        Shelves.tap(menu.getView().findViewById(R.id.manage_shelves_button));
        ManageShelfFragment manage = Shelves.dialog(activity, ManageShelfFragment.class);
        RecyclerView list = manage.getView().findViewById(R.id.shelves_recyclerview);
        Shelves.tap(Shelves.rowWithText(list, shelf));
        return manage;
    }
}
