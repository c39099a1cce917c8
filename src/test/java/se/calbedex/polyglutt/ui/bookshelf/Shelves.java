package se.calbedex.polyglutt.ui.bookshelf;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.TestApp;
import se.calbedex.polyglutt.models.BookCollection;
import standin.host.AppHost;

/** Test helper: the shelves of the shown BookShelfFragment and taps on their views. */
public final class Shelves {

    private Shelves() {
    }

    /** Waits out the app's double-tap guard (600 ms of the real clock), taps the view and lets the app answer. */
    public static void tap(View view) throws InterruptedException {
        TestApp.tap(view);
    }

    /** The system's part when the user comes back to the screen from another one (e.g. the reader). */
    public static void comeBack(android.app.Activity activity) throws InterruptedException {
        ReflectionHelpers.callInstanceMethod(activity, "performPause");
        ReflectionHelpers.callInstanceMethod(activity, "performResume",
                ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "back"));
        AppHost.idle(300);
    }

    public static BookShelfFragment shown(FragmentActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        return fragment instanceof BookShelfFragment ? (BookShelfFragment) fragment : null;
    }

    /** The shown dialog of this class. */
    public static <T extends Fragment> T dialog(FragmentActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    /** The row of a list that shows this text. */
    public static View rowWithText(RecyclerView list, String text) throws InterruptedException {
        AppHost.waitFor(() -> list.getChildCount() > 0, 20000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppHost.visibleTexts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The shelf names in the shown order, empty while none are loaded. */
    public static List<String> names(BookShelfFragment fragment) {
        List<String> names = new ArrayList<>();
        if (fragment != null && fragment.bookShelvesAdapter != null) {
            for (BookCollection shelf : fragment.bookShelvesAdapter.shelvesList) {
                names.add(shelf.getBookCollectionName());
            }
        }
        return names;
    }

    public static BookCollection shelf(BookShelfFragment fragment, String name) {
        int index = names(fragment).indexOf(name);
        return index < 0 ? null : fragment.bookShelvesAdapter.shelvesList.get(index);
    }

    /** Scrolls the shelf with this name into view and returns its row. */
    public static BookShelfViewHolder row(BookShelfFragment fragment, String name) throws InterruptedException {
        RecyclerView list = fragment.bookShelvesRecyclerView;
        int position = names(fragment).indexOf(name) + (list.getAdapter() instanceof ConcatAdapter ? 1 : 0);
        list.scrollToPosition(position);
        AppHost.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null, 20000);
        return (BookShelfViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    /** Taps the cover at this index of the named shelf. */
    public static void tapCover(BookShelfFragment fragment, String name, int index) throws InterruptedException {
        RecyclerView covers = row(fragment, name).shelfItemsRecyclerView;
        AppHost.waitFor(() -> covers.getChildCount() > index, 20000);
        tap(covers.getChildAt(index));
    }
}
