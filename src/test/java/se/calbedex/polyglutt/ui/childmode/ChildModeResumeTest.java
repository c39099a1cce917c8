/*
 * Checks that child-mode settings stored in storage are picked up again. Two books and Swedish are
 * stored and the in-memory copies cleared; opening the bookshelf must then lead straight into the
 * child-mode grid with both books and the language read back.
 */
package se.calbedex.polyglutt.ui.childmode;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

import se.calbedex.polyglutt.ILTApplication;
import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.TestApp;
import se.calbedex.polyglutt.models.Book;
import standin.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class ChildModeResumeTest {

    @Test
    public void storedChildModeResumesWhenTheAppReachesTheBookshelf() throws Exception {
        // left stored by child mode in an earlier run of the app; read again from storage in this one
        ILTApplication.setAndStoreChildModeSettings(RuntimeEnvironment.getApplication(),
                Arrays.asList(storedBook(101, "fox-at-night"), storedBook(102, "duck-in-the-pond")),
                Collections.singletonList("sv"), null);
        // With the static lists cleared, storage is the only place the books and language can come
        // from, so the assertions below prove it was read.
        ILTApplication.childModeBookList = null;
        ILTApplication.childModeSelectedLanguageList = null;

        // The activity reached from the bookshelf within 10 s must be the child-mode grid, not the
        // bookshelf itself.
        Activity childMode = AppHost.next(TestApp.openBookShelf("preschool", 0), 10000);

        assertEquals(ChildModeActivity.class, childMode.getClass());
        RecyclerView books = childMode.findViewById(R.id.bookresult_recyclerview);
        assertEquals(2, books.getAdapter().getItemCount());
        assertEquals(Collections.singletonList("sv"), ILTApplication.childModeSelectedLanguageList);
    }

    /**
     * Builds a book from only id, uid and a cover URL on the test server, enough for the grid to
     * show it.
     */
    private static Book storedBook(int id, String uid) throws Exception {
        return new Book(new JSONObject().put("id", id).put("uid", uid)
                .put("cover_url", TestApp.server().baseUrl() + "/covers/" + uid + ".png"));
    }
}
