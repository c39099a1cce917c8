/*
 * Signs in an account with several subscriptions and picks the third, School Lite. It checks that
 * the app switches to it: the selected subscription type, the first featured category and the book
 * list all follow the choice. So do the profiles shown on the next screen, checked once the book
 * data is current.
 */
package se.calbedex.polyglutt.ui.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.calbedex.polyglutt.ILTApplication;
import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.TestApp;
import se.calbedex.polyglutt.models.BookMetaData;
import se.calbedex.polyglutt.services.ILTAPI;
import standin.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionSelectTest {

    @Test
    public void theChosenSubscriptionReloadsBooksAndCategories() throws Exception {
        Activity select = TestApp.signIn("multi");
        assertEquals(SubscriptionSelectActivity.class, select.getClass());
        RecyclerView list = select.findViewById(R.id.subscription_recycler_view);
        // The multi account offers three subscriptions, so three rows are awaited.
        assertTrue(AppHost.waitFor(() -> list.getAdapter().getItemCount() == 3, 5000));

        // The third row may lie outside the laid-out area, so the list is scrolled and idled
        // first; findViewByPosition returns null for a row not laid out.
        list.scrollToPosition(2);
        AppHost.idle(100);
        View lite = list.getLayoutManager().findViewByPosition(2);
        assertEquals("School Lite", ((TextView) lite.findViewById(R.id.subscription_name)).getText().toString());
        lite.performClick();
        Activity profiles = AppHost.next(select, 10000);

        assertEquals(ProfileSelectActivity.class, profiles.getClass());
        assertEquals("polylino-school-lite", ILTApplication.selectedSubscription.subscriptionType);
        assertEquals("_all_books_school", ILTAPI.getInstance().featuredCategoriesList.get(0).name);
        // The book list is checked only after the reload for the new subscription is reported
        // current, or an older list could pass.
        assertTrue(AppHost.waitFor(() -> ILTAPI.getInstance().bookDataIsUpToDate(), 10000));
        for (BookMetaData book : ILTAPI.getInstance().availableBooksList) {
            assertFalse(book.bookId == 104); // the lite licence has no book 104
        }
        RecyclerView profileList = profiles.findViewById(R.id.profile_recycler_view);
        assertTrue(AppHost.waitFor(() -> profileList.getChildCount() > 0, 5000));
        // The first profile listed is the one belonging to the newly chosen subscription.
        assertEquals("Language class", ((TextView) profileList.getChildAt(0).findViewById(R.id.profile_name)).getText().toString());
    }
}
