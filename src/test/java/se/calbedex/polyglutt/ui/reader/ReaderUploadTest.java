/*
 * Reads book 102, turns a page and then lets the main looper run ahead, so that the timed uploads
 * of the usage log and the activity stream reach the test server. The test checks the fields of a
 * log entry and of the first event, and checks that every event carries the log entry's session
 * id. It then checks that nothing already accepted is sent again. Last, it checks that an event
 * logged while an upload is still waiting for its reply goes out with the next upload. The
 * ILTActivicyStream singleton and ILTApplication.selectedUserProfile are state shared with the
 * app.
 */
package se.calbedex.polyglutt.ui.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import se.calbedex.polyglutt.ILTApplication;
import se.calbedex.polyglutt.TestApp;
import se.calbedex.polyglutt.services.ILTActivicyStream;
import standin.host.AppHost;
import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ReaderUploadTest {

    @Test
    public void usageLogAndActivityStreamReachTheServerOnce() throws Exception {
        StandInServer server = TestApp.server();
        Activity reader = ReaderScreens.openFromBookInfo(TestApp.openBookShelf("teacher", 0), 102);
        reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        AppHost.idle(500);

        // Moves the main looper's clock 60 seconds ahead so that delayed upload tasks run without
        // waiting in real time.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        // The conditions are lower bounds, because how many entries and events arrive depends on
        // the app's timing.
        AppHost.waitFor(() -> server.readLog.size() >= 2 && server.activityEvents.size() >= 3, 20000);
        // Index 1 is the second log entry, whose page number is expected to be 3.
        JsonObject entry = server.readLog.get(1).getAsJsonObject();
        assertEquals("u-1001-teacher", entry.get("user_id").getAsString());
        assertEquals(ILTApplication.selectedUserProfile.profileId, entry.get("profile_id").getAsInt());
        assertEquals("polyglutt-school", entry.get("subscription").getAsString());
        assertEquals(102, entry.get("book_id").getAsInt());
        assertEquals("duck-in-the-pond", entry.get("book_uid").getAsString());
        assertEquals(3, entry.get("pagenumber").getAsInt());
        List<String> types = new ArrayList<>();
        for (JsonElement event : server.activityEvents) {
            JsonObject e = event.getAsJsonObject();
            // Every event's partitionKey must equal the log entry's session_id, which ties the
            // stream to the same reading session.
            assertEquals(entry.get("session_id").getAsString(), e.get("partitionKey").getAsString());
            types.add(e.get("type").getAsString());
        }
        assertEquals("ContentSessionStartedEventV1", types.get(0));
        JsonObject payload = server.activityEvents.get(0).getAsJsonObject().getAsJsonObject("payload");
        assertEquals("duck-in-the-pond", payload.getAsJsonObject("contentReference").get("id").getAsString());
        // the user and the profile that reads are told apart
        assertEquals("u-1001-teacher", payload.getAsJsonObject("userIdentity").get("id").getAsString());
        // The log entry holds the numeric profileId, while the event holds the profile's
        // profileUid string.
        assertEquals(ILTApplication.selectedUserProfile.profileUid, payload.getAsJsonObject("userIdentity").get("profileId").getAsString());

        // what was accepted is not sent again
        int logged = server.readLog.size();
        int events = server.activityEvents.size();
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        AppHost.idle(2000);
        assertEquals(logged, server.readLog.size());
        assertEquals(events, server.activityEvents.size());

        // an event logged while an upload waits for its reply goes with the next upload
        ILTActivicyStream stream = ILTActivicyStream.getInstance();
        // Event 1 is logged and an upload starts; event 2 is logged before that upload's reply has
        // come back.
        ILTActivicyStream.GoToLocationEventV1(1, "", "FixedBookLocation");
        stream.uploadEventsToServer();
        ILTActivicyStream.GoToLocationEventV1(2, "", "FixedBookLocation");
        // Waits until the first upload has arrived at the server.
        AppHost.waitFor(() -> server.activityEvents.size() > events, 10000);
        AppHost.idle(1000);
        stream.uploadEventsToServer();
        // events + 2 means the second upload carried event 2 exactly once, and event 1 was not
        // sent a second time.
        assertTrue(AppHost.waitFor(() -> server.activityEvents.size() == events + 2, 10000));
    }
}
