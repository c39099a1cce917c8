/*
 * Shows a grid of book covers for one search result or bookshelf and lets the user tap a book to
 * open its details or switch into a multi-select mode for bulk actions. Its arguments (book list,
 * optional shelf, icon, title, language) come from a Bundle in onCreate, and onViewCreated builds
 * the grid, wires the action-bar buttons and fills the adapter. The nested adapter binds each Book
 * to a cell and forwards taps back to the fragment, which keeps the selection list and the
 * selectBooksMode flag that the adapter mirrors. Removing books blocks touches on the whole window
 * and restores them through one delayed runnable that also leaves select mode and rebuilds the
 * adapter.
 */
package se.calbedex.polyglutt.ui.bookshelf;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

import se.calbedex.polyglutt.ILTApplication;
import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.models.Book;
import se.calbedex.polyglutt.models.BookCollection;
import se.calbedex.polyglutt.models.BookMetaData;
import se.calbedex.polyglutt.models.BookShelfHistory;
import se.calbedex.polyglutt.services.Epub3DownloadManager;
import se.calbedex.polyglutt.services.ILTAPI;
import se.calbedex.polyglutt.ui.bookinfo.BookInfoFragment;
import se.calbedex.polyglutt.utils.ILTAnimations;

/**
 * Non-final with protected grid, adapter and span members, so a subclass can reuse the layout and
 * override calculateNumberOfSpans or the logging tag.
 */
public class BookResultFragment extends Fragment {

    // ======================================
    public final static String ARG_BOOK_LIST = "BOOK_LIST";
    /**
     * Bundle keys read back in onCreate; each key must match between newInstance and onCreate or
     * the value comes back null or zero.
     */
    public final static String ARG_BOOK_SHELF = "BOOK_SHELF";

    public final static String ARG_RESULT_ICON_ID = "RESULT_ICON_ID";
    public final static String ARG_RESULT_TITLE = "RESULT_TITLE";

    public final static String ARG_PREFERRED_LANGUAGE = "PREFERRED_LANGUAGE";

    /**
     * Cached in onViewCreated from the selected subscription and decides whether both pairs of
     * child-mode buttons are shown or removed.
     */
    private boolean isSchoolSubscription;

    // ======================================
    public List<Book> bookList;
    /**
     * Null when showing a plain result list; every shelf-type check returns false on null, so
     * shelf-only buttons stay hidden or disabled then.
     */
    public BookCollection bookShelf;
    public int resultIconId;
    public String resultTitleString;
    public String preferredLanguage;

    protected RecyclerView bookResultRecyclerView;
    protected BookResultAdapter bookResultAdapter;
    protected View mainView;

    private ConstraintLayout resultActionBar;
    private ConstraintLayout selectBooksActionBar;

    /**
     * Copied into the adapter on every notifyDataSetChanged, so changing it alone does not redraw
     * the grid.
     */
    public boolean selectBooksMode = false;
    /**
     * Created in the constructor and only cleared, never replaced, within this class, so the
     * select and unselect helpers can use it without null checks.
     */
    public List<Book> selectedBookList;


    /**
     * Android recreates fragments through this public no-argument constructor, so real values must
     * travel in the arguments Bundle instead.
     */
    public BookResultFragment() {

        selectedBookList = new ArrayList<Book>();
    }

    // ======================================
    // create new instance of this fragment
    // with accessories
    // ======================================
    public static BookResultFragment newInstance(
            ArrayList<Book> bookList, BookCollection bookShelf,
            int resultIconId, String resultTitleString, String preferredLanguage) {

        // Storing the values in a Bundle lets them survive fragment recreation; the list and shelf
        // go in as Serializable and are read back with casts in onCreate.
        BookResultFragment fragment = new BookResultFragment();
        Bundle args = new Bundle();

        args.putSerializable(ARG_BOOK_LIST,bookList);
        args.putSerializable(ARG_BOOK_SHELF,bookShelf);

        args.putInt(ARG_RESULT_ICON_ID, resultIconId);
        args.putString(ARG_RESULT_TITLE, resultTitleString);
        args.putString(ARG_PREFERRED_LANGUAGE, preferredLanguage);

        fragment.setArguments(args);
        return fragment;
    }

    // ======================================
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments every field keeps its default, bookList stays null and
        // updateBookResultAdapter then leaves the grid empty.
        if (getArguments() != null) {

            bookList = (List<Book>) getArguments().getSerializable(ARG_BOOK_LIST);
            bookShelf = (BookCollection) getArguments().getSerializable(ARG_BOOK_SHELF);

            resultIconId = getArguments().getInt(ARG_RESULT_ICON_ID);
            resultTitleString = getArguments().getString(ARG_RESULT_TITLE);
            preferredLanguage = getArguments().getString(ARG_PREFERRED_LANGUAGE);
        }
    }

    // ======================================
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_book_result, container, false);
    }

    // ======================================
    // calculateNumberOfSpans
    // =======================================
    protected int calculateNumberOfSpans() {

        DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();

        // screen width in dp, less the item margins,
        // divided by the width of one cover cell, rounded down
        float screenWidthDp = displayMetrics.widthPixels / displayMetrics.density;
        // Width in dp, minus 8 dp, divided by a 142 dp cell and truncated; for example 1080 px at
        // density 2.625 gives 411.4 dp, (411.4 - 8) / 142 = 2.84, so 2 columns, while an 800 dp
        // screen gives 792 / 142 = 5.58, so 5.
        return (int) ((screenWidthDp - 8.0f) / 142.0f);
    }

    // ===============================================
    // onViewCreated
    // ===============================================
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Kept so updateResultLabelText, updateResultIcon and the delayed-enable posting can reach
        // the layout later.
        mainView = view; // cache the main view

        resultActionBar = (ConstraintLayout) view.findViewById(R.id.result_actionbar);
        selectBooksActionBar = (ConstraintLayout) view.findViewById(R.id.select_books_action_bar);

        // Read from application-wide state each time the view is created, so a subscription change
        // shows up on the next view creation.
        isSchoolSubscription = ILTApplication.selectedSubscription.isSchoolVariantSubscription();

        bookResultRecyclerView = (RecyclerView) view.findViewById(R.id.bookresult_recyclerview);

        // Span count is fixed when the view is created; a width change only takes effect when the
        // view is rebuilt.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(
                getActivity(), BookResultFragment.this.calculateNumberOfSpans());

        bookResultRecyclerView.setLayoutManager(gridLayoutManager);
        // Adds the bounce overscroll effect to the grid; the 0 selects the vertical orientation of
        // that library.
        OverScrollDecoratorHelper.setUpOverScroll(bookResultRecyclerView, 0);

        // Listeners are attached first so every Button and ImageButton in both action bars is
        // wired before visibility changes hide some of them.
        connectButtonsToListener();

        // Removes the remove-from-shelf controls unless the shelf is favorite, history, local
        // history or user defined.
        checkSelectedBookShelf();

        setVisibilityOnChildModeButtons();
        setVisibilityOnShareButtons();

        // Runs last so the grid, icon and title are filled after all action-bar state is in place.
        updateResults();
    }

    // =======================================
    private void setVisibilityOnChildModeButtons() {

        // School subscriptions lose the child-mode button and icon in both the main and the
        // select-books action bars.
        if (isSchoolSubscription) {
            hideChildModeButtons();
        } else {
            showChildModeButtons();
        }
    }

    // ===========================================
    private void showChildModeButtons() {

        // getView is null before the view exists or after it is destroyed, so the method does
        // nothing then.
        View resultView = getView();
        if (resultView == null) return;

        View v;
        v = resultView.findViewById(R.id.result_childmode_button);
        v.setVisibility(View.VISIBLE);

        v = resultView.findViewById(R.id.result_childmode_icon);
        v.setVisibility(View.VISIBLE);

        v = resultView.findViewById(R.id.select_books_childmode_button);
        v.setVisibility(View.VISIBLE);

        v = resultView.findViewById(R.id.select_books_childmode_icon);
        v.setVisibility(View.VISIBLE);

    }

    // ==========================================
    private void hideChildModeButtons() {

        View resultView = getView();
        if (resultView == null) return;

        View v;
        v = resultView.findViewById(R.id.result_childmode_button);
        v.setVisibility(View.GONE);

        v = resultView.findViewById(R.id.result_childmode_icon);
        v.setVisibility(View.GONE);

        v = resultView.findViewById(R.id.select_books_childmode_button);
        v.setVisibility(View.GONE);

        v = resultView.findViewById(R.id.select_books_childmode_icon);
        v.setVisibility(View.GONE);
    }

    // ===========================================
    private void setVisibilityOnShareButtons() {

        // Everything is hidden first, so any early return below leaves the share controls gone;
        // only the shelf share pair is ever made visible afterwards.
        hideShareButtons();
        if (bookShelf == null) return;

        if (ILTApplication.selectedService == null) return;

        // An empty share-view URL from the selected service disables sharing entirely.
        if (ILTApplication.selectedService.shareViewUrl.length() == 0) {
            // if no shareview url exist, dont show the shareview button(s)
            return;
        }

        // dont show share buttons for guest accounts
        if (ILTApplication.accountIsGuestAccount()) return;

        // share buttons are only visible for employees
        if (ILTApplication.accountIsEmployeeAccount() == false) return;

        // Compared case-insensitively here, so a shelf typed "UserDefined" also qualifies for the
        // share button.
        if (bookShelf.type.equalsIgnoreCase("userdefined") == false) {
            // share button shall only be displayed for UserDefined type of shelves
            return;
        }

        // Reached only for a non-guest employee account with a share URL and a user-defined shelf.
        showShareButtons();
    }

    // ==================================================
    private void setVisibilityOnSubviewWithId(int id, int visibility) {

        // Missing subviews are skipped silently, so the same helper works for layouts that lack
        // some of the share ids.
        View resultView = getView();
        if (resultView == null) return;

        View v = resultView.findViewById(id);
        if (v == null) return;
        v.setVisibility(visibility);
    }

    // ===========================================
    private void showShareButtons() {

        View resultView = getView();
        if (resultView == null) return;

        setVisibilityOnSubviewWithId(R.id.result_shareshelf_button, View.VISIBLE);
        setVisibilityOnSubviewWithId(R.id.result_shareshelf_icon, View.VISIBLE);
    }

    // ===========================================
    private void hideShareButtons() {

        // Hides both the main-bar shelf share pair and the select-bar book share pair.
        if (getView() == null) return;

        setVisibilityOnSubviewWithId(R.id.result_shareshelf_button, View.GONE);
        setVisibilityOnSubviewWithId(R.id.result_shareshelf_icon, View.GONE);

        setVisibilityOnSubviewWithId(R.id.select_books_sharebooks_button, View.GONE);
        setVisibilityOnSubviewWithId(R.id.select_books_sharebooks_icon, View.GONE);
    }


    // ================================================
    private void changeShareBooksButtonTextBasedOnSelectedBooks(int numberOfBooksSelected) {

        View resultView = getView();
        if (resultView == null) return;

        Button shareBooksButton = (Button) resultView.findViewById(R.id.select_books_sharebooks_button);
        if (shareBooksButton == null) return;

        // Exactly one selected book uses the singular label; zero and two or more use the plural
        // one.
        if (numberOfBooksSelected == 1) {
            shareBooksButton.setText(R.string.label_share_book);
        } else {
            shareBooksButton.setText(R.string.label_share_books);
        }
    }

    // ===========================================
    private void removeBooksFromLocalHistoryShelf() {

        // Only acts in select mode with at least one selected book on a device-side history shelf.
        if (selectedBookShelfIsLocalHistoryShelf() == false) return;

        if (selectBooksMode == false) return;
        if (selectedBookList == null) return;
        if (selectedBookList.size() == 0) return;

        BookShelfHistory bookShelfHistory = BookShelfHistory.getInstance(getActivity());
        if (bookShelfHistory == null) return;

        // Touches stay blocked until delayedEnableUserInteraction fires, which restores them,
        // leaves select mode and rebuilds the grid from the shortened bookList.
        setUserInteractionEnabled(false);

        for (Book book: selectedBookList) {

            bookShelfHistory.removeBookFromHistory(book);
            // Each selected book is removed both from the stored history and from the list backing
            // the grid.
            bookList.remove(book);
        }
        // With no selected profile the history is saved under profile id 0.
        bookShelfHistory.saveBookShelfHistoryForProfileId(
                ILTApplication.selectedUserProfile != null ? ILTApplication.selectedUserProfile.profileId : 0);
        // When the server removal also runs right after this, its call re-posts the same runnable,
        // so only one restore happens.
        delayedEnableUserInteraction();
    }

    // ===========================================
    private void removeBooksFromBookShelf() {

        // Callers reach this only after a shelf-type check that is false for a null shelf, so
        // bookShelf is non-null when its collectionId is read below.
        if (selectBooksMode == false) return;
        if (selectedBookList == null) return;
        if (selectedBookList.size() == 0) return;

        // ================================================
        // first set userInteraction to false
        // => this must be toggled back!
        // ================================================
        setUserInteractionEnabled(false);

        // Profile id falls back to 0 when no profile is selected, and is sent with the shelf id
        // and the selected books.
        ILTAPI iltApi = ILTAPI.getInstance();
        int profileId = 0;
        if (ILTApplication.selectedUserProfile != null) {
            profileId = ILTApplication.selectedUserProfile.profileId;
        }

        // The request is asynchronous; the grid changes only once the callback reports its result.
        iltApi.deleteBookListFromBookshelfForProfile(
                selectedBookList, bookShelf.collectionId, profileId, new ILTAPI.Callback() {

            @Override
            public void booleanValue(boolean value) {

                // On failure bookList is left as is, but the delayed restore still runs so touches
                // are never left blocked.
                if (value == true) {
                    // modify the bookList by removing all items in selectedBookList, if the call to remove books was successful
                    bookList.removeAll(selectedBookList);
                }
                // Runs whether or not the server call succeeded, which is what guarantees the
                // window becomes touchable again.
                delayedEnableUserInteraction();
            }
        });
    }

    // ===========================================
    private void delayedEnableUserInteraction() {

        // Without a cached view there is nothing to post to, so the window would stay blocked;
        // mainView is set in onViewCreated before any button can be tapped.
        if (mainView == null) return;

        // Removing any pending copy first means several quick calls produce a single restore, one
        // second after the last call.
        mainView.removeCallbacks(enableUserInteractionRunnable);
        mainView.postDelayed(enableUserInteractionRunnable, 1000);
    }

    // ===========================================
    private void checkSelectedBookShelf() {

        // Favorite, history, local history and user-defined shelves keep the remove controls; any
        // other shelf, or no shelf, loses them.
        boolean shelfIsAllowedTypeOfShelf = selectedBookShelfIsFavoriteHistoryOrUserDefined();
        if (shelfIsAllowedTypeOfShelf == true) return;

        // hide removed button, if selected shelf is not
        // favorite, history, or userdefined type
        hideRemoveFromBookShelfButtonAndIcon();
    }

    // ===========================================
    private boolean selectedBookShelfIsHistoryShelf() {

        if (bookShelf == null) return false;

        // Server-side history; local history is checked separately because the two are removed in
        // different ways.
        if (bookShelf.isHistory() == false) return false;
        return true;
    }

    // ===========================================
    private boolean selectedBookShelfIsLocalHistoryShelf() {

        if (bookShelf == null) return false;

        // Device-side history stored in BookShelfHistory rather than on the server.
        if (bookShelf.isLocalHistory() == false) return false;
        return true;
    }


    // ===========================================
    private boolean selectedBookShelfIsFavoriteShelf() {

        if (bookShelf == null) return false;

        // Exact, case-sensitive match on the type string, unlike the case-insensitive check used
        // for sharing.
        if (bookShelf.type.equals("favorite") == false) return false;
        return true;
    }

    // ===========================================
    private boolean selectedBookShelfIsUserDefined() {

        if (bookShelf == null) return false;

        // Exact, case-sensitive match, which is also what the remove dispatch uses.
        if (bookShelf.type.equals("userdefined") == false) return false;
        return true;
    }

    // ===========================================
    private boolean selectedBookShelfIsFavoriteHistoryOrUserDefined() {

        // Checks the four allowed shelf kinds in turn and returns on the first match.
        boolean ok;
        ok = selectedBookShelfIsFavoriteShelf();
        if (ok == true) return true;

        ok = selectedBookShelfIsHistoryShelf();
        if (ok == true) return true;

        ok = selectedBookShelfIsLocalHistoryShelf();
        if (ok == true) return true;

        ok = selectedBookShelfIsUserDefined();
        if (ok == true) return true;

        return false;
    }

    // ===========================================
    private void hideRemoveFromBookShelfButtonAndIcon() {

        // The remove button is both disabled and removed from layout; the icon is looked up only
        // after the button is found.
        if (selectBooksActionBar == null) return;
        Button button = (Button) selectBooksActionBar.findViewById(R.id.remove_from_bookshelf_button);
        if (button == null) return;

        button.setEnabled(false);
        button.setVisibility(View.GONE);

        ImageView image = (ImageView) selectBooksActionBar.findViewById(R.id.remove_from_bookshelf_icon);
        if (image == null) return;
        image.setVisibility(View.GONE);
    }

    // ===========================================
    // getCopyOfSelectedBookList
    // ===========================================
    private List<Book> getCopyOfSelectedBookList() {

        // Returns null outside select mode or when nothing is selected, which every caller treats
        // as "do nothing".
        if (selectBooksMode == false) return null;
        if (selectedBookList == null) return null;
        if (selectedBookList.size() == 0) return null;

        // A copy is handed out because callers clear the selection right after passing the list
        // on, which would otherwise empty the list they just passed.
        return new ArrayList<Book>(selectedBookList);
    }

    // ===========================================
    // onClickListener
    // ===========================================
    private View.OnClickListener onClickListener = new View.OnClickListener() {

        public void onClick(View v) {

            // Double-tap protection applies to every action-bar button before any dispatch by view
            // id.
            if (ILTApplication.shouldPreventDoubleClick()) return;
            int buttonId = v.getId();
            if (buttonId == R.id.result_childmode_button) {

                childmodeButtonPressed();
            } else if (buttonId == R.id.choose_books_button) {

                enableSelectBooksMode();
            } else if (buttonId == R.id.cancel_button) {

                disableSelectBooksMode();
            } else if (buttonId == R.id.download_button) {

                downloadButtonPressed();
            } else if (buttonId == R.id.select_books_childmode_button) {

                selectBooksChildmodeButtonPressed();
            } else if (buttonId == R.id.add_to_bookshelf_button) {

                addToBookShelfButtonPressed();
            } else if (buttonId == R.id.remove_from_bookshelf_button) {

                // User-defined, favorite and server history shelves all go through the server
                // removal; local history first removes on the device.
                if (selectedBookShelfIsUserDefined() == true) {
                    // remove from UserDefined bookshelf
                    removeBooksFromBookShelf();
                } else
               if (selectedBookShelfIsFavoriteShelf() == true) {
                   // remove from favorite book shelf (server side)
                   removeBooksFromBookShelf();
               } else if (selectedBookShelfIsHistoryShelf() == true) {
                   // remove from history shelf (server side)
                   removeBooksFromBookShelf();
               } else if (selectedBookShelfIsLocalHistoryShelf() == true) {

                   // remove from local history shelf (on device side)
                   removeBooksFromLocalHistoryShelf();

                   // also remove books from history shelf on server,
                   // unless this is a guest account
                   if (ILTApplication.accountIsGuestAccount() == false) {
                       // Guests keep history only on the device, so their removal never contacts
                       // the server.
                       removeBooksFromBookShelf();
                   }
               }

            } else if (buttonId == R.id.result_shareshelf_button) {

                shareShelfButtonPressed();
            } else if (buttonId == R.id.select_books_sharebooks_button) {

                shareBooksButtonPressed();
            } else {
                debug_log("onClick:unhandled button " + Integer.toString(v.getId()));
            }
        }
    };

    // ===========================================
    private void addToBookShelfButtonPressed() {

        // Guests cannot get here normally because the add button is disabled for them when
        // select-mode buttons are enabled.
        List<Book> list = getCopyOfSelectedBookList();
        if (list == null) return;

        // Opens the add-to-shelf screen with the copied list, then select mode is left at once.
        ILTApplication.openAddToShelfFragment(getActivity(), ILTApplication.selectedUserProfile, list);
        disableSelectBooksMode();
    }

    // ===========================================
    private void childmodeButtonPressed() {

        // Empty when no service is selected, so any non-empty preferred language then counts as
        // different.
        String defaultAudioLanguage = "";

        if (ILTApplication.selectedService != null) {
            defaultAudioLanguage = ILTApplication.selectedService.defaultAudioLanguage;
        }
        List<String> preferredLanguageList = null;

        if (preferredLanguage != null) {
            if (preferredLanguage.length() > 0) {
                // A preferred language equal to the service default, ignoring case, is not passed
                // on, leaving the child-mode screen on its default.
                if (preferredLanguage.equalsIgnoreCase(defaultAudioLanguage) == false) {
                    // preferredLanguage specified, but is not the same as default audio language
                    preferredLanguageList = new ArrayList<String>();
                    preferredLanguageList.add(preferredLanguage);
                }
            }
        }

        // Passes the whole shown bookList, not a selection, since this is the main-bar button.
        ILTApplication.openChildModeSettingsWithBookList(getActivity(), bookList, preferredLanguageList);
    }

    // ===========================================
    private void shareShelfButtonPressed() {

        // Guards the case where the button is visible but the shelf no longer qualifies.
        if (bookShelf == null) return;

        if (bookShelf.type.equalsIgnoreCase("userdefined") == false) {
            return;
        }

        // Shares the whole shelf by its collection id; the book-list share path sets bookList
        // instead.
        ShareViewFragment shareViewFragment = new ShareViewFragment();

        // =========================
        // share a shelf
        // =========================
        shareViewFragment.shelfId = bookShelf.collectionId;

        // Showing the dialog needs the activity's fragment manager, so nothing happens once the
        // fragment is detached.
        if (getActivity() != null) {
            shareViewFragment.show(
                    getActivity().getSupportFragmentManager().beginTransaction(), ShareViewFragment.TAG);
        }
    }

    private void shareBooksButtonPressed() {

        List<Book> list = getCopyOfSelectedBookList();
        if (list == null) return;

        // Shares only the copied selection; select mode is not left here, unlike the other
        // select-bar actions.
        ShareViewFragment shareViewFragment = new ShareViewFragment();

        // =========================
        // share a bookList
        // =========================
        shareViewFragment.bookList = list;

        if (getActivity() != null) {
            shareViewFragment.show(
                    getActivity().getSupportFragmentManager().beginTransaction(), ShareViewFragment.TAG);
        }
    }

    // ===========================================
    private void selectBooksChildmodeButtonPressed() {


        // Needs at least one selected book in select mode, otherwise the copy is null and nothing
        // opens.
        List<Book> list = getCopyOfSelectedBookList();
        if (list == null) return;

        List<String> preferredLanguageList = null;
        if (preferredLanguage != null) {
            if (preferredLanguage.length() > 0) {

                // set the preferredLanguageList only when preferred language is specified
                preferredLanguageList = new ArrayList<String>();
                // Any non-empty preferred language is passed here, without the comparison to the
                // default audio language done by the main-bar button.
                preferredLanguageList.add(preferredLanguage);
            }
        }

        ILTApplication.openChildModeSettingsWithBookList(getActivity(), list, preferredLanguageList);
        // Leaving select mode clears the selection, which is why the copied list is used above.
        disableSelectBooksMode();
    }


    // ===========================================
    private void downloadButtonPressed() {

        // Downloads only the selected books; the callback below can fire once per finished book.
        List<Book> list = getCopyOfSelectedBookList();
        if (list == null) return;

        // The callback refers to the fragment through BookResultFragment.this, so it updates
        // whichever grid cells are currently attached when a download ends.
        Epub3DownloadManager.getInstance(getActivity()).downloadBookEpubForBookList(list, new Epub3DownloadManager.Callback() {
            @Override
            public void downloadComplete(Epub3DownloadManager epub3DownloadManager, String bookUid) {

                // Incomplete callbacks are ignored; a null uid never reaches the update method,
                // which would otherwise refresh every visible cell.
                if (epub3DownloadManager == null) return;
                if (bookUid == null) return;
                BookResultFragment.this.updateDownloadIconStatusForItemsWithBookUid(bookUid);

            }
        });

        // Select mode ends immediately; downloads continue and report through the callback.
        disableSelectBooksMode();
    }

    // ===========================================
    // select books mode
    // ===========================================
    private void enableSelectBooksMode() {

        // Swaps action bars and shows the plain "choose books:" title before any book is picked.
        showSelectBooksActionBar();
        setSelectBooksTitleLabel(getString(R.string.label_choose_books) + ":");

        // Starting with an empty selection means all select-bar actions begin disabled until a
        // book is tapped.
        clearSelectedBooks();
        setSelectBooksActionBarButtonsEnabled(false);

        // The flag is set before notifyDataSetChanged so the adapter copies the new mode and
        // rebinds cells in selection style.
        selectBooksMode = true;
        notifyDataSetChanged();
    }

    // ===========================================
    private void disableSelectBooksMode() {

        // Clearing before the rebind makes every cell draw as unselected when the adapter
        // refreshes.
        clearSelectedBooks();

        selectBooksMode = false;
        notifyDataSetChanged();

        // Main bar comes back last, after the grid already left selection style.
        showMainActionBar();
    }

    // ===========================================
    private void setSelectBooksTitleLabel(String titleLabel) {

        // Guards keep this callable while the view is missing or being torn down.
        if (titleLabel == null) return;
        if (selectBooksActionBar == null) return;

        TextView titleTextView = (TextView) selectBooksActionBar.findViewById(R.id.select_books_textview);
        if (titleTextView == null) return;

        titleTextView.setText(titleLabel);
    }

    // ===========================================
    private void showMainActionBar() {

        // Exactly one of the two action bars is visible at a time; the other is removed from
        // layout.
        if (resultActionBar != null) {
            resultActionBar.setVisibility(View.VISIBLE);
        }
        if (selectBooksActionBar != null) {
            selectBooksActionBar.setVisibility(View.GONE);
        }
    }

    // ===========================================
    private void showSelectBooksActionBar() {

        // Mirror of showMainActionBar for select mode.
        if (selectBooksActionBar != null) {
            selectBooksActionBar.setVisibility(View.VISIBLE);
        }
        if (resultActionBar != null) {
            resultActionBar.setVisibility(View.GONE);
        }
    }

    // ==========================================================
    private void setSubviewsInViewEnabled(View view, int[] idList, boolean enabled) {

        // Applies the same enabled state to every listed id found under the view, skipping ids
        // that are absent.
        if (view == null) return;
        if (idList == null) return;

        View v;
        for (int id: idList) {

            v = view.findViewById(id);
            if (v == null) continue;
            if (enabled) {
                // enable .. dont dim out
                v.setEnabled(true);
                v.setAlpha(1.0f);
            } else {
                // disable .. dim out
                v.setEnabled(false);
                // Disabled controls stay visible but dimmed to 70% opacity; enabled ones are
                // restored to full opacity.
                v.setAlpha(0.7f);
            }
        }
    }

    // ===========================================
    // setSelectBooksActionBarButtonsEnabled
    // ===========================================
    private void setSelectBooksActionBarButtonsEnabled(boolean enabled) {

        int[] idList;

        if (selectBooksActionBar == null) return;


        // =============================================
        // modify buttons/icons in select books action bar
        // =============================================
        idList = new int[] {
                R.id.add_to_bookshelf_button,
                R.id.add_to_bookshelf_icon,
                R.id.download_button,
                R.id.download_icon,
                R.id.select_books_sharebooks_button,
                R.id.select_books_sharebooks_icon,

                R.id.select_books_childmode_button,
                R.id.select_books_childmode_icon
        };
        // All select-bar actions follow the selection: enabled when at least one book is picked.
        setSubviewsInViewEnabled(selectBooksActionBar, idList, enabled);

        // Remove controls are only touched for shelf types that keep them; for others they were
        // already hidden and disabled in onViewCreated.
        if (selectedBookShelfIsFavoriteHistoryOrUserDefined()) {

            idList = new int[]{R.id.remove_from_bookshelf_button, R.id.remove_from_bookshelf_icon};
            setSubviewsInViewEnabled(selectBooksActionBar, idList, enabled);
        }
        // =============================================
        // disable add to bookshelf for guest accounts
        // =============================================
        if (ILTApplication.accountIsGuestAccount()) {
            // Applied after the general enable so guests never get an active add-to-shelf control,
            // whatever the selection.
            idList = new int[]{R.id.add_to_bookshelf_button, R.id.add_to_bookshelf_icon};
            setSubviewsInViewEnabled(selectBooksActionBar, idList, false);
        }
    }

    // ===========================================
    // setSelectBooksActionBarDownloadButtonEnabled
    // ===========================================
    private void setSelectBooksActionBarDownloadButtonEnabled(boolean enabled) {

        int[] idList;

        if (selectBooksActionBar == null) return;

        // =============================================
        // modify buttons/icons in select books action bar
        // =============================================
        idList = new int[] {
                R.id.download_button,
                R.id.download_icon
        };
        // Called after the general toggle, so it overrides the download state set there.
        setSubviewsInViewEnabled(selectBooksActionBar, idList, enabled);
    }

    // ===========================================
    // adapter access methods
    // ===========================================
    public void notifyDataSetChanged() {

        // No-op until updateBookResultAdapter has created an adapter.
        if (bookResultAdapter == null) return;
        // The adapter has its own copy of the mode, which must be refreshed before rebinding.
        bookResultAdapter.selectBooksMode = selectBooksMode;
        bookResultAdapter.notifyDataSetChanged();
    }

    public void clearSelectedBooks() {

        // Only empties the list; callers redraw the grid themselves.
        selectedBookList.clear();
    }

    public void selectBook(Book book) {
        // Null books are ignored, and a book already in the list is not added twice.
        if (book == null) return;
        // add book if it does't already exist
        if (selectedBookList.contains(book) == false) {
            selectedBookList.add(book);
        }
    }
    public void unselectBook(Book book) {

        if (book == null) return;
        // Removes the first entry equal to the book, if any.
        selectedBookList.remove(book);
    }

    public boolean isBookSelected(Book book) {

        if (book == null) return false;
        // Used by the adapter while binding to decide each cell's selected state.
        return selectedBookList.contains(book);
    }

    public boolean selectedBooksAreDownloaded() {

        // Asks the download manager about the current selection; its result disables the download
        // button when true.
        return Epub3DownloadManager.getInstance(getActivity()).bookListAreDownloaded(selectedBookList);
    }

    // ===========================================
    private void connectButtonsToListenerForView(View view) {

        if (view == null) return;

        // getTouchables collects the touchable descendants of the bar, so buttons nested in
        // sub-layouts are wired too.
        ArrayList<View> touchables = view.getTouchables();
        for (View touchable: touchables) {

            if (touchable instanceof Button) {
                Button button = (Button) touchable;
                button.setOnClickListener(onClickListener);

            } else if (touchable instanceof ImageButton) {
                // ImageButton is not a Button subclass, so it needs its own branch; plain
                // ImageView icons are not wired.
                ImageButton button = (ImageButton) touchable;
                button.setOnClickListener(onClickListener);
            }
        }
    }

    // ===========================================
    private void connectButtonsToListener() {

        // Each bar is wired only if it was found in the layout.
        if (resultActionBar != null) {
            connectButtonsToListenerForView(resultActionBar);
        }
        if (selectBooksActionBar != null) {
            connectButtonsToListenerForView(selectBooksActionBar);
        }
    }

    public void updateResults() {

        // Rebuilds the adapter from the current bookList, then refreshes icon and title from the
        // fields.
        updateBookResultAdapter();
        updateResultIcon(resultIconId);
        updateResultLabelText(resultTitleString);
    }

    // =======================================
    // update result label text
    // =======================================
    public void updateResultLabelText(String resultTitleString) {

        // A null title falls back to the generic search-results label.
        if (resultTitleString == null) {
            // fall back to the default result title
            resultTitleString = getString(R.string.label_search_results);
        }

        TextView resultTextView = mainView.findViewById(R.id.result_textview);
        if (resultTextView == null) {
            return;
        }

        resultTextView.setText(resultTitleString);
    }

    // =======================================
    // updateResultIcon
    // =======================================
    public void updateResultIcon(int resultIconId) {

        // Zero means no icon was supplied, so the layout's own icon is left in place.
        if (resultIconId == 0) {
            return;
        }

        ImageView imageView = mainView.findViewById(R.id.result_icon);
        if (imageView == null) {
            return;
        }

        imageView.setImageResource(resultIconId);
    }

    // =======================================
    // updateBookShelfResult
    // will look for a new bookshelf with bookshelf.collectionId
    // =======================================
    private void updateBookShelfResult() {

        // Skips the request when the fragment has no context, as on a detached fragment.
        if (getContext() == null) {
            return;
        }
        if (bookShelf == null) {
            return;
        }

        // Needs a real selected profile; a missing profile or id 0 skips the refresh.
        if (ILTApplication.selectedUserProfile == null) return;
        int profileId = ILTApplication.selectedUserProfile.profileId;
        if (profileId == 0) return;

        ILTAPI iltApi = ILTAPI.getInstance();
        // Fetches all shelves of the profile and picks the one with the same collection id as the
        // shown shelf.
        iltApi.getBookshelvesForProfileWithCallback(profileId, new ILTAPI.Callback() {

            @Override
            public void listBookCollectionValue(List<BookCollection> value) {

                // The answer arrives later, and the fragment may be detached by then, so its UI is
                // left alone.
                if (BookResultFragment.this.getContext() == null) {
                    return;
                }
                BookCollection newBookShelf;
                // The returned list is read without a null check.
                int numberOfBookShelves = value.size();

                for (int index = 0; index < numberOfBookShelves; index++) {
                    newBookShelf = value.get(index);
                    // Matching by id alone; if nothing matches, the old shelf and book list are
                    // kept but the title is still rebuilt from them.
                    if (bookShelf.collectionId == newBookShelf.collectionId) {

                        // found matching bookshelf !
                        // => update existing bookshelf reference
                        // => get new list of books
                        bookShelf = newBookShelf;
                        // The grid switches to the new shelf's own list, so later removals act on
                        // it.
                        bookList = bookShelf.books;
                        break;
                    }
                }

                // update result title string to reflect the new results
                resultTitleString = bookShelf.getBookCollectionName() + " ("+ Integer.toString(bookShelf.books.size()) + ")";
                // Title becomes "name (count)", for example a shelf with 7 books shows its name
                // followed by " (7)", and then the grid, icon and title are refreshed.
                updateResults();
            }
        });
    }

    // =======================================
    // updateLanguageShelfResult
    // =======================================
    private void updateLanguageShelfResult() {

        // Skips the rebuild when the fragment has no context.
        if (getContext() == null) {
            return;
        }
        if (bookShelf == null) {
            return;
        }

        ILTAPI iltApi = ILTAPI.getInstance();

        // Uses the catalogue already held by ILTAPI; with no catalogue or an empty one the shelf
        // is left unchanged.
        List<BookMetaData> availableBooksList = iltApi.availableBooksList;
        if (availableBooksList == null) {
            return;
        }
        int numberOfBooks = availableBooksList.size();
        if (numberOfBooks == 0) {
            return;
        }
        // A language shelf without a main language cannot be filtered, so nothing changes.
        String mainLanguage = bookShelf.mainLanguage;
        if (mainLanguage == null) {
            return;
        }
        if (mainLanguage.length() == 0) {
            return;
        }

        BookMetaData book;
        ArrayList<Book> tempBookList = new ArrayList<>();

        String key;
        for (int index = 0; index < numberOfBooks; index++) {

            book = availableBooksList.get(index);
            // A book is kept when its language list contains the shelf's main language; books with
            // no language list are skipped.
            if ((book.languages != null) && book.languages.contains(mainLanguage)) {
                tempBookList.add(book);
            }
        }

        // ===============================================
        // update occurances reflecting the newly added books
        // ===============================================
        bookShelf.books = tempBookList;
        // Both the shelf and this fragment now share the same filtered list.
        bookList = tempBookList;

        key = mainLanguage;
        // The code is mapped to its long name; an unknown code gives an empty name, so the title
        // is just " (count)".
        String title = ILTAPI.languagesCodeToLongMap.get(key);
        if (title == null) {
            title = "";
        }

        // For example a code whose long name maps to a lower-case word, with 12 matching books,
        // gives that word capitalised followed by " (12)".
        String className = ILTApplication.capitalizeFirstLetterOnlyOfString(title) + " (" + Integer.toString(bookShelf.books.size()) + ")";
        resultTitleString = className;
        // The shelf object itself is renamed as well as the shown title.
        bookShelf.setBookCollectionName(className);
        // Redraws grid, icon and title from the rebuilt list.
        updateResults();
    }

    // =======================================
    // updateBookOrLanguageShelfResult
    // =======================================
    public void updateBookOrLanguageShelfResult() {

        // With no shelf there is nothing to refresh.
        if (bookShelf == null) return;
        // collection ids from 999001 and up are language shelves
        if (bookShelf.collectionId >= 999001) {

            // Language shelves are rebuilt locally from the catalogue; other shelves are fetched
            // again from the server.
            updateLanguageShelfResult();
        } else {
            // book shelf and not language bookshelf
            updateBookShelfResult();
        }
    }

    // =======================================
    // updateBookResultAdapter
    // =======================================
    public void updateBookResultAdapter() {

        // Keeps the previous adapter when there is no list to show.
        if (bookList == null) {
            return;
        }

        // A fresh adapter is built on each refresh, so scroll position and state held by the old
        // one are dropped.
        bookResultAdapter = new BookResultAdapter(getActivity(), bookResultRecyclerView, bookList, preferredLanguage);
        // Back reference used by the adapter to ask about and change the selection.
        bookResultAdapter.bookResultFragment = this;
        bookResultAdapter.setOnClickListener(new BookResultAdapter.OnClickListener() {
            @Override
            public void onClick(Book book) {

                // Logs the tapped book's id under this class's tag.
                BookResultFragment.this.debug_log("BookResultFragment:onClick: " + book.bookId);

                // ====================================
                if (selectBooksMode == true) {
                    // In select mode the adapter has already toggled this book before calling
                    // here, so the count below includes the tap.
                    if (selectedBookList == null) return;

                    int selectedBooks = selectedBookList.size();
                    // Zero selected uses the "no books selected" text; one and several replace it
                    // below.
                    String selectionTitleString = getString(R.string.label_choose_books) + ": - " + getString(R.string.selected_books_no_books_selected_lc);

                    if (selectedBooks == 1) {
                        selectionTitleString = getString(R.string.label_choose_books) + ": - " + getString(R.string.selected_books_one_book_selected_lc);
                    } else if (selectedBooks > 1) {
                        selectionTitleString = String.format(
                                Locale.getDefault(), "%s: - %d %s",
                                getString(R.string.label_choose_books),
                                selectedBooks,
                                getString(R.string.selected_books_multiple_book_selected_lc)
                        );
                    }

                    changeShareBooksButtonTextBasedOnSelectedBooks(selectedBooks);
                    // One selected book enables the select-bar actions; zero disables them again.
                    setSelectBooksActionBarButtonsEnabled(selectedBooks > 0);
                    // Download stays enabled only while the selection is not already fully
                    // downloaded.
                    setSelectBooksActionBarDownloadButtonEnabled(selectedBooksAreDownloaded() == false);
                    setSelectBooksTitleLabel(selectionTitleString);

                    return;
                }
                // ====================================

                if (ILTApplication.shouldPreventDoubleClick()) return;

                // get the detailed information about the book
                // from ILTAPI !!!
                ILTAPI iltapi = ILTAPI.getInstance();
                // Details come from ILTAPI's catalogue; a book missing there opens nothing.
                BookMetaData bookMetaData = iltapi.getBookWithId(book.bookId);
                if (bookMetaData == null) {
                    return;
                }

                // Non-empty preferred language is passed to the details screen as a one-item list,
                // otherwise null.
                ArrayList<String> preferredLanguageList = null;
                if (preferredLanguage != null) {
                    if (preferredLanguage.length() > 0) {
                        preferredLanguageList = new ArrayList<String>();
                        preferredLanguageList.add(preferredLanguage);
                    }
                }

                // ==============================
                // make a new instance of the book detail fragment
                // open modal dialog fragment
                // ==============================
                BookInfoFragment bookDetailFragment = BookInfoFragment.newInstance(
                        bookMetaData,
                        preferredLanguageList);
                // Opens the details as a dialog fragment on the activity's fragment manager.
                bookDetailFragment.show(
                        getActivity().getSupportFragmentManager().beginTransaction(),
                        BookInfoFragment.TAG
                );
            }
        });

        // Replaces whatever adapter the grid had before.
        bookResultRecyclerView.setAdapter(bookResultAdapter);
    }

    // ===========================================
    // updateDownloadIconStatusForItemsWithBookUid
    // ===========================================
    public void updateDownloadIconStatusForItemsWithBookUid(String bookUid) {

        // Only attached child views are visited, so off-screen rows are refreshed when they are
        // bound again.
        int numberOfChildViews = bookResultRecyclerView.getChildCount();
        for (int index = 0; index < numberOfChildViews; index++) {

            View childView = bookResultRecyclerView.getChildAt(index);
            // Cells come from this adapter's own onCreateViewHolder, which is what makes this cast
            // hold.
            BookResultItemViewHolder viewHolder = (BookResultItemViewHolder) bookResultRecyclerView.getChildViewHolder(childView);

            // A null uid refreshes every visible cell; otherwise only cells bound to that uid.
            if (bookUid != null) {
                if (bookUid.equals(viewHolder.bookUid) == false) {
                    // ignore items with other UIDs !
                    continue;
                }
            }

            // ok, either if bookUid is null (update all items)
            // or if the bookUid from the view_holder
            // matches the bookUid to update ... update !
            viewHolder.updateDownloadIconStatus();
        }
    }

    //=========================================
    protected String getLanguageStringExtension(List<String> languageStringList) {

        // Null input gives an empty string rather than throwing.
        StringBuilder languageStringBuilder = new StringBuilder("");
        if (languageStringList == null) {
            return languageStringBuilder.toString();
        }

        // Sorted in place, so the caller's list order changes and the output order is stable.
        Collections.sort(languageStringList);
        int numberOfLanguages = languageStringList.size();
        if (numberOfLanguages == 0) {

            // no languages => empty string
        }
        else  {
            if (numberOfLanguages == 1) {
                // only 1 language to show

                String languageString = ILTAPI.languagesCodeToLongMap.get(languageStringList.get(0));
                // A single code with no long name gives an empty string instead of a dangling
                // "in".
                if (languageString != null) {
                            languageStringBuilder.append(getString(R.string.search_results_in_lc));
                            languageStringBuilder.append(" ");
                            languageStringBuilder.append(languageString);
                }
            }
            else {
                // Two or three languages are named one by one; four or more use the counted phrase
                // below.
                if ((numberOfLanguages == 2) || (numberOfLanguages == 3)) {
                    // only show the language string for 2 and 3 languages, not more

                    languageStringBuilder.append(getString(R.string.search_results_in_lc));
                    languageStringBuilder.append(" ");

                    for (int index = 0; index < numberOfLanguages; index++) {

                        String languageString = ILTAPI.languagesCodeToLongMap.get(languageStringList.get(index));
                        if (languageString == null) {
                            continue;
                        }

                        languageStringBuilder.append(languageString);

                        // Separators depend on position: with 3 languages index 0 gets ", ", index
                        // 1 gets " and ", index 2 nothing; with 2, index 0 gets " and ".
                        if (index < (numberOfLanguages - 2)) {
                            languageStringBuilder.append(", ");
                        } else if (index < (numberOfLanguages - 1)) {
                            languageStringBuilder.append(" ");
                            languageStringBuilder.append(getString(R.string.search_results_and_lc));
                            languageStringBuilder.append(" ");
                        } else {
                            // index == numberOfLanguages - 1,
                            // which means the last language in the string
                            // => no need to append anything
                        }
                    }
                } else {

                    // The "%d" placeholder is replaced by plain text substitution, for example 5
                    // languages puts "5" into that phrase.
                    languageStringBuilder.append(getString(R.string.search_results_in_your_selected_languages_lc).replace("%d", Integer.toString(numberOfLanguages)));
                }
            }
        }

        return languageStringBuilder.toString();
    }

    // ========================================
    // nested: BookResultAdapter
    // ========================================

    public static class BookResultAdapter extends RecyclerView.Adapter<BookResultItemViewHolder> {

        // ========================================
        // instance variables
        // ========================================
        Context context;
        /**
         * Set by the fragment right after construction; null means selection is not consulted
         * while binding.
         */
        BookResultFragment bookResultFragment;

        RecyclerView recyclerView;
        List<Book> bookList;
        String preferredLanguage;
        /**
         * Written only by the fragment's notifyDataSetChanged; bindings and tap handling read it.
         */
        boolean selectBooksMode = false;

        /**
         * Receives every tapped book, in both normal and select mode.
         */
        private OnClickListener bookItemOnClickListener;

        // ========================================
        // constructor
        // ========================================
        public BookResultAdapter(
                Context context,
                RecyclerView recyclerView,
                List<Book> bookList,
                String preferredLanguage) {

            // The list is kept by reference, so changes to the fragment's bookList show up after a
            // rebind.
            this.context = context;
            this.recyclerView = recyclerView;
            this.bookList = bookList;
            this.preferredLanguage = preferredLanguage;
        }

        // ========================================
        // getItemCount
        // ========================================
        @Override
        public int getItemCount() {

            // A null list shows an empty grid.
            if (bookList == null) return 0;
            return bookList.size();
        }


        // =======================================
        // onBindViewHolder
        // =======================================
        @Override
        public void onBindViewHolder(final BookResultItemViewHolder bookItemViewHolder, int position) {

            // A null entry leaves the recycled cell as it was.
            Book book = bookList.get(position);
            if (book == null) return;

            // Cell size follows the book's cover size so covers keep their proportions.
            bookItemViewHolder.resizeItemBasedOnCoverSize(context, book.coverSize);

            // The uid is stored on the holder so download updates can find this cell later.
            bookItemViewHolder.bookUid = book.uid;

            ILTAPI iltapi = ILTAPI.getInstance();
            // Icons depend on catalogue metadata; without metadata both icon calls are skipped.
            BookMetaData bookMetaData = iltapi.getBookWithId(book.bookId);
            if (bookMetaData != null) {
                // A book with no languages gets the no-audio badge.
                if ((bookMetaData.languages == null) || (bookMetaData.languages.size() == 0)) {
                    bookItemViewHolder.showNoAudioIcon();
                } else {
                    bookItemViewHolder.hideNoAudioIcon();
                }

                // The exercises badge needs both extra content on the book and the application
                // setting.
                if (bookMetaData.hasAdditionalContent && ILTApplication.shouldShowAdditionalContent()) {
                    bookItemViewHolder.showExercisesIcon();
                } else {
                    bookItemViewHolder.hideExercisesIcon();
                }
            }

            // Select mode shows each cell's selection state from the fragment's list; otherwise
            // selection styling is cleared.
            if (selectBooksMode == true) {
                boolean selected = false;
                if (bookResultFragment != null) {
                    selected = bookResultFragment.isBookSelected(book);
                }
                // Books absent from the selection, or with no fragment attached, draw as
                // unselected.
                bookItemViewHolder.setItemSelected(selected);
            } else {
                // Recycled cells may have been drawn in select mode, so the styling is reset here.
                bookItemViewHolder.clearSelectionMode();
            }

            // load the cover, showing the default cover until it is loaded
            Picasso.get().load(book.coverUrl)
            .placeholder(R.drawable.bookcover_default)
            .into(bookItemViewHolder.bookCover, new Callback() {
                @Override
                public void onSuccess() {
                    // Once a real cover loads it gets the book background and its download badge
                    // is refreshed; on failure the default cover stays.
                    bookItemViewHolder.bookCover.setBackground(context.getDrawable(R.drawable.book_background));
                    bookItemViewHolder.updateDownloadIconStatus();
                }

                @Override
                public void onError(Exception e) {
                    // do nothing, show placeholder
                }
            });
        }

        // ========================================
        // onCreateViewHolder
        // ========================================
        @Override
        public BookResultItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // Uses the context given to the adapter for inflation; the parent is passed only for
            // layout parameters.
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = layoutInflater.inflate(R.layout.bookresultitem, parent, false);
            // One shared listener serves all cells; it finds the book from the view's position.
            view.setOnClickListener(viewOnClickListener);

            BookResultItemViewHolder bookItemViewHolder = new BookResultItemViewHolder(view);
            return bookItemViewHolder;
        }

        // ========================================
        private final View.OnClickListener viewOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Without a listener, grid or list a tap does nothing at all.
                if (bookItemOnClickListener == null) return;
                if (recyclerView == null) return;
                if (bookList == null) return;

                // Layout position can be NO_POSITION while the item is being changed, in which
                // case the tap is dropped.
                int position = recyclerView.getChildLayoutPosition(view);
                if (position == RecyclerView.NO_POSITION) return;
                Book book = bookList.get(position);
                // The preferred language is written onto the Book object itself, so later users of
                // that book see it.
                if (preferredLanguage != null) {
                    book.preferredLanguage = preferredLanguage;
                }

                // Select mode toggles the selection; normal mode plays a bounce animation; both
                // then notify the listener.
                if (selectBooksMode == true) {

                    // Reads the holder's selected flag as it was drawn before this tap.
                    BookShelfItemViewHolder viewHolder = (BookShelfItemViewHolder) recyclerView.getChildViewHolder(view);
                    boolean selected = false;
                    if (viewHolder != null) {
                        selected = viewHolder.selected;

                        if (bookResultFragment != null) {
                            // A selected cell is unselected and vice versa, so each tap flips the
                            // state.
                            if (selected == true) {
                                // was selected prior to this click, must be deselected now
                                bookResultFragment.unselectBook(book);
                            } else {
                                // was not selected prior to this click, must be selected now
                                bookResultFragment.selectBook(book);
                            }

                            // Rebinds every cell so the toggled selection is drawn.
                            bookResultFragment.notifyDataSetChanged();
                        }
                    }
                } else {

                    // when not in selection mode, do some fancy bouncing instead !
                    ILTAnimations.scaleBounceAnimateView(view);
                }

                // notify the listener about the clicked book
                bookItemOnClickListener.onClick(book);
            }
        };

        // ========================================
        // setOnClickListener
        // ========================================
        public void setOnClickListener(OnClickListener onClickListener) {
            // One listener at a time; a new call replaces the old one.
            this.bookItemOnClickListener = onClickListener;
        }

        /**
         * Abstract class rather than interface, with a single callback for the tapped book.
         */
        public abstract static class OnClickListener {
            public abstract void onClick(Book book);
        }

    } // BookResultAdapter

    // =======================================
    // setUserInteractionEnabled
    // =======================================
    private void setUserInteractionEnabled(boolean setEnabled) {

        // FLAG_NOT_TOUCHABLE blocks touches on the whole activity window, not only this fragment,
        // so every disable must be followed by an enable.
        if (setEnabled == true) {
            // set back to enabled
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        } else {
            // disable the user interaction
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    // =======================================
    // enableUserInteractionRunnable
    // =======================================
    private Runnable enableUserInteractionRunnable = new Runnable() {

        @Override
        public void run() {

            // when called, exit from select books mode,
            // rebuild the adapter from the current book list
            // and enable user interaction again
            disableSelectBooksMode();
            // Select mode is left before the adapter is rebuilt, so the new grid starts in normal
            // mode with no selection.
            updateBookResultAdapter();
            setUserInteractionEnabled(true);
        }
    };

    // =======================================
    // lifecycle
    // =======================================
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    protected void debug_log(String message) {

        // The runtime class name is the log tag, so a subclass logs under its own name.
        String className = getClass().getSimpleName();
        Log.d(className, message);
    }
}
