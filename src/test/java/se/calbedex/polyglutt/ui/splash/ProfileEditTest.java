/*
 * Covers creating, renaming and removing user profiles through ProfileEditFragment. The editor
 * opens either from the create tile of the profile list or from the bookshelf menu. Each test
 * reaches the editor's dialog window through AppHost.dialog and drives it with the save helper.
 * Results are read back from the list adapter, from ILTApplication's selected and stored profile,
 * or from the activity the app starts next.
 */
package se.calbedex.polyglutt.ui.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import se.calbedex.polyglutt.ILTApplication;
import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.TestApp;
import se.calbedex.polyglutt.ui.bookshelf.MenuFragment;
import standin.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class ProfileEditTest {

    @Test
    public void theCreateTileAddsAProfileWithANameOfTwoLettersAndAnImage() throws Exception {
        Activity profiles = TestApp.signIn("teacher");
        RecyclerView list = profiles.findViewById(R.id.profile_recycler_view);
        // Two children: the teacher's one profile and the create tile, which is child 1 and opens
        // the editor when tapped.
        AppHost.waitFor(() -> list.getChildCount() == 2, 5000);
        TestApp.tap(list.getChildAt(1));
        View editor = AppHost.dialog(profiles, ProfileEditFragment.TAG);

        save(editor, "Readers", null); // no image chosen
        save(editor, "A", "4"); // too short
        // Neither refused save closes the editor or reaches the list: the dialog is still shown
        // and only the existing profile is listed.
        assertNotNull(AppHost.dialog(profiles, ProfileEditFragment.TAG));
        assertEquals(List.of("Class 2B"), ProfileSelectTest.names(list));

        // No image is clicked now, so image "4" from the second attempt is still the editor's
        // image, and the name is long enough.
        save(editor, "Readers", null);

        // The adapter count grows to three, two profiles plus the create tile, and the editor has
        // closed itself.
        assertTrue(AppHost.waitFor(() -> list.getAdapter().getItemCount() == 3, 5000));
        assertEquals(List.of("Class 2B", "Readers"), ProfileSelectTest.names(list));
        assertNull(AppHost.dialog(profiles, ProfileEditFragment.TAG));
    }

    @Test
    public void theMenuEditsTheChosenProfile() throws Exception {
        Activity shelf = TestApp.openBookShelf("preschool", 0);
        View menu = openMenu(shelf);
        TestApp.tap(menu.findViewById(R.id.change_profile_name_button));
        View editor = AppHost.dialog(shelf, ProfileEditFragment.TAG);
        // The editor opens filled with the chosen profile's current name, here the first preschool
        // profile.
        assertEquals("Ladybirds", ((EditText) editor.findViewById(R.id.profileNameEditText)).getText().toString());

        save(editor, "Butterflies", "6");

        assertTrue(AppHost.waitFor(() -> AppHost.dialog(shelf, ProfileEditFragment.TAG) == null, 5000));
        assertEquals("Butterflies", ILTApplication.selectedUserProfile.name);

        // closing the editor while its save waits for the server leaves the shelf touchable
        TestApp.tap(menu.findViewById(R.id.change_profile_name_button));
        DialogFragment again = (DialogFragment) ((FragmentActivity) shelf).getSupportFragmentManager().findFragmentByTag(ProfileEditFragment.TAG);
        Thread.sleep(650);
        // The dismiss follows the click with no idling between, so the editor is gone before the
        // save's answer is handled.
        again.getDialog().findViewById(R.id.save_button).performClick();
        again.dismiss(); // what its cancel button does
        ((FragmentActivity) shelf).getSupportFragmentManager().executePendingTransactions();
        // Even with the dialog that started the save already dismissed, the shelf window must lose
        // FLAG_NOT_TOUCHABLE within 10 s.
        assertTrue(AppHost.waitFor(() -> (shelf.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0, 10000));
        TestApp.tap(menu.findViewById(R.id.switch_profile_button));
        // The renamed profile is listed first and the other is unchanged, so the rename reached
        // the listed profiles and not only ILTApplication.
        assertEquals(List.of("Butterflies", "Bumblebees"), profileNames(AppHost.next(shelf, 5000)));
    }

    @Test
    public void theMenuRemovesTheChosenProfileAndReturnsToTheProfiles() throws Exception {
        // With 1 as the second argument the chosen profile is Bumblebees, the one asserted gone
        // below.
        Activity shelf = TestApp.openBookShelf("preschool", 1);
        TestApp.tap(openMenu(shelf).findViewById(R.id.delete_profile_button));
        // Removal is confirmed in a dialog under the same ProfileEditFragment tag, through its ok
        // button.
        TestApp.tap(AppHost.dialog(shelf, ProfileEditFragment.TAG).findViewById(R.id.ok_button));

        Activity profiles = AppHost.next(shelf, 5000);

        // The stored selection is cleared as well as the list entry, so no removed profile can be
        // reopened on the next start.
        assertNull(ILTApplication.getStoredSelectedUserProfile(profiles));
        assertEquals(1, profileNames(profiles).size()); // the other profile
        assertFalse(profileNames(profiles).contains("Bumblebees"));
    }

    @Test
    public void aGuestMayNotEditOrRemoveItsProfile() throws Exception {
        View menu = openMenu(TestApp.openBookShelf("guest", 0));

        assertFalse(menu.findViewById(R.id.change_profile_name_button).isEnabled());
        assertFalse(menu.findViewById(R.id.delete_profile_button).isEnabled());
    }

    /**
     * Taps the shelf's menu button, takes the MenuFragment dialog's window and taps its profile
     * button. The returned menu view is where the callers find the edit, remove and switch
     * buttons.
     */
    private static View openMenu(Activity shelf) throws Exception {
        TestApp.tap(shelf.findViewById(R.id.menu_button));
        View menu = AppHost.dialog(shelf, MenuFragment.TAG);
        TestApp.tap(menu.findViewById(R.id.profile_button));
        return menu;
    }

    /**
     * Types the name and, when an image is given, clicks the view whose tag equals it, then taps
     * save and idles 1 s. A null image clicks nothing, so the editor keeps whatever image it
     * already has.
     */
    private static void save(View editor, String name, String image) throws Exception {
        ((EditText) editor.findViewById(R.id.profileNameEditText)).setText(name);
        if (image != null) {
            editor.findViewWithTag(image).performClick();
        }
        TestApp.tap(editor.findViewById(R.id.save_button));
        AppHost.idle(1000);
    }

    /** The names that the profile screen lists once the server's answer is in. */
    private static List<String> profileNames(Activity profiles) throws Exception {
        RecyclerView list = profiles.findViewById(R.id.profile_recycler_view);
        AppHost.waitFor(() -> list.getAdapter().getItemCount() > 0, 5000);
        // Extra idling after the first item appears lets further posted updates land before the
        // names are read.
        AppHost.idle(500);
        return ProfileSelectTest.names(list);
    }
}
