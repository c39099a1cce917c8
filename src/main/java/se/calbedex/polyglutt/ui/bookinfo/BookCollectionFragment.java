/*
 * Displays a list of books as a full-screen grid dialog and lets the user act on a chosen subset
 * of them. Arguments from newInstance are read in onCreate, the grid and action bars are wired in
 * onViewCreated, and updateResults rebuilds the BookResultAdapter whenever bookList changes. The
 * adapter calls back into the fragment to read and toggle selectedBookList, and forwards each tap
 * to the fragment. The fragment then either updates the select-mode action bar or opens
 * BookInfoFragment. Removals block touches on the activity window and re-enable them through a
 * delayed runnable, which also leaves select mode and rebuilds the grid.
 */
package se.calbedex.polyglutt.ui.bookinfo;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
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
import se.calbedex.polyglutt.ui.bookshelf.BookResultItemViewHolder;
import se.calbedex.polyglutt.ui.bookshelf.BookShelfActivity;
import se.calbedex.polyglutt.ui.bookshelf.BookShelfItemViewHolder;
import se.calbedex.polyglutt.ui.bookshelf.ShareViewFragment;
import se.calbedex.polyglutt.utils.ILTAnimations;

//
// Full screen dialog showing a collection of books as a grid, with actions for selected books
public class BookCollectionFragment extends DialogFragment {

    public static String TAG = "BookCollectionFragment";

    public static final String ARG_BOOK_LIST = "BOOK_LIST";
    public static final String ARG_BOOK_SHELF = "BOOK_SHELF";
    public static final String ARG_RESULT_ICON_ID = "RESULT_ICON_ID";
    public static final String ARG_RESULT_TITLE = "RESULT_TITLE";
    public static final String ARG_PREFERRED_LANGUAGE = "PREFERRED_LANGUAGE";

    protected RecyclerView bookResultRecyclerView;
    /**
     * Recreated on every updateBookResultAdapter call, so an older instance holds a stale view of
     * bookList and of the selection mode.
     */
    protected BookResultAdapter bookResultAdapter;

    /**
     * Backing list for the grid. A shelf refresh may replace it wholesale, and removals shrink it
     * in place; updateBookResultAdapter does nothing while it is null.
     */
    public List<Book> bookList;
    /**
     * Shelf whose books are shown, or null for plain results. Its type and history flags decide
     * which remove and share actions are offered.
     */
    public BookCollection bookShelf;
    /**
     * Drawable resource for the header icon; 0 leaves the layout's icon unchanged.
     */
    public int resultIconId;
    /**
     * Header text. Null falls back to the generic search-results label, and shelf refreshes
     * overwrite it with the shelf name plus a book count.
     */
    public String resultTitleString;
    /**
     * Language code passed on to the adapter, BookInfoFragment and the child-mode screens; null or
     * empty means no preference.
     */
    public String preferredLanguage;
    /**
     * Source of truth for select mode; notifyDataSetChanged copies it into the adapter before
     * redrawing.
     */
    public boolean selectBooksMode = false;
    /**
     * Books picked in select mode, kept free of duplicates by selectBook and emptied on every
     * entry to and exit from select mode.
     */
    public List<Book> selectedBookList = new ArrayList<Book>();

    protected View mainView;

    private ConstraintLayout resultActionBar;
    private ConstraintLayout selectBooksActionBar;
    /**
     * Read once in onViewCreated and used to hide the child-mode buttons for school subscriptions.
     */
    private boolean isSchoolSubscription;

    /**
     * Packs the arguments into a Bundle rather than setting fields directly, so the framework can
     * rebuild the fragment with the same data. The list goes in as a Serializable, so each Book in
     * it must be serializable at runtime.
     */
    public static BookCollectionFragment newInstance(ArrayList<Book> bookList, BookCollection bookShelf, int resultIconId, String resultTitleString, String preferredLanguage) {
        BookCollectionFragment fragment = new BookCollectionFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_BOOK_LIST, bookList);
        args.putSerializable(ARG_BOOK_SHELF, bookShelf);
        args.putInt(ARG_RESULT_ICON_ID, resultIconId);
        args.putString(ARG_RESULT_TITLE, resultTitleString);
        args.putString(ARG_PREFERRED_LANGUAGE, preferredLanguage);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the dialog is created for the full-screen style to take effect.
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle);
        // Without arguments every field keeps its default, so bookList stays null and the grid
        // stays empty.
        if (getArguments() != null) {
            bookList = (List<Book>) getArguments().getSerializable(ARG_BOOK_LIST);
            bookShelf = (BookCollection) getArguments().getSerializable(ARG_BOOK_SHELF);
            resultIconId = getArguments().getInt(ARG_RESULT_ICON_ID);
            resultTitleString = getArguments().getString(ARG_RESULT_TITLE);
            preferredLanguage = getArguments().getString(ARG_PREFERRED_LANGUAGE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_book_collection, container, false);
        return view;
    }

    /**
     * Converts the screen width from pixels to dp, subtracts the side margin, divides by the item
     * width and truncates. For example, 1080 px at density 2.625 is about 411 dp, and (411 - 8) /
     * 142 is about 2.84, giving 2 columns. Returns 1 when the fragment is not attached to an
     * activity.
     */
    protected int calculateNumberOfSpans() {
        if (getActivity() == null)
            return 1;
        float gridItemWidth = 142.0f;
        float margin = 8; // margin left and right in dp
        DisplayMetrics dm = getActivity().getResources().getDisplayMetrics();
        float screenWidth = dm.widthPixels;
        screenWidth /= dm.density;
        float spans = (screenWidth - margin) / gridItemWidth;
        return (int)spans;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mainView = view;
        resultActionBar = mainView.findViewById(R.id.result_actionbar);
        selectBooksActionBar = mainView.findViewById(R.id.select_books_action_bar);
        // The subscription is read without a null check, so one must already be selected before
        // this dialog opens.
        isSchoolSubscription = ILTApplication.selectedSubscription.isSchoolVariantSubscription();
        bookResultRecyclerView = mainView.findViewById(R.id.bookresult_recyclerview);
        int numberOfSpans = calculateNumberOfSpans();
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), numberOfSpans);
        bookResultRecyclerView.setLayoutManager(layoutManager);
        OverScrollDecoratorHelper.setUpOverScroll(bookResultRecyclerView, OverScrollDecoratorHelper.ORIENTATION_VERTICAL);
        // Order matters here. Listeners are wired to the buttons present now, the remove action is
        // hidden for other shelf types, and visibility rules run on the inflated view. Only then
        // is the grid filled.
        connectButtonsToListener();
        checkSelectedBookShelf();
        setVisibilityOnChildModeButtons();
        setVisibilityOnShareButtons();
        updateResults();
    }

    /**
     * Child-mode buttons appear in both the main and the select-mode action bars, and both pairs
     * are hidden for school subscriptions.
     */
    private void setVisibilityOnChildModeButtons() {
        if (isSchoolSubscription) {
            hideChildModeButtons();
        } else {
            showChildModeButtons();
        }
    }

    private void showChildModeButtons() {
        View mainView = getView();
        if (mainView == null)
            return;
        View subview;
        subview = mainView.findViewById(R.id.result_childmode_button);
        subview.setVisibility(View.VISIBLE);
        subview = mainView.findViewById(R.id.result_childmode_icon);
        subview.setVisibility(View.VISIBLE);
        subview = mainView.findViewById(R.id.select_books_childmode_button);
        subview.setVisibility(View.VISIBLE);
        subview = mainView.findViewById(R.id.select_books_childmode_icon);
        subview.setVisibility(View.VISIBLE);
    }

    private void hideChildModeButtons() {
        View mainView = getView();
        if (mainView == null)
            return;
        View subview;
        subview = mainView.findViewById(R.id.result_childmode_button);
        subview.setVisibility(View.GONE);
        subview = mainView.findViewById(R.id.result_childmode_icon);
        subview.setVisibility(View.GONE);
        subview = mainView.findViewById(R.id.select_books_childmode_button);
        subview.setVisibility(View.GONE);
        subview = mainView.findViewById(R.id.select_books_childmode_icon);
        subview.setVisibility(View.GONE);
    }

    /**
     * Starts by hiding every share control. It then shows the shelf share button and icon only for
     * a shelf of type userdefined (compared ignoring case), a service with a non-empty share URL,
     * and an employee account that is not a guest. The select-mode share button and icon are only
     * ever hidden here.
     */
    private void setVisibilityOnShareButtons() {
        hideShareButtons();
        if (this.bookShelf == null)
            return;
        if (ILTApplication.selectedService == null)
            return;
        if (ILTApplication.selectedService.shareViewUrl.length() == 0) // No share url means sharing is not available
            return;
        if (ILTApplication.accountIsGuestAccount())
            return;
        if (ILTApplication.accountIsEmployeeAccount()) {
            if (bookShelf.type.equalsIgnoreCase("userdefined"))
                showShareButtons();
        }
    }

    /**
     * Shared helper that silently skips a missing root view or subview, so ids absent from a
     * layout are tolerated.
     */
    private void setVisibilityOnSubviewWithId(int subviewId, int visibility) {
        View mainView = getView();
        if (mainView == null)
            return;
        View subview = mainView.findViewById(subviewId);
        if (subview == null)
            return;
        subview.setVisibility(visibility);
    }

    private void showShareButtons() {
        if (getView() == null)
            return;
        setVisibilityOnSubviewWithId(R.id.result_shareshelf_button, View.VISIBLE);
        setVisibilityOnSubviewWithId(R.id.result_shareshelf_icon, View.VISIBLE);
    }

    private void hideShareButtons() {
        if (getView() == null)
            return;
        setVisibilityOnSubviewWithId(R.id.result_shareshelf_button, View.GONE);
        setVisibilityOnSubviewWithId(R.id.result_shareshelf_icon, View.GONE);
        setVisibilityOnSubviewWithId(R.id.select_books_sharebooks_button, View.GONE);
        setVisibilityOnSubviewWithId(R.id.select_books_sharebooks_icon, View.GONE);
    }

    /**
     * Exactly 1 gets the singular label; 0 or more than 1 gets the plural.
     */
    private void changeShareBooksButtonTextBasedOnSelectedBooks(int numberOfBooksSelected) {
        View mainView = getView();
        if (mainView == null)
            return;
        Button subview = (Button)mainView.findViewById(R.id.select_books_sharebooks_button);
        if (subview == null)
            return;
        if (numberOfBooksSelected == 1)
            subview.setText(R.string.label_share_book);
        else
            subview.setText(R.string.label_share_books);
    }

    /**
     * Only works inside BookShelfActivity; in any other host the cancel area does nothing.
     */
    private void dismissAllDialogFragments() {
        FragmentActivity activity = getActivity();
        if (!(activity instanceof BookShelfActivity))
            return;
        BookShelfActivity bookShelfActivity = (BookShelfActivity)activity;
        bookShelfActivity.dismissAllDialogFragments();
    }

    /**
     * Removes the selected books from the on-device history and from bookList, then saves the
     * history. Touches stay blocked until the delayed runnable runs.
     */
    private void removeBooksFromLocalHistoryShelf() {
        if (!selectedBookShelfIsLocalHistoryShelf())
            return;
        if (!selectBooksMode)
            return;
        if (selectedBookList == null)
            return;
        if (selectedBookList.size() == 0)
            return;

        BookShelfHistory bookShelfHistory = BookShelfHistory.getInstance(getActivity());
        if (bookShelfHistory == null)
            return;
        setUserInteractionEnabled(false);
        for (Book book: selectedBookList) {
            bookShelfHistory.removeBookFromHistory(book);
            bookList.remove(book);
        }
        // Requires ILTApplication.selectedUserProfile to be set, since the history is saved under
        // its profileId.
        bookShelfHistory.saveBookShelfHistoryForProfileId(ILTApplication.selectedUserProfile.profileId);
        delayedEnableUserInteraction();
    }

    /**
     * Asks the server to delete the selected books from the shelf identified by
     * bookShelf.collectionId, sending profile id 0 when no profile is selected. bookList loses the
     * books only when the server reports success, but touches are re-enabled either way.
     */
    private void removeBooksFromBookShelf() {
        if (!selectBooksMode)
            return;
        if (selectedBookList == null)
            return;
        if (selectedBookList.size() == 0)
            return;

        setUserInteractionEnabled(false);
        ILTAPI ltapi = ILTAPI.getInstance();
        int profileId = 0;
        if (ILTApplication.selectedUserProfile != null)
            profileId = ILTApplication.selectedUserProfile.profileId;

        ltapi.deleteBookListFromBookshelfForProfile(selectedBookList, bookShelf.collectionId, profileId, new ILTAPI.Callback() {

            @Override
            public void booleanValue(boolean result) {
                if (result) { // Update data only if successful
                    bookList.removeAll(selectedBookList);
                }
                delayedEnableUserInteraction();
            }
        });
    }

    /**
     * Shared by both remove paths. Running it leaves select mode, rebuilds the adapter from the
     * current bookList and re-enables touches.
     */
    private Runnable enableUserInteractionRunnable = new Runnable() {
        @Override
        public void run() {
            disableSelectBooksMode();
            updateBookResultAdapter();
            setUserInteractionEnabled(true);
        }
    };
    /**
     * Removes any pending run before posting. When the local and the server removals both finish,
     * there is a single run, 1000 ms after the later call. Does nothing when the view was never
     * created.
     */
    private void delayedEnableUserInteraction() {
        if (mainView == null)
            return;
        mainView.removeCallbacks(enableUserInteractionRunnable);
        mainView.postDelayed(enableUserInteractionRunnable, 1000);
    }

    /**
     * Hides the remove action unless the shelf is a favorite, history, local history or
     * user-defined shelf.
     */
    private void checkSelectedBookShelf() {
        if (selectedBookShelfIsFavoriteHistoryOrUserDefined())
            return;
        hideRemoveFromBookShelfButtonAndIcon();
    }

    private boolean selectedBookShelfIsHistoryShelf() {
        if (this.bookShelf == null)
            return false;
        if (!this.bookShelf.isHistory())
            return false;
        return true;
    }

    private boolean selectedBookShelfIsLocalHistoryShelf() {
        if (this.bookShelf == null)
            return false;
        if (!this.bookShelf.isLocalHistory())
            return false;
        return true;
    }

    private boolean selectedBookShelfIsFavoriteShelf() {
        if (this.bookShelf == null)
            return false;
        if (!this.bookShelf.type.equals("favorite"))
            return false;
        return true;
    }

    private boolean selectedBookShelfIsUserDefined() {
        if (this.bookShelf == null)
            return false;
        if (!this.bookShelf.type.equals("userdefined"))
            return false;
        return true;
    }

    /**
     * Any single match returns true, so the order of the checks does not change the result.
     */
    private boolean selectedBookShelfIsFavoriteHistoryOrUserDefined() {
        if (selectedBookShelfIsFavoriteShelf())
            return true;
        if (selectedBookShelfIsHistoryShelf())
            return true;
        if (selectedBookShelfIsLocalHistoryShelf())
            return true;
        if (selectedBookShelfIsUserDefined())
            return true;
        return false;
    }

    /**
     * Disables the button as well as hiding it, so it cannot fire even if it becomes visible
     * again. The icon is left alone when the button id is missing.
     */
    private void hideRemoveFromBookShelfButtonAndIcon() {
        if (selectBooksActionBar == null)
            return;
        Button removeFromBookShelfButton = (Button)selectBooksActionBar.findViewById(R.id.remove_from_bookshelf_button);
        if (removeFromBookShelfButton == null)
            return;
        removeFromBookShelfButton.setEnabled(false);
        removeFromBookShelfButton.setVisibility(View.GONE);
        ImageView removeFromBookShelfIcon = (ImageView)selectBooksActionBar.findViewById(R.id.remove_from_bookshelf_icon);
        if (removeFromBookShelfIcon == null)
            return;
        removeFromBookShelfIcon.setVisibility(View.GONE);
    }

    /**
     * Single listener for every Button and ImageButton found in the layout, dispatching on the
     * view id. A click is dropped entirely when ILTApplication.shouldPreventDoubleClick reports a
     * recent click.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (ILTApplication.shouldPreventDoubleClick())
                return;

            int id = v.getId();
            // The cancel area closes every dialog the host activity tracks, while the back button
            // closes only this one.
            if (id == R.id.cancel_area_button) {
                dismissAllDialogFragments();
            } else if (id == R.id.back_button) {
                dismiss();
            } else if (id == R.id.result_childmode_button) {
                childmodeButtonPressed();
            } else if (id == R.id.choose_books_button) {
                enableSelectBooksMode();
            } else if (id == R.id.cancel_button) {
                disableSelectBooksMode();
            } else if (id == R.id.download_button) {
                downloadButtonPressed();
            } else if (id == R.id.select_books_childmode_button) {
                selectBooksChildmodeButtonPressed();
            } else if (id == R.id.add_to_bookshelf_button) {
                addToBookShelfButtonPressed();
            } else if (id == R.id.remove_from_bookshelf_button) {
                // Only remove if it is a user defined, history or favorite bookshelf
                if (selectedBookShelfIsUserDefined()) {
                    removeBooksFromBookShelf();
                } else if (selectedBookShelfIsFavoriteShelf()) {
                    removeBooksFromBookShelf();
                } else if (selectedBookShelfIsHistoryShelf()) {
                    removeBooksFromBookShelf();
                } else if (selectedBookShelfIsLocalHistoryShelf()) { // Remove from local history
                    removeBooksFromLocalHistoryShelf();
                    if (!ILTApplication.accountIsGuestAccount()) // Also remove on the server
                        removeBooksFromBookShelf();
                } // Else not allowed to remove
            } else if (id == R.id.result_shareshelf_button) {
                shareShelfButtonPressed();
            } else if (id == R.id.select_books_sharebooks_button) {
                shareBooksButtonPressed();
            } else {
                debug_log("onClick:unhandled button " + Integer.toString(v.getId()));
            }
        }
    };

    /**
     * Returns null unless select mode is on with at least one book chosen. A copy is handed out
     * because the add, child-mode and download actions then call disableSelectBooksMode, which
     * clears selectedBookList.
     */
    private List<Book> getCopyOfSelectedBookList() {
        if (!selectBooksMode)
            return null;
        if (selectedBookList == null)
            return null;
        if (selectedBookList.size() == 0)
            return null;
        List<Book> copyOfSelectedBookList = new ArrayList<Book>(selectedBookList);
        return copyOfSelectedBookList;
    }

    private void addToBookShelfButtonPressed() {
        List<Book> copyOfSelectedBookList = getCopyOfSelectedBookList();
        if (copyOfSelectedBookList == null)
            return;
        ILTApplication.openAddToShelfFragment(getActivity(), ILTApplication.selectedUserProfile, copyOfSelectedBookList);
        disableSelectBooksMode();
    }

    /**
     * Opens child-mode settings for every book in the grid. A language list is passed only when
     * the preferred language is set and differs, ignoring case, from the service's default audio
     * language. For example, preferred en with service sv gives [en], while sv with sv gives null.
     */
    private void childmodeButtonPressed() {
        String selectedServiceLanguageCode = "";
        if (ILTApplication.selectedService != null)
            selectedServiceLanguageCode = ILTApplication.selectedService.defaultAudioLanguage;

        List<String> languageCodeList = null;
        if ((this.preferredLanguage != null) && (this.preferredLanguage.length() > 0)) { // Has selected language code
            if (!this.preferredLanguage.equalsIgnoreCase(selectedServiceLanguageCode)) { // Preselected language different from the selected service...so select it
                languageCodeList = new ArrayList<String>();
                languageCodeList.add(this.preferredLanguage);
            }
        }
        ILTApplication.openChildModeSettingsWithBookList(getActivity(), this.bookList, languageCodeList);
    }

    /**
     * Shares the whole shelf by id. Only user-defined shelves qualify, matching the rule that
     * shows the button.
     */
    private void shareShelfButtonPressed() {
        BookCollection bookShelf = this.bookShelf;
        if (bookShelf == null)
            return;
        if (!bookShelf.type.equalsIgnoreCase("userdefined"))
            return;

        ShareViewFragment shareViewFragment = new ShareViewFragment();
        shareViewFragment.shelfId = bookShelf.collectionId;    // Using shelfId
        if (getActivity() != null)
            shareViewFragment.show(getActivity().getSupportFragmentManager().beginTransaction(), ShareViewFragment.TAG );
    }

    /**
     * Shares the selected books by list. Unlike the other select-mode actions, it stays in select
     * mode.
     */
    private void shareBooksButtonPressed() {
        List<Book> copyOfSelectedBookList = getCopyOfSelectedBookList();
        if (copyOfSelectedBookList == null)
            return;
        ShareViewFragment shareViewFragment = new ShareViewFragment();
        shareViewFragment.bookList = copyOfSelectedBookList; // Using bookList
        if (getActivity() != null)
            shareViewFragment.show(getActivity().getSupportFragmentManager().beginTransaction(), ShareViewFragment.TAG );
    }

    /**
     * Unlike the main child-mode button, any non-empty preferred language is passed on, even one
     * equal to the service default.
     */
    private void selectBooksChildmodeButtonPressed() {
        List<String> languageCodeList = null;
        List<Book> copyOfSelectedBookList = getCopyOfSelectedBookList();
        if (copyOfSelectedBookList == null)
            return;
        if ((this.preferredLanguage != null) && (this.preferredLanguage.length() > 0)) { // Has selected language code
            languageCodeList = new ArrayList<String>();
            languageCodeList.add(this.preferredLanguage);
        }
        FragmentActivity activity = getActivity();
        ILTApplication.openChildModeSettingsWithBookList(activity, copyOfSelectedBookList, languageCodeList);
        disableSelectBooksMode();
    }

    /**
     * Starts EPUB downloads for a copy of the selection and leaves select mode at once. Each
     * completed book refreshes the download icon of the visible grid items with that uid.
     */
    private void downloadButtonPressed() {
        List<Book> copyOfSelectedBookList = getCopyOfSelectedBookList();
        if (copyOfSelectedBookList == null)
            return;
        final Epub3DownloadManager epub3DownloadManager = Epub3DownloadManager.getInstance(getActivity());
        epub3DownloadManager.downloadBookEpubForBookList(copyOfSelectedBookList, new Epub3DownloadManager.Callback() {
            @Override
            public void downloadComplete(Epub3DownloadManager downloadManager, String bookUid) {
                if (downloadManager == null)
                    return;
                if (bookUid == null)
                    return;
                updateDownloadIconStatusForItemsWithBookUid(bookUid);
            }
        });
        disableSelectBooksMode();
    }

    /**
     * Starts with an empty selection and the action buttons dimmed, since nothing is chosen yet.
     * The flag is set before notifyDataSetChanged so the adapter redraws items in selection style.
     */
    private void enableSelectBooksMode() {
        showSelectBooksActionBar();
        setSelectBooksTitleLabel(getString(R.string.label_choose_books) + ":");
        clearSelectedBooks();
        setSelectBooksActionBarButtonsEnabled(false);
        selectBooksMode = true;
        notifyDataSetChanged();
    }

    /**
     * Clears the selection before redrawing so no item is drawn as selected, then restores the
     * main action bar.
     */
    private void disableSelectBooksMode() {
        clearSelectedBooks();
        selectBooksMode = false;
        notifyDataSetChanged();
        showMainActionBar();
    }

    private void setSelectBooksTitleLabel(String titleLabelString) {
        if (titleLabelString == null)
            return;
        if (selectBooksActionBar == null)
            return;
        TextView textView = (TextView) selectBooksActionBar.findViewById(R.id.select_books_textview);
        if (textView == null)
            return;
        textView.setText(titleLabelString);
    }

    private void showMainActionBar() {
        if (resultActionBar != null)
            resultActionBar.setVisibility(View.VISIBLE);
        if (selectBooksActionBar != null)
            selectBooksActionBar.setVisibility(View.GONE);
    }

    private void showSelectBooksActionBar() {
        if (selectBooksActionBar != null)
            selectBooksActionBar.setVisibility(View.VISIBLE);
        if (resultActionBar != null)
            resultActionBar.setVisibility(View.GONE);
    }

    /**
     * Enabled views get full opacity and disabled ones alpha 0.7 as the visual cue; ids not found
     * in the action bar are skipped.
     */
    private void setSubviewsInViewEnabled(View actionBarView, int[] subviewIdsArray, boolean isEnabled) {
        if (actionBarView == null)
            return;
        if (subviewIdsArray == null)
            return;
        for (int subviewId: subviewIdsArray) {
            View view = actionBarView.findViewById(subviewId);
            if (view == null)
                continue;
            if (isEnabled) {
                view.setEnabled(true);
                view.setAlpha(1f);
            } else {
                view.setEnabled(false);
                view.setAlpha(0.7f);
            }
        }
    }

    /**
     * Applied in three passes, each later one overriding the earlier. All select-mode actions
     * follow isEnabled, the remove pair follows it only on removable shelves, and guests always
     * get the add-to-shelf pair disabled. Callers that need a separate download state set it
     * afterwards.
     */
    private void setSelectBooksActionBarButtonsEnabled(boolean isEnabled) {
        if (selectBooksActionBar == null)
            return;
        int[] subviewIdsArray = {R.id.add_to_bookshelf_button, R.id.add_to_bookshelf_icon,
                R.id.download_button, R.id.download_icon,
                R.id.select_books_sharebooks_button, R.id.select_books_sharebooks_icon,
                R.id.select_books_childmode_button, R.id.select_books_childmode_icon};
        setSubviewsInViewEnabled(selectBooksActionBar, subviewIdsArray, isEnabled);

        if (selectedBookShelfIsFavoriteHistoryOrUserDefined()) {
            int[] subviewIdsArrayForDeleteButtons = {R.id.remove_from_bookshelf_button, R.id.remove_from_bookshelf_icon};
            setSubviewsInViewEnabled(selectBooksActionBar, subviewIdsArrayForDeleteButtons, isEnabled);
        }

        if (ILTApplication.accountIsGuestAccount()) {
            int[] subviewIdsArrayOnlyForGuests = {R.id.add_to_bookshelf_button, R.id.add_to_bookshelf_icon};
            setSubviewsInViewEnabled(selectBooksActionBar, subviewIdsArrayOnlyForGuests, false);
        }
    }

    private void setSelectBooksActionBarDownloadButtonEnabled(boolean isEnabled) {
        if (selectBooksActionBar == null)
            return;
        int[] subviewIdsArray = {R.id.download_button, R.id.download_icon};
        setSubviewsInViewEnabled(selectBooksActionBar, subviewIdsArray, isEnabled);
    }

    /**
     * Copies the fragment's mode into the adapter first, since onBindViewHolder reads the
     * adapter's own flag.
     */
    public void notifyDataSetChanged() {
        if (this.bookResultAdapter == null)
            return;
        this.bookResultAdapter.selectBooksMode = this.selectBooksMode;
        this.bookResultAdapter.notifyDataSetChanged();
    }

    public void clearSelectedBooks() {
        selectedBookList.clear();
    }

    /**
     * Ignores null and books already present, so each book appears at most once; membership uses
     * Book.equals.
     */
    public void selectBook(Book book) {
        if (book == null)
            return;
        if (selectedBookList.contains(book))
            return;
        selectedBookList.add(book);
    }

    /**
     * Removes the first equal entry; unselecting a book that is not selected changes nothing.
     */
    public void unselectBook(Book book) {
        if (book == null)
            return;
        selectedBookList.remove(book);
    }

    public boolean isBookSelected(Book book) {
        if (book == null)
            return false;
        return selectedBookList.contains(book);
    }

    /**
     * Delegates to the download manager's check over the current selection. The tap handler uses
     * the result to disable download when it reports every selected book downloaded.
     */
    public boolean selectedBooksAreDownloaded() {
        return Epub3DownloadManager.getInstance(getActivity()).bookListAreDownloaded(selectedBookList);
    }

    /**
     * Collects the touchable views under the root with getTouchables and attaches the shared
     * listener to each Button and ImageButton. ImageButton is not a Button, so it needs its own
     * branch. Views added after this call are not wired.
     */
    private void connectButtonsToListenerForView(View view) {
        if (view == null)
            return;
        List<View> buttonsList = view.getTouchables();
        for (View v: buttonsList) {
            if (v instanceof Button) {
                Button button = (Button)v;
                button.setOnClickListener(onClickListener);
            } else if (v instanceof ImageButton) {
                ImageButton imgButton = (ImageButton)v;
                imgButton.setOnClickListener(onClickListener);
            }
        }
    }

    private void connectButtonsToListener() {
        connectButtonsToListenerForView(this.mainView);
    }

    /**
     * Rebuilds the adapter and refreshes the header icon and text from the current fields; shelf
     * refreshes call it after updating those fields.
     */
    public void updateResults() {
        updateBookResultAdapter();
        updateResultIcon(this.resultIconId);
        updateResultLabelText(this.resultTitleString);
    }

    /**
     * Relies on mainView having been set in onViewCreated.
     */
    public void updateResultLabelText(String resultTitleString) {
        if (resultTitleString == null)
            resultTitleString = getString(R.string.label_search_results); // Default

        TextView resultTextView = (TextView)this.mainView.findViewById(R.id.result_textview);
        if (resultTextView == null)
            return;
        resultTextView.setText(resultTitleString);
    }

    public void updateResultIcon(int resultIconId) {
        if (resultIconId == 0)
            return;
        ImageView resultIcon = (ImageView)this.mainView.findViewById(R.id.result_icon);
        if (resultIcon == null)
            return;
        resultIcon.setImageResource(resultIconId);
    }

    /**
     * Refetches the profile's shelves from the server and replaces bookShelf and bookList with the
     * shelf whose collectionId matches. It then rebuilds the title as the name plus the book
     * count, for example name (12). Skipped when not attached, without a shelf, or without a
     * profile id other than 0.
     */
    private void updateBookShelfResult() {
        if (getContext() == null)
            return;
        if (this.bookShelf == null)
            return;
        if (ILTApplication.selectedUserProfile == null)
            return; // Only if userprofile
        int profileId = ILTApplication.selectedUserProfile.profileId;
        if (profileId == 0)
            return; // Only if userprofile exists

        // Get current book shelves for profile
        ILTAPI ltapi = ILTAPI.getInstance();
        ltapi.getBookshelvesForProfileWithCallback(profileId, new ILTAPI.Callback() {

            @Override
            public void listBookCollectionValue(List<BookCollection> bookShelves) {
                // The response can arrive after the fragment is detached; getContext then returns
                // null and nothing is touched.
                if (getContext() == null)
                    return;

                int bookListCount = bookShelves.size();
                for (int i = 0; i < bookListCount; i++) {
                    BookCollection aBookShelf = bookShelves.get(i);
                    // If no shelf matches, the old shelf and list stay, and only the title and
                    // grid are refreshed from them.
                    if (BookCollectionFragment.this.bookShelf.collectionId == aBookShelf.collectionId) {
                        BookCollectionFragment.this.bookShelf = aBookShelf;
                        BookCollectionFragment.this.bookList = aBookShelf.books;
                        break;
                    }
                }

                // Update title as well
                resultTitleString = BookCollectionFragment.this.bookShelf.getBookCollectionName() + " (" + Integer.toString(bookShelf.books.size()) + ")";

                // Call update adapter and so on
                updateResults();
            }
        });
    }

    /**
     * Builds the shelf locally from the cached available-books list rather than from the server.
     * Each book whose languages contain the shelf's mainLanguage is kept, and the result replaces
     * both bookShelf.books and bookList. Does nothing if the cache or mainLanguage is null or
     * empty.
     */
    private void updateLanguageShelfResult() {
        if (getContext() == null)
            return;
        if (this.bookShelf == null)
            return;

        ILTAPI ltapi = ILTAPI.getInstance();
        List<BookMetaData> currentBookList = ltapi.availableBooksList;
        if (currentBookList == null)
            return;
        if (currentBookList.size() == 0)
            return;

        String mainLanguage = this.bookShelf.mainLanguage;
        if (mainLanguage == null)
            return;
        if (mainLanguage.length() == 0)
            return;

        ArrayList<Book> filteredBookList = new ArrayList<Book>();
        for (BookMetaData bookMetaData: currentBookList) {
            List<String> booksLanguagesList = bookMetaData.languages;
            if ((booksLanguagesList != null) && booksLanguagesList.contains(mainLanguage)) {
                // BookMetaData entries go straight into a Book list, so BookMetaData is a kind of
                // Book.
                filteredBookList.add(bookMetaData);
            }
        }
        this.bookShelf.books = filteredBookList;
        this.bookList = filteredBookList;

        // Get display name if any, otherwise use an empty name
        String languageCode = mainLanguage;
        // An unmapped code falls back to an empty name instead of null, so the title can still be
        // built.
        String languageNameString = ILTAPI.languagesCodeToLongMap.get(languageCode);
        if (languageNameString == null)
            languageNameString = "";

        // Set the title
        resultTitleString = ILTApplication.capitalizeFirstLetterOnlyOfString(languageNameString) + " (" + Integer.toString(bookShelf.books.size()) + ")";
        // Stores the title as the shelf's own name as well.
        this.bookShelf.setBookCollectionName(resultTitleString);

        // Update the adapter and labels
        updateResults();
    }

    /**
     * Collection ids of 999001 and above are handled as language shelves built locally; lower ids
     * are user shelves refreshed from the server.
     */
    public void updateBookOrLanguageShelfResult() {
        if (this.bookShelf == null)
            return;
        // Handle differently if Language Shelf vs User Shelf
        if (bookShelf.collectionId >= 999001) {
            updateLanguageShelfResult();
        } else {
            // Update just the data of the shelf!
            updateBookShelfResult();
        }
    }

    /**
     * Creates a fresh adapter over bookList on each call, links it back to this fragment for
     * selection queries, and installs the tap handler. Does nothing while bookList is null,
     * leaving any previous adapter in place.
     */
    public void updateBookResultAdapter() {
        if (bookList == null)
            return;

        bookResultAdapter = new BookResultAdapter(getActivity(), bookResultRecyclerView, bookList, preferredLanguage);
        bookResultAdapter.bookCollectionFragment = this;
        bookResultAdapter.setOnClickListener(new BookResultAdapter.OnClickListener() {
            @Override
            public void onClick(Book book) {
                debug_log("BookCollectionFragment:onClick: " + book.bookId);

                // By the time this runs, the adapter has already toggled the tapped book, so the
                // count includes this tap.
                if (selectBooksMode) {
                    if (selectedBookList == null)
                        return;
                    int selectedCount = selectedBookList.size();
                    String selectBooksLabelText = getString(R.string.label_choose_books) +  ": - " + getString(R.string.selected_books_no_books_selected_lc);
                    if (selectedCount == 1) {
                        selectBooksLabelText = getString(R.string.label_choose_books) + ": - " + getString(R.string.selected_books_one_book_selected_lc);
                    } else if (selectedCount > 1) {
                        // With 3 books this yields the choose-books label, then ": - 3 ", then the
                        // plural text. Locale.getDefault formats the number for the user's locale.
                        String formatString = "%s: - %d %s";
                        String label1 = getString(R.string.label_choose_books);
                        String label2Template = getString(R.string.selected_books_multiple_book_selected_lc);
                        selectBooksLabelText = String.format(Locale.getDefault(), formatString, label1, selectedCount, label2Template);
                    }
                    changeShareBooksButtonTextBasedOnSelectedBooks(selectedCount);
                    // The download pair is set after the general pass, so it ends up disabled when
                    // selectedBooksAreDownloaded reports true, even with books selected.
                    setSelectBooksActionBarButtonsEnabled(selectedCount > 0);
                    setSelectBooksActionBarDownloadButtonEnabled(!selectedBooksAreDownloaded());
                    setSelectBooksTitleLabel(selectBooksLabelText);
                } else {
                    // The double-click guard applies only to opening book info; select-mode taps
                    // are not throttled here.
                    if (ILTApplication.shouldPreventDoubleClick())
                        return;
                    ILTAPI ltapi = ILTAPI.getInstance();
                    BookMetaData bookMetaData = ltapi.getBookWithId(book.bookId);
                    // Tapping a book unknown to the ILTAPI cache does nothing.
                    if (bookMetaData == null)
                        return;
                    // Show BookInfoFragment with the book meta data and the preferred language, if any
                    ArrayList<String> languagePreferenceList = null;
                    if ((preferredLanguage != null) && (preferredLanguage.length() > 0)) {
                        languagePreferenceList = new ArrayList<String>();
                        languagePreferenceList.add(preferredLanguage);
                    }

                    BookInfoFragment bookInfoFragment = BookInfoFragment.newInstance(bookMetaData, languagePreferenceList);
                    bookInfoFragment.show(getActivity().getSupportFragmentManager().beginTransaction(), BookInfoFragment.TAG);
                }
            }
        });
        bookResultRecyclerView.setAdapter(bookResultAdapter);
    }

    /**
     * Walks only the item views the RecyclerView currently holds as children; other items refresh
     * when they are bound again. A null uid updates every child.
     */
    public void updateDownloadIconStatusForItemsWithBookUid(String bookUid) {
        int childViewsCount = bookResultRecyclerView.getChildCount();
        for (int i = 0; i < childViewsCount; i++) {
            View childView = bookResultRecyclerView.getChildAt(i);
            BookResultItemViewHolder childViewHolder = (BookResultItemViewHolder) bookResultRecyclerView.getChildViewHolder(childView);
            if ((bookUid == null) || (bookUid.equals(childViewHolder.bookUid)))
                childViewHolder.updateDownloadIconStatus();
        }
    }

    /// Returns "" or "in Swedish" or "in English" or "in English and German" or "in English, German and Swedish"
    protected String getLanguageStringExtension(List<String> languageCodeList) {

        // Collections.sort below sorts the caller's list in place, so the argument comes back
        // reordered.
        StringBuilder bf = new StringBuilder("");
        if (languageCodeList == null)
            return bf.toString();
        // Sort the list
        Collections.sort(languageCodeList);
        int languageCodeListSize = languageCodeList.size();

        if (languageCodeListSize == 0)
            return bf.toString();

        if (languageCodeListSize == 1) {
            String languageCode = languageCodeList.get(0);
            String languageLongName = ILTAPI.languagesCodeToLongMap.get(languageCode);
            // A single unmapped code gives an empty string, without the "in" prefix.
            if (languageLongName == null)
                return bf.toString();
            bf.append(getString(R.string.search_results_in_lc));
            bf.append(" ");
            bf.append(languageLongName);
            return bf.toString();
        }

        // For two or three codes, ", " goes after every name but the last two, and the "and"
        // string goes between the last two. For example, [sv, en, de] sorts to de, en, sv and
        // gives "in" + name(de) + ", " + name(en) + " and " + name(sv). Codes without a long name
        // are skipped, but the separators still follow list positions.
        if ((languageCodeListSize == 2) || (languageCodeListSize == 3)) {
            bf.append(getString(R.string.search_results_in_lc));
            bf.append(" ");

            for (int i = 0; i < languageCodeListSize; i++) {
                String languageCode = languageCodeList.get(i);
                // languageLongName = "Engelska", "Swedish" or null etc
                String languageLongName = ILTAPI.languagesCodeToLongMap.get(languageCode);
                if (languageLongName == null)
                    continue;
                bf.append(languageLongName);
                if (i < (languageCodeListSize - 2)) {
                    bf.append(", ");
                } else if (i < (languageCodeListSize - 1)) {
                    bf.append(" ");
                    bf.append(getString(R.string.search_results_and_lc));
                    bf.append(" ");
                }
            }
            return bf.toString();
        }

        // Get the string and replace %d with Int.toString(languageCodeListSize)
        String formatString = getString(R.string.search_results_in_your_selected_languages_lc);
        formatString = formatString.replace("%d", Integer.toString(languageCodeListSize));
        bf.append(formatString);

        return bf.toString();
    }

    /**
     * Binds each Book to a BookResultItemViewHolder and turns item taps into selection toggles or
     * bounce animations, then forwards the Book to the fragment's listener. It keeps its own copy
     * of the select-mode flag and asks the fragment whether each book is selected.
     */
    public static class BookResultAdapter extends RecyclerView.Adapter<BookResultItemViewHolder> {

        Context context;
        List<Book> bookList;
        RecyclerView recyclerView;
        private OnClickListener bookItemOnClickListener;
        String preferredLanguage;
        boolean selectBooksMode = false;
        BookCollectionFragment bookCollectionFragment; // Reference to the container of the holder for the result

        public BookResultAdapter(Context context, RecyclerView recyclerview, List<Book> bookList, String preferredLanguage) {
            this.context = context;
            this.recyclerView = recyclerview;
            this.bookList = bookList;
            this.preferredLanguage = preferredLanguage;
        }

        @Override
        public int getItemCount() {
            if (bookList == null)
                return 0;
            return bookList.size();
        }

        @Override
        public void onBindViewHolder(BookResultItemViewHolder itemViewHolder, int position) {
            Book book = bookList.get(position);
            if (book == null) {
                return;
            }
            // Item size follows the book's cover size, and bookUid is stored so that download
            // completions can find this holder later.
            itemViewHolder.resizeItemBasedOnCoverSize(context, book.coverSize);
            itemViewHolder.bookUid = book.uid;

            ILTAPI ltapi = ILTAPI.getInstance();
            BookMetaData bookMetaData = ltapi.getBookWithId(book.bookId);

            // If the book is not in the ILTAPI cache, the audio and exercise icons are left as
            // they are.
            if (bookMetaData != null) {
                // A book with no listed languages is treated as having no audio, so the no-audio
                // marker shows.
                if ((bookMetaData.languages == null) || (bookMetaData.languages.size() == 0))
                    itemViewHolder.showNoAudioIcon();
                else
                    itemViewHolder.hideNoAudioIcon();

                // Exercises show only if the book has extra content and the app setting allows it.
                if (bookMetaData.hasAdditionalContent && ILTApplication.shouldShowAdditionalContent())
                    itemViewHolder.showExercisesIcon();
                else
                    itemViewHolder.hideExercisesIcon();
            }

            // Outside select mode, any selection styling left on a recycled holder is cleared.
            if (selectBooksMode) {
                boolean isSelected = false;
                if (bookCollectionFragment != null)
                    isSelected = bookCollectionFragment.isBookSelected(book);
                itemViewHolder.setItemSelected(isSelected);
            } else {
                itemViewHolder.clearSelectionMode();
            }

            // Picasso shows the default cover until loading finishes. Only on success does the
            // item get its background and download icon, so a failed load keeps the placeholder
            // without a download icon update.
            Picasso.get().load(book.coverUrl)
                    .placeholder(R.drawable.bookcover_default)
                    .into(itemViewHolder.bookCover, new Callback() {
                        @Override
                        public void onSuccess() {
                            Drawable bgDrawableBookResultItem = context.getDrawable(R.drawable.book_background);
                            itemViewHolder.bookCover.setBackground(bgDrawableBookResultItem);
                            itemViewHolder.updateDownloadIconStatus(); // At the end so it can show download icon
                        }

                        @Override
                        public void onError(Exception e) {
                        }
                    });
        }

        /**
         * Every item view shares one click listener, which finds the tapped position from the view
         * itself instead of capturing it at bind time.
         */
        @Override
        public BookResultItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // get xml book result item
            LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View bookResultItemView = layoutInflater.inflate(R.layout.bookresultitem, parent, false);
            bookResultItemView.setOnClickListener(viewOnClickListener);
            return new BookResultItemViewHolder(bookResultItemView);
        }

        private final View.OnClickListener viewOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bookItemOnClickListener == null) {
                    return;
                }
                if (recyclerView == null) {
                    return;
                }
                if (bookList == null) {
                    return;
                }
                // getChildLayoutPosition gives NO_POSITION for views being removed, and those taps
                // are ignored.
                int itemPosition = recyclerView.getChildLayoutPosition(v);
                if (itemPosition == RecyclerView.NO_POSITION) return;
                Book clickedBook = bookList.get(itemPosition);
                // Writes the preferred language onto the Book instance itself, so it stays set on
                // that object after this dialog closes.
                if (preferredLanguage != null) {
                    clickedBook.preferredLanguage = preferredLanguage;
                }

                if (selectBooksMode) {
                    BookShelfItemViewHolder clickedItemViewHolder = (BookShelfItemViewHolder)recyclerView.getChildViewHolder(v);
                    if (clickedItemViewHolder != null) {
                        // The holder's current selected flag decides the toggle: a selected item
                        // is unselected, any other is selected. notifyDataSetChanged then redraws
                        // every item.
                        boolean clickedItemWasSelected = clickedItemViewHolder.selected;

                        if (bookCollectionFragment != null) {
                            if (clickedItemWasSelected)
                                bookCollectionFragment.unselectBook(clickedBook);
                            else
                                bookCollectionFragment.selectBook(clickedBook);
                            bookCollectionFragment.notifyDataSetChanged();
                        }
                    }
                } else { // Not select books mode
                    ILTAnimations.scaleBounceAnimateView(v);
                }
                // Runs after the toggle so the fragment sees the updated selection.
                bookItemOnClickListener.onClick(clickedBook);
            }
        };

        public void setOnClickListener(OnClickListener onClickListener) {
            this.bookItemOnClickListener = onClickListener;
        }

        /**
         * Holds a single callback, set through setOnClickListener; a new listener replaces the
         * previous one.
         */
        public static abstract class OnClickListener {
            public abstract void onClick(Book book);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Cancels a pending re-enable and turns touches back on directly, so the activity window is
     * not left untouchable if the dialog goes away during a removal.
     */
    @Override
    public void onDetach() {
        if (mainView != null)
            mainView.removeCallbacks(enableUserInteractionRunnable);
        setUserInteractionEnabled(true);
        super.onDetach();
    }

    /**
     * Toggles FLAG_NOT_TOUCHABLE on the host activity's window, blocking all touches there rather
     * than just in this dialog. Has no effect when the fragment is detached.
     */
    private void setUserInteractionEnabled(boolean enable){
        FragmentActivity activity = getActivity();
        if (activity == null)
            return;
        if(enable) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        } else {
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    /**
     * Sets the dialog window's dim amount to 0 so the content behind it is not darkened.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        if (getDialog() != null) {
            Window window = getDialog().getWindow();
            WindowManager.LayoutParams windowParams = window.getAttributes();
            windowParams.dimAmount = 0.0f;
            window.setAttributes(windowParams);
        }
    }

    /**
     * Tags log lines with the runtime class's simple name, so subclasses log under their own name.
     */
    protected void debug_log(String log_msg) {
        Log.d(this.getClass().getSimpleName(), log_msg);
    }
}
