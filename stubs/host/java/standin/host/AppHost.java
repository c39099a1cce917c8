/*
 * Stand-in for the Android device that hosts the app: Robolectric runs the app (ILTApplication and
 * the activity of the manifest's launcher intent), and this class prints what each screen shows.
 * Started by the README's start command:
 *   mvn -q test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false
 */
package standin.host;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.ui.bookshelf.BookShelfActivity;
import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AppHost {

    /**
     * The start command: starts the stand-in server, installs the browser and launches the app; signs
     * in the user of the system property standin.user (default teacher, password "<user>-pw"), takes
     * the first subscription and profile where the app asks, and prints each screen up to the bookshelf.
     */
    @Test
    public void run() throws Exception {
        StandInServer server = StandInServer.start(0);
        System.setProperty("polyglutt.server", server.baseUrl());
        Browser.install();
        String user = System.getProperty("standin.user", "teacher");

        Activity splash = launch();
        print(splash);
        waitFor(() -> {
            try {
                return Browser.completeSignIn(splash, user, user + "-pw");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, 10000);
        System.out.println("== Browser");
        for (String line : Browser.pageText()) {
            System.out.println("   " + line);
        }
        System.out.println("   (signs in as " + user + ")");

        Activity screen = next(splash, 10000);
        while (screen != null && !(screen instanceof BookShelfActivity)) {
            View found = screen.findViewById(R.id.profile_recycler_view);
            RecyclerView list = (RecyclerView) (found != null ? found : screen.findViewById(R.id.subscription_recycler_view));
            waitFor(() -> list.getChildCount() > 0, 10000);
            print(screen);
            Activity following = next(screen, 3000); // a lone student profile is taken without a tap
            if (following == null) {
                list.getChildAt(0).performClick();
                following = next(screen, 10000);
            }
            screen = following;
        }
        if (screen == null) {
            print(splash); // no screen after sign-in: the splash with its message
            View message = dialog(splash, se.calbedex.polyglutt.ui.shared.MessageBoxFragment.TAG);
            if (message != null) { // the person presses OK (after the app's double-tap guard)
                Thread.sleep(600);
                message.findViewById(R.id.ok_button).performClick();
                idle(500);
                print(splash);
            }
            return;
        }
        RecyclerView shelves = screen.findViewById(R.id.bookshelves_recyclerview);
        waitFor(() -> shelves.getChildCount() > 1, 10000);
        print(screen);
        String book = System.getProperty("standin.book"); // a book id: read it from its book info
        if (book != null) {
            se.calbedex.polyglutt.ui.reader.ReaderScreens.openAndPrint((BookShelfActivity) screen, Integer.parseInt(book));
        }
        server.stop();
    }

    /** Starts the activity that the manifest's launcher intent names, as a device's launcher does. */
    public static Activity launch() throws ClassNotFoundException {
        android.content.Context context = RuntimeEnvironment.getApplication();
        createContentProviders(context);
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Creates the content providers of the manifest, as the system does when the app's process starts. */
    private static void createContentProviders(android.content.Context context) {
        try {
            android.content.pm.PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), android.content.pm.PackageManager.GET_PROVIDERS);
            for (android.content.pm.ProviderInfo provider : info.providers) {
                @SuppressWarnings("unchecked")
                Class<? extends android.content.ContentProvider> type =
                        (Class<? extends android.content.ContentProvider>) Class.forName(provider.name);
                Robolectric.buildContentProvider(type).create(provider);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the main looper for the given time in small steps, sleeping between them so that the app's
     * background threads (network, files) can post their results.
     */
    public static void idle(long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 50) {
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    /** Idles until the condition holds; false when it still doesn't after the timeout. */
    public static boolean waitFor(java.util.function.BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        for (long waited = 0; waited < timeoutMillis; waited += 100) {
            if (condition.getAsBoolean()) {
                return true;
            }
            idle(100);
        }
        return condition.getAsBoolean();
    }

    /**
     * Does the system's part when the activity starts another one: waits for the start and creates,
     * starts and resumes the started activity. Null when nothing was started within the timeout.
     */
    public static Activity next(Activity from, long timeoutMillis) throws Exception {
        org.robolectric.shadows.ShadowActivity shadow = org.robolectric.Shadows.shadowOf(from);
        if (!waitFor(() -> shadow.peekNextStartedActivity() != null, timeoutMillis)) {
            return null;
        }
        Intent intent = shadow.getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> started = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(started, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Prints the screen's name and the texts and buttons that are visible on it. */
    public static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        for (String line : visibleTexts(activity.getWindow().getDecorView())) {
            System.out.println("   " + line);
        }
        if (activity instanceof FragmentActivity) {
            for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null
                        && ((DialogFragment) fragment).getDialog().isShowing()) {
                    System.out.println("   -- " + fragment.getClass().getSimpleName());
                    for (String line : visibleTexts(((DialogFragment) fragment).getDialog().getWindow().getDecorView())) {
                        System.out.println("      " + line);
                    }
                }
            }
        }
    }

    /** The window of the dialog fragment that the activity shows under the tag; null when none is shown. */
    public static View dialog(Activity activity, String tag) {
        Fragment fragment = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag);
        if (!(fragment instanceof DialogFragment) || ((DialogFragment) fragment).getDialog() == null) {
            return null;
        }
        return ((DialogFragment) fragment).getDialog().getWindow().getDecorView();
    }

    public static List<String> visibleTexts(View root) {
        List<String> lines = new ArrayList<>();
        collect(root, lines);
        return lines;
    }

    private static void collect(View view, List<String> lines) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (view instanceof EditText) {
                CharSequence hint = ((EditText) view).getHint();
                lines.add("[field] " + (text.length() > 0 ? text : hint == null ? "" : hint));
            }
            else if (view instanceof Button) {
                lines.add("[button] " + text);
            }
            else if (text.length() > 0) {
                lines.add(text.toString());
            }
        }
        if (view instanceof android.widget.ImageView && ((android.widget.ImageView) view).getDrawable() != null
                && ((android.widget.ImageView) view).getDrawable().getClass().getSimpleName().equals("PicassoDrawable")) {
            lines.add("[loaded picture]"); // an image the app loaded from the network, e.g. a book cover
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), lines);
            }
        }
    }
}
