/*
 * Shows a profile's bookshelves as a vertical list, with a single filter-header row placed above
 * the shelf rows through a ConcatAdapter. Shelves are fetched asynchronously for the profile id
 * taken from the fragment arguments and cached in bookShelfList. Each filtering pass then builds a
 * new list from that cache, applying the shelf-type filter and the age and language filter state,
 * and inserts a filtered history shelf after the news shelf or first. When the view is created, a
 * pending deep link stored in the application is consumed once and may open a book info dialog or
 * the reader. The header's buttons write the type filter back into the fragment and into stored
 * profile settings, then re-run filtering; a selection list of books is kept for the shelf view
 * holders to query and update.
 */
package se.calbedex.polyglutt.ui.bookshelf;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

import org.hashids.Hashids;

import se.calbedex.polyglutt.ILTApplication;
import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.models.Book;
import se.calbedex.polyglutt.models.BookCollection;
import se.calbedex.polyglutt.models.BookMetaData;
import se.calbedex.polyglutt.models.BookShelfHistory;
import se.calbedex.polyglutt.services.Epub3DownloadManager;
import se.calbedex.polyglutt.services.ILTAPI;
import se.calbedex.polyglutt.services.ILTService;
import se.calbedex.polyglutt.ui.bookinfo.BookInfoFragment;
import se.calbedex.polyglutt.ui.shared.MessageBoxFragment;

/**
 * A fragment representing a list of Books with covers
 * in bookshelves.
 */
public class BookShelfFragment extends Fragment
{

    /**
     * The fragment argument representing the profile id that this fragment
     * represents.
     */
    protected static final String ARG_PROFILE_ID = "PROFILE_ID";
    /**
     * Used as the fragment-manager tag for the book info dialog shown from a deep link; debug_log
     * uses the runtime class name instead.
     */
    private static String TAG = "BookShelfFragment";

    /**
     * Copied into the adapter only when the adapter is created and in notifyDataSetChanged, so
     * changing this public field alone does not update the shelves.
     */
    public boolean          selectBooksMode = false;
    /**
     * Ends a filtering pass as the insertion index of the history shelf, or 0 when it went first
     * or was not inserted; onResume treats 0 as a reason to reload everything from the API.
     */
    private int             bookShelfHistoryPosition = 0;
    /**
     * Holds distinct books, because selectBook checks contains (equals) before adding.
     */
    public List<Book>       selectedBookList = new ArrayList<Book>();

    /**
     * Set from the host context in onAttach and cleared in onDetach; handed to the adapters when
     * they are created.
     */
    private BookShelvesAdapter.Callbacks          listener;

    /**
     * Read from the arguments in onCreate; a value of 0 makes
     * updateBookShelvesAdapterAndScrollToShelfWithId return without fetching.
     */
    private int                                   profileId;
    protected RecyclerView                        bookShelvesRecyclerView;
    protected BookShelvesAdapter                  bookShelvesAdapter;

    /**
     * Raw shelves from the last API callback; null until the first load arrives, and filtering
     * returns early while it is null.
     */
    private List<BookCollection>                  bookShelfList;

    /**
     * Null means no type filter, so every shelf type passes; otherwise only shelves whose type is
     * in the list are kept.
     */
    private List<String>                           shelfTypeFilterList;

    public BookShelfFragment() {
    }

    /**
     * The id goes into the arguments bundle so that a fragment re-created by the framework can
     * read it back in onCreate.
     */
    public static BookShelfFragment newInstance(int profileId) {
        BookShelfFragment fragment = new BookShelfFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PROFILE_ID, profileId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        debug_log("BookShelfFragment:onCreate");

        // Assumes the fragment was built through newInstance; without arguments getArguments()
        // returns null and this line throws.
        profileId = getArguments().getInt(ARG_PROFILE_ID);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        debug_log("BookShelfFragment:onCreateView");
        return inflater.inflate(R.layout.fragment_book_shelf, container, false);
    }

    @Override
    public void onViewCreated (View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        this.bookShelvesRecyclerView = (RecyclerView) view.findViewById(R.id.bookshelves_recyclerview);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        bookShelvesRecyclerView.setLayoutManager(linearLayoutManager);
        // Adds the over-scroll bounce effect to the vertical shelf list.
        OverScrollDecoratorHelper.setUpOverScroll(bookShelvesRecyclerView, OverScrollDecoratorHelper.ORIENTATION_VERTICAL);

        // Loaded before the first fetch so the first filtering pass already honours the stored
        // type selection.
        shelfTypeFilterList = ILTApplication.getProfileBookShelfFilters();

        // Starts the asynchronous fetch; the shelves appear only when the API callback runs the
        // filtering.
        updateBookShelvesAdapterIfNeeded();
        debug_log("BookShelfFragment:onViewCreated");

        // The returned flag is not used here; any dialog or reader start happens as a side effect.
        checkForAndStartDeeplinkingIfSet();
    }

    /**
     * Splits on commas without trimming: "sv,fr" gives ["sv", "fr"], "sv, fr" gives ["sv", " fr"],
     * null gives an empty list, and "" gives a list with one empty string.
     */
    private ArrayList<String> csvStringToArrayList(String csvString)
    {
        ArrayList<String> arrayList = new ArrayList<String>();

        if (csvString == null)
            return arrayList;

        arrayList.addAll(Arrays.asList(csvString.split(",")));

        return arrayList;
    }

    /**
     * Returns true after requesting a showbook lookup or after showing the message for an openbook
     * id that is missing or not fully available; starting the reader, an unknown form or any early
     * exit returns false.
     */
    private boolean checkForAndStartDeeplinkingIfSet()
    {
        // For deep linking, activity should be started from outside with a link of one of the formats:
        // iltexpress://openbook?id=58&pl=sv,fr
        // iltexpress://showbook?id=58&pl=sv,fr
        // http://www.books.example/showbook?id=58&pl=sv,fr&test=54
        // iltexpress://openbook?uid=72c879ea-06e5-4737-8227-1d3c6a4d00b4&pl=sv,fr
        // "form": openbook, showbook
        // "id":  bookId to show
        // "uid": bookUid to show
        // "pl":  preferred languages list.
        boolean linkIsValid = false;

        // See if app has been started with deeplinking.
        Uri configUri = ILTApplication.getDeeplinkingUri();
        // Cleared before any check, so an invalid or failing link is not processed again the next
        // time the view is created.
        ILTApplication.clearDeeplinkingSettings(); // make sure uri is only used once.

        if (configUri == null)
            return false;

        // We need to be logged in to a service and subscription in order to deep link
        if (ILTApplication.selectedService == null)
            return false;

        // The link is checked against this service's endpoints or redirect URL, and its hash salt
        // is used below.
        ILTService service = ILTApplication.selectedService;

        String form = "";
        String serviceProvider;

        String scheme = configUri.getScheme();
        if (scheme.startsWith("http")) {
            serviceProvider = configUri.getHost(); // domain identifies service
            // if server match
            Uri endpoiontUri = Uri.parse(service.endpoint);
            if (endpoiontUri == null)
            {
                return false;
            }

            if (!serviceProvider.equals(endpoiontUri.getHost()))
            {
                // if alternative server exist
                if(service.alternativeEndpoint.length() > 0)
                {
                    Uri alternativeEndpoiontUri = Uri.parse(service.alternativeEndpoint);
                    if (serviceProvider.equals(alternativeEndpoiontUri.getHost()))
                    {
                        linkIsValid = true;
                    }
                }

            }
            else
                linkIsValid = true;
            // Taken from the last path segment even when the host did not match; invalid links are
            // stopped by the linkIsValid check below.
            form = configUri.getLastPathSegment();
        } else {
            boolean serviceOk = false;
            serviceProvider = configUri.getHost();
            if (service.openIdRedirectUrl.startsWith(scheme)) {
                // TODO: check for service name as well as scheme
                serviceOk = true;
            }
            if (serviceOk) {
                form = serviceProvider;
                linkIsValid = true;
            }

        }

        // Links that match neither the service host nor the redirect scheme get the same
        // not-available message as unknown books.
        if (linkIsValid == false) {
            presentMessageBoxBookDoesNotExist();
            return false;
        }

        // 0 stands for no book: a missing "id" makes parseInt(null) throw, and a non-numeric id
        // also throws, so bookId stays 0 unless hash or uid supply one.
        int bookId = 0;
        try {
            String bookIdString = configUri.getQueryParameter("id");
            bookId = Integer.parseInt(bookIdString);

        } catch (Exception ignored) {
            // ignore
        }

        String bookUid = configUri.getQueryParameter("uid");
        String preferredLanguage = configUri.getQueryParameter("pl");
        String bookHash = configUri.getQueryParameter("hash");
        // A hash, when given, overrides the plain id
        if (bookHash != null && !bookHash.isEmpty()) {
            Hashids hashids = new Hashids(ILTApplication.selectedService.hashidSalt);
            // An empty result means the hash does not decode with this service's salt, so the link
            // is rejected.
            long[] hashIds = hashids.decode(bookHash);
            if (hashIds.length == 0) {
                presentMessageBoxBookDoesNotExist();
                return false;
            }

            // Only the first decoded number is used, and the cast keeps the low 32 bits of the
            // long.
            bookId = (int) hashIds[0];
        }
        // Resolved after the hash, so a uid that returns metadata overrides both id and hash; a
        // uid that returns nothing leaves the earlier id in place.
        if (bookUid != null) {
            BookMetaData book = ILTAPI.getInstance().getBookWithUid(bookUid);
            if (book != null) {
                bookId = book.bookId;
            }
        }

        if (bookId == 0) {
            presentMessageBoxBookDoesNotExist();
            return false;
        }

        // An optional "sub" parameter must equal the selected subscription's type; with no
        // selected subscription the method returns false without any message.
        String subscriptionType = configUri.getQueryParameter("sub");
        if (subscriptionType != null && subscriptionType.length() > 0) {
            // check for subscription
            if (ILTApplication.selectedSubscription == null)
                return false;
            if (!ILTApplication.selectedSubscription.subscriptionType.equals(subscriptionType)) {
                presentMessageBoxBookDoesNotExist();
                return false;
            }
        }

        ArrayList<String> preferredLanguagesList = csvStringToArrayList(preferredLanguage);

        // showbook fetches the book asynchronously for the selected subscription; the callback
        // either opens the book info dialog with the preferred languages or shows the
        // not-available message.
        if (form.equals("showbook")) {
            ILTAPI.getInstance().getBookWithId(ILTApplication.selectedSubscription, bookId, new ILTAPI.Callback() {

                @Override
                public void objectValue(Object resultObject) {
                    // The fragment may have been detached before the callback arrives
                    if (getContext() == null) {
                        return;
                    }

                    BookMetaData book = (BookMetaData) resultObject;
                    if (book == null) {
                        presentMessageBoxBookDoesNotExist();
                    } else {
                        BookInfoFragment bookInfoFragment = BookInfoFragment.newInstance(book, preferredLanguagesList);
                        bookInfoFragment.show(getActivity().getSupportFragmentManager().beginTransaction(),
                                TAG);
                    }
                }
            });
            return true;
        } else if (form.equals("openbook")) {
            // Open cached book with this id, or present not available message
            BookMetaData bookData = ILTAPI.getInstance().getBookWithId(bookId);
            if (bookData == null) {
                presentMessageBoxBookDoesNotExist();
                return true;
            }

            // A book that is known but not fully available is reported the same way as a missing
            // one.
            if (!bookData.availabilityIsFull()) {
                presentMessageBoxBookDoesNotExist();
                return true;
            }

            // The preferred languages from "pl" are passed through to the reader.
            ILTApplication.startReaderActivity(getActivity(), bookId, null,
                    preferredLanguagesList, false);
        }

        return false;
    }

    /**
     * Uses getString and getActivity, so it needs the fragment to be attached when called.
     */
    private void presentMessageBoxBookDoesNotExist()
    {
        presentMessageBox(getString(R.string.error_book_not_available_title),
                getString(R.string.error_book_not_available_message),
                null);
    }

    /**
     * Title and message are set on the dialog fields before show; a null callback is passed when
     * no follow-up action is wanted.
     */
    private void presentMessageBox(String title, String message, MessageBoxFragment.Callback callback)
    {
        MessageBoxFragment messageBoxFragment = new MessageBoxFragment();
        messageBoxFragment.title = title;
        messageBoxFragment.message = message;
        messageBoxFragment.setCallback(callback);
        messageBoxFragment.show(getActivity().getSupportFragmentManager().beginTransaction(),
                MessageBoxFragment.TAG);
    }

    public BookShelvesAdapter.Callbacks getListener()
    {
        return listener;
    }

    /**
     * Reloads unconditionally, with no scroll target.
     */
    public void updateBookShelvesAdapterIfNeeded()
    {
        updateBookShelvesAdapter();
    }

    /**
     * Either a text-language or an audio-language setting being non-null counts as an active
     * filter.
     */
    public boolean hasActiveLanguageFilter()
    {
        if (ILTApplication.getProfileLanguageFilterTextLanguageSetting() != null)
            return true;
        if (ILTApplication.getProfileLanguageFilterAudioLanguagesSetting() != null)
            return true;
        return false;
    }

    /**
     * Returns "" when the profile range equals the system's full range, which the filter pass
     * reads as no age filter; otherwise the two "%d" are filled in order, so a label "Ages %d-%d"
     * with 3 and 8 gives "Ages 3-8".
     */
    private String getAgesFilterDescriptionText()
    {
        int ageFilterMinSetting = ILTApplication.getProfileAgeFilterLowerSetting();
        int ageFilterMaxSetting = ILTApplication.getProfileAgeFilterUpperSetting();
        if (ageFilterMinSetting == ILTApplication.getSystemAgeFilterMinSetting() &&
                ageFilterMaxSetting == ILTApplication.getSystemAgeFilterMaxSetting())
            return "";

        String ageFilterText = getString(R.string.label_age_filter_ages)
                .replaceFirst("%d", Integer.toString(ageFilterMinSetting))
                .replaceFirst("%d", Integer.toString(ageFilterMaxSetting));

        return ageFilterText;
    }

    /**
     * Builds the displayed list from the cached raw shelves, creates the adapters on the first
     * call and swaps the list in later, then optionally scrolls to a shelf.
     */
    public void filterBookShelfDataAndScrollToShelfWithId(int shelfId)
    {
        // Filter and organize the data
        if (getContext() == null) // in case we have changed UI while loading
            return;

        // Nothing has been fetched yet, so there is nothing to show.
        if (bookShelfList == null)
            return;

        List<BookCollection> organizedBookShelfList = new ArrayList<BookCollection>();
        // add profile shelfs
        boolean excludeUserShelvesWithoutOrderedBooks = false;
        if (getAgesFilterDescriptionText().length() > 0)
            excludeUserShelvesWithoutOrderedBooks = true;
        if (hasActiveLanguageFilter())
            excludeUserShelvesWithoutOrderedBooks = true;

        int shelfPosition = 0;

        // The local and the field are reset together so a pass that finds no history shelf does
        // not keep an old position.
        int bookShelfHistoryPosition = 0;
        this.bookShelfHistoryPosition = bookShelfHistoryPosition;
        for (int shelfIndex = 0; shelfIndex < bookShelfList.size(); shelfIndex++) {
            BookCollection shelf = bookShelfList.get(shelfIndex);
            // The type filter runs first, so a history shelf it excludes is neither merged nor
            // tracked.
            if (shelfTypeFilterList != null) {
                if (!shelfTypeFilterList.contains(shelf.type))
                    continue;
            }
            // The server's history shelf is never added directly; for non-guest accounts its books
            // are merged into the local history when shouldMergeServerToLocal allows, and its id
            // is stored.
            if (shelf.isHistory()) {
                bookShelfHistoryPosition = shelfIndex;
                this.bookShelfHistoryPosition = bookShelfHistoryPosition;
                // For server shelf, check if there is a local history list we need to merge with
                if (!ILTApplication.accountIsGuestAccount()) {
                    BookShelfHistory booksHistory = BookShelfHistory.getInstance(getContext());
                    if (booksHistory != null && booksHistory.shouldMergeServerToLocal()) {
                        booksHistory.mergeBooksToHistory(shelf.books);
                        booksHistory.setBookHistoryShelfId(shelf.collectionId);
                    }
                }
            }
            else if (shelf.books != null && shelf.books.size() > 0) {
                organizedBookShelfList.add(shelf);
            }
            else if (shelf.isUserDefined() && excludeUserShelvesWithoutOrderedBooks == false){
                organizedBookShelfList.add(shelf);
            }

        }

        // The history shelf is handled in a special way
        if (shelfTypeFilterList == null || shelfTypeFilterList.contains("history"))
        {
            BookShelfHistory booksHistory = BookShelfHistory.getInstance(getContext());
            // Discards the raw-list index found in the loop; the insertion point is recomputed
            // against the organized list.
            bookShelfHistoryPosition = 0;
            this.bookShelfHistoryPosition = bookShelfHistoryPosition;
            if (booksHistory != null) {
                BookCollection filteredHistoryShelf = ILTAPI.getInstance().getFilteredHistoryBookCollection();
                if (filteredHistoryShelf != null && filteredHistoryShelf.books.size() > 0) {
                    if (bookShelfHistoryPosition == 0) {
                        // Counting starts at 1 so the match gives the index just after the news
                        // shelf: for [A, News, B], A is 1 and News is 2, so history goes in at 2,
                        // giving [A, News, History, B].
                        shelfPosition = 1;
                        for (BookCollection shelf : organizedBookShelfList) {
                            if (shelf.type.equals("predefined"))
                                if (shelf.getBookCollectionName().equals(getString(R.string.predefined_bookshelf_news))) {
                                    bookShelfHistoryPosition = shelfPosition;
                                    this.bookShelfHistoryPosition = bookShelfHistoryPosition;
                                    break;
                                }
                            shelfPosition++;
                        }
                    }
                    // Inserts when the index is inside the list; when the news shelf is last or
                    // the list is empty, the shelf is appended, with the same result.
                    if (organizedBookShelfList.size() > bookShelfHistoryPosition) {
                        // Insert after the news shelf if it exists, otherwise first
                        organizedBookShelfList.add(bookShelfHistoryPosition, filteredHistoryShelf);
                    } else {
                        organizedBookShelfList.add(filteredHistoryShelf);
                    }
                }
            }
        }

        // On the first pass the header adapter is placed before the shelves adapter, so every
        // shelf sits one adapter position lower than its list index.
        if (bookShelvesAdapter == null) {
            bookShelvesAdapter = new BookShelvesAdapter(getActivity(),
                    organizedBookShelfList, this.getListener());
            bookShelvesAdapter.bookShelfFragment = this;
            bookShelvesAdapter.selectBooksMode = this.selectBooksMode;
            BookShelvesFilterHeaderAdapter headerAdapter = new BookShelvesFilterHeaderAdapter(getActivity(), this.getListener());
            ConcatAdapter concatAdapter = new ConcatAdapter(headerAdapter, bookShelvesAdapter);
            bookShelvesRecyclerView.setAdapter(concatAdapter);

        } else {
            bookShelvesAdapter.shelvesList = organizedBookShelfList;
            bookShelvesAdapter.notifyDataSetChanged();
        }

        // A shelf at list index 2 is scrolled to position 3 because the header occupies position
        // 0; an id not in the list causes no scroll.
        if (shelfId > 0) {
            shelfPosition = 0;
            for (BookCollection shelf : bookShelvesAdapter.shelvesList) {
                if (shelf.collectionId == shelfId) {
                    bookShelvesRecyclerView.smoothScrollToPosition(shelfPosition + 1); // after the filter header
                    break;
                }
                shelfPosition++;
            }
        }
    }

    /**
     * Re-filters the cached shelves without a new fetch.
     */
    public void filterBookShelfData()
    {
        this.filterBookShelfDataAndScrollToShelfWithId(0);
    }


    /**
     * Fetches the profile's shelves asynchronously, then caches them and filters, scrolling to
     * shelfId when it is greater than 0.
     */
    public void updateBookShelvesAdapterAndScrollToShelfWithId(int shelfId)
    {
        if (profileId == 0)
            return;

        // First filter and then scroll
        int _shelfId = shelfId;
        ILTAPI.getInstance().getBookshelvesForProfileWithCallback(profileId, new ILTAPI.Callback() {
            @Override
            public void listBookCollectionValue(List<BookCollection> dataset) {
                // The cache is replaced even if the view is gone; the filter pass itself returns
                // early when the fragment has no context.
                bookShelfList = dataset;
                filterBookShelfDataAndScrollToShelfWithId(_shelfId);
            }
        });

    }

    public void updateBookShelvesAdapter()
    {
        this.updateBookShelvesAdapterAndScrollToShelfWithId(0);
    }

    /**
     * Pushes the current selectBooksMode to the adapter and redraws; does nothing before the first
     * filtering pass has created the adapter.
     */
    public void notifyDataSetChanged()
    {
        if (bookShelvesAdapter == null) {
            return;
        }
        bookShelvesAdapter.selectBooksMode = this.selectBooksMode;
        bookShelvesAdapter.notifyDataSetChanged();
    }

    public void clearSelectedBooks() {
        selectedBookList.clear();
    }

    public void selectBook(Book book) {
        if (book == null)
            return;

        if (!selectedBookList.contains(book)) {
            selectedBookList.add(book);
        }
    }

    /**
     * Removes the first equal book; a book that is not selected is a no-op.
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
     * Delegates the check for the whole current selection to the download manager.
     */
    public boolean selectedBooksAreDownloaded() {
        return Epub3DownloadManager.getInstance(getActivity()).bookListAreDownloaded(selectedBookList);
    }

    /**
     * Only touches item views currently attached to the outer and inner lists, so off-screen items
     * are not updated here; a null bookUid matches every visible item.
     */
    public void setSelectedForItemsWithBookUid(String bookUid, boolean selected) {
        int shelvesCount = bookShelvesRecyclerView.getChildCount();
        for (int i = 0; i < shelvesCount; i++) {
            View shelfView = bookShelvesRecyclerView.getChildAt(i);
            RecyclerView.ViewHolder shelfViewHolder = bookShelvesRecyclerView.getChildViewHolder(shelfView);
            // Skips the filter header row, which has its own holder type.
            if (!(shelfViewHolder instanceof BookShelfViewHolder)) continue;
            BookShelfViewHolder shelfHolder = (BookShelfViewHolder) shelfViewHolder;
            RecyclerView shelfItemsRecyclerView = shelfHolder.shelfItemsRecyclerView;
            // may be null
            if (shelfItemsRecyclerView != null) {
                int shelfItemsCount =  shelfItemsRecyclerView.getChildCount();
                for (int j = 0; j < shelfItemsCount; j++) {
                    View itemView = shelfItemsRecyclerView.getChildAt(j);
                    BookShelfItemViewHolder itemViewHolder = (BookShelfItemViewHolder) shelfItemsRecyclerView.getChildViewHolder(itemView);
                    if (bookUid == null || bookUid.equals(itemViewHolder.bookUid))
                        itemViewHolder.setItemSelected(selected);
                }
            }

        }
    }

    /**
     * Same walk as the selection update, refreshing the download icon of visible matching items; a
     * null bookUid refreshes all of them.
     */
    public void updateDownloadIconStatusForItemsWithBookUid(String bookUid) {
        int shelvesCount = bookShelvesRecyclerView.getChildCount();
        for (int i = 0; i < shelvesCount; i++) {
            View shelfView = bookShelvesRecyclerView.getChildAt(i);
            RecyclerView.ViewHolder shelfViewHolder =  bookShelvesRecyclerView.getChildViewHolder(shelfView);
            if (shelfViewHolder == null || !(shelfViewHolder instanceof BookShelfViewHolder)) continue;
            BookShelfViewHolder shelfHolder = (BookShelfViewHolder) shelfViewHolder;

            RecyclerView shelfItemsRecyclerView = shelfHolder.shelfItemsRecyclerView;
            // may be null
            if (shelfItemsRecyclerView != null) {
                int shelfItemsCount =  shelfItemsRecyclerView.getChildCount();
                for (int j = 0; j < shelfItemsCount; j++) {
                    View itemView = shelfItemsRecyclerView.getChildAt(j);
                    BookShelfItemViewHolder itemViewHolder = (BookShelfItemViewHolder) shelfItemsRecyclerView.getChildViewHolder(itemView);
                    if (bookUid == null || bookUid.equals(itemViewHolder.bookUid))
                        itemViewHolder.updateDownloadIconStatus();
                }
            }
        }
    }

    /**
     * The host must implement the adapter callbacks; otherwise a ClassCastException naming the
     * context is thrown.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            listener = (BookShelvesAdapter.Callbacks) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement Callbacks");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the fragment keeps no reference to a host it is no longer attached to.
        listener = null;
    }

    /**
     * Does nothing until a filtering pass has created the adapter, since onViewCreated already
     * starts the first load.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Reload all shelves if the history shelf position is unknown, otherwise rebuild the loaded
        // shelves with a fresh copy of the history
        if (bookShelvesAdapter != null) {
            if (bookShelfHistoryPosition == 0) {
                updateBookShelvesAdapter();
            }
            else {
                filterBookShelfData();
            }
        }
    }

    /**
     * Tags log lines with the runtime class name, which for a subclass differs from TAG.
     */
    protected void debug_log(String message) {
        Log.d(this.getClass().getSimpleName(), message);
    }

    /**
     * Inner adapter for the single header row; as a non-static inner class it reads and replaces
     * the fragment's shelfTypeFilterList and triggers its filtering.
     */
    class BookShelvesFilterHeaderAdapter extends RecyclerView.Adapter<BookShelfFilterHeaderViewHolder> {

        private final Activity activity;
        public BookShelvesFilterHeaderAdapter(Activity activity, BookShelvesAdapter.Callbacks callbacks) {
            this.activity = activity;
        }

        private void updateBookShelfFilter(BookShelfFilterHeaderViewHolder filterHolder) {
            // Build the shelf type filter from the selected buttons, then store and apply it
            ArrayList<String> shelfTypeFilterList = new ArrayList<String>();
            // With only the shared button selected the list becomes ["shared",
            // "shared_predefined"]; with none selected the fragment filter is set to null and the
            // clear button is hidden.
            if (filterHolder.filterButtonPredefined.isSelected()) {
                shelfTypeFilterList.add("predefined");
            }
            if (filterHolder.filterButtonUserdefined.isSelected()) {
                shelfTypeFilterList.add("userdefined");
                shelfTypeFilterList.add("history");  // implicitly included with "my books"
                shelfTypeFilterList.add("favorite");  // implicitly included with "my books"
            }
            if (filterHolder.filterButtonShared.isSelected()) {
                shelfTypeFilterList.add("shared");
                shelfTypeFilterList.add("shared_predefined");
            }
            if (shelfTypeFilterList.size() > 0) {
                BookShelfFragment.this.shelfTypeFilterList = shelfTypeFilterList;
                filterHolder.filterButtonClear.setVisibility(View.VISIBLE);
            } else {
                BookShelfFragment.this.shelfTypeFilterList = null;
                filterHolder.filterButtonClear.setVisibility(View.GONE);
            }
            // Stores the locally built list, which is empty rather than null when no button is
            // selected.
            ILTApplication.storeProfileBookShelfFilters(getContext(), shelfTypeFilterList);

            // Re-filters the cached shelves; no new fetch is made for a filter change.
            filterBookShelfData();
        }

        /**
         * Keeps the selected state and the background in step; updateBookShelfFilter reads the
         * state through isSelected.
         */
        private void selectFilterButton(Button button, boolean select) {
            if (button == null)
                return;

            if (select) {
                button.setSelected(select);
                // If we want to use a different image when selected, we could have only the shape
                // in the drawable.
                button.setBackgroundResource(R.drawable.green2_rectangle_rounded);
            } else {
                button.setSelected(select);
                button.setBackgroundResource(R.drawable.white_rectangle_rounded_border);
            }
        }

        /**
         * Toggles the pressed button, then rebuilds the filter from all the buttons' current
         * states.
         */
        private void filterButtonPressed(BookShelfFilterHeaderViewHolder filterHolder, Button button) {

            if (button == null)
                return;

            if (button.isSelected()) {
                selectFilterButton(button, false);
            } else {
                selectFilterButton(button, true);
            }

            updateBookShelfFilter(filterHolder);
        }

        private void filterButtonClearPressed(BookShelfFilterHeaderViewHolder filterHolder) {
            // Set all buttons to no-selection and update the filter
            selectFilterButton(filterHolder.filterButtonPredefined, false);
            selectFilterButton(filterHolder.filterButtonUserdefined, false);
            selectFilterButton(filterHolder.filterButtonShared, false);

            updateBookShelfFilter(filterHolder);
        }

        @Override
        public void onBindViewHolder(final BookShelfFilterHeaderViewHolder viewHolder, int position) {
            // A new listener is attached on each bind and routes by view id: the clear button
            // resets all buttons, and any other button toggles itself.
            View.OnClickListener filterButtonClicked = new View.OnClickListener() {
                public void onClick(View v) {
                    if ((v instanceof Button) == false)
                        return;

                    switch (v.getId()) {
                        case R.id.filterheader_clear_button:
                            filterButtonClearPressed(viewHolder);
                            break;
                        default:
                            filterButtonPressed(viewHolder, (Button) v);
                            break;
                    }
                }
            };
            viewHolder.filterButtonPredefined.setOnClickListener(filterButtonClicked);
            viewHolder.filterButtonUserdefined.setOnClickListener(filterButtonClicked);
            viewHolder.filterButtonShared.setOnClickListener(filterButtonClicked);
            viewHolder.filterButtonClear.setOnClickListener(filterButtonClicked);

            // Restores the button states from the fragment's filter; it only selects buttons, so a
            // filter without a given type leaves that button as it was.
            if (shelfTypeFilterList == null) {
                viewHolder.filterButtonClear.setVisibility(View.GONE);
            } else {
                viewHolder.filterButtonClear.setVisibility(View.VISIBLE);
                if (shelfTypeFilterList.contains("predefined")) {
                    selectFilterButton(viewHolder.filterButtonPredefined, true);
                }
                // "my books" shows as selected through "userdefined"; the history and favorite
                // types it adds are implied.
                if (shelfTypeFilterList.contains("userdefined")) {
                    selectFilterButton(viewHolder.filterButtonUserdefined, true);
                }
                if (shelfTypeFilterList.contains("shared")) {
                    selectFilterButton(viewHolder.filterButtonShared, true);
                }
            }
        }

        @Override
        public BookShelfFilterHeaderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with attachToRoot false because the RecyclerView adds the view itself.
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.bookshelf_filterheader, parent, false);
            return new BookShelfFilterHeaderViewHolder(activity, view);
        }


        private void debug_log(String message) {
            Log.d(this.getClass().getSimpleName(), message);
        }

        /**
         * Always one row, which is why shelf scroll positions are offset by one.
         */
        @Override
        public int getItemCount() {
            return 1;
        }
    }

    /**
     * Holds the four header buttons; the constructor assumes the header layout contains all four
     * ids, since the predefined button is used right away.
     */
    static class BookShelfFilterHeaderViewHolder extends RecyclerView.ViewHolder {

        Button filterButtonPredefined;
        Button filterButtonUserdefined;
        Button filterButtonShared;
        Button filterButtonClear;

        public BookShelfFilterHeaderViewHolder(Context context, View itemView) {
            super(itemView);
            filterButtonPredefined  = (Button) itemView.findViewById(R.id.filterheader_predefined_button);
            filterButtonUserdefined = (Button) itemView.findViewById(R.id.filterheader_userdefined_button);
            filterButtonShared      = (Button) itemView.findViewById(R.id.filterheader_shared_button);
            filterButtonClear       = (Button) itemView.findViewById(R.id.filterheader_clear_button);

            // Set names in selected button language (depending on app language), quick and dirty solution
            filterButtonPredefined.setText(R.string.label_polylino_bookshelves);
        }

    }

}
