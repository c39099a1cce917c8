package se.calbedex.polyglutt.ui.reader;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import se.calbedex.curlpage.CurlPageView;
import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.services.ILTAPI;
import se.calbedex.polyglutt.ui.bookinfo.BookInfoFragment;
import se.calbedex.polyglutt.ui.bookshelf.BookShelfActivity;
import standin.host.AppHost;
import standin.host.ReaderPages;

/**
 * Test helper for the reader: opens a book from its book info as a person does, and tells what the
 * reader shows.
 */
public final class ReaderScreens {

    private ReaderScreens() {
    }

    /** Taps the book on the shelf and returns its book info once shown. */
    public static android.app.Dialog bookInfo(BookShelfActivity shelf, int bookId) throws Exception {
        tap(() -> shelf.onClickBookItem(ILTAPI.getInstance().getBookWithId(bookId)));
        android.app.Dialog[] info = new android.app.Dialog[1];
        AppHost.waitFor(() -> {
            Fragment fragment = shelf.getSupportFragmentManager().findFragmentByTag(BookInfoFragment.TAG);
            if (fragment instanceof BookInfoFragment && ((BookInfoFragment) fragment).getDialog() != null
                    && ((BookInfoFragment) fragment).getDialog().findViewById(R.id.open_book_button) != null) {
                info[0] = ((BookInfoFragment) fragment).getDialog();
            }
            return info[0] != null;
        }, 10000);
        return info[0];
    }

    /**
     * Taps the book on the shelf and the open button of its book info; returns the reader once it
     * shows its first page (or the started screen when that doesn't happen within the timeout).
     */
    public static Activity openFromBookInfo(BookShelfActivity shelf, int bookId) throws Exception {
        android.app.Dialog info = bookInfo(shelf, bookId);
        tap(info.findViewById(R.id.open_book_button)::performClick);
        return reader(shelf);
    }

    /** The reader that the screen started, once it shows its first page. */
    public static Activity reader(Activity from) throws Exception {
        Activity reader = AppHost.next(from, 10000);
        AppHost.waitFor(() -> !shownPages(reader).isEmpty(), 30000);
        return reader;
    }

    /** Does the system's part when the activity has finished: pauses, stops and destroys it. */
    public static void finished(Activity activity) throws Exception {
        AppHost.waitFor(activity::isFinishing, 5000);
        android.app.Instrumentation system = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        system.callActivityOnPause(activity);
        system.callActivityOnStop(activity);
        system.callActivityOnDestroy(activity);
        AppHost.idle(100);
    }

    /**
     * The start command's reading: opens the book from its book info, taps the page's centre and
     * play, and prints the reader with its pages, their numbers and the highlighted sentence.
     */
    public static void openAndPrint(BookShelfActivity shelf, int bookId) throws Exception {
        Activity reader = openFromBookInfo(shelf, bookId);
        if (shownPages(reader).isEmpty()) {
            AppHost.print(reader);
            return;
        }
        tap(reader.findViewById(R.id.center_touch_area_button)::performClick);
        tap(reader.findViewById(R.id.play_pause_button)::performClick);
        AppHost.waitFor(() -> describe(reader).toString().contains("highlighted: "), 5000);
        AppHost.print(reader);
        for (String line : describe(reader)) {
            System.out.println("   " + line);
        }
    }

    /** Runs a tap after the app's double-tap guard (600 ms since the last tap) has passed. */
    public static void tap(Runnable tap) throws InterruptedException {
        Thread.sleep(650);
        tap.run();
        AppHost.idle(100);
    }

    /**
     * The loaded pages of the reader's spread: spread n shows positions 2n (the back of sheet n-1)
     * and 2n+1 (the front of sheet n). Blank pages and pages still loading are left out.
     */
    public static List<WebView> shownPages(Activity reader) {
        List<WebView> shown = new ArrayList<>();
        if (!(reader instanceof ReaderActivity)) return shown;
        CurlPageView bookView = reader.findViewById(R.id.bookview);
        int n = bookView.getCurrentIndex();
        List<View> views = bookView.getAllFrontAndBackViews();
        List<View> spread = new ArrayList<>();
        if (n > 0 && views.size() >= 2) spread.add(views.get(1));
        if (n == 0 && views.size() >= 1) spread.add(views.get(0));
        if (n > 0 && views.size() == 4) spread.add(views.get(2));
        for (View view : spread) {
            if (view instanceof WebView && ReaderPages.shownText((WebView) view) != null) {
                shown.add((WebView) view);
            }
        }
        return shown;
    }

    /** The reader's spread as lines: the page numbers and texts, and the highlighted sentence. */
    public static List<String> describe(Activity reader) {
        List<String> lines = new ArrayList<>();
        CurlPageView bookView = reader.findViewById(R.id.bookview);
        int n = bookView.getCurrentIndex();
        for (WebView page : shownPages(reader)) {
            boolean left = n > 0 && bookView.getAllFrontAndBackViews().get(1) == page;
            lines.add("page " + (left ? 2 * n : 2 * n + 1) + ": " + ReaderPages.shownText(page));
            String highlighted = ReaderPages.highlightedText(page);
            if (!highlighted.isEmpty()) {
                lines.add("highlighted: " + highlighted);
            }
        }
        return lines;
    }
}
