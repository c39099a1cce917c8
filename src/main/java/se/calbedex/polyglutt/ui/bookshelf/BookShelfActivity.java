/*
 * Hosts the main book screen. One content fragment at a time sits in fragment_container, chosen by
 * the tab buttons or the search box, and book info, collections, filters and menus open as dialog
 * fragments. A single click listener routes all wired buttons through a double-click guard.
 * Helpers keep the tab highlighting and the select-books action bar in step with whichever
 * fragment is shown. The select-mode flag and the selected books live on the shown
 * BookShelfFragment, and the action buttons copy that selection before leaving the mode. One
 * main-thread Handler runs both the debounced refresh after filter changes and a token check
 * repeated every 15 minutes between onStart and onStop.
 */
package se.calbedex.polyglutt.ui.bookshelf;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import se.calbedex.polyglutt.ILTApplication;
import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.models.Book;
import se.calbedex.polyglutt.models.BookCollection;
import se.calbedex.polyglutt.models.BookMetaData;
import se.calbedex.polyglutt.models.UserProfile;
import se.calbedex.polyglutt.services.Epub3DownloadManager;
import se.calbedex.polyglutt.services.ILTAPI;
import se.calbedex.polyglutt.services.ILTOpenId;
import se.calbedex.polyglutt.ui.bookinfo.BookCollectionFragment;
import se.calbedex.polyglutt.ui.bookinfo.BookInfoFragment;
import se.calbedex.polyglutt.utils.Theme;

/**
 * Main screen after profile selection. The tab buttons swap the shelves, categories and language
 * shelves in fragment_container, and typing in the search box swaps in the search screen. Select
 * mode on the shelves uses this activity's select_books_action_bar.
 */
public class BookShelfActivity extends AppCompatActivity implements BookShelvesAdapter.Callbacks {

    //region properties
    private int profileId;
    /**
     * Its text is the query for every full search, including debounced refreshes and language
     * changes.
     */
    private EditText searchBox;

    /**
     * Set by LanguageSelectorFragment on each change, followed by updateSearchResults().
     */
    public List<String> selectedLanguages;
    //endregion

    //region overrides
    @Override
    protected void attachBaseContext(Context context) {
        // Wraps the base context through ILTApplication before the activity uses it, so this
        // screen's resources come from the context that call returns.
        super.attachBaseContext(ILTApplication.updateConfigurationContext(context));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Posts the first check at once; the runnable then reschedules itself for as long as the
        // screen is started.
        startAuthorizationRepeatingTask();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Removes only the authorization runnable from the shared handler. A debounced refresh
        // that is already posted stays queued.
        stopAuthorizationRepeatingTask();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate: the shelf icons are theme attributes.
        setTheme(Theme.getAppTheme());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_shelf);

        // Defaults to 0 when the extra is missing. The value is passed to every shelves fragment
        // this activity creates.
        this.profileId = getIntent().getIntExtra("profileId", 0);
        // Read by the QR print button.
        ILTApplication.printContext = this;

        Toolbar topBar = findViewById(R.id.topbar);
        this.setSupportActionBar(topBar);

        // With no selected profile, setUserProfile returns early and the profile image keeps its
        // layout state.
        this.setUserProfile(ILTApplication.selectedUserProfile);
        this.connectButtonsToListener();
        this.setupSearchBox();
        // Sets both filter buttons from the stored settings before the first fragment is shown.
        this.updateAgesFilterIconAndText();
        this.updateLanguagesFilterIcon();

        // On recreation the fragment manager restores the shown fragment itself.
        if (savedInstanceState == null) {
            showFragment(BookShelfFragment.newInstance(this.profileId));
        } else {
            // Only the tab highlighting needs refreshing here, because showFragment, which
            // normally calls it, is skipped.
            updateTabButtons();
        }

        // Runs at most once per process and only with stored child-mode settings.
        ILTApplication.getApp().checkForAndStartChildModeIfSet(this, true);
    }
    //endregion

    //region fragments
    private Fragment getShownFragment() {
        // Null before the first fragment is committed. Every instanceof check on the result then
        // fails, so callers take their default path.
        return getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private BookShelfFragment getShownBookShelfFragment() {
        Fragment fragment = getShownFragment();
        if (fragment instanceof BookShelfFragment) {
            return (BookShelfFragment) fragment;
        }
        return null;
    }

    private void showFragment(Fragment fragment) {
        // Leaves select mode first, while getShownFragment still returns the outgoing fragment, so
        // its selection is cleared and the main action bar is back before the swap.
        disableSelectBooksMode();
        // commitNow so the fragment is attached before a live search is handed to it.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commitNow();
        // Runs after commitNow, so it sees the new fragment.
        updateTabButtons();
    }

    private SearchFragment showSearchFragment() {
        Fragment fragment = getShownFragment();
        // Reused when already shown, so each typed character keeps the same search screen and its
        // state instead of replacing it.
        if (fragment instanceof SearchFragment) {
            return (SearchFragment) fragment;
        }
        SearchFragment searchFragment = new SearchFragment();
        showFragment(searchFragment);
        return searchFragment;
    }

    private void setViewSelected(int viewId, boolean selected) {
        View view = findViewById(viewId);
        if (view != null) {
            view.setSelected(selected);
        }
    }

    private void setViewVisible(int viewId, boolean visible) {
        View view = findViewById(viewId);
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The shown tab is marked selected. Select mode is only offered on the shelves; the
     * categories and search screens have their own choose button.
     */
    private void updateTabButtons() {
        Fragment fragment = getShownFragment();
        boolean languageShelves = fragment instanceof LanguageShelfFragment;
        // The language-shelves result is excluded here, so the shelves tab is not lit while
        // language shelves are shown.
        boolean bookShelves = fragment instanceof BookShelfFragment && !languageShelves;
        boolean categories = fragment instanceof CategoriesFragment;

        setViewSelected(R.id.book_shelves_button, bookShelves);
        setViewSelected(R.id.book_shelves_icon, bookShelves);
        setViewSelected(R.id.categories_button, categories);
        setViewSelected(R.id.categories_icon, categories);
        setViewSelected(R.id.language_shelves_button, languageShelves);
        setViewSelected(R.id.language_shelves_icon, languageShelves);

        // Uses the same test as getShownBookShelfFragment, so the choose button appears only when
        // enableSelectBooksMode has a fragment to act on.
        setViewVisible(R.id.choose_books_button, fragment instanceof BookShelfFragment);
        setViewVisible(R.id.choose_icon, fragment instanceof BookShelfFragment);
    }

    private void showDialogFragment(DialogFragment dialogFragment, String tag) {
        // DialogFragment.show commits the passed transaction itself.
        dialogFragment.show(getSupportFragmentManager().beginTransaction(), tag);
    }

    public void dismissAllDialogFragments() {
        // Dismisses dialogs only; the content fragment in fragment_container stays in place.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment) {
                ((DialogFragment) fragment).dismiss();
            }
        }
    }

    public void updateBookShelfAndScrollToShelfWithId(int shelfId) {
        Fragment fragment = getShownFragment();
        // Only the plain shelves can scroll to a shelf. On any other screen, including the
        // language shelves, shelfId is not used.
        if (fragment instanceof BookShelfFragment && !(fragment instanceof LanguageShelfFragment)) {
            ((BookShelfFragment) fragment).updateBookShelvesAdapterAndScrollToShelfWithId(shelfId);
            return;
        }
        // The shelves are not shown: only refresh ILTAPI.bookShelfList.
        ILTAPI.getInstance().getBookshelvesForProfileWithCallback(this.profileId, new ILTAPI.Callback());
    }

    /**
     * Visits every content fragment with a view, including book collections shown as dialogs.
     */
    public void updateDownloadIconStatusForItemsWithBookUid(String bookUid) {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            // Skips fragments without a view, so only displayed screens and open dialogs are
            // touched.
            if (fragment.getView() == null) {
                continue;
            }
            if (fragment instanceof BookShelfFragment) {
                ((BookShelfFragment) fragment).updateDownloadIconStatusForItemsWithBookUid(bookUid);
            } else if (fragment instanceof CategoriesFragment) {
                ((CategoriesFragment) fragment).updateDownloadIconStatusForItemsWithBookUid(bookUid);
            } else if (fragment instanceof BookResultFragment) {
                ((BookResultFragment) fragment).updateDownloadIconStatusForItemsWithBookUid(bookUid);
            } else if (fragment instanceof BookCollectionFragment) {
                ((BookCollectionFragment) fragment).updateDownloadIconStatusForItemsWithBookUid(bookUid);
            }
        }
    }

    private final Runnable refreshSelectedViewRunnable = new Runnable() {
        @Override
        public void run() {
            Fragment fragment = getShownFragment();
            // The runnable fires up to 500 ms after it is posted, when the shown screen may have
            // changed or lost its view, so it acts on whatever is shown at that moment.
            if (fragment == null || fragment.getView() == null) {
                return;
            }
            // The search screen reruns the box's current text without the selectedLanguages list
            // that updateSearchResults passes.
            if (fragment instanceof BookShelfFragment) {
                ((BookShelfFragment) fragment).updateBookShelvesAdapter();
            } else if (fragment instanceof CategoriesFragment) {
                ((CategoriesFragment) fragment).updateCategoryResults();
            } else if (fragment instanceof SearchFragment) {
                ((SearchFragment) fragment).performSearch(searchBox.getText().toString());
            }
        }
    };

    /**
     * Called after a filter change. Repeated calls within 500 ms refresh once.
     */
    public void delayedRefreshSelectedView() {
        // Removing the pending run first restarts the delay: changes at 0, 200 and 400 ms give one
        // refresh at 900 ms. Only this runnable is removed, so the authorization task on the same
        // handler is untouched.
        authorizationHandler.removeCallbacks(refreshSelectedViewRunnable);
        authorizationHandler.postDelayed(refreshSelectedViewRunnable, 500);
    }

    public void showAllBooksInShelf(BookCollection bookCollection) {
        if (bookCollection == null) {
            return;
        }
        BookCollectionFragment fragment = BookCollectionFragment.newInstance(bookCollection.books, bookCollection,
                resourceIdForBookShelfIcon(bookCollection), bookCollection.getBookCollectionName(), null);
        showDialogFragment(fragment, BookCollectionFragment.TAG);
    }

    /**
     * Same lookup as BookShelvesAdapter: heart for favourites, else "drawable_shelficon_" plus the
     * lower-cased image name, falling back to the star.
     */
    private int resourceIdForBookShelfIcon(BookCollection bookCollection) {
        int resourceId = 0;
        if (bookCollection.type.equalsIgnoreCase("favorite")) {
            resourceId = Theme.getDrawable(this, R.attr.drawable_shelficon_heart);
        } else if (bookCollection.image != null && bookCollection.image.length() > 0) {
            // The whole name is lower-cased, prefix included, so the image "Rocket" looks up
            // "drawable_shelficon_rocket".
            resourceId = Theme.getDrawable(this, ("drawable_shelficon_" + bookCollection.image).toLowerCase());
        }
        // 0 covers an empty image name as well as a name with no matching theme drawable.
        if (resourceId == 0) {
            resourceId = Theme.getDrawable(this, R.attr.drawable_shelficon_star);
        }
        return resourceId;
    }
    //endregion

    //region BookShelvesAdapter.Callbacks
    @Override
    public void onClickButtonInBookShelf(View view) {
        // Checked before the tag, so a rapid second tap on any shelf button is dropped.
        if (ILTApplication.shouldPreventDoubleClick()) {
            return;
        }
        // Shelf buttons carry their BookCollection as the view tag; a view with any other tag, or
        // none, is ignored.
        if (!(view.getTag() instanceof BookCollection)) {
            return;
        }
        BookCollection bookCollection = (BookCollection) view.getTag();
        if (view.getId() == R.id.show_all_button) {
            showAllBooksInShelf(bookCollection);
        } else if (view.getId() == R.id.manage_shelf_button) {
            ManageShelfFragment manageShelfFragment = new ManageShelfFragment();
            manageShelfFragment.userProfile = ILTApplication.selectedUserProfile;
            manageShelfFragment.preselectedBookShelf = bookCollection;
            showDialogFragment(manageShelfFragment, ManageShelfFragment.TAG);
        }
    }

    /**
     * In select mode the adapter has already toggled the book; only the action bar is updated.
     */
    @Override
    public void onClickBookItem(Book book) {
        BookShelfFragment bookShelfFragment = getShownBookShelfFragment();
        // Runs before the double-click guard, so quick taps while selecting are all reflected in
        // the title.
        if (bookShelfFragment != null && bookShelfFragment.selectBooksMode) {
            updateSelectBooksActionBar(bookShelfFragment);
            return;
        }
        if (ILTApplication.shouldPreventDoubleClick()) {
            return;
        }
        // When ILTAPI has no metadata for the book, the tap opens nothing.
        BookMetaData bookMetaData = ILTAPI.getInstance().getBookWithId(book.bookId);
        if (bookMetaData == null) {
            return;
        }
        ArrayList<String> preferredLanguageList = new ArrayList<String>();
        if (book.preferredLanguage != null && book.preferredLanguage.length() > 0) {
            preferredLanguageList.add(book.preferredLanguage);
        }
        showDialogFragment(BookInfoFragment.newInstance(bookMetaData, preferredLanguageList), BookInfoFragment.TAG);
    }
    //endregion

    //region select books mode
    private void enableSelectBooksMode() {
        BookShelfFragment bookShelfFragment = getShownBookShelfFragment();
        if (bookShelfFragment == null) {
            return;
        }
        // Each select session starts with an empty selection, and the items are redrawn for the
        // new mode.
        bookShelfFragment.clearSelectedBooks();
        bookShelfFragment.selectBooksMode = true;
        bookShelfFragment.notifyDataSetChanged();
        // Swaps the main bar for the select bar; disableSelectBooksMode reverses both.
        setViewVisible(R.id.main_action_bar, false);
        setViewVisible(R.id.select_books_action_bar, true);
        updateSelectBooksActionBar(bookShelfFragment);
    }

    private void disableSelectBooksMode() {
        BookShelfFragment bookShelfFragment = getShownBookShelfFragment();
        // Only a fragment still in select mode is cleared and redrawn. The bars are reset either
        // way, so a call with select mode off just restores the main bar.
        if (bookShelfFragment != null && bookShelfFragment.selectBooksMode) {
            bookShelfFragment.clearSelectedBooks();
            bookShelfFragment.selectBooksMode = false;
            bookShelfFragment.notifyDataSetChanged();
        }
        setViewVisible(R.id.select_books_action_bar, false);
        setViewVisible(R.id.main_action_bar, true);
    }

    /**
     * Null unless select mode is on with at least one book. A copy, because leaving select mode
     * clears the fragment's list.
     */
    private List<Book> getCopyOfSelectedBookList() {
        BookShelfFragment bookShelfFragment = getShownBookShelfFragment();
        if (bookShelfFragment == null || !bookShelfFragment.selectBooksMode) {
            return null;
        }
        if (bookShelfFragment.selectedBookList.size() == 0) {
            return null;
        }
        return new ArrayList<Book>(bookShelfFragment.selectedBookList);
    }

    private void setViewsEnabled(int[] viewIds, boolean enabled) {
        for (int viewId : viewIds) {
            View view = findViewById(viewId);
            if (view != null) {
                view.setEnabled(enabled);
                // Disabled controls stay visible at 70% opacity instead of being hidden.
                view.setAlpha(enabled ? 1.0f : 0.7f);
            }
        }
    }

    private void updateSelectBooksActionBar(BookShelfFragment bookShelfFragment) {
        int count = bookShelfFragment.selectedBookList.size();
        // The title depends on the count: 0 and 1 use fixed strings, and larger counts include the
        // number. With 3 books it reads the choose-books label, then ": - 3 ", then the plural
        // string.
        String title = getString(R.string.label_choose_books) + ": - " + getString(R.string.selected_books_no_books_selected_lc);
        if (count == 1) {
            title = getString(R.string.label_choose_books) + ": - " + getString(R.string.selected_books_one_book_selected_lc);
        } else if (count > 1) {
            title = String.format(Locale.getDefault(), "%s: - %d %s", getString(R.string.label_choose_books),
                    count, getString(R.string.selected_books_multiple_book_selected_lc));
        }
        TextView titleTextView = findViewById(R.id.select_books_textview);
        if (titleTextView != null) {
            titleTextView.setText(title);
        }

        setViewsEnabled(new int[] {
                R.id.add_to_bookshelf_button, R.id.add_to_bookshelf_icon,
                R.id.select_books_childmode_button, R.id.select_books_childmode_icon
        }, count > 0);
        // Download is also disabled when selectedBooksAreDownloaded reports that the selection is
        // already downloaded.
        setViewsEnabled(new int[] {R.id.download_button, R.id.download_icon},
                count > 0 && !bookShelfFragment.selectedBooksAreDownloaded());
        // Guest accounts can never add to a bookshelf.
        if (ILTApplication.accountIsGuestAccount()) {
            setViewsEnabled(new int[] {R.id.add_to_bookshelf_button, R.id.add_to_bookshelf_icon}, false);
        }
    }

    private void addToBookShelfButtonPressed() {
        List<Book> list = getCopyOfSelectedBookList();
        if (list == null) {
            return;
        }
        ILTApplication.openAddToShelfFragment(this, ILTApplication.selectedUserProfile, list);
        // Select mode ends as soon as the shelf dialog is opened, not when it closes.
        disableSelectBooksMode();
    }

    private void downloadButtonPressed() {
        List<Book> list = getCopyOfSelectedBookList();
        if (list == null) {
            return;
        }
        // The callback refreshes download icons by book uid across every fragment with a view, not
        // just the shelves, since the shown screen may have changed by the time it runs.
        Epub3DownloadManager.getInstance(this).downloadBookEpubForBookList(list, new Epub3DownloadManager.Callback() {
            @Override
            public void downloadComplete(Epub3DownloadManager manager, String bookUid) {
                if (manager == null || bookUid == null) {
                    return;
                }
                updateDownloadIconStatusForItemsWithBookUid(bookUid);
            }
        });
        // Leaving select mode right away does not affect the download, which was given the copied
        // list.
        disableSelectBooksMode();
    }

    private void selectBooksChildmodeButtonPressed() {
        List<Book> list = getCopyOfSelectedBookList();
        if (list == null) {
            return;
        }
        ILTApplication.openChildModeSettingsWithBookList(this, list, null);
        disableSelectBooksMode();
    }
    //endregion

    //region search
    private void setupSearchBox() {
        searchBox = findViewById(R.id.search_box);
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only typing starts a live search.
                if (!searchBox.hasFocus()) {
                    return;
                }
                // Typing on any tab swaps in the search screen, which also ends select mode
                // through showFragment.
                SearchFragment searchFragment = showSearchFragment();
                if (s.length() == 0) {
                    // An empty list hides the live frame.
                    searchFragment.liveSearchResultList = new ArrayList<>();
                    searchFragment.updateLiveSearchResultAdapter();
                } else {
                    searchFragment.performLiveSearch(s.toString());
                }
            }
        });
        searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A hardware Enter key sends both a down and an up event: only the down event
                // searches, and the up event is consumed. A null event, as sent by an on-screen
                // action button, searches too.
                if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) {
                    return true;
                }
                SearchFragment searchFragment = showSearchFragment();
                searchFragment.performSearch(searchBox.getText().toString());
                searchFragment.hideSoftKeyboardAndLiveResultFrame();
                // Returning true in every case keeps the default editor action from also running.
                return true;
            }
        });
    }

    public void clearFocusForSearchBar() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard and drops focus, so the text watcher ignores later text changes until
        // the user focuses the box again.
        imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
        searchBox.clearFocus();
    }

    /**
     * Reruns the search in selectedLanguages, as set by LanguageSelectorFragment.
     */
    public void updateSearchResults() {
        // Does nothing unless the search screen is shown. The language list applies only to this
        // rerun, because the debounced refresh searches without it.
        Fragment fragment = getShownFragment();
        if (fragment instanceof SearchFragment) {
            ((SearchFragment) fragment).performSearch(searchBox.getText().toString(), selectedLanguages);
        }
    }

    /**
     * The search icon opens the search screen with its language choice on top.
     */
    private void searchLanguagesPressed() {
        showSearchFragment();
        ILTApplication.openLanguageSelector(this);
    }
    //endregion

    //region filters
    public void updateAgesFilterIconAndText() {
        String agesText = ILTApplication.getAgesFilterDescriptionText();
        // An empty description means no age filter, and the button is then shown unselected.
        setViewSelected(R.id.agesfilter_button, agesText.length() > 0);
        TextView agesTextView = findViewById(R.id.agesfilter_textview);
        if (agesTextView != null) {
            agesTextView.setText(agesText);
        }
    }

    public void updateLanguagesFilterIcon() {
        // A null setting means every language is shown.
        boolean active = ILTApplication.getProfileLanguageFilterTextLanguageSetting() != null
                || ILTApplication.getProfileLanguageFilterAudioLanguagesSetting() != null;
        setViewSelected(R.id.languagesfilter_button, active);
    }
    //endregion

    //region UI helpers
    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Every routed button shares this one guard, including the select-bar actions.
            if (ILTApplication.shouldPreventDoubleClick()) {
                return;
            }
            int buttonId = v.getId();
            if (buttonId == R.id.book_shelves_button) {
                // The tab buttons drop search focus, so the search text stays but no longer drives
                // live search. Each tap replaces the shown fragment with a new instance, even when
                // that tab is already shown.
                clearFocusForSearchBar();
                showFragment(BookShelfFragment.newInstance(profileId));
            } else if (buttonId == R.id.categories_button) {
                clearFocusForSearchBar();
                showFragment(CategoriesFragment.newInstance(false));
            } else if (buttonId == R.id.language_shelves_button) {
                clearFocusForSearchBar();
                showFragment(LanguageShelfFragment.newInstance(profileId));
            } else if (buttonId == R.id.assignments_button) {
                showDialogFragment(new SubmissionsViewFragment(), SubmissionsViewFragment.TAG);
            } else if (buttonId == R.id.search_box_icon) {
                searchLanguagesPressed();
            } else if (buttonId == R.id.languagesfilter_button) {
                showDialogFragment(new LanguagesFilterFragment(), LanguagesFilterFragment.TAG);
            } else if (buttonId == R.id.agesfilter_button) {
                showDialogFragment(new AgeFilterSettingsFragment(), AgeFilterSettingsFragment.TAG);
            } else if (buttonId == R.id.menu_button || buttonId == R.id.profile_button) {
                showDialogFragment(new MenuFragment(), MenuFragment.TAG);
            } else if (buttonId == R.id.childmode_button) {
                ILTApplication.openChildModeSettingsWithBookList(BookShelfActivity.this, null, null);
            } else if (buttonId == R.id.choose_books_button) {
                enableSelectBooksMode();
            } else if (buttonId == R.id.cancel_button) {
                disableSelectBooksMode();
            } else if (buttonId == R.id.add_to_bookshelf_button) {
                addToBookShelfButtonPressed();
            } else if (buttonId == R.id.download_button) {
                downloadButtonPressed();
            } else if (buttonId == R.id.select_books_childmode_button) {
                selectBooksChildmodeButtonPressed();
            } else {
                debug_log("onClick:unhandled button " + Integer.toString(buttonId));
            }
        }
    };

    /**
     * By id, because getTouchables skips the hidden select bar.
     */
    private void connectButtonsToListener() {
        int[] buttonIds = new int[] {
                R.id.book_shelves_button, R.id.categories_button, R.id.language_shelves_button,
                R.id.assignments_button, R.id.search_box_icon, R.id.languagesfilter_button,
                R.id.agesfilter_button, R.id.menu_button, R.id.profile_button, R.id.childmode_button,
                R.id.choose_books_button, R.id.cancel_button, R.id.add_to_bookshelf_button,
                R.id.download_button, R.id.select_books_childmode_button
        };
        for (int buttonId : buttonIds) {
            // Ids missing from the current layout are skipped. Only the listed buttons are wired,
            // not their icons.
            View view = findViewById(buttonId);
            if (view != null) {
                view.setOnClickListener(onClickListener);
            }
        }
    }

    public void setUserProfile(UserProfile up) {
        if (up == null) {
            return;
        }
        int resourceId = up.getResourceIdWithContext(this);
        // 0 means the profile has no image resource, and the image view is then left unchanged.
        if (resourceId != 0) {
            ImageView iv = (ImageView) findViewById(R.id.profile_image);
            if (iv != null) {
                // Picasso loads the image off the main thread and resizes it to 56 by 56 pixels
                // before setting it.
                Picasso.get().load(resourceId).resize(56,56).into(iv);
            }
        }
    }
    //endregion

    //region access token
    private final Handler authorizationHandler = new Handler(Looper.getMainLooper());
    private final int authorizationRepeatingTaskDelayMillis = 15 * 60 * 1000;//15 minutes
    private final Runnable authorizationRunnable = new Runnable() {
        @Override
        public void run() {
            debug_log("BookShelfActivity:authorize");
            ILTOpenId openId = ILTOpenId.getInstance();
            // Without an OpenID instance the task returns without rescheduling, so checks stop
            // until the next onStart.
            if (openId == null) {
                return;
            }
            // Offline with offline authorization, the refresh is skipped and retried in 15
            // minutes. Offline without it, the code falls through, so authorize can still be
            // attempted when shouldRefreshAuthentication asks for it.
            if (!openId.hasInternetConnection()) {
                if (openId.isAuthorizedForOfflineUse()) {
                    authorizationHandler.postDelayed(this, authorizationRepeatingTaskDelayMillis);
                    return;
                }
            }
            if (openId.shouldRefreshAuthentication()) {
                openId.authorize(BookShelfActivity.this);
            }
            // Rescheduling at the end keeps a 15-minute cycle while the screen is started;
            // stopAuthorizationRepeatingTask breaks the chain by removing the pending run.
            authorizationHandler.postDelayed(this, authorizationRepeatingTaskDelayMillis);
        }
    };

    private void startAuthorizationRepeatingTask() {
        // Uses post rather than postDelayed, so the token is checked as soon as the screen starts.
        authorizationHandler.post(authorizationRunnable);
    }

    private void stopAuthorizationRepeatingTask() {
        authorizationHandler.removeCallbacks(authorizationRunnable);
    }
    //endregion

    private void debug_log(String message) {
        Log.d(this.getClass().getSimpleName(), message);
    }

    // The browser's sign-in result (ILTOpenId.authorize from this screen) is handed on, as the splash does.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ILTOpenId.getInstance().onActivityResult(requestCode, resultCode, data);
    }
}
