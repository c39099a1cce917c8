/*
 * Shows one book's details in a full-screen dialog: a header built by an inner single-row adapter,
 * followed by related-book shelves for the same series and the same author, chained in one
 * RecyclerView through a ConcatAdapter. The book metadata and preferred language list travel
 * through the argument Bundle and are read back in onCreate; onCreateView then builds the related
 * shelves before creating the adapters. Buttons from the outer layout, the header row and the
 * shelves all reach one shared OnClickListener, which dispatches by view id to actions such as
 * opening the reader, toggling favorites, downloading, sharing or opening further dialogs.
 * Toggling favorites blocks touch on the host window until the API callback returns. Downloads
 * show a flashing icon until the download manager reports back, and a BookShelfActivity host is
 * told about changes so its shelves stay in step.
 */
package se.calbedex.polyglutt.ui.bookinfo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

import se.calbedex.polyglutt.ILTApplication;
import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.models.Book;
import se.calbedex.polyglutt.models.BookCollection;
import se.calbedex.polyglutt.models.BookMetaData;
import se.calbedex.polyglutt.services.Epub3DownloadManager;
import se.calbedex.polyglutt.services.ILTAPI;
import se.calbedex.polyglutt.services.ILTOpenId;
import se.calbedex.polyglutt.ui.bookshelf.AdditionalBookContentFragment;
import se.calbedex.polyglutt.ui.bookshelf.BookShelfActivity;
import se.calbedex.polyglutt.ui.bookshelf.BookShelvesAdapter;
import se.calbedex.polyglutt.ui.bookshelf.BookTalkViewFragment;
import se.calbedex.polyglutt.ui.bookshelf.ShareViewFragment;
import se.calbedex.polyglutt.ui.shared.MessageBoxFragment;
import se.calbedex.polyglutt.utils.ILTAnimations;
import se.calbedex.polyglutt.utils.MoreLessTextView;
import se.calbedex.polyglutt.utils.Theme;

public class BookInfoFragment extends DialogFragment implements BookShelvesAdapter.Callbacks {

    /**
     * Used as the transaction tag when this dialog is shown, and also reused for the QR and
     * message-box dialogs opened from here.
     */
    public static String TAG = "BookInfoFragment";


    /**
     * Bundle keys written by newInstance and read back in onCreate; both sides must use the same
     * keys.
     */
    private static final String ARG_BOOK_META_DATA = "BOOK_META_DATA";
    private static final String ARG_PREFERRED_LANGUAGE_LIST = "PREFERRED_LANGUAGE_LIST";

    /**
     * Optional listener; callbackSet reports whether one has been supplied.
     */
    private Callback callback = null;
    public void setCallback(Callback newCallback) {
        callback = newCallback;
    }
    protected boolean callbackSet() {
        return callback != null ;
    }

    /**
     * Default listener whose closePressed only logs the sender; override it to react.
     */
    public static class Callback {
        public void closePressed(BookInfoFragment sender) {Log.d(this.getClass().getSimpleName(), "closePressed called in base class:" + sender.toString());}
    }



    /**
     * Filled from the arguments in onCreate and null without them, in which case most actions
     * return early.
     */
    private BookMetaData bookMetaData;
    private ArrayList<String> preferredLanguageList;

    protected RecyclerView bookInfoRecyclerView;
    protected BookInfoHeaderAdapter bookInfoHeaderAdapter;
    protected BookShelvesAdapter bookShelvesAdapter;

    /**
     * Holds zero to two related shelves, the series shelf before the author shelf, each added only
     * when it has books.
     */
    private List<BookCollection> bookShelfList;

    /**
     * Shelf image name given to both related-book shelves.
     */
    private static final String kRELATED_BOOKS_SHELVES_SHELFIMAGE = "circle";
    /**
     * Base for the ids of the generated shelves: the series shelf gets 1000001 and the author
     * shelf 1000002.
     */
    private static final int kRELATED_BOOKS_SHELVES_START_ID = 1000*1000;

    public BookInfoFragment() {
        // Required empty public constructor
    }

    /**
     * The metadata goes in as a Serializable and the language list as a string list, so both
     * survive the fragment being recreated from its arguments.
     */
    public static BookInfoFragment newInstance(BookMetaData bookMetaData, ArrayList<String> preferredLanguageList) {
        BookInfoFragment fragment = new BookInfoFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_BOOK_META_DATA, bookMetaData);
        args.putStringArrayList(ARG_PREFERRED_LANGUAGE_LIST, preferredLanguageList);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Style must be set here, before the dialog is created, for the full-screen theme to
        // apply.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.FullScreenDialogStyle);
        Bundle bundle = this.getArguments();
        // Without arguments both bookMetaData and preferredLanguageList stay null.
        if (bundle == null) {return;}
        bookMetaData = (BookMetaData) bundle.getSerializable(ARG_BOOK_META_DATA);
        preferredLanguageList = bundle.getStringArrayList(ARG_PREFERRED_LANGUAGE_LIST);
    }





    /**
     * Only a BookShelfActivity host can close the whole dialog stack; under any other host this
     * does nothing.
     */
    private void dismissAllDialogFragments() {
        FragmentActivity activity = getActivity();
        if (!(activity instanceof BookShelfActivity)) {return;}
        ((BookShelfActivity) activity).dismissAllDialogFragments();
    }

    /**
     * Starts the reader for this book's id with the preferred languages, then dismisses this
     * dialog.
     */
    private void openBookPressed() {
        if (bookMetaData == null) {return;}
        int bookId = bookMetaData.bookId;
        ILTApplication.startReaderActivity(getActivity(),bookId,null,preferredLanguageList,false);
        dismiss();
    }

    private void openShareViewFragment() {
        ShareViewFragment newFragment = new ShareViewFragment();
        // ShareViewFragment takes the book id through a public field, which must be set before
        // show.
        newFragment.bookId = bookMetaData.bookId;
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            FragmentTransaction transaction = ( (FragmentActivity) activity).getSupportFragmentManager().beginTransaction();
            newFragment.show(transaction, ShareViewFragment.TAG);
        }
    }

    /**
     * The add-to-shelf API takes a list, so the single book is wrapped in one; the selected user
     * profile decides whose shelves are offered.
     */
    private void addToBookShelfButtonPressed() {
        List<Book> bookList = new ArrayList<>();
        bookList.add(bookMetaData);
        ILTApplication.openAddToShelfFragment(getActivity(), ILTApplication.selectedUserProfile,bookList);
    }

    /**
     * Child mode gets this book in a one-element list plus the preferred languages; this dialog is
     * dismissed even when no activity is attached.
     */
    private void childModePressed() {
        List<Book> bookList = new ArrayList<>();
        bookList.add(bookMetaData);
        if (getActivity() != null) {
            ILTApplication.openChildModeSettingsWithBookList(getActivity(), bookList, preferredLanguageList);
        }
        dismiss();
    }

    private void openBookTalkFragment() {
        BookTalkViewFragment newFragment = new BookTalkViewFragment();
        // Book talk is keyed by the book's uid, not its numeric id.
        newFragment.bookUid = bookMetaData.uid;
        if (getActivity() != null) {
            newFragment.show(getActivity().getSupportFragmentManager().beginTransaction(), BookTalkViewFragment.TAG);
        }
    }

    private void openBookQRFragment() {
        // The QR dialog gets the same metadata and language list this dialog was created with.
        BookQRFragment newFragment = BookQRFragment.newInstance(bookMetaData, preferredLanguageList);

        if (getActivity() != null) {
            FragmentTransaction transaction = ( (FragmentActivity) getActivity()).getSupportFragmentManager().beginTransaction();
            newFragment.show(transaction, TAG);
        }
    }

    private void openAdditionalBookContentFragment() {
        AdditionalBookContentFragment newFragment = new AdditionalBookContentFragment();
        // Additional content is keyed by numeric book id.
        newFragment.bookId = bookMetaData.bookId;
        if (getActivity() != null) {
            newFragment.show(getActivity().getSupportFragmentManager().beginTransaction(), AdditionalBookContentFragment.TAG);
        }
    }

    /**
     * Delegates to the header adapter; does nothing until updateAdapter has created it.
     */
    public void updateAddToFavoriteButtonIcon() {
        if (bookInfoHeaderAdapter != null) {
            bookInfoHeaderAdapter.updateAddToFavoriteButtonIcon();
        }
    }

    /**
     * Shows the white heart (not yet a favorite); does nothing before the header adapter exists.
     */
    public void setAddToFavoriteButtonAdd() {
        if (bookInfoHeaderAdapter != null) {
            bookInfoHeaderAdapter.setAddToFavoriteButtonAdd();
        }
    }

    /**
     * Shows the red heart (already a favorite); does nothing before the header adapter exists.
     */
    public void setAddToFavoriteButtonRemove() {
        if (bookInfoHeaderAdapter != null) {
            bookInfoHeaderAdapter.setAddToFavoriteButtonRemove();
        }
    }


    /**
     * Checks connectivity and the access token first and shows a message box if either is missing.
     * Otherwise it blocks touch, removes or adds the book depending on its current favorites
     * state, and in either callback updates the icon on success, restores touch and asks a
     * BookShelfActivity host to refresh shelf 0.
     */
    private void addToFavoritesPressed() {
        if (!hasInternetConnection() || !hasValidAccessToken() ) {
            // Message text comes from the activity's resources, so this branch needs an attached
            // activity.
            presentMessageBox(getActivity().getResources().getString(R.string.message_no_internet_connection),getActivity().getResources().getString(R.string.message_must_be_connected_to_the_internet_edit_favorites));
            return;
        }


        // The metadata check comes after the connectivity message, so that message can appear even
        // when no book is set.
        if (bookMetaData == null) {return;}


        // Touch stays blocked until a callback runs, and each of the two callbacks below
        // re-enables it.
        setUserInteractionEnabled(false);

        int bookId = bookMetaData.bookId;
        // Without a selected profile the request goes out with profile id 0.
        int profileId = (ILTApplication.selectedUserProfile != null) ? ILTApplication.selectedUserProfile.profileId : 0;
        final ILTAPI ilt = ILTAPI.getInstance();


        if (ilt.isBookInFavorites(bookId)) {
            ilt.deleteBookWithIdFromFavoritesForProfileWithId(bookId, profileId, new ILTAPI.Callback() {
                @Override
                public void booleanValue(boolean booleanValue) {

                    // Touch is restored whatever booleanValue reports; the icon changes only on success.
                    if (booleanValue) {setAddToFavoriteButtonAdd();}


                    setUserInteractionEnabled(true);

                    // The shelf refresh runs whether or not the removal succeeded.
                    FragmentActivity activity = getActivity();
                    if (!(activity instanceof BookShelfActivity)) {return;}
                    ((BookShelfActivity) activity).updateBookShelfAndScrollToShelfWithId(0);

                }
            });
        }
        else {
            ilt.addBookWithIdToFavoritesForProfileWithId(bookId, profileId, new ILTAPI.Callback() {
                @Override
                public void booleanValue(boolean booleanValue) {

                    // A successful add switches to the red heart, the icon for a book already in
                    // favorites.
                    if (booleanValue) {setAddToFavoriteButtonRemove();}

                    setUserInteractionEnabled(true);

                    // The shelf refresh runs whether or not the add succeeded, and only under a
                    // BookShelfActivity host.
                    FragmentActivity activity = getActivity();
                    if (!(activity instanceof BookShelfActivity)) {return;}
                    ((BookShelfActivity) activity).updateBookShelfAndScrollToShelfWithId(0);
                }
            });
        }
    }



    /**
     * Delegates to the header adapter, which flashes the downloaded icon while a download runs;
     * does nothing before the adapter exists.
     */
    public void startFlashAnimationDownloadedIcon() {
        if (bookInfoHeaderAdapter != null) {
            bookInfoHeaderAdapter.startFlashAnimationDownloadedIcon();
        }
    }

    /**
     * Stops the flashing; does nothing before the header adapter exists.
     */
    public void stopFlashAnimationDownloadedIcon() {
        if (bookInfoHeaderAdapter != null) {
            bookInfoHeaderAdapter.stopFlashAnimationDownloadedIcon();
        }
    }


    /**
     * Delegates to the header adapter; does nothing before it exists.
     */
    public void showDownloadedIcon() {
        if (bookInfoHeaderAdapter != null) {
            bookInfoHeaderAdapter.showDownloadedIcon();
        }
    }

    /**
     * Delegates to the header adapter; does nothing before it exists.
     */
    public void hideDownloadedIcon() {
        if (bookInfoHeaderAdapter != null) {
            bookInfoHeaderAdapter.hideDownloadedIcon();
        }
    }

    /**
     * Acts as a toggle: a book already stored locally is deleted and its icon hidden; otherwise,
     * after the connectivity and token checks, the icon is shown flashing and a download is
     * started whose callbacks settle the icon.
     */
    private void downloadBookPressed() {
        if (bookMetaData == null) {return;}
        Epub3DownloadManager dlm = Epub3DownloadManager.getInstance(getActivity());
        final String bookUid = bookMetaData.uid;
        boolean bookEpubIsDownloaded = dlm.bookEpubIsDownloaded(bookUid);

        if (bookEpubIsDownloaded) {
            // Deletion happens right here, so the icon can be hidden straight away without waiting
            // for a callback.
            dlm.deleteBookEpubForBookWithUid(bookUid);
            stopFlashAnimationDownloadedIcon();
            hideDownloadedIcon();
            updateDownloadIconStatusForItemsWithBookUid(bookUid);
        }
        else {
            if (!hasInternetConnection() || !hasValidAccessToken()) {
                presentMessageBox(getString(R.string.message_no_internet_connection),getString(R.string.message_must_be_connected_to_the_internet_download_book));
                return;
            }

            // The icon is shown and flashing while the download is in progress.
            showDownloadedIcon();
            startFlashAnimationDownloadedIcon();

            dlm.downloadBookEpubForBookWithUid(bookUid, new Epub3DownloadManager.Callback() {
                @Override
                public void downloadComplete(Epub3DownloadManager epub3DownloadManager, String bookUid) {
                    showDownloadedIcon();
                    stopFlashAnimationDownloadedIcon();
                    updateDownloadIconStatusForItemsWithBookUid(bookUid);
                }

                @Override
                public void failedWithError(Epub3DownloadManager sender, String bookId, String errorMessage) {
                    debug_log("downloadBookEpubForBookWithId:failedWithError:" + errorMessage);
                    stopFlashAnimationDownloadedIcon();
                    hideDownloadedIcon();
                    updateDownloadIconStatusForItemsWithBookUid(bookUid);
                }
            });
            // The host is notified once right after the request is issued and again in whichever
            // callback runs.
            updateDownloadIconStatusForItemsWithBookUid(bookUid);

        }
    }


    /**
     * Resolves the shelf icon in steps: 0 without a context, otherwise the star by default, the
     * heart for type "favorite" (any case), or the themed drawable named after the shelf image,
     * falling back to the star when that lookup returns 0. For example, image "Circle" becomes the
     * name "drawable_shelficon_circle".
     */
    private int resourceIdForBookShelfIcon(BookCollection bookCollection) {
        int resourceId = 0;
        Context context = getContext();
        if (context == null) {return resourceId;}

        resourceId = Theme.getDrawable(context, R.attr.drawable_shelficon_star);

        if (bookCollection == null) {return resourceId;}
        if (bookCollection.type.equalsIgnoreCase("favorite")) {
            resourceId = Theme.getDrawable(context, R.attr.drawable_shelficon_heart);
        }
        else if (bookCollection.image != null && bookCollection.image.length() > 0) {
            // The name is lowercased because the theme lookup is done by resource name.
            String imageFileName = "drawable_shelficon_" + bookCollection.image;
            String resourceName = imageFileName.toLowerCase();

            resourceId = Theme.getDrawable(context, resourceName);
        }
        if (resourceId == 0) {
            resourceId = Theme.getDrawable(context, R.attr.drawable_shelficon_star);
        }

        return resourceId;
    }

    /**
     * Opens the full list of one shelf's books, with its name and icon, and no list id.
     */
    public void showAllBooksInShelf(BookCollection bookCollection) {
        if (null == bookCollection) {return;}
        int shelfIconResourceId = resourceIdForBookShelfIcon(bookCollection);
        showAllBooksInList(bookCollection.books, bookCollection, null, bookCollection.getBookCollectionName(), shelfIconResourceId);
    }

    private void showAllBooksInList(ArrayList<Book> books, BookCollection bookShelf, String bookListId, String bookListName, int shelfIconResourceId) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // The collection dialog is shown only when an activity is attached.
        BookCollectionFragment newFragment = BookCollectionFragment.newInstance(books, bookShelf, shelfIconResourceId, bookListName, bookListId);
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        newFragment.show(transaction, BookCollectionFragment.TAG);
    }

    /**
     * Connects every Button and ImageButton among the view's touchables to the shared click
     * listener. ImageButton is not a Button subclass, so it needs its own branch. getTouchables
     * collects only views that are visible when it is called, so this runs before any buttons are
     * hidden.
     */
    private void connectButtonsToListenerForView(View mainView) {
        if (mainView == null) {return;}
        ArrayList<View> buttonList = mainView.getTouchables();
        for (View view : buttonList) {
            if (view instanceof Button) {
                ((Button) view).setOnClickListener(onClickListener);
            }
            else if (view instanceof ImageButton) {
                ((ImageButton) view).setOnClickListener(onClickListener);
            }
        }
    }


    /**
     * Collects the other books of the current book's series from the API's available books,
     * skipping the book itself, and sorts them by reading order. For example, books with reading
     * orders 3, 1 and 2 come out as 1, 2, 3. An empty or missing list, missing metadata or a
     * series id of 0 all yield an empty result.
     */
    private ArrayList<Book> sameSeriesBooks() {
        ArrayList<Book> sameSeriesBooks = new ArrayList<>();
        ILTAPI ilt = ILTAPI.getInstance();
        List<BookMetaData> availableBooksList = ilt.availableBooksList;
        if (availableBooksList == null ||availableBooksList.size() == 0) {
            return sameSeriesBooks;
        }


        if (bookMetaData == null) { return sameSeriesBooks;}

        int serieId = bookMetaData.serieId();
        if (serieId == 0) {return sameSeriesBooks;}


        List<BookMetaData> bookList = ilt.availableBooksList;
        // The loop variable shadows the field; this.bookMetaData is the book being shown.
        for (BookMetaData bookMetaData : bookList) {
            if (this.bookMetaData.bookId == bookMetaData.bookId) { continue;}
            if (serieId == bookMetaData.serieId()) {
                sameSeriesBooks.add(bookMetaData);
            }
        }


        // Any element that is not a BookMetaData compares as equal, which leaves its order
        // unchanged by the stable sort.
        Collections.sort(sameSeriesBooks, new Comparator<Book>() {
            @Override
            public int compare(Book o1, Book o2) {
                if (!(o1 instanceof BookMetaData)) { return 0;}
                if (!(o2 instanceof BookMetaData)) { return 0;}
                BookMetaData b1 = (BookMetaData) o1;
                BookMetaData b2 = (BookMetaData) o2;
                return Integer.compare(b1.serieReadingOrder(), b2.serieReadingOrder());
            }
        });



        return sameSeriesBooks;
    }

    /**
     * Matches on the whole author string, ignoring case, so "A, B" does not match a book by "A"
     * alone. Results keep the order of the available books list and exclude the current book.
     */
    private ArrayList<Book> sameAuthorBooks() {
        ArrayList<Book> sameAuthorBooks = new ArrayList<>();
        ILTAPI ilt = ILTAPI.getInstance();
        List<BookMetaData> availableBooksList = ilt.availableBooksList;
        if (availableBooksList == null ||availableBooksList.size() == 0) {
            return sameAuthorBooks;
        }

        if (bookMetaData == null) { return sameAuthorBooks;}
        if (bookMetaData.authors == null) { return sameAuthorBooks;}
        if (bookMetaData.authors.length() == 0) { return sameAuthorBooks;}

        List<BookMetaData> bookList = ilt.availableBooksList;
        for (BookMetaData bookMetaData : bookList) {
            int serieId = bookMetaData.serieId();
            if (this.bookMetaData.bookId == bookMetaData.bookId) { continue;}
            if (!this.bookMetaData.authors.equalsIgnoreCase(bookMetaData.authors)) {continue;}
            sameAuthorBooks.add(bookMetaData);
        }

        return sameAuthorBooks;
    }


    /**
     * Rebuilds bookShelfList from scratch. Without a context the previous list is kept. The new
     * list is assigned before the metadata check, so missing metadata leaves it empty.
     */
    private void refreshRelatedBooks() {
        if (getContext() == null) {return;}
        bookShelfList = new ArrayList<>();
        if (bookMetaData == null) { return;}

        BookCollection sameSerieBookCollection = new BookCollection();
        // Each related shelf is a locally built collection with a fixed id, the shared image and
        // type "predefined".
        sameSerieBookCollection.collectionId = kRELATED_BOOKS_SHELVES_START_ID + 1;
        sameSerieBookCollection.books = sameSeriesBooks();
        sameSerieBookCollection.image = BookInfoFragment.kRELATED_BOOKS_SHELVES_SHELFIMAGE;
        sameSerieBookCollection.type = "predefined";
        // The name is set to the key "_bookshelf_same_serie" as it stands.
        sameSerieBookCollection.setBookCollectionName("_bookshelf_same_serie");


        // Empty shelves are left out, so the list can hold zero, one or two shelves.
        if (sameSerieBookCollection.books.size() > 0) {
            bookShelfList.add(sameSerieBookCollection);
        }

        BookCollection sameAuthorBooksBookCollection = new BookCollection();
        sameAuthorBooksBookCollection.collectionId = kRELATED_BOOKS_SHELVES_START_ID + 2;
        sameAuthorBooksBookCollection.books = sameAuthorBooks();
        sameAuthorBooksBookCollection.image = BookInfoFragment.kRELATED_BOOKS_SHELVES_SHELFIMAGE;
        sameAuthorBooksBookCollection.type = "predefined";
        sameAuthorBooksBookCollection.setBookCollectionName("_bookshelf_same_author");


        if (sameAuthorBooksBookCollection.books.size() > 0) {
            bookShelfList.add(sameAuthorBooksBookCollection);
        }
    }


    /**
     * The first call creates both adapters and joins them with the header first. Later calls only
     * notify the shelves adapter. bookInfoRecyclerView must already be set, which onCreateView
     * does before calling this.
     */
    public void updateAdapter() {
        if (bookShelvesAdapter == null) {
            bookShelvesAdapter = new BookShelvesAdapter(getActivity(), bookShelfList, this);


            bookInfoHeaderAdapter = new BookInfoHeaderAdapter(this);
            ConcatAdapter concatAdapter = new ConcatAdapter(bookInfoHeaderAdapter, bookShelvesAdapter);

            bookInfoRecyclerView.setAdapter(concatAdapter);
        }
        else {
            bookShelvesAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Holds the inflated header view; the context argument is not stored.
     */
    static class BookInfoHeaderViewHolder extends RecyclerView.ViewHolder {
        public BookInfoHeaderViewHolder(Context context, View view) {
            super(view);
        }
    };



    /**
     * Single-row adapter for the header. Its helper methods read mainView, which is set in
     * onBindViewHolder, so they need a bind to have happened first.
     */
    class BookInfoHeaderAdapter extends RecyclerView.Adapter<BookInfoHeaderViewHolder> {

        private final BookInfoFragment parentFragment;
        private View mainView;
        public BookInfoHeaderAdapter(BookInfoFragment controller) {
            parentFragment = controller;

        }

        @Override
        public int getItemCount() {
            // The header is always exactly one row.
            return 1;
        }



        /**
         * Picks the cover width from the display width in dp: 180 below 480, 240 from 480 to 719,
         * and 320 from 720 up. Height is width times 3. For a 600 dp display that gives 240 by 720
         * dp, converted to pixels; Picasso then scales the image to fit inside that box without
         * changing its aspect ratio.
         */
        public void setCoverImageUsingBookMetaDataCoverUrl(View mainView) {


            int widthInDp;

            int widthPhone = 180;
            int widthTabletPortrait = 240;
            int widthTabletLandscape = 320;

            int deviceDisplayWidthInDp = ILTApplication.deviceDisplayWidthInDp();

            if (deviceDisplayWidthInDp >= 480) {
                widthInDp = widthTabletPortrait;
            } else {
                widthInDp = widthPhone;
            }
            // This second check overrides the first, so it must stay after it.
            if (deviceDisplayWidthInDp >= 720) {
                widthInDp = widthTabletLandscape;
            }


            int coverAspectRatioHeight = 3;
            int heightInDp = widthInDp * coverAspectRatioHeight;

            int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, widthInDp, getResources().getDisplayMetrics());
            int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightInDp, getResources().getDisplayMetrics());


            ImageView imageView = (ImageView) mainView.findViewById(R.id.book_cover_image_view);
            if (imageView != null) {
                String coverUrl = parentFragment.bookMetaData.coverUrl;
                Picasso.get().load(coverUrl).resize(width, height).centerInside().into(imageView);
            }
        }


        /**
         * Appends only when the text does not already end with the string. Rebinding therefore
         * turns "Duration" into "Duration:" once and leaves it there.
         */
        private void appendTextToTextView(String string,int textViewResourceId) {
            TextView textView = mainView.findViewById(textViewResourceId);
            if (textView == null) {return;}
            if (string != null && string.length() != 0 && !textView.getText().toString().endsWith(string)) {
                textView.append(string);
            }
        }

        /**
         * A null or empty value hides the text view with GONE. Nothing here makes it visible again
         * on a later bind.
         */
        private void setTextToTextView(String string,int textViewResourceId) {
            TextView textView = mainView.findViewById(textViewResourceId);
            if (textView == null) {return;}
            if (string != null && string.length() != 0) {
                textView.setText(string);
            }
            else {
                textView.setVisibility(View.GONE);
            }
        }

        /**
         * When the value is empty, the whole section is hidden, label included; a missing section
         * or text view leaves everything as it is.
         */
        private void setTextToTextViewForSection(String string,int textViewResourceId, int sectionLinearLayoutResourceId) {
            LinearLayout section = (LinearLayout) mainView.findViewById(sectionLinearLayoutResourceId);
            if (section == null) {return;}


            TextView textView = mainView.findViewById(textViewResourceId);
            if (textView == null) {return;}
            if (string != null && string.length() != 0) {
                textView.setText(string);
            }
            else {
                section.setVisibility(View.GONE);
            }
        }

        /**
         * Collapses the text to 4 lines with localized "more" and "less" links in blue, or hides
         * the view when the text is empty.
         */
        private void setTextToShowMoreTextView(String string,int textViewResourceId) {
            MoreLessTextView textView = mainView.findViewById(textViewResourceId);
            if (textView == null) {return;}
            if (string != null && string.length() != 0) {
                textView.setText(string);
                textView.setShowLines(4);
                String read_more_message = ILTAPI.stringResourceByName("label_readmore_more");
                String read_less_message = ILTAPI.stringResourceByName("label_readmore_less");
                textView.setShowMoreText(read_more_message);
                textView.setShowLessText(read_less_message);
                textView.setShowMoreColor(Color.BLUE);
                textView.setShowLessTextColor(Color.BLUE);
            }
            else {
                textView.setVisibility(View.GONE);
            }
        }


        /**
         * Hides the whole section when the text is empty, instead of only the text view.
         */
        private void setTextToShowMoreTextViewForSection(String string,int textViewResourceId, int sectionLinearLayoutResourceId) {


            LinearLayout section = (LinearLayout) mainView.findViewById(sectionLinearLayoutResourceId);
            if (section == null) {return;}


            if (string != null && string.length() != 0) {
                setTextToShowMoreTextView(string, textViewResourceId);
            }
            else {
                section.setVisibility(View.GONE);
            }
        }



        /**
         * Turns a flag into localized yes/no text looked up by resource name.
         */
        private String booleanAsLocalizedYesNo(boolean bool) {
            if (bool) {
                return ILTAPI.stringResourceByName("text_highlightingyes_response");
            }
            else {
                return ILTAPI.stringResourceByName("text_highlightingno_response");
            }
        }


        /**
         * Fills the header from the metadata. Each detail row gets a colon appended to its label
         * and its value set, or is hidden entirely when the value is empty.
         */
        public void bindViewToBook(BookMetaData bookMetaData) {
            if (mainView == null) {return;}

            Button button = (Button) mainView.findViewById(R.id.back_button);
            if (button != null) {
                button.setOnClickListener(onClickListener);
            }

            setCoverImageUsingBookMetaDataCoverUrl(mainView);


            TextView textView = mainView.findViewById( R.id.title_label);
            if (textView != null) {
                textView.setText(bookMetaData.title);
            }

            textView = mainView.findViewById( R.id.author_publisher_label);
            if (textView != null) {
                // Author and publisher are joined with " - " into one label.
                String authorPublisherString = bookMetaData.authorsAsPrettyString() + " - " + bookMetaData.publisher;

                textView.setText(authorPublisherString );
            }


            setTextToShowMoreTextView(bookMetaData.shortDescription, R.id.short_description_field);

            ILTAPI ilt = ILTAPI.getInstance();
            // Categories are localized through the API singleton before display.
            String localizedCategories = ilt.localizedCategoriesAsPrettyString(bookMetaData.categories);

            setTextToTextView(localizedCategories,R.id.categories_field);







            appendTextToTextView(":",R.id.duration_label);
            setTextToTextViewForSection(bookMetaData.durationAsHHMMSS(), R.id.duration_field,R.id.duration_section);

            appendTextToTextView(":",R.id.number_of_pages_label);
            setTextToTextViewForSection(bookMetaData.pages, R.id.number_of_pages_field,R.id.number_of_pages_section);

            appendTextToTextView(":",R.id.illustrators_label);
            setTextToTextViewForSection(bookMetaData.illustratorsAsPrettyString(), R.id.illustrators_field,R.id.illustrators_section);

            appendTextToTextView(":",R.id.narrators_label);
            setTextToTextViewForSection(bookMetaData.narratorsAsLocalizedStringList(), R.id.narrators_field,R.id.narrators_section);

            appendTextToTextView(":",R.id.isbn_label);
            setTextToTextViewForSection(bookMetaData.isbn, R.id.isbn_field,R.id.isbn_section);

            appendTextToTextView(":",R.id.reading_age_label);
            setTextToTextViewForSection(bookMetaData.ages, R.id.reading_age_field,R.id.reading_age_section);

            appendTextToTextView(":",R.id.series_name_label);
            setTextToTextViewForSection(bookMetaData.serieName(), R.id.series_name_field,R.id.series_name_section);


            appendTextToTextView(":",R.id.series_part_label);
            setTextToTextViewForSection(bookMetaData.seriePart(), R.id.series_part_field,R.id.series_part_section);

            appendTextToTextView(":",R.id.text_languages_label);
            setTextToTextViewForSection(bookMetaData.textLanguagesAsSortedPrettyString(), R.id.text_languages_field,R.id.text_languages_section);

            appendTextToTextView(":",R.id.video_languages_label);
            setTextToTextViewForSection(bookMetaData.videoLanguagesAsSortedPrettyString(), R.id.video_languages_field,R.id.video_languages_section);

            appendTextToTextView(":",R.id.audio_languages_label);
            setTextToShowMoreTextViewForSection(bookMetaData.audioLanguagesAsSortedPrettyString(), R.id.audio_languages_field,R.id.audio_languages_section);

            appendTextToTextView(":",R.id.text_highlighting_label);
            setTextToTextViewForSection(booleanAsLocalizedYesNo(bookMetaData.bookHasSentenceHighlighting()),R.id.text_highlighting_field,R.id.text_highlighting_section );


        }

        /**
         * Requires the app-wide setting, present metadata and the book's hasAdditionalContent
         * flag, all three.
         */
        private boolean shouldShowAdditionalContent() {
            if (!ILTApplication.shouldShowAdditionalContent()) {return false;}
            if (parentFragment.bookMetaData == null) {return false;}
            return parentFragment.bookMetaData.hasAdditionalContent;
        }
        /**
         * Guest accounts cannot add to shelves.
         */
        private boolean shouldShowAddToShelfButton() {
            return !(ILTApplication.accountIsGuestAccount());
        }

        private boolean shouldShowAddToFavoritesButton() {
            return !(ILTApplication.accountIsGuestAccount());
        }

        /**
         * Hidden when no service is selected, for student accounts, or when the service's book
         * talk URL is empty.
         */
        private boolean shouldShowBookTalkButton() {
            if (ILTApplication.selectedService == null) {return false;}
            if (ILTApplication.accountIsStudentAccount()) {return false;}
            return (ILTApplication.selectedService.bookTalkViewUrl.length() != 0);
        }



        /**
         * Converts milliseconds to seconds so the current time can be compared with the cutoff
         * constant, which is in seconds.
         */
        private boolean shouldShowBookTalkNewTextView() {
            long currentUnixDateAndTime = System.currentTimeMillis() / 1000L;
            long lastDayToShowNewTextView = 1696075200;
            return (currentUnixDateAndTime < lastDayToShowNewTextView);
        }

        /**
         * Shown only when a service with a non-empty share URL is selected and the account is an
         * employee account that is not a guest.
         */
        private boolean shouldShowShareBookButton() {
            if (ILTApplication.selectedService == null) {return false;}
            if (ILTApplication.selectedService.shareViewUrl.length() == 0) {return false;}
            if ((ILTApplication.accountIsGuestAccount())) {return false;}
            if ((ILTApplication.accountIsEmployeeAccount())) {return true;}
            return false;
        }

        /**
         * Hidden for school-variant subscriptions.
         */
        private boolean shouldShowChildModeButton() {
            if (ILTApplication.selectedSubscription.isSchoolVariantSubscription()) {return false;}
            return true;
        }



        /**
         * Sets a view's visibility; ids not found in the header are ignored.
         */
        private void setViewVisibility(int id, int visibility) {
            View view = mainView.findViewById(id);
            if (view == null) {return;}
            view.setVisibility(visibility);
        }

        /**
         * A view that cannot be found is reported as GONE.
         */
        private int getViewVisibility(int id) {
            View view = mainView.findViewById(id);
            if (view == null) {return View.GONE;}
            return view.getVisibility();
        }

        private void hideViewWithId(int id) {
            setViewVisibility(id,View.GONE);
        }

        /**
         * Only hides buttons; any button not hidden here keeps whatever visibility the layout
         * gives it.
         */
        private void setupActionButtons() {
            if (!shouldShowAddToFavoritesButton()) {
                hideViewWithId(R.id.add_to_favorites_button);
            }
            if (!shouldShowAddToShelfButton()) {
                hideViewWithId(R.id.add_to_bookshelf_button);
            }
            if (!shouldShowBookTalkNewTextView()) {hideViewWithId(R.id.book_talk_button_new_textview);}
            if (!shouldShowBookTalkButton()) {hideViewWithId(R.id.book_talk_frame);}

            if (!shouldShowShareBookButton()) {hideViewWithId(R.id.share_book_button);}
            if (!shouldShowAdditionalContent()) {hideViewWithId(R.id.assignment_button);}
            if (!shouldShowChildModeButton()) {hideViewWithId(R.id.childmode_button);}
        }


        /**
         * Shows the downloaded marker on the cover.
         */
        private void showDownloadedIcon() {
            setViewVisibility(R.id.book_downloaded_imageview,  View.VISIBLE);
        }

        /**
         * INVISIBLE rather than GONE, so the icon keeps its place in the layout.
         */
        private void hideDownloadedIcon() {
            setViewVisibility(R.id. book_downloaded_imageview, View.INVISIBLE);
        }


        /**
         * Flashes the downloaded marker while a download runs.
         */
        private void startFlashAnimationDownloadedIcon() {
            ImageView imageView = mainView.findViewById(R.id.book_downloaded_imageview);
            ILTAnimations.flashAnimateView(imageView);
        }

        private void stopFlashAnimationDownloadedIcon() {
            ImageView imageView = mainView.findViewById(R.id.book_downloaded_imageview);
            ILTAnimations.stopAnimateView(imageView);
        }

        /**
         * Showing or hiding the no-audio icon changes where the exercises icon belongs, hence the
         * follow-up update.
         */
        private void showNoAudioIcon() {
            setViewVisibility(R.id.book_noaudio_imageview,  View.VISIBLE);
            updateExerciseIcon();
        }

        private void hideNoAudioIcon() {
            setViewVisibility(R.id.book_noaudio_imageview,  View.INVISIBLE);
            updateExerciseIcon();
        }

        /**
         * Showing the exercises icon also places it according to the no-audio icon.
         */
        private void showExercisesIcon() {
            setViewVisibility(R.id.book_exercises_imageview,  View.VISIBLE);
            updateExerciseIcon();
        }

        /**
         * A hidden exercises icon needs no placing, so no update follows.
         */
        private void hideExercisesIcon() {
            setViewVisibility(R.id.book_exercises_imageview,  View.INVISIBLE);
        }


        /**
         * Does nothing while the exercises icon is INVISIBLE. With the no-audio icon visible it
         * uses the plain exercise image with a 42 dp right margin; otherwise it uses the corner
         * image with -4 dp. The margin is converted to pixels before being set.
         */
        private void updateExerciseIcon() {
            if (getViewVisibility(R.id.book_exercises_imageview) == View.INVISIBLE) {return;}

            int imageResourceId;
            float marginInDp;

            boolean showNoAudioIcon = getViewVisibility(R.id.book_noaudio_imageview) == View.VISIBLE;
            if (showNoAudioIcon) {
                imageResourceId = R.drawable.bookcover_icon_exercise;
                marginInDp = 42;
            } else {
                imageResourceId = R.drawable.bookcover_icon_exercise_corner;
                marginInDp = -4;
            }

            ImageView imgView = mainView.findViewById(R.id.book_exercises_imageview);
            imgView.setImageResource(imageResourceId);

            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) imgView.getLayoutParams();
            if (layoutParams != null) {
                int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, marginInDp, getResources().getDisplayMetrics());
                layoutParams.rightMargin = pixels;
            }

        }




        /**
         * A book with no languages gets the no-audio icon. The no-audio state is set first, so the
         * exercises icon placed afterwards sees its final value.
         */
        private void updateBookCoverIcons() {
            if  (parentFragment.bookMetaData != null) {
                if  (parentFragment.bookMetaData.languages != null && parentFragment.bookMetaData.languages.size() != 0) {
                    hideNoAudioIcon();
                }
                else {
                    showNoAudioIcon();
                }

                if (shouldShowAdditionalContent()) {
                    showExercisesIcon();
                }
                else {
                    hideExercisesIcon();
                }


            }
        }

        /**
         * Shows or hides the downloaded marker depending on whether the book's EPUB is already
         * stored locally.
         */
        private void updateDownloadIcon() {
            if  (parentFragment.bookMetaData == null) {return;}
            String bookUid = parentFragment.bookMetaData.uid;
            boolean downloaded = Epub3DownloadManager.getInstance(getActivity()).bookEpubIsDownloaded(bookUid);

            if (downloaded) {
                showDownloadedIcon();
            }
            else {
                hideDownloadedIcon();
            }
        }

        /**
         * Sets the favorites button image.
         */
        private void setAddToFavoriteButtonImage(int id) {
            ImageButton imageButton = mainView.findViewById(R.id.add_to_favorites_button);
            imageButton.setImageResource(id);
        }

        /**
         * White heart: the button will add the book.
         */
        private void setAddToFavoriteButtonAdd() {
            setAddToFavoriteButtonImage(R.drawable.icon_heart_white);
        }

        /**
         * Red heart: the button will remove the book.
         */
        private void setAddToFavoriteButtonRemove() {
            setAddToFavoriteButtonImage(R.drawable.icon_heart_red);
        }


        /**
         * Reads the favorites state from the API singleton: red when the book is a favorite, white
         * otherwise.
         */
        private void updateAddToFavoriteButtonIcon() {
            if  (parentFragment == null) {return;}
            if  (parentFragment.bookMetaData == null) {return;}
            if (ILTAPI.getInstance().isBookInFavorites(parentFragment.bookMetaData.bookId)) {
                setAddToFavoriteButtonRemove();
            }
            else {
                setAddToFavoriteButtonAdd();
            }
        }



        /**
         * Returns without binding when the fragment is detached or has no metadata. Otherwise it
         * records the row view as mainView, fills it, connects its buttons before hiding any of
         * them, and then sets the cover, download and favorites icons.
         */
        @Override
        public void onBindViewHolder(BookInfoHeaderViewHolder holder, int position) {

            if  (parentFragment == null) {return;}
            if  (parentFragment.getActivity() == null) {return;}
            if  (parentFragment.bookMetaData == null) {return;}

            mainView = holder.itemView;

            bindViewToBook(parentFragment.bookMetaData);
            parentFragment.connectButtonsToListenerForView(mainView);
            setupActionButtons();
            updateBookCoverIcons();
            updateDownloadIcon();
            updateAddToFavoriteButtonIcon();

        }

        @NonNull
        @Override
        public BookInfoHeaderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflates with the activity's inflater, so an attached activity is needed here.
            Activity activity = parentFragment.getActivity();

            LayoutInflater inflater = (LayoutInflater)
                    activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View itemView = inflater.inflate(R.layout.bookinfo_header, parent, false);

            return new BookInfoHeaderViewHolder(activity, itemView);
        }


        /**
         * Sets the share button's visibility; does nothing if the button is absent.
         */
        private void setShareButtonVisibility(int visibility) {
            ImageButton shareBookButton = mainView.findViewById(R.id.share_book_button);
            if (shareBookButton == null) {return;}
            shareBookButton.setVisibility(visibility);
        }

        private void showShareBookButton() {
            setShareButtonVisibility(View.VISIBLE);
        }

        private void hideShareBookButton() {
            setShareButtonVisibility(View.GONE);
        }



        /**
         * Logs under the adapter's class name.
         */
        private void debug_log(String string) {
            Log.d(this.getClass().getSimpleName(), string);
        }

    };





    /**
     * Shared click handler for the outer layout, the header row and, through
     * onClickButtonInBookShelf, the shelves adapter. The double-click guard runs first, and each
     * id goes to one action.
     */
    public final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (ILTApplication.shouldPreventDoubleClick()) {return;}
            int viewId = view.getId();
            // The cancel area closes the whole dialog stack, while the back button closes only
            // this dialog.
            if (R.id.cancel_area_button == viewId) {
                dismissAllDialogFragments();
            }
            else if (R.id.back_button == viewId) {
                dismiss();
            }
            else if (R.id.book_cover_open_button == viewId) {
                openBookPressed();
            }
            else if (R.id.open_book_button == viewId) {
                openBookPressed();
            }
            else if (R.id.share_book_button == viewId) {
                openShareViewFragment();
            }
            else if (R.id.add_to_bookshelf_button == viewId) {
                addToBookShelfButtonPressed();
            }
            else if (R.id.childmode_button == viewId) {
                childModePressed();
            }
            else if (R.id.add_to_favorites_button == viewId) {
                addToFavoritesPressed();
            }

            else if (R.id.qr_code_img_button == viewId) {
                openBookQRFragment();
            }

            else if (R.id.book_talk_button == viewId) {
                openBookTalkFragment();
            }

            else if (R.id.assignment_button == viewId) {
                openAdditionalBookContentFragment();
            }


            else if (R.id.download_button == viewId) {
                downloadBookPressed();
            }

            else if (R.id.show_all_button == viewId) {
                // Only a BookCollection stored as the view's tag is acted on; any other tag is
                // ignored.
                Object tag = view.getTag();
                if (tag instanceof BookCollection) {
                    showAllBooksInShelf( (BookCollection) tag);
                }
            }
            else {
                // Unknown ids are only logged.
                debug_log( "onClick:unhandled button " + Integer.toString(view.getId()));
            }
        }
    };

    /**
     * Shelf buttons reuse the same dispatcher, so they get the same double-click guard.
     */
    @Override
    public void onClickButtonInBookShelf(View view) {
        onClickListener.onClick(view);
    }

    /**
     * Ignores missing books and ids of 0 or less; any other book opens its own info dialog on top
     * of this one.
     */
    @Override
    public void onClickBookItem(Book book) {
        if (book == null) {return;}
        if (book.bookId <= 0) {return;}
        openBookInfo(book.bookId);

    }



    /**
     * Looks the id up in the API's book data and does nothing if it is unknown. The new dialog
     * inherits this dialog's preferred language list.
     */
    public void openBookInfo(int bookId) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        BookMetaData bookMetaData = ILTAPI.getInstance().getBookWithId(bookId);
        if (bookMetaData == null) { return;}

        BookInfoFragment myColDia = BookInfoFragment.newInstance(bookMetaData, preferredLanguageList);
        FragmentTransaction transaction = ( (FragmentActivity)activity).getSupportFragmentManager().beginTransaction();
        myColDia.show(transaction, BookInfoFragment.TAG);
    }


    /**
     * Returns when the fragment is not added, because the parent fragment manager cannot be used
     * then.
     */
    private void presentMessageBox(String title, String message) {
        if (!isAdded()) {return;}
        MessageBoxFragment newFragment = new MessageBoxFragment();
        newFragment.title = title;
        newFragment.message = message;
        FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
        newFragment.show(transaction, BookInfoFragment.TAG);
    }

    /**
     * Forwards the change to a BookShelfActivity host so its shelf items can update their download
     * icons; any other host is ignored.
     */
    private void updateDownloadIconStatusForItemsWithBookUid(String bookUid) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (!(activity instanceof BookShelfActivity)) {return;}
        ((BookShelfActivity) activity).updateDownloadIconStatusForItemsWithBookUid(bookUid);
    }


    /**
     * Buttons in the outer layout are connected here. The header's buttons are connected later in
     * onBindViewHolder, once its row exists. Related shelves must be built before updateAdapter,
     * because the shelves adapter is created with bookShelfList.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View mainView = inflater.inflate(R.layout.fragment_book_info, container, false);



        connectButtonsToListenerForView(mainView);

        bookInfoRecyclerView = (RecyclerView) mainView.findViewById(R.id.bookinfo_recyclerview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        bookInfoRecyclerView.setLayoutManager(layoutManager);

        // Adds a vertical overscroll bounce effect to the list.
        OverScrollDecoratorHelper.setUpOverScroll(bookInfoRecyclerView , OverScrollDecoratorHelper.ORIENTATION_VERTICAL);
        refreshRelatedBooks();
        updateAdapter();

        return mainView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The dialog window exists by onStart, so its dim amount can be changed here.
        if (getDialog() != null) {
            Window window = getDialog().getWindow();
            WindowManager.LayoutParams wlp = window.getAttributes();
            wlp.dimAmount = 0.0f; // Set to 0 if you don't want dimming
            window.setAttributes(wlp);
        }
    }

    /**
     * Delegates to the OpenID singleton.
     */
    public boolean hasInternetConnection() {
        ILTOpenId ilt = ILTOpenId.getInstance();
        return ilt.hasInternetConnection();
    }

    /**
     * Delegates to the OpenID singleton; together with hasInternetConnection this gates favorites
     * and downloads.
     */
    public boolean hasValidAccessToken() {
        ILTOpenId ilt = ILTOpenId.getInstance();
        return ilt.hasValidAccessToken();
    }

    /**
     * The window that was last blocked, kept so touch can be restored even if the activity has
     * detached by the time a callback runs.
     */
    private Window disabledWindow;

    /**
     * Toggles FLAG_NOT_TOUCHABLE on the host activity's window. Every disable needs a matching
     * enable. Without an activity, enabling uses the window that was last disabled.
     */
    private void setUserInteractionEnabled(boolean enable) {
        Activity activity = getActivity();
        Window window = (activity != null) ? activity.getWindow() : disabledWindow;
        if (window == null) {return;}
        if (enable) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            // Cleared after enabling, so a later enable with no activity attached finds no window
            // and does nothing.
            disabledWindow = null;
        } else {
            window.setFlags (WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            // Remembers the blocked window for the matching enable call.
            disabledWindow = window;
        }
    }


    /**
     * Logs under the fragment's class name.
     */
    private void debug_log(String string) {
        Log.d(this.getClass().getSimpleName(), string);
    }
}
