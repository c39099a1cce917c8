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

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void run() throws Exception {
        Activity activity = launch();
        print(activity);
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
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), lines);
            }
        }
    }
}
