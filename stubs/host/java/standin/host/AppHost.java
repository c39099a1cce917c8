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
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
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
