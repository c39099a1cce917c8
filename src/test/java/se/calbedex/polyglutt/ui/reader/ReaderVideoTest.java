/*
 * Plays a page's clip in a video language, with ShadowMediaPlayer reporting every clip as one
 * second long and collecting each player that the app creates. The test checks that the German
 * clip of page 1 is not in the epub cache until the language is chosen. It then checks that the
 * player starts from the cached file and that the video view is fully opaque while the clip plays.
 * When playback completes, the view's alpha must go back to 0.
 */
package se.calbedex.polyglutt.ui.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.TestApp;
import standin.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class ReaderVideoTest {

    @Test
    public void aVideoLanguagePlaysThePagesVideoDownloadedOnDemand() throws Exception {
        // The book's clips last one second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Filled by the create listener; the first player created after the language tap is the
        // one checked below.
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Activity reader = ReaderScreens.openFromBookInfo(TestApp.openBookShelf("teacher", 0), 102);
        // The clip is cached under the book's uid in the reader's cache directory.
        File video = new File(reader.getCacheDir(), "epubCache/duck-in-the-pond/OEBPS/pg_video/de/p01.mp4");
        assertFalse(video.exists());

        ReaderScreens.tap(reader.findViewById(R.id.center_touch_area_button)::performClick);
        ReaderScreens.tap(ReaderMedia.languageSegment(reader, "DE")::performClick);
        ShadowMediaPlayer player = players.get(0);
        assertTrue(AppHost.waitFor(() -> player.getState() == ShadowMediaPlayer.State.STARTED, 10000));
        // The data source is the cached file's path, so the clip plays from the download.
        assertEquals(DataSource.toDataSource(video.getPath()), player.getDataSource());
        assertTrue(video.isFile());
        View videoView = reader.findViewById(R.id.videoView);
        assertEquals(1f, videoView.getAlpha(), 0f);

        // With a 1000 ms clip, completion and the fade to alpha 0 are expected well within the
        // 5000 ms wait.
        assertTrue(AppHost.waitFor(() -> player.getState() == ShadowMediaPlayer.State.PLAYBACK_COMPLETED
                && videoView.getAlpha() == 0f, 5000));
    }
}
