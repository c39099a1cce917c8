/*
 * Shows a full-screen dialog with one book's details and actions: open, download or delete,
 * favorites, shelves, child mode, QR code, sharing and extra content. The book metadata and the
 * preferred language list travel in the arguments Bundle from newInstance and are read back in
 * onCreate. onCreateView then fills the text fields, wires the touchable buttons to one click
 * listener, sets button labels and visibilities, and asks the shared Epub3Cache to fetch the
 * cover. The cover arrives later, and its Picasso callback sets the corner icons and the share
 * button. onViewCreated applies preview and guest restrictions. Network actions report back
 * through callbacks that restore button state and, when the host is a BookShelfActivity, refresh
 * the shelf.
 */
package se.calbedex.polyglutt.ui.bookinfo;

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
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import se.calbedex.polyglutt.ILTApplication;
import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.models.Book;
import se.calbedex.polyglutt.models.BookMetaData;
import se.calbedex.polyglutt.services.Epub3Cache;
import se.calbedex.polyglutt.services.Epub3DownloadManager;
import se.calbedex.polyglutt.services.ILTAPI;
import se.calbedex.polyglutt.services.ILTOpenId;
import se.calbedex.polyglutt.ui.bookshelf.AdditionalBookContentFragment;
import se.calbedex.polyglutt.ui.bookshelf.BookShelfActivity;
import se.calbedex.polyglutt.ui.bookshelf.ShareViewFragment;
import se.calbedex.polyglutt.ui.shared.MessageBoxFragment;
import se.calbedex.polyglutt.utils.ILTAnimations;

/**
 * Keeps its state in bookMetaData, preferredLanguageList and the inflated bookInfoBox. Most
 * helpers look views up inside bookInfoBox, so they must run only after onCreateView has set it.
 */
public class BookInfoFragmentOld extends DialogFragment {
    public static String TAG = "BookInfoFragment";

    /**
     * Base listener whose default only logs. A host subclasses it and overrides closePressed to
     * learn of the close button tap, which is reported just before the dialog dismisses itself.
     */
    public static class Callback {
        public void closePressed(BookInfoFragmentOld bookInfoFragment) {
            Log.d(this.getClass().getSimpleName(), "closePressed called in base class:" + bookInfoFragment.toString());
        }
    }

    /**
     * Optional; while it is null, nobody is told about the close button.
     */
    private Callback callback;

    public void setCallback(Callback cb) { callback = cb; }

    protected boolean callbackSet() {
        return callback != null;
    }

    private static final String ARG_BOOK_META_DATA = "BOOK_META_DATA";
    private static final String ARG_PREFERRED_LANGUAGE_LIST = "PREFERRED_LANGUAGE_LIST";

    private BookMetaData bookMetaData;
    private ArrayList<String> preferredLanguageList;
    private ConstraintLayout bookInfoBox;

    /**
     * Packing the values into the arguments Bundle lets the framework rebuild the fragment with
     * the same book, because onCreate reads them back from there rather than from fields set here.
     */
    public static BookInfoFragmentOld newInstance(BookMetaData bookMetaData, ArrayList<String> preferredLanguageList) {
        BookInfoFragmentOld bookInfoFragment = new BookInfoFragmentOld();
        Bundle args = new Bundle();
        args.putSerializable(ARG_BOOK_META_DATA, bookMetaData);
        args.putStringArrayList(ARG_PREFERRED_LANGUAGE_LIST, preferredLanguageList);
        bookInfoFragment.setArguments(args);
        return bookInfoFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style is set here, before the dialog is created, so that the full-screen theme
        // applies to it.
        setStyle(DialogFragment.STYLE_NORMAL,R.style.FullScreenDialogStyle);
        Bundle args = getArguments();
        // Without arguments both fields stay null; most later helpers check bookMetaData for null
        // and skip their work.
        if (args != null) {
            bookMetaData = (BookMetaData) args.getSerializable(ARG_BOOK_META_DATA);
            preferredLanguageList = args.getStringArrayList(ARG_PREFERRED_LANGUAGE_LIST);
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_book_info_old, container, false);

        // Cover target size in density-independent pixels. It is converted to pixels below so that
        // Picasso decodes the image at its displayed size.
        final int DEFAULT_BOOK_COVER_WIDTH_DP = 368;
        final int DEFAULT_BOOK_COVER_HEIGHT_DP = 408;

        bookInfoBox = view.findViewById(R.id.book_info_box_layout);
        ILTApplication.scaleViewToFitScreen(bookInfoBox,816,520);

        View qrImageButton = view.findViewById(R.id.qr_code_img_button);
        // Picks the QR icon colour from the stored subscription.
        setUpQRImage((ImageButton) qrImageButton);

        // getTouchables gathers only enabled, clickable views inside visible groups. The listener
        // is therefore attached here, before the steps below hide or change buttons.
        connectButtonsToListener();

        // Both start hidden. The downloaded icon is updated once the cover loads, and the share
        // button is shown only by setupShareBookButton.
        hideDownloadedIcon();
        hideShareBookButton();

        setVisibilityOnOpenInChildModeButton();
        setVisibilityOnAdditionalBookContentButton();
        
        updateFavoriteButton();
        updateDownloadButton();

        // Runs when a cover loads, through either downloadPageCoverComplete or failedWithError.
        com.squareup.picasso.Callback picassoCallback = new com.squareup.picasso.Callback() {
            @Override
            public void onSuccess() {
                // The cover can arrive after the fragment has been detached; with no context, the
                // view updates are skipped.
                if (getContext() == null) return;
                updateDownloadIcon();
                updateBookCoverIcons();
                setupShareBookButton();
            }
            @Override
            public void onError(Exception e) {
                debug_log("picassoCallback:onError:" + e.getMessage());
            }
        };

        if (bookMetaData != null) {
            // applyDimension multiplies dp by the screen density: at density 2.0, 368 dp gives 736
            // px and 408 dp gives 816 px.
            final int bookCoverWidthInPixels = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_BOOK_COVER_WIDTH_DP, getResources().getDisplayMetrics());
            final int bookCoverHeightInPixels = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_BOOK_COVER_HEIGHT_DP, getResources().getDisplayMetrics());
            TextView titleTextView = bookInfoBox.findViewById(R.id.title_label);
            if (titleTextView != null) titleTextView.setText(bookMetaData.title);
            TextView authorAndPublisherTextView = bookInfoBox.findViewById(R.id.author_publisher_label);
            if (authorAndPublisherTextView != null)
                authorAndPublisherTextView.setText(bookMetaData.authorsAsPrettyString() + " - " + bookMetaData.publisher);
            formatBookInfoText();

            // The cover is fetched only for a positive book id; otherwise the cover view keeps
            // whatever the layout gives it.
            if (bookMetaData.bookId > 0) {
                // Epub3Cache is a shared instance, so its book id, main language and callback are
                // all set before downloadAndCacheBookCover starts the fetch.
                Epub3Cache epub3Cache = Epub3Cache.getInstance(getActivity());
                epub3Cache.initWithBookId(bookMetaData.bookId);
                epub3Cache.mainLanguage = bookMetaData.getDefaultLanguageKeyForBook();
                epub3Cache.setCallback(new Epub3Cache.Callback(){
                    @Override
                    public void downloadPageCoverComplete(Epub3Cache epub3Cache) {
                        debug_log("downloadPageCoverComplete");
                        ImageView coverImageView = bookInfoBox.findViewById(R.id.book_cover_image_view);
                        if (coverImageView != null) {
                            // The cache maps language keys to cover paths relative to the book
                            // root. When the default language has no entry, the remote coverUrl is
                            // used instead.
                            String cachedCoverFileNewURLString = epub3Cache.bookCoverPathMap.get(bookMetaData.getDefaultLanguageKeyForBook());
                            if (cachedCoverFileNewURLString != null) {
                                File cachedCoverFileURL = epub3Cache.getBookRootFile();
                                File coverImageFilePath = new File(cachedCoverFileURL, cachedCoverFileNewURLString);
                                // centerInside after resize scales the image to fit the pixel box
                                // without cropping, keeping its aspect ratio.
                                Picasso.get().load(coverImageFilePath)
                                        .resize(bookCoverWidthInPixels, bookCoverHeightInPixels)
                                        .centerInside()
                                        .into(coverImageView, picassoCallback);
                            } else {
                                Picasso.get().load(bookMetaData.coverUrl)
                                        .resize(bookCoverWidthInPixels, bookCoverHeightInPixels)
                                        .centerInside()
                                        .into(coverImageView, picassoCallback);
                            }
                        }
                        // The spinner is hidden whether or not the image view was found, so it
                        // does not stay up after the cache has answered.
                        progressBarStopAndHide();
                    }
                    @Override
                    public void failedWithError(Epub3Cache epub3Cache, String error){
                        debug_log("failedWithError:" + error);
                        ImageView coverImageView = bookInfoBox.findViewById(R.id.book_cover_image_view);
                        if (coverImageView != null) {
                            // On a cache error the cover comes straight from the remote URL, sized
                            // the same way.
                            String coverUrl = bookMetaData.coverUrl;
                            Picasso.get().load(coverUrl)
                                    .resize(bookCoverWidthInPixels, bookCoverHeightInPixels)
                                    .centerInside()
                                    .into(coverImageView, picassoCallback);
                        }
                        progressBarStopAndHide();
                    }
                });
                // Started only after setCallback, so that the completion or error reaches the
                // handlers above.
                epub3Cache.downloadAndCacheBookCover();
            }
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Runs after onCreateView, so getView is set and setEnabledForViewWithId can find the
        // buttons.
        super.onViewCreated(view, savedInstanceState);
        checkForAndEnablePreviewMode();
        // Guest accounts also lose the favorites and bookshelf actions, on top of any preview
        // restriction.
        if (ILTApplication.accountIsGuestAccount()) {
            setGuestMode();
        }
    }

    private void checkForAndEnablePreviewMode() {
        // Restricted availability puts the dialog in preview mode, which disables the favorites,
        // bookshelf and child mode buttons.
        setPreviewMode(bookMetaData.availabilityIsRestricted());
    }

    /**
     * Looks the view up through getView rather than bookInfoBox. It does nothing before the
     * fragment view exists or when the id is absent.
     */
    private void setEnabledForViewWithId(int viewId, boolean isEnabled) {
        View view = getView();
        if (view == null) return;
        View subView = view.findViewById(viewId);
        if (subView == null) return;
        subView.setEnabled(isEnabled);
    }

    private void setPreviewMode(boolean setPreviewMode) {
        // Example: availabilityIsRestricted true gives shouldEnableObjects false, so all three
        // buttons are disabled; false leaves them enabled.
        boolean shouldEnableObjects = !setPreviewMode;
        setEnabledForViewWithId(R.id.add_to_favorites_button,shouldEnableObjects);
        setEnabledForViewWithId(R.id.add_to_bookshelf_button,shouldEnableObjects);
        setEnabledForViewWithId(R.id.open_child_mode_button,shouldEnableObjects);
    }

    private void setGuestMode() {
        setEnabledForViewWithId(R.id.add_to_favorites_button,false);
        setEnabledForViewWithId(R.id.add_to_bookshelf_button,false);
    }

    private void setUpQRImage(ImageButton qrImageButton) {
        // Green when isPreschoolHomeAccessOrConsumerSubscription is true, and for any unmatched
        // subscription type. Blue only for a school variant that fails that first check.
        if (ILTApplication.getStoredSelectedSubscription(getActivity()).isPreschoolHomeAccessOrConsumerSubscription()) {
            qrImageButton.setBackgroundResource(R.drawable.icon_qrcode_green);
        } else if (ILTApplication.getStoredSelectedSubscription(getActivity()).isSchoolVariantSubscription()) {
            qrImageButton.setBackgroundResource(R.drawable.icon_qrcode_blue);
        } else {
            qrImageButton.setBackgroundResource(R.drawable.icon_qrcode_green);
        }
    }

    private void openBookQRFragment() {
        BookQRFragment bookQRFragment = BookQRFragment.newInstance(bookMetaData,preferredLanguageList);
        // When the fragment is detached there is no activity, and no QR dialog is shown.
        if (getActivity() != null) bookQRFragment.show(getActivity().getSupportFragmentManager().beginTransaction(),TAG);
    }

    private void openShareViewFragment() {
        ShareViewFragment shareViewFragment = new ShareViewFragment();
        // The share dialog receives only the book id, through its public field, set before show.
        shareViewFragment.bookId = bookMetaData.bookId;
        if (getActivity() != null) shareViewFragment.show(getActivity().getSupportFragmentManager().beginTransaction(), ShareViewFragment.TAG);
    }

    private void openAdditionalBookContentFragment() {
        AdditionalBookContentFragment additionalBookContentFragment = new AdditionalBookContentFragment();
        additionalBookContentFragment.bookId = bookMetaData.bookId;
        if (getActivity() != null) additionalBookContentFragment.show(getActivity().getSupportFragmentManager().beginTransaction(),AdditionalBookContentFragment.TAG);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The dialog window is stretched to fill the screen, and the content behind it is dimmed
        // by 35 percent.
        if (getDialog() != null) {
            Window window = getDialog().getWindow();
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            WindowManager.LayoutParams windowManagerLayoutParams = window.getAttributes();
            windowManagerLayoutParams.dimAmount = 0.35f;
            window.setAttributes(windowManagerLayoutParams);
        }
    }

    /**
     * Null or empty text hides the field with GONE so the layout closes the gap; otherwise the
     * text replaces what the layout held.
     */
    private void setTextToTextView(String text,int textViewId) {
        TextView textView = bookInfoBox.findViewById(textViewId);
        if (textView == null) return;
        if ((text == null) || (text.length() == 0)) {
            textView.setVisibility(View.GONE);
        }
        else {
            textView.setText(text);
        }
    }

    /**
     * Like setTextToTextView, but hides the whole section, label included, when the text is empty.
     * Nothing changes if either the section or the field is missing.
     */
    private void setTextToTextViewForSection(String text,int textViewId,int sectionId) {
        LinearLayout authorSection = bookInfoBox.findViewById(sectionId);
        if (authorSection == null) return;
        TextView textView = bookInfoBox.findViewById(textViewId);
        if (textView == null) return;
        if ((text == null) || (text.length() == 0)) {
            authorSection.setVisibility(View.GONE);
        }
        else {
            textView.setText(text);
        }
    }

    private void formatBookInfoText(){
        if (bookMetaData == null) return;

        // Categories and short description have no separate section, so only their field is hidden
        // when empty.
        setTextToTextView(ILTAPI.getInstance().localizedCategoriesAsPrettyString(bookMetaData.categories), R.id.categories_field);
        setTextToTextView(bookMetaData.shortDescription,R.id.short_description_field);

        setTextToTextViewForSection(bookMetaData.textLanguagesAsSortedPrettyString(),R.id.text_languages_field,R.id.text_languages_section);
        setTextToTextViewForSection(bookMetaData.languagesAsSortedPrettyString(),R.id.audio_languages_field,R.id.audio_languages_section);
        setTextToTextViewForSection(bookMetaData.illustratorsAsListedString(),R.id.illustrators_field,R.id.illustrators_section);
        setTextToTextViewForSection(bookMetaData.narratorsAsLocalizedStringList(),R.id.narrators_field,R.id.narrators_section);
        setTextToTextViewForSection(bookMetaData.translatorsAsListedString(),R.id.translators_field,R.id.translators_section);
        setTextToTextViewForSection(bookMetaData.isbn,R.id.isbn_field,R.id.isbn_section);
        // pages is passed as stored text, so an empty or null page count hides its section like
        // any other field.
        setTextToTextViewForSection(bookMetaData.pages,R.id.number_of_pages_field,R.id.number_of_pages_section);
        setTextToTextViewForSection(bookMetaData.durationAsHHMMSS(),R.id.duration_field,R.id.duration_section);
    }

    /**
     * Indeterminate mode shows a spinner with no progress value; progressBarStopAndHide reverses
     * both settings.
     */
    private void progressBarStartAnimating() {
        final ProgressBar progressBar = bookInfoBox.findViewById(R.id.book_cover_progressbar);
        if (progressBar != null) {
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.animate();
        }
    }

    private void progressBarStopAndHide(){
        final ProgressBar progressBar = bookInfoBox.findViewById(R.id.book_cover_progressbar);
        if (progressBar != null) {
            progressBar.setIndeterminate(false);
            // INVISIBLE rather than GONE keeps the spinner's space, so the cover layout does not
            // shift.
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Takes a string resource id, not literal text; a missing button is ignored.
     */
    private void setTextToButton(int id,int text) {
        Button button = bookInfoBox.findViewById(id);
        if (button == null) return;
        button.setText(text);
    }

    private void setAddToTextToFavoriteButton() {
        setTextToButton(R.id.add_to_favorites_button,R.string.button_add_to_favorites);
    }

    private void setRemoveFromTextToFavoriteButton() {
        setTextToButton(R.id.add_to_favorites_button,R.string.button_remove_from_favorites);
    }

    private void setVisibilityOnOpenInChildModeButton() {
        Button button = bookInfoBox.findViewById(R.id.open_child_mode_button);
        if (button != null) {
            // School variant subscriptions hide child mode with INVISIBLE, which keeps its space
            // in the layout.
            if (ILTApplication.selectedSubscription.isSchoolVariantSubscription()) {
                button.setVisibility(View.INVISIBLE);
            } else {
                button.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setVisibilityOnAdditionalBookContentButton() {
        Button button = bookInfoBox.findViewById(R.id.additional_book_content_button);
        if (button != null) {
            boolean subscriptionIsSchoolVariant = ILTApplication.selectedSubscription.isSchoolVariantSubscription();
            // Hidden by default and shown only when all four conditions hold: a school variant
            // subscription, a non-empty additional content URL on the selected service, a book
            // with additional content, and an employee account.
            button.setVisibility(View.GONE);
            if ((subscriptionIsSchoolVariant) && (ILTApplication.selectedService.additionalBookContentViewUrl.length() > 0) && (bookMetaData.hasAdditionalContent) && (ILTApplication.accountIsEmployeeAccount())) {
                button.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The favorite button is a toggle, so its label mirrors the current favorites state held by
     * ILTAPI.
     */
    private void updateFavoriteButton() {
        if (bookMetaData != null) {
            int bookId = bookMetaData.bookId;
            boolean bookIsInFavorites = ILTAPI.getInstance().isBookInFavorites(bookId);
            if (bookIsInFavorites) {
                setRemoveFromTextToFavoriteButton();
            } else {
                setAddToTextToFavoriteButton();
            }
        }
    }

    private void setDownloadTextToDownloadButton() {
        setTextToButton(R.id.download_button,R.string.button_download);

    }
    private void setDeleteTextToDownloadButton() {
        setTextToButton(R.id.download_button,R.string.button_remove_download);
    }

    /**
     * The label follows whether the EPUB for this uid is stored locally, and the shelf is told so
     * that its own download icons agree.
     */
    private void updateDownloadButton() {
        if (bookMetaData != null) {
            Epub3DownloadManager epub3DownloadManager = Epub3DownloadManager.getInstance(getActivity());
            String bookUid = bookMetaData.uid;
            boolean bookEpubIsAlreadyDownloaded = epub3DownloadManager.bookEpubIsDownloaded(bookUid);
            if (bookEpubIsAlreadyDownloaded) {
                setDeleteTextToDownloadButton();
            } else  {
                setDownloadTextToDownloadButton();
            }
            updateDownloadIconStatusForItemsWithBookUid(bookUid);
        }
    }

    /**
     * Unlike updateDownloadButton, this changes only the corner icon and does not notify the
     * shelf; it runs after the cover loads.
     */
    private void updateDownloadIcon() {
        if (bookMetaData != null) {
            String bookUid = bookMetaData.uid;
            Epub3DownloadManager epub3DownloadManager = Epub3DownloadManager.getInstance(getActivity());
            if (epub3DownloadManager.bookEpubIsDownloaded(bookUid)) {
                showDownloadedIcon();
            } else {
                hideDownloadedIcon();
            }
        }
    }

    /**
     * All three must hold: the application-wide switch, loaded metadata, and the book's own flag.
     */
    private boolean shouldShowAdditionalContent() {
        if (!ILTApplication.shouldShowAdditionalContent()) return false;
        if (this.bookMetaData == null) return false;
        return this.bookMetaData.hasAdditionalContent;
    }

    /**
     * Order matters: the no-audio icon is set first, so when showExercisesIcon runs
     * updateExerciseIcon, it sees the final no-audio state. Example: a book with an empty
     * languages list and additional content shows the no-audio icon plus bookcover_icon_exercise
     * with a 42 dp right margin.
     */
    private void updateBookCoverIcons() {
        if (bookMetaData != null) {
            if ((bookMetaData.languages == null) || (bookMetaData.languages.size() == 0)) {
                showNoAudioIcon();
            } else {
                hideNoAudioIcon();
            }

            if (shouldShowAdditionalContent()) showExercisesIcon();
            else hideExercisesIcon();
        }

    }

    private void openBookPressed() {
        if (bookMetaData == null) return;
        int bookId = bookMetaData.bookId;
        // Logs an analytics event tagged with the book id.
        ILTApplication.logFlurryEvent("Bok \u00f6ppnad","Bokid",Integer.toString(bookId));
        // The dialog is dismissed first, then the reader opens this book with the preferred
        // language list.
        dismiss();
        ILTApplication.startReaderActivity(getActivity(),bookId,null,preferredLanguageList,false);
    }

    /**
     * Non-null only while a window is blocked; it is cleared when touches are enabled again.
     */
    private Window disabledWindow;

    /**
     * FLAG_NOT_TOUCHABLE on the host activity's window blocks touches there while a favorites
     * request is in flight. It is cleared again in the request callbacks, on the window that was
     * disabled when the dialog has been closed meanwhile.
     */
    private void setUserInteractionEnabled(boolean shouldEnable) {
        FragmentActivity activity = getActivity();
        Window window = (activity != null) ? activity.getWindow() : disabledWindow;
        if (window == null) return;
        if (shouldEnable) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            disabledWindow = null;
        } else {
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            disabledWindow = window;
        }
    }

    private void addToFavoritesPressed() {
        // Connectivity and the token are checked before anything else, so an offline user sees the
        // message even when no metadata is loaded.
        if (!hasInternetConnection() || !hasValidAccessToken()) {
            presentMessageBox(getActivity().getResources().getString(R.string.message_no_internet_connection),
                    getActivity().getResources().getString(R.string.message_must_be_connected_to_the_internet_edit_favorites));
            return;
        }
        if (bookMetaData == null) return;
        // Touches on the host window are blocked before the request and re-enabled in both
        // callbacks, whatever the result.
        setUserInteractionEnabled(false);
        int bookId = bookMetaData.bookId;
        // Zero is sent as the profile id when no user profile is selected.
        int profileId = 0;
        if (ILTApplication.selectedUserProfile != null) {
            profileId = ILTApplication.selectedUserProfile.profileId;
        }
        ILTAPI ILTAPI = se.calbedex.polyglutt.services.ILTAPI.getInstance();
        // The local favorites state decides whether this tap removes or adds. The label changes
        // only if the call reports true.
        boolean bookIsInFavorites = ILTAPI.isBookInFavorites(bookId);
        if (bookIsInFavorites) {
            ILTApplication.logFlurryEvent("Ta bort fr\u00e5n favoriter vald","Bokid",Integer.toString(bookId));
            ILTAPI.deleteBookWithIdFromFavoritesForProfileWithId(bookId, profileId, new se.calbedex.polyglutt.services.ILTAPI.Callback() {
                @Override
                public void booleanValue(boolean result) {
                    // A false result leaves the label unchanged.
                    if (result) setAddToTextToFavoriteButton();
                    setUserInteractionEnabled(true);
                    FragmentActivity activity = getActivity();
                    if (!(activity instanceof BookShelfActivity)) return;
                    BookShelfActivity bookShelfActivity = (BookShelfActivity) activity;
                    // Only a BookShelfActivity host refreshes its shelves, scrolling to the shelf
                    // with id 0.
                    bookShelfActivity.updateBookShelfAndScrollToShelfWithId(0);
                }
            });
        } else {
            ILTApplication.logFlurryEvent("L\u00e4gg till i favoriter vald","Bokid",Integer.toString(bookId));
            ILTAPI.addBookWithIdToFavoritesForProfileWithId(bookId, profileId, new  se.calbedex.polyglutt.services.ILTAPI.Callback() {
                @Override
                public void booleanValue(boolean result) {
                    if (result) setRemoveFromTextToFavoriteButton();
                    setUserInteractionEnabled(true);
                    FragmentActivity activity = getActivity();
                    if (!(activity instanceof BookShelfActivity)) return;
                    BookShelfActivity bookShelfActivity = (BookShelfActivity) activity;
                    bookShelfActivity.updateBookShelfAndScrollToShelfWithId(0);
                }
            });
        }
    }

    private void addToBookShelfButtonPressed() {
        List<Book> booksList = new ArrayList<Book>();
        // bookMetaData goes in as a Book, wrapped in a one-item list because the shelf picker
        // takes a list of books.
        booksList.add(bookMetaData);
        ILTApplication.openAddToShelfFragment(this.getActivity(),ILTApplication.selectedUserProfile,booksList);
    }

    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Taps that arrive too soon after a previous one are dropped before any dispatch.
            if (ILTApplication.shouldPreventDoubleClick()) return;
            int id = v.getId();
            if (id == R.id.close_button) {
                debug_log("close_button pressed " + v.getId());
                // The host hears about the close before dismiss, while the fragment is still
                // attached.
                if (callbackSet()) callback.closePressed(BookInfoFragmentOld.this);
                dismiss();
            } else if (id == R.id.open_book_button || id == R.id.book_cover_open_button) {
                openBookPressed();
            } else if (id == R.id.download_button) {
                downloadBookPressed();
            } else if (id == R.id.open_child_mode_button) {
                childModePressed();
            } else if (id == R.id.add_to_bookshelf_button) {
                addToBookShelfButtonPressed();
            } else if (id == R.id.add_to_favorites_button) {
                addToFavoritesPressed();
            } else if (id == R.id.qr_code_img_button) {
                openBookQRFragment();
            } else if (id == R.id.share_book_button) {
                openShareViewFragment();
            } else if (id == R.id.additional_book_content_button) {
                openAdditionalBookContentFragment();
            } else {
                debug_log("onClick:unhandled button " + v.getId());
            }
        }
    };

    private void connectButtonsToListenerForView(View view) {
        if (view == null) return;
        // Button and ImageButton are checked separately because ImageButton is not a Button
        // subclass; other touchable views get no listener.
        ArrayList<View> touchables = view.getTouchables();
        for (View iterateView : touchables) {
            if (iterateView instanceof Button) {
                Button iterateButton = (Button)iterateView;
                iterateButton.setOnClickListener(onClickListener);
            } else if (iterateView instanceof ImageButton) {
                ImageButton iterateImageButton = (ImageButton)iterateView;
                iterateImageButton.setOnClickListener(onClickListener);
            }
        }
    }

    private void connectButtonsToListener() {
        connectButtonsToListenerForView(bookInfoBox);
    }

    private void childModePressed() {
        // Logs an analytics event with the book id.
        ILTApplication.logFlurryEvent("Barnl\u00e4ge med en bok startat","Bokid",Integer.toString(bookMetaData.bookId));
        List<Book> booksList = new ArrayList<Book>();
        booksList.add(bookMetaData);
        FragmentActivity activity = getActivity();
        // Child mode settings get this single book plus the preferred languages. The dialog is
        // dismissed even when no activity was available.
        if (activity != null) ILTApplication.openChildModeSettingsWithBookList(activity,booksList,preferredLanguageList);
        dismiss();
    }

    /**
     * Both checks delegate to the shared ILTOpenId instance, and together they gate the favorites
     * and download actions here.
     */
    public boolean hasInternetConnection() {
        return ILTOpenId.getInstance().hasInternetConnection();
    }

    public boolean hasValidAccessToken() {
        return ILTOpenId.getInstance().hasValidAccessToken();
    }

    /**
     * Only real Buttons change. Enabling swaps in the green3 background and disabling the green1
     * one, so the state is visible as well as enforced.
     */
    private void setButtonEnabled(int buttonId,boolean shouldEnable) {
        View view = bookInfoBox.findViewById(buttonId);
        if (view == null) return;
        if (!(view instanceof Button)) return;
        Button button = (Button) view;
        button.setEnabled(shouldEnable);
        if (shouldEnable) {
            button.setBackgroundResource(R.drawable.green3_rectangle_rounded);
        } else {
            button.setBackgroundResource(R.drawable.green1_rectangle_rounded);
        }
    }

    private void enableDownloadButton() {
        setButtonEnabled(R.id.download_button,true);
    }

    private void disableDownloadButton() {
        setButtonEnabled(R.id.download_button, false);
    }

    /**
     * A tap toggles. An EPUB that is already stored is deleted; otherwise a download starts,
     * provided there is a connection and a valid token.
     */
    private void downloadBookPressed() {
        if (bookMetaData == null) return;
        String bookUid = bookMetaData.uid;
        Epub3DownloadManager epub3DownloadManager = Epub3DownloadManager.getInstance(getActivity());
        boolean bookEpubIsAlreadyDownloaded = epub3DownloadManager.bookEpubIsDownloaded(bookUid);
        if (bookEpubIsAlreadyDownloaded) {
            // After the deletion call, the label, icon and shelf state are reset without waiting
            // for any callback.
            epub3DownloadManager.deleteBookEpubForBookWithUid(bookUid);
            setDownloadTextToDownloadButton();
            stopFlashAnimationDownloadedIcon();
            hideDownloadedIcon();
            updateDownloadIconStatusForItemsWithBookUid(bookUid);
        } else {
            if (!hasInternetConnection() || !hasValidAccessToken()) {
                presentMessageBox(getString(R.string.message_no_internet_connection),
                        getString(R.string.message_must_be_connected_to_the_internet_download_book));
            } else {
                // During the download the button is disabled and the downloaded icon flashes; both
                // callbacks re-enable the button and stop the flashing.
                disableDownloadButton();
                showDownloadedIcon();
                startFlashAnimationDownloadedIcon();
                epub3DownloadManager.downloadBookEpubForBookWithUid(bookUid, new Epub3DownloadManager.Callback() {
                    @Override
                    public void downloadComplete(Epub3DownloadManager epub3DownloadManager, String bookUid) {
                        setDeleteTextToDownloadButton();
                        enableDownloadButton();
                        showDownloadedIcon();
                        stopFlashAnimationDownloadedIcon();
                        // The callback's bookUid is forwarded to the shelf so that its items match
                        // the finished download.
                        updateDownloadIconStatusForItemsWithBookUid(bookUid);
                    }

                    @Override
                    public void failedWithError(Epub3DownloadManager epub3DownloadManager, String bookUid, String error) {
                        debug_log("downloadBookEpubForBookWithUid:failedWithError:" + error);
                        setDownloadTextToDownloadButton();
                        // On failure the icon is hidden again and the label returns to download,
                        // undoing the state set before the request.
                        hideDownloadedIcon();
                        stopFlashAnimationDownloadedIcon();
                        enableDownloadButton();
                    }
                });
                // Tells the shelf at once, before either callback has run.
                updateDownloadIconStatusForItemsWithBookUid(bookUid);
            }
        }
    }

    /**
     * The icon is shown only when the button exists, since the early return stops before it.
     */
    private void showShareBookButton() {
        Button shareBookButton = bookInfoBox.findViewById(R.id.share_book_button);
        if (shareBookButton == null) return;
        shareBookButton.setVisibility(View.VISIBLE);
        ImageView imageView = bookInfoBox.findViewById(R.id.share_book_icon);
        if (imageView == null) return;
        imageView.setVisibility(View.VISIBLE);
    }

    private void hideShareBookButton() {
        Button shareBookButton = bookInfoBox.findViewById(R.id.share_book_button);
        if (shareBookButton == null) return;
        shareBookButton.setVisibility(View.INVISIBLE);
        ImageView imageView = bookInfoBox.findViewById(R.id.share_book_icon);
        if (imageView == null) return;
        imageView.setVisibility(View.INVISIBLE);
    }

    private void setupShareBookButton() {
        // With no selected service the button keeps its current state, which is hidden from
        // onCreateView.
        if (ILTApplication.selectedService == null) return;
        if (ILTApplication.selectedService.shareViewUrl.length() == 0) {
            hideShareBookButton();
        } else {
            // Guests never see the button and employees do; other accounts keep the hidden state
            // set in onCreateView.
            if (ILTApplication.accountIsGuestAccount()) {
                hideShareBookButton();
                return;
            }
            if (ILTApplication.accountIsEmployeeAccount()) showShareBookButton();
        }
    }

    private void setBookInfoBoxIconVisibility(int imageViewResourceId,int visibility) {
        ImageView imageView = bookInfoBox.findViewById(imageViewResourceId);
        if (imageView == null) return;
        imageView.setVisibility(visibility);
    }

    /**
     * A missing icon reports GONE, so callers treat it as absent rather than shown.
     */
    private int getBookInfoBoxIconVisibility(int imageViewResourceId) {
        ImageView imageView = bookInfoBox.findViewById(imageViewResourceId);
        if (imageView == null) return View.GONE;
        return imageView.getVisibility();
    }

    private void showDownloadedIcon() {
        setBookInfoBoxIconVisibility(R.id.book_downloaded_imageview,View.VISIBLE);
    }

    private void hideDownloadedIcon() {
        setBookInfoBoxIconVisibility(R.id.book_downloaded_imageview,View.INVISIBLE);
    }

    /**
     * The cast relies on the layout giving this id an ImageView.
     */
    private void startFlashAnimationDownloadedIcon() {
        ILTAnimations.flashAnimateView((ImageView) bookInfoBox.findViewById(R.id.book_downloaded_imageview));
    }
    private void stopFlashAnimationDownloadedIcon() {
        ILTAnimations.stopAnimateView((ImageView) bookInfoBox.findViewById(R.id.book_downloaded_imageview));
    }

    /**
     * Each change to the no-audio icon re-places the exercise icon, whose drawable and margin
     * depend on it.
     */
    private void showNoAudioIcon() {
        setBookInfoBoxIconVisibility(R.id.book_noaudio_imageview,View.VISIBLE);
        updateExerciseIcon();
    }

    private void hideNoAudioIcon() {
        setBookInfoBoxIconVisibility(R.id.book_noaudio_imageview,View.INVISIBLE);
        updateExerciseIcon();
    }

    private void showExercisesIcon() {
        setBookInfoBoxIconVisibility(R.id.book_exercises_imageview,View.VISIBLE);
        updateExerciseIcon();
    }

    /**
     * Hiding needs no re-placement, because updateExerciseIcon ignores an invisible exercise icon.
     */
    private void hideExercisesIcon() {
        setBookInfoBoxIconVisibility(R.id.book_exercises_imageview,View.INVISIBLE);
    }

    private void updateExerciseIcon() {
        // Returns early only for INVISIBLE; an exercise icon that is visible or GONE is updated.
        if (getBookInfoBoxIconVisibility(R.id.book_exercises_imageview) == View.INVISIBLE) return;
        boolean audioIconIsVisible = getBookInfoBoxIconVisibility(R.id.book_noaudio_imageview) == View.VISIBLE;
        int imageResource = 0;
        float marginInDP = 0;
        // Worked numbers: with the no-audio icon visible, the exercise icon uses
        // bookcover_icon_exercise with a 42 dp right margin, 84 px at density 2.0. Otherwise it
        // uses bookcover_icon_exercise_corner with -4 dp, which is -8 px.
        if (audioIconIsVisible) {
            imageResource = R.drawable.bookcover_icon_exercise;
            marginInDP = 42.0f;
        } else {
            imageResource = R.drawable.bookcover_icon_exercise_corner;
            marginInDP = -4.0f;
        }
        ImageView imageView = bookInfoBox.findViewById(R.id.book_exercises_imageview);
        imageView.setImageResource(imageResource);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams)imageView.getLayoutParams();
        if (layoutParams != null) {
            final int marginInPx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, marginInDP, getResources().getDisplayMetrics());
            // The margin is written into the existing layout params object in place.
            layoutParams.rightMargin = marginInPx;
        }
    }

    private void presentMessageBox(String title,String message) {
        // A detached fragment cannot show another dialog, so the message is dropped.
        if (!isAdded()) return;
        MessageBoxFragment messageBoxFragment = new MessageBoxFragment();
        messageBoxFragment.title = title;
        messageBoxFragment.message = message;
        // Shown through the parent fragment manager, the same manager level that holds this
        // dialog.
        messageBoxFragment.show(getParentFragmentManager().beginTransaction(),BookInfoFragmentOld.TAG);
    }

    /**
     * Only a BookShelfActivity host updates its items' download icons; any other host ignores the
     * change.
     */
    private void updateDownloadIconStatusForItemsWithBookUid(String bookUid) {
        FragmentActivity activity = getActivity();
        if (activity == null) return;
        if (!(activity instanceof BookShelfActivity)) return;
        BookShelfActivity bookShelfActivity = (BookShelfActivity) activity;
        bookShelfActivity.updateDownloadIconStatusForItemsWithBookUid(bookUid);
    }

    /**
     * Tags debug output with the runtime class name, so a subclass logs under its own name.
     */
    private void debug_log(String logText) {
        Log.d(this.getClass().getSimpleName(),logText);
    }

}
