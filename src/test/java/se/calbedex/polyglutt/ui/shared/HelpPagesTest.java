/*
 * The FAQ and About buttons of the shelf menu start ILTWebViewActivity with the subscription's
 * help pages. shownPage checks the started activity and waits for its WebView to finish a load. A
 * second test builds ILTWebViewActivity directly with a URL that does not load, and expects the
 * WebView to be hidden behind a MessageBoxFragment whose OK button finishes the screen. openMenu
 * is public because GuideBookTest uses it too.
 */
package se.calbedex.polyglutt.ui.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static se.calbedex.polyglutt.ui.bookshelf.ShareViewTest.click;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.calbedex.polyglutt.ILTApplication;
import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.TestApp;
import se.calbedex.polyglutt.services.ILTService;
import se.calbedex.polyglutt.ui.bookshelf.BookShelfActivity;
import se.calbedex.polyglutt.ui.bookshelf.MenuFragment;
import standin.host.AppHost;
import standin.host.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class HelpPagesTest {

    /** The menu's FAQ and About buttons open the help pages of the subscription in ILTWebViewActivity. */
    @Test
    public void helpAndAboutFromTheMenu() throws Exception {
        BookShelfActivity shelf = TestApp.openBookShelf("teacher", 0);
        View menu = openMenu(shelf);

        click(menu, R.id.faq_button);
        // AppHost.next returns the activity that the shelf started; shownPage asserts that it is
        // the web view screen.
        WebView help = shownPage(AppHost.next(shelf, 5000));
        assertTrue(ShadowWebView.url(help).endsWith("/api/v2/help/app?subscription=polyglutt-school"));
        assertTrue(ShadowWebView.html(help).contains("<h1>Help</h1>"));
        // A page that loads is visible, unlike the failed page in the second test.
        assertEquals(View.VISIBLE, help.getVisibility());

        // The same menu view is clicked again for About.
        click(menu, R.id.about_button);
        WebView about = shownPage(AppHost.next(shelf, 5000));
        assertTrue(ShadowWebView.html(about).contains("<h1>About</h1>"));
    }

    /** A page that cannot be loaded is hidden behind a message, and OK closes the screen. */
    @Test
    public void failedPageClosesAfterMessage() throws Exception {
        // No splash runs in this test, so the service it would choose is set by hand; the activity
        // needs a selected service.
        ILTApplication.selectedService = ILTService.getAvailableServices().get(0); // as the splash chooses it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ILTWebViewActivity.class)
                .putExtra("url", "https://localhost:1/api/v2/help/app");
        // setup() takes the activity through create, start and resume.
        ILTWebViewActivity activity = Robolectric.buildActivity(ILTWebViewActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        assertTrue(AppHost.waitFor(() -> ShadowWebView.finishedLoads(webView) > 0, 5000));
        // A failed load leaves the view INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, webView.getVisibility());
        MessageBoxFragment message = (MessageBoxFragment) activity.getSupportFragmentManager().findFragmentByTag(MessageBoxFragment.TAG);
        click(message.getView(), R.id.ok_button);
        // OK finishes the activity instead of leaving an empty screen.
        assertTrue(activity.isFinishing());
    }

    /**
     * Clicks the menu button inside the shelf's content view and returns the view of the
     * MenuFragment found by its tag.
     */
    public static View openMenu(BookShelfActivity shelf) throws Exception {
        click(shelf.findViewById(android.R.id.content), R.id.menu_button);
        MenuFragment menu = (MenuFragment) shelf.getSupportFragmentManager().findFragmentByTag(MenuFragment.TAG);
        return menu.getView();
    }

    /**
     * Fails the test if the started screen is not ILTWebViewActivity, then waits until its WebView
     * has finished at least one load.
     */
    private static WebView shownPage(Activity activity) throws Exception {
        assertTrue(activity instanceof ILTWebViewActivity);
        WebView webView = activity.findViewById(R.id.webview);
        assertTrue(AppHost.waitFor(() -> ShadowWebView.finishedLoads(webView) > 0, 5000));
        return webView;
    }
}
