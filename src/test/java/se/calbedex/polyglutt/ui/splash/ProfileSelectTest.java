/*
 * Checks the profile screen after sign-in for three kinds of account. A school account lists its
 * profiles with a create tile, and the tapped profile opens BookShelfActivity and is stored. A
 * student's single profile is taken without a tap. A guest gets one profile named by
 * label_guest_profile_name and no create tile. The names helper reads the adapter's profile list
 * and is shared with ProfileEditTest.
 */
package se.calbedex.polyglutt.ui.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import se.calbedex.polyglutt.ILTApplication;
import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.TestApp;
import se.calbedex.polyglutt.models.UserProfile;
import se.calbedex.polyglutt.ui.bookshelf.BookShelfActivity;
import standin.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class ProfileSelectTest {

    @Test
    public void theServersProfilesAreListedAndTheChosenOneOpensTheBookShelf() throws Exception {
        Activity profiles = TestApp.signIn("preschool");
        RecyclerView list = profiles.findViewById(R.id.profile_recycler_view);
        // Three items for two names: the extra one is the create tile that addCreateNewProfile
        // adds.
        assertTrue(AppHost.waitFor(() -> list.getAdapter().getItemCount() == 3, 5000));
        assertEquals(List.of("Ladybirds", "Bumblebees"), names(list));
        assertTrue(((ProfileSelectAdapter) list.getAdapter()).addCreateNewProfile);

        // Child 1 is Bumblebees, the second listed profile.
        TestApp.tap(list.getChildAt(1));
        Activity shelf = AppHost.next(profiles, 10000);

        assertEquals(BookShelfActivity.class, shelf.getClass());
        // Both the in-memory selection and the stored one must name the tapped profile.
        assertEquals("Bumblebees", ILTApplication.selectedUserProfile.name);
        assertEquals("Bumblebees", ILTApplication.getStoredSelectedUserProfile(shelf).name);
    }

    @Test
    public void aLoneStudentProfileIsChosenWithoutATapAndNoSecondCanBeCreated() throws Exception {
        Activity profiles = TestApp.signIn("student");

        // No tap precedes next, so the shelf is started by the app itself once the student's
        // profile is in.
        assertEquals(BookShelfActivity.class, AppHost.next(profiles, 10000).getClass());
        assertEquals("Sam", ILTApplication.selectedUserProfile.name);
        RecyclerView list = profiles.findViewById(R.id.profile_recycler_view);
        assertFalse(((ProfileSelectAdapter) list.getAdapter()).addCreateNewProfile); // one profile for a student
    }

    @Test
    public void aGuestGetsAProfileCreatedAndNoCreateTile() throws Exception {
        Activity profiles = TestApp.signIn("guest");
        RecyclerView list = profiles.findViewById(R.id.profile_recycler_view);

        assertTrue(AppHost.waitFor(() -> list.getAdapter().getItemCount() > 0, 10000));
        assertEquals(List.of(profiles.getString(R.string.label_guest_profile_name)), names(list));
        assertFalse(((ProfileSelectAdapter) list.getAdapter()).addCreateNewProfile);
    }

    /**
     * Reads mProfileList rather than the child views, so the create tile is left out and items not
     * laid out still count.
     */
    static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (UserProfile profile : ((ProfileSelectAdapter) list.getAdapter()).mProfileList) {
            names.add(profile.name);
        }
        return names;
    }
}
