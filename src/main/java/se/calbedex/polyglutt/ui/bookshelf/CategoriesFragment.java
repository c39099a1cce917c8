/*
 * Shows a horizontal carousel of featured categories above a grid of books from the centered
 * category, and lets the user pick several books to add to a shelf, download or hand to child
 * mode. Scrolling the carousel records the centered index and, after a short delay, asks ILTAPI
 * for that category's books; the callback builds a fresh BookResultAdapter and refreshes the
 * result label. The fragment and that adapter share selection state: the fragment owns
 * selectedBookList and selectBooksMode, and notifyDataSetChanged copies the flag into the adapter
 * before redrawing. Two action bars take turns: the carousel bar in normal mode and the
 * select-books bar while choosing, with one click listener routing all their buttons by view id.
 */
package se.calbedex.polyglutt.ui.bookshelf;

import android.content.Context;
import android.os.Bundle;
import android.transition.ChangeBounds;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.azoft.carousellayoutmanager.CarouselLayoutManager;
import com.azoft.carousellayoutmanager.CenterScrollListener;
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
import se.calbedex.polyglutt.models.BookMetaData;
import se.calbedex.polyglutt.models.CategoryInfo;
import se.calbedex.polyglutt.services.Epub3DownloadManager;
import se.calbedex.polyglutt.services.ILTAPI;
import se.calbedex.polyglutt.ui.bookinfo.BookInfoFragment;
import se.calbedex.polyglutt.utils.ILTAnimations;

public class CategoriesFragment extends Fragment {
    /**
     * Bundle key for the child-mode flag, read back in onCreate.
     */
    public static final String ARG_CHILD_MODE_IS_ACTIVE = "_CHILD_MODE_IS_ACTIVE";

    /**
     * True when the fragment was created for child mode; then book taps open the reader directly,
     * queries drop the language filter and the carousel bar's buttons are hidden.
     */
    private boolean childModeActive;

    protected ConstraintLayout fragmentLayout;

    protected ConstraintLayout carouselActionBar;
    protected ConstraintLayout selectBooksActionBar;

    protected RecyclerView carouselRecyclerView;
    protected RecyclerView bookResultRecyclerView;
    protected CarouselLayoutManager carouselLayoutManager;
    protected CarouselAdapter carouselAdapter;

    protected BookResultAdapter bookResultAdapter;

    /**
     * The fragment's copy of the selection-mode flag; BookResultAdapter keeps its own copy, which
     * is synced only through notifyDataSetChanged.
     */
    public boolean selectBooksMode = false;

    /**
     * Read once in onViewCreated; school subscriptions get the child-mode buttons hidden.
     */
    private boolean isSchoolSubscription;

    /**
     * Language codes used to filter results. Filled from the application's search setting by the
     * first updateBookResultAdapter call while still null, and sorted in place by
     * getLanguageStringExtension.
     */
    public List<String> selectedLanguages;

    /**
     * Adapter position of the centered category, set by the center-change listener and reset to 0
     * by updateCategoryResults; both the book query and the result label read it.
     */
    private int latestCenterItemIndex;

    /**
     * Guard kept by the transition listener so a new show or hide request is ignored while one is
     * running.
     */
    private boolean carouselViewIsAnimating;

    /**
     * Kept as a single instance so attachNewCarouselLayoutManager can remove it before adding it
     * again.
     */
    private final CenterScrollListener carouselCenterScrollListener = new CenterScrollListener();

    /**
     * Stores the flag in the arguments Bundle, which the framework keeps when it recreates the
     * fragment, instead of passing it through a constructor.
     */
    public static CategoriesFragment newInstance(boolean childModeIsActive) {
        CategoriesFragment fragment = new CategoriesFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_CHILD_MODE_IS_ACTIVE, childModeIsActive);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments childModeActive keeps its default of false.
        if (getArguments() != null) {
            childModeActive = getArguments().getBoolean(ARG_CHILD_MODE_IS_ACTIVE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_categories, container, false);
    }

    /**
     * Returns how many 128 dp items fit across the screen, truncated. Example: 1080 px at density
     * 2.625 is about 411 dp, and 411 / 128 truncates to 3 visible items.
     */
    private int calculateNumberOfCarouselItems() {
        int itemWidth = 128;
        DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
        return (int) ((float) displayMetrics.widthPixels / displayMetrics.density / itemWidth);
    }

    /**
     * Grid column count: screen width in dp less 8 dp, divided by 142 dp per column, truncated.
     * Example: 1080 px at density 2.625 gives (411.4 - 8) / 142 ≈ 2.84, so 2 columns; a screen
     * under 150 dp wide gives 0.
     */
    private int calculateNumberOfSpans() {
        DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
        return (int) (((float) displayMetrics.widthPixels / displayMetrics.density  - 8.0f) / 142.0f);
    }

    /**
     * Builds and installs a new carousel layout manager. updateCategoryResults calls this each
     * time categories reload, and it returns early if onViewCreated has not yet found the
     * RecyclerView.
     */
    public void attachNewCarouselLayoutManager(boolean infiniteScroll) {

        if (carouselRecyclerView == null)
            return;

        carouselLayoutManager = new ILTCarouselLayoutManager(
                CarouselLayoutManager.HORIZONTAL, infiniteScroll);

        carouselRecyclerView.setLayoutManager(carouselLayoutManager);
        carouselRecyclerView.setHasFixedSize(true);
        // Removing first keeps the shared center listener registered once, since onViewCreated
        // already added it and this method can run repeatedly.
        carouselRecyclerView.removeOnScrollListener(carouselCenterScrollListener);
        carouselRecyclerView.addOnScrollListener(carouselCenterScrollListener);

        ILTCarouselPostLayoutListener postLayoutListener = new ILTCarouselPostLayoutListener();
        carouselLayoutManager.setPostLayoutListener(postLayoutListener);

        int maxVisibleItems = calculateNumberOfCarouselItems();
        carouselLayoutManager.setMaxVisibleItems(maxVisibleItems);

        // Debounce: each center change cancels any pending refresh and schedules a new one 400 ms
        // later, so flinging past several categories queries only the one the carousel stops on.
        carouselLayoutManager.addOnItemSelectionListener(new CarouselLayoutManager.OnCenterItemSelectionListener() {
            @Override
            public void onCenterItemChanged(int adapterPosition) {
                carouselRecyclerView.removeCallbacks(onCenterItemChangedRunnable);
                latestCenterItemIndex = adapterPosition;
                carouselRecyclerView.postDelayed(onCenterItemChangedRunnable, 400);
            }
        });
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The root is kept as a ConstraintLayout because hideOrShowCarouselAnimated clones and
        // reapplies its constraints.
        fragmentLayout = (ConstraintLayout)view;

        selectBooksActionBar = view.findViewById(R.id.select_books_action_bar);

        isSchoolSubscription = ILTApplication.selectedSubscription.isSchoolVariantSubscription();

        carouselRecyclerView = view.findViewById(R.id.carousel_recyclerview);
        carouselRecyclerView.setHasFixedSize(true);
        carouselRecyclerView.addOnScrollListener(carouselCenterScrollListener);

        // The adapter starts with no categories; updateCategoryResults at the end of this method
        // loads them.
        carouselAdapter = new CarouselAdapter(getActivity());

        // A category tap only scrolls it to the center; the book load then comes from the
        // center-change listener. Taps before a layout manager exists are ignored.
        carouselAdapter.setOnClickListener(new CarouselAdapter.OnClickListener() {
            @Override
            public void onClick(int adapterPosition, String text) {

                if (carouselLayoutManager == null)
                    return;

                carouselLayoutManager.smoothScrollToPosition(carouselRecyclerView, null, adapterPosition);
            }
        });

        carouselRecyclerView.setAdapter(carouselAdapter);

        carouselActionBar = view.findViewById(R.id.carousel_actionbar);

        bookResultRecyclerView = view.findViewById(R.id.bookresult_recyclerview);

        // The span count is fixed from the screen width at the time the view is created.
        RecyclerView.LayoutManager mLayoutManager =
                new GridLayoutManager(getActivity(), calculateNumberOfSpans());
        bookResultRecyclerView.setLayoutManager(mLayoutManager);
        
        OverScrollDecoratorHelper.setUpOverScroll(bookResultRecyclerView, OverScrollDecoratorHelper.ORIENTATION_VERTICAL);

        // The carousel hides on scroll only on devices without the sw600dp qualifier.
        if (!ILTApplication.deviceSupportsSw600Dp()) {
            bookResultRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    int scrollOffsetY = recyclerView.computeVerticalScrollOffset();
                    // Shows the carousel when the list is back at its top and moving up; hides it
                    // once scrolled past 4 px and moving down. Offsets between these change
                    // nothing, so small jitters near the top do not toggle it.
                    if (scrollOffsetY <= 0 && dy < 0)
                        showCarousel();
                    else if (scrollOffsetY > 4 && dy > 0)
                        hideCarousel();
                }
            });
        }

        // Listeners are wired before the child-mode block below hides the carousel bar's buttons.
        connectButtonsToListener();

        // ----- Hide buttons depending on subscription type -------------------------------------
        setVisibilityOnChildModeButtons();

        // ----- Hide buttons if in child mode ---------------------------------------------------
        if (childModeActive) {
            // The main bar is made visible and then every touchable button and image in it is
            // disabled and hidden, so no selection or child-mode actions can be reached.
            showMainActionBar();
            disableCarouselActionBarButtons();
        }

        // ----- Update category results ---------------------------------------------------------
        updateCategoryResults();
    }

    //---------------------------------------------------------------------------------------------
    private void setVisibilityOnChildModeButtons() {
        if (isSchoolSubscription) {
            hideChildModeButtons();
        } else {
            showChildModeButtons();
        }
    }

    //---------------------------------------------------------------------------------------------
    private void showChildModeButtons() {
        // Uses getView, so nothing happens when the fragment has no view.
        View view = getView();
        if (view != null) {
            view.findViewById(R.id.select_books_childmode_button).setVisibility(View.VISIBLE);
            view.findViewById(R.id.select_books_childmode_icon).setVisibility(View.VISIBLE);
            view.findViewById(R.id.result_childmode_button).setVisibility(View.VISIBLE);
            view.findViewById(R.id.result_childmode_icon).setVisibility(View.VISIBLE);
        }
    }

    //---------------------------------------------------------------------------------------------
    private void hideChildModeButtons() {
        // Same lookup as showChildModeButtons but sets GONE, so the hidden buttons also take no
        // layout space.
        View view = getView();
        if (view != null) {
            view.findViewById(R.id.select_books_childmode_button).setVisibility(View.GONE);
            view.findViewById(R.id.select_books_childmode_icon).setVisibility(View.GONE);
            view.findViewById(R.id.result_childmode_button).setVisibility(View.GONE);
            view.findViewById(R.id.result_childmode_icon).setVisibility(View.GONE);
        }
    }

    //---------------------------------------------------------------------------------------------
    private void hideOrShowCarouselAnimated(boolean show) {
        // A request made while a transition runs is dropped, not queued.
        if (carouselViewIsAnimating)
            return;
        // The current constraints are cloned, only the result list's top margin is changed, and
        // the result is applied inside a delayed transition so ChangeBounds animates the move over
        // 600 ms. A 100 dp margin reveals the carousel area; 0 lets the list cover it.
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(fragmentLayout);
        if (show) {
            // Converts 100 dp to pixels for the current density; at density 2.0 that is 200 px.
            int heightPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());
            constraintSet.setMargin(R.id.bookresult_recyclerview, ConstraintSet.TOP, heightPx);
        } else {
            constraintSet.setMargin(R.id.bookresult_recyclerview, ConstraintSet.TOP, 0);
        }
        Transition transition = new ChangeBounds();
        transition.setDuration(600);
        transition.addListener(new Transition.TransitionListener() {
            @Override
            public void onTransitionStart(Transition transition) {
                carouselViewIsAnimating = true;
            }

            @Override
            public void onTransitionEnd(Transition transition) {
                carouselViewIsAnimating = false;
            }

            @Override
            public void onTransitionCancel(Transition transition) {
                carouselViewIsAnimating = false;
            }

            @Override
            public void onTransitionPause(Transition transition) {
                // Pause clears the guard and resume sets it again, so a paused transition does not
                // block new requests.
                carouselViewIsAnimating = false;
            }

            @Override
            public void onTransitionResume(Transition transition) {
                carouselViewIsAnimating = true;
            }
        });
        // beginDelayedTransition must come before applyTo so the layout change is captured and
        // animated instead of jumping.
        TransitionManager.beginDelayedTransition(fragmentLayout, transition);
        constraintSet.applyTo(fragmentLayout);
    }

    //---------------------------------------------------------------------------------------------
    private void hideCarousel() {
        hideOrShowCarouselAnimated(false);
    }

    //---------------------------------------------------------------------------------------------
    private void showCarousel() {
        hideOrShowCarouselAnimated(true);
    }

    //---------------------------------------------------------------------------------------------
    private Runnable onCenterItemChangedRunnable = new Runnable() {
        @Override
        public void run() {
            debug_log("onCenterItemChangedRunnable:" + Integer.toString(latestCenterItemIndex));
            updateBookResultAdapter();
        }
    };

    //---------------------------------------------------------------------------------------------
    public void delayedUpdateResults() {
        carouselRecyclerView.removeCallbacks(onCenterItemChangedRunnable);
        carouselRecyclerView.postDelayed(onCenterItemChangedRunnable, 600);
    }

    //---------------------------------------------------------------------------------------------
    private List<Book> getCopyOfSelectedBookList() {
        if (!selectBooksMode)
            return null;

        if (selectedBookList == null)
            return null;

        if (selectedBookList.size() == 0)
            return null;

        return new ArrayList<>(selectedBookList);
    }

    //---------------------------------------------------------------------------------------------
    private void addToBookShelfButtonPressed() {
        // Opens the add-to-shelf screen for the current user profile; guest accounts reach this
        // only if the button is enabled, which setSelectBooksActionBarButtonsEnabled prevents.
        List<Book> selectedBookList = getCopyOfSelectedBookList();
        if (selectedBookList == null)
            return;
        ILTApplication.openAddToShelfFragment(getActivity(), ILTApplication.selectedUserProfile, selectedBookList);
        disableSelectBooksMode();
    }

    //---------------------------------------------------------------------------------------------
    private void selectBooksChildmodeButtonPressed() {
        // Hands only the chosen books to child-mode settings, unlike the result-bar button, which
        // passes the whole result list.
        List<Book> selectedBookList = getCopyOfSelectedBookList();
        if (selectedBookList == null)
            return;
        ILTApplication.openChildModeSettingsWithBookList(getActivity(), selectedBookList, null);
        disableSelectBooksMode();
    }

    //---------------------------------------------------------------------------------------------
    private void downloadButtonPressed() {
        List<Book> selectedBookList = getCopyOfSelectedBookList();
        if (selectedBookList == null)
            return;
        Epub3DownloadManager epub3DownloadManager =
                Epub3DownloadManager.getInstance(getActivity());
        // Each finished book reports its uid, and only grid items with that uid get their download
        // icon refreshed. Selection mode ends right away while downloads continue.
        epub3DownloadManager.downloadBookEpubForBookList(selectedBookList,
                new Epub3DownloadManager.Callback() {
                    @Override
                    public void downloadComplete(Epub3DownloadManager manager, String bookUid) {
                        if (manager == null)
                            return;
                        if (bookUid == null)
                            return;
                        updateDownloadIconStatusForItemsWithBookUid(bookUid);
                    }
                });
        disableSelectBooksMode();
    }

    //---------------------------------------------------------------------------------------------
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (ILTApplication.shouldPreventDoubleClick())
                return;

            switch(v.getId()) {

                case R.id.result_childmode_button:
                    if (bookResultAdapter == null)
                        break;
                    // Hands the whole current result list, not a selection, to child-mode
                    // settings.
                    ILTApplication.openChildModeSettingsWithBookList(getActivity(), bookResultAdapter.bookList, null);
                    break;

                case R.id.choose_books_button:
                    enableSelectBooksMode();
                    break;

                case R.id.cancel_button:
                    disableSelectBooksMode();
                    break;

                case R.id.download_button:
                    downloadButtonPressed();
                    break;

                case R.id.select_books_childmode_button:
                    selectBooksChildmodeButtonPressed();
                    break;

                case R.id.add_to_bookshelf_button:
                    addToBookShelfButtonPressed();
                    break;

                default:
                    debug_log("onClick:unhandled button " + Integer.toString(v.getId()));
                    break;
            }
        }
    };

    //---------------------------------------------------------------------------------------------
    // Select books list functions
    //---------------------------------------------------------------------------------------------
    public List<Book> selectedBookList = new ArrayList<>();

    public void clearSelectedBooks() {
        selectedBookList.clear();
    }

    public void selectBook(Book book) {
        if (book == null)
            return;
        // A book already present is not added twice, so repeated select calls are harmless.
        if (!selectedBookList.contains(book))
            selectedBookList.add(book);
    }

    public void unselectBook(Book book) {
        if (book == null)
            return;
        // Removes the first equal element; a book not in the list leaves it unchanged.
        selectedBookList.remove(book);
    }

    public boolean isBookSelected(Book book) {
        if (book == null)
            return false;
        return selectedBookList.contains(book);
    }

    /**
     * Asks the download manager about the whole selection; the tap handler enables the download
     * button only when this returns false.
     */
    public boolean selectedBooksAreDownloaded() {
        Epub3DownloadManager epub3DownloadManager =
                Epub3DownloadManager.getInstance(getActivity());
        return epub3DownloadManager.bookListAreDownloaded(selectedBookList);
    }

    //---------------------------------------------------------------------------------------------
    // Action bar functions
    //---------------------------------------------------------------------------------------------
    private void setSubviewsInViewEnabled(View parentView, int[] subviewIdList, boolean isEnabled) {
        if (parentView == null)
            return;
        if (subviewIdList  == null)
            return;
        for (int viewId : subviewIdList) {
            View view = parentView.findViewById(viewId);
            if (view != null) {
                if (isEnabled) {
                    view.setEnabled(true);
                    view.setAlpha(1.0f);
                } else {
                    view.setEnabled(false);
                    view.setAlpha(0.7f);
                }
            }
        }
    }

    //---------------------------------------------------------------------------------------------
    private void setSelectBooksActionBarButtonsEnabled(boolean isEnabled) {
        if (selectBooksActionBar == null)
            return;
        // Each button is toggled together with its icon so both dim at once.
        int [] subviewIdList = new int [] {
                R.id.add_to_bookshelf_button,
                R.id.add_to_bookshelf_icon,
                R.id.download_button,
                R.id.download_icon,
                R.id.select_books_childmode_button,
                R.id.select_books_childmode_icon
        };
        setSubviewsInViewEnabled(selectBooksActionBar, subviewIdList, isEnabled);
        // Guest accounts get the add-to-shelf pair disabled even when isEnabled is true, because
        // this runs after the general toggle.
        if (ILTApplication.accountIsGuestAccount()) {
            int [] subviewIdList2 = new int [] {
                R.id.add_to_bookshelf_button,
                R.id.add_to_bookshelf_icon
            };
            setSubviewsInViewEnabled(selectBooksActionBar, subviewIdList2, false);
        }
    }

    //---------------------------------------------------------------------------------------------
    private void setSelectBooksActionBarDownloadButtonEnabled(boolean isEnabled) {
        if (selectBooksActionBar == null)
            return;
        int [] subviewIdList = new int [] {
                R.id.download_button,
                R.id.download_icon,
        };
        // The tap handler calls this after setSelectBooksActionBarButtonsEnabled, so this setting
        // wins for the download pair.
        setSubviewsInViewEnabled(selectBooksActionBar, subviewIdList, isEnabled);
    }

    //---------------------------------------------------------------------------------------------
    private void disableAndHideButtonsAndImageViewsForView(View parentView) {
        if (parentView == null)
            return;
        // Works on getTouchables, so only touchable views are affected. Buttons are disabled and
        // hidden; ImageViews, including ImageButtons since they extend ImageView, are only hidden.
        ArrayList<View> viewsArray = parentView.getTouchables();
        for (View touchableView : viewsArray) {
            if (touchableView instanceof Button) {
                Button button = (Button)touchableView;
                button.setEnabled(false);
                button.setVisibility(View.GONE);
            } else if (touchableView instanceof ImageView) {
                ImageView imageView = (ImageView)touchableView;
                imageView.setVisibility(View.GONE);
            }
        }
    }

    //---------------------------------------------------------------------------------------------
    private void disableCarouselActionBarButtons() {
        if (carouselActionBar != null) {
            disableAndHideButtonsAndImageViewsForView(carouselActionBar);
        }
    }

    //---------------------------------------------------------------------------------------------
    private void enableSelectBooksMode() {
        // Order: show the bar and title, empty the selection, dim the actions since nothing is
        // chosen, then set the flag and redraw so items render their selection state.
        showSelectBooksActionBar();
        setSelectBooksTitleLabel(getString(R.string.label_choose_books) + ":");
        clearSelectedBooks();
        setSelectBooksActionBarButtonsEnabled(false);
        selectBooksMode = true;
        notifyDataSetChanged();
    }

    //---------------------------------------------------------------------------------------------
    private void disableSelectBooksMode() {
        // Clears the selection before the redraw so items lose their checked state, then swaps
        // back to the main bar. updateBookResultAdapter calls this before each reload, so a new
        // category always starts outside selection mode.
        clearSelectedBooks();
        selectBooksMode = false;
        notifyDataSetChanged();
        showMainActionBar();
    }

    //---------------------------------------------------------------------------------------------
    private void setSelectBooksTitleLabel(String text) {
        if (text == null)
            return;
        if (selectBooksActionBar == null)
            return;
        TextView textView = selectBooksActionBar.findViewById(R.id.select_books_textview);
        if (textView == null)
            return;
        textView.setText(text);
    }

    //---------------------------------------------------------------------------------------------
    private void showMainActionBar() {
        // The two bars are exclusive: whichever is shown, the other is set to GONE.
        if (carouselActionBar != null)
            carouselActionBar.setVisibility(View.VISIBLE);
        if (selectBooksActionBar != null)
            selectBooksActionBar.setVisibility(View.GONE);
    }

    //---------------------------------------------------------------------------------------------
    private void showSelectBooksActionBar() {
        if (selectBooksActionBar != null)
            selectBooksActionBar.setVisibility(View.VISIBLE);
        if (carouselActionBar != null)
            carouselActionBar.setVisibility(View.GONE);
    }

    //---------------------------------------------------------------------------------------------
    // Button listener functions
    //---------------------------------------------------------------------------------------------
    private void connectButtonsToListenerForView(View parentView) {
        // Attaches onClickListener to every touchable Button and ImageButton under the parent;
        // other touchables are left as they are.
        if (parentView == null)
            return;
        ArrayList<View> viewsArray = parentView.getTouchables();
        for (View touchableView : viewsArray) {
            if (touchableView instanceof Button) {
                Button button = (Button)touchableView;
                button.setOnClickListener(onClickListener);
            } else if (touchableView instanceof ImageButton) {
                ImageButton imageButton = (ImageButton)touchableView;
                imageButton.setOnClickListener(onClickListener);
            }
        }
    }

    //---------------------------------------------------------------------------------------------
    private void connectButtonsToListener() {
        if (carouselActionBar != null)
            connectButtonsToListenerForView(carouselActionBar);
        if (selectBooksActionBar != null)
            connectButtonsToListenerForView(selectBooksActionBar);
    }

    //---------------------------------------------------------------------------------------------
    // Category results
    //---------------------------------------------------------------------------------------------
    public void updateCategoryResults() {
        // Skipped when the fragment is detached, since the adapter refresh and string lookups need
        // a context.
        if (getContext() == null)
            return;
        // Reloads categories, resets the center to the first one and rebuilds the layout manager,
        // then loads that category's books at once instead of waiting for the debounce.
        carouselAdapter.updateFeaturedCategories();
        latestCenterItemIndex = 0;
        // Infinite scrolling only when there are enough categories
        attachNewCarouselLayoutManager(carouselAdapter.getItemCount() >= 12);
        carouselAdapter.notifyDataSetChanged();
        updateBookResultAdapter();
    }

    //---------------------------------------------------------------------------------------------
    // Book result adapter
    //---------------------------------------------------------------------------------------------
    public void notifyDataSetChanged() {
        // Before any results arrive there is no adapter, so nothing is redrawn.
        if (bookResultAdapter == null)
            return;
        // Copies the fragment's flag into the adapter so onBindViewHolder either draws selection
        // state or clears it.
        bookResultAdapter.selectBooksMode = selectBooksMode;
        bookResultAdapter.notifyDataSetChanged();
    }

    //---------------------------------------------------------------------------------------------
    static class BookResultAdapter extends RecyclerView.Adapter<BookResultItemViewHolder> {
        CategoriesFragment categoriesFragment;
        RecyclerView recyclerView;

        abstract static class OnClickListener {
            public abstract void onClick(Book contactModel);
        }

        /**
         * Set by updateBookResultAdapter; until then item clicks do nothing.
         */
        private OnClickListener bookItemOnClickListener;

        private final View.OnClickListener viewOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bookItemOnClickListener == null)
                    return;
                if (recyclerView == null)
                    return;
                if (bookList == null)
                    return;
                ILTAnimations.scaleBounceAnimateView(v);
                // Position comes from the clicked view's layout position; NO_POSITION, returned
                // for views not laid out, ends the click.
                int itemPosition = recyclerView.getChildLayoutPosition(v);
                if (itemPosition == RecyclerView.NO_POSITION)
                    return;
                Book book = bookList.get(itemPosition);
                // The holder's selected flag reflects the state drawn at the last bind, so a tap
                // flips it: selected books are removed, others added, then the grid is redrawn.
                if (selectBooksMode) {
                    BookShelfItemViewHolder viewHolder =
                            (BookShelfItemViewHolder) recyclerView.getChildViewHolder(v);
                    if (viewHolder != null) {
                        if (viewHolder.selected) {
                            if (categoriesFragment != null) {
                                categoriesFragment.unselectBook(book);
                            }
                        } else {
                            if (categoriesFragment != null) {
                                categoriesFragment.selectBook(book);
                            }
                        }
                        if (categoriesFragment != null) {
                            categoriesFragment.notifyDataSetChanged();
                        }
                    }
                }

                // Runs in both modes and after the toggle, so the fragment's listener sees the
                // updated selection count.
                bookItemOnClickListener.onClick(book);
            }
        };

        /**
         * Changed only through CategoriesFragment.notifyDataSetChanged.
         */
        boolean selectBooksMode = false;

        Context context;
        List<Book> bookList;

        public BookResultAdapter(Context context, RecyclerView recyclerView, List<BookMetaData> bookMetaDataList) {
            this.context = context;
            this.recyclerView = recyclerView;
            // Copies the metadata list, each BookMetaData held as a Book, so later changes to the
            // caller's list do not change the grid.
            this.bookList = new ArrayList<>(bookMetaDataList);
        }

        @NonNull
        @Override
        public BookResultItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.bookresultitem, parent, false);
            // One shared listener for all items; it finds the position from the view at click
            // time, so recycled views need no new listener.
            view.setOnClickListener(viewOnClickListener);
            return new BookResultItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull BookResultItemViewHolder bookItemViewHolder, int position) {
            // A null entry leaves the recycled holder as it was.
            Book book = bookList.get(position);
            if (book == null)
                return;

            bookItemViewHolder.resizeItemBasedOnCoverSize(context, book.coverSize);
            // Stored so updateDownloadIconStatusForItemsWithBookUid can match visible items by
            // uid.
            bookItemViewHolder.bookUid = book.uid;

            // ----- Update audio/additional content icons ---------------------------------------
            BookMetaData bookMetaData = ILTAPI.getInstance().getBookWithId(book.bookId);
            // Full metadata is looked up by book id; the no-audio icon shows when it lists no
            // languages, and the exercises icon only when it has additional content and the app
            // allows showing it.
            if (bookMetaData != null) {
                if (bookMetaData.languages != null && bookMetaData.languages.size() != 0) {
                    bookItemViewHolder.hideNoAudioIcon();
                } else {
                    bookItemViewHolder.showNoAudioIcon();
                }
                if (bookMetaData.hasAdditionalContent && ILTApplication.shouldShowAdditionalContent()) {
                    bookItemViewHolder.showExercisesIcon();
                } else {
                    bookItemViewHolder.hideExercisesIcon();
                }
            }

            // ----- Set selected status ---------------------------------------------------------
            if (selectBooksMode) {
                // In select mode the checked state comes from the fragment's list, unchecked when
                // no fragment is set; outside it the holder's selection styling is cleared.
                boolean isSelected = false;
                if (categoriesFragment != null) {
                    isSelected = categoriesFragment.isBookSelected(book);
                }
                bookItemViewHolder.setItemSelected(isSelected);
            } else {
                bookItemViewHolder.clearSelectionMode();
            }

            // The placeholder cover shows until the image loads; only on success does the item get
            // its background and a download-icon refresh.
            Picasso.get()
                    .load(book.coverUrl)
                    .placeholder(R.drawable.bookcover_default)
                    .into(bookItemViewHolder.bookCover, new Callback() {
                        @Override
                        public void onSuccess() {
                            bookItemViewHolder.bookCover.setBackground(context.getDrawable(R.drawable.book_background));
                            bookItemViewHolder.updateDownloadIconStatus();
                        }

                        @Override
                        public void onError(Exception e) {
                            // Picasso failed, ignore.
                        }
                    });
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty.
            if (bookList == null)
                return 0;
            return bookList.size();
        }

        public void setOnClickListener(OnClickListener onClickListener) {
            this.bookItemOnClickListener = onClickListener;
        }

    }

    //---------------------------------------------------------------------------------------------
    static class CarouselAdapter extends RecyclerView.Adapter<CarouselAdapter.ViewHolder> {

        /**
         * Callback for category taps with the tapped adapter position; this adapter passes null
         * for text.
         */
        abstract static class OnClickListener {

            public abstract void onClick(int adapterPosition, String text);
        }

        private OnClickListener itemOnClickListener;

        private final View.OnClickListener viewOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemOnClickListener == null)
                    return;
                ILTAnimations.scaleBounceAnimateView(v);
                // The position is read from the tag set in onBindViewHolder; a view without an
                // Integer tag ignores the tap.
                Object vtag = v.getTag();
                if (vtag instanceof Integer) {
                    int adapterPosition = (int)vtag;
                    itemOnClickListener.onClick(adapterPosition, null);
                }
            }
        };

        private Context context;

        /**
         * Null until updateFeaturedCategories runs; the index helpers below return fallbacks in
         * that case and otherwise expect an index within the loaded list.
         */
        private List<CategoryInfo> featuredCategoriesList;

        public CarouselAdapter(Context context) {
            this.context = context;
        }

        /**
         * Replaces the list with the API's current featured categories; the caller must call
         * notifyDataSetChanged afterwards, as updateCategoryResults does.
         */
        public void updateFeaturedCategories() {
            ILTAPI iltApi = ILTAPI.getInstance();
            this.featuredCategoriesList = iltApi.getAvailableFeaturedCategoriesList();
        }

        @Override
        public int getItemCount() {
            if (featuredCategoriesList == null)
                return 0;
            return featuredCategoriesList.size();
        }

        private int getDrawableResourceIdForIndex(int index) {
            if (featuredCategoriesList == null)
                return R.drawable.category_all_books_polylino;
            CategoryInfo categoryInfo = featuredCategoriesList.get(index);
            return categoryInfo.iconResourceIdWithContext(context);
        }

        /**
         * Category id for a carousel position, or 0 with no list loaded; updateBookResultAdapter
         * passes it to the book query.
         */
        public int categoryIdForIndex(int index) {
            if (featuredCategoriesList == null)
                return 0;
            CategoryInfo categoryInfo = featuredCategoriesList.get(index);
            return categoryInfo.categoryId;
        }

        /**
         * Localized name for a position, or an empty string with no list loaded; the result label
         * shows it in quotes.
         */
        public String categoryLocalizedNameForIndex(int index) {
            if (featuredCategoriesList == null)
                return "";
            CategoryInfo categoryInfo = featuredCategoriesList.get(index);
            return categoryInfo.localizedName;
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder rootViewHolder, int i) {
            ImageView imageView = rootViewHolder.imageView;
            // Each category icon is drawn over a white circle background.
            imageView.setImageResource(getDrawableResourceIdForIndex(i));
            imageView.setBackground(AppCompatResources.getDrawable(context, R.drawable.white_circle));
            TextView textView = rootViewHolder.textView;
            textView.setText(categoryLocalizedNameForIndex(i));
            // Tagging with the bind position lets the shared click listener report which item was
            // tapped.
            rootViewHolder.rootView.setTag(i);
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View view = inflater.inflate(R.layout.carousel_item, parent, false);
            view.setOnClickListener(viewOnClickListener);

            return new ViewHolder(view);
        }

        public void setOnClickListener(OnClickListener onClickListener) {
            this.itemOnClickListener = onClickListener;
        }

        static class ViewHolder extends RecyclerView.ViewHolder {

            /**
             * Views are found once here so binding does not search the item layout each time.
             */
            public View rootView;

            public ImageView imageView;

            public TextView textView;

            public ViewHolder(View itemView) {
                super(itemView);
                this.rootView = itemView;
                this.imageView = itemView.findViewById(R.id.carousel_item_image);
                this.textView = itemView.findViewById(R.id.carousel_item_label);
            }
        }
    }

    //---------------------------------------------------------------------------------------------
    // Some methods to deal with the language list
    //---------------------------------------------------------------------------------------------
    protected String getLanguageStringExtension(List<String> selectedLanguagesList) {
        // Builds the language part of the result label. Null or empty gives nothing; one code
        // gives the in-word and its long name; two or three join names with commas and the
        // and-word; four or more use a count template. For codes A and B with known names:
        // in-word, space, A, space, and-word, space, B.
        StringBuilder sb = new StringBuilder("");
        if (selectedLanguagesList == null) {
            return sb.toString();
        }
        // Sorts the caller's list in place, so selectedLanguages is reordered too; the text then
        // reads the same whatever order languages were picked in.
        Collections.sort(selectedLanguagesList);
        int selectedLanguagesCount = selectedLanguagesList.size();
        if (selectedLanguagesCount == 0) {
            // do nothing
        } else
        if (selectedLanguagesCount == 1) {
            String langShortCode = selectedLanguagesList.get(0);
            // A code missing from languagesCodeToLongMap adds nothing, not even the in-word.
            String langLongName = ILTAPI.languagesCodeToLongMap.get(langShortCode);
            if (langLongName != null) {
                sb.append(getString(R.string.search_results_in_lc));
                sb.append(" ");
                sb.append(langLongName);
            }
        } else
        if (selectedLanguagesCount == 2 || selectedLanguagesCount == 3) {
            // Codes without a long name are skipped along with the separator that would follow
            // them.
            sb.append(getString(R.string.search_results_in_lc));
            sb.append(" ");
            for (int i = 0; i < selectedLanguagesCount; i++) {
                String langShortCode = selectedLanguagesList.get(i);
                String langLongName = ILTAPI.languagesCodeToLongMap.get(langShortCode);
                if (langLongName != null) {
                    sb.append(langLongName);
                    // Separator by index: for three names i=0 gets ", ", i=1 gets the spaced
                    // and-word, i=2 gets none; for two names only i=0 gets the and-word.
                    if (i < selectedLanguagesCount - 2) {
                        sb.append(", ");
                    } else
                    if (i < selectedLanguagesCount - 1) {
                        sb.append(" ");
                        sb.append(getString(R.string.search_results_and_lc));
                        sb.append(" ");
                    }
                }
            }
        } else {
            // The template's %d is replaced by the count, for example 5 for five languages.
            sb.append(getString(R.string.search_results_in_your_selected_languages_lc).
                    replace("%d", Integer.toString(selectedLanguagesCount)));
        }
        return sb.toString();
    }

    //---------------------------------------------------------------------------------------------
    private String getAgesFilterDescriptionText() {
        // Returns empty when the profile's age range equals the system's full range, so no filter
        // text shows; otherwise fills the two %d placeholders in order with the lower and then the
        // upper age.
        int lowerAge = ILTApplication.getProfileAgeFilterLowerSetting();
        int upperAge = ILTApplication.getProfileAgeFilterUpperSetting();
        if (lowerAge == ILTApplication.getSystemAgeFilterMinSetting() &&
                upperAge == ILTApplication.getSystemAgeFilterMaxSetting()) {
            return "";
        } else {
            String text = getString(R.string.label_age_filter_ages);
            // replaceFirst takes a regex, and "%d" has no special characters, so it matches the
            // literal placeholder.
            text = text.replaceFirst("%d", Integer.toString(lowerAge));
            text = text.replaceFirst("%d", Integer.toString(upperAge));
            return text;
        }
    }



    //---------------------------------------------------------------------------------------------
    // updateCarouselResultLabel
    //---------------------------------------------------------------------------------------------
    public void updateCarouselResultLabel() {

        // Assembles label_category, the quoted category name, the optional language and age parts,
        // then the result count in parentheses.
        if (getContext() == null)
            return;

        TextView resultLabel = carouselActionBar.findViewById(R.id.category_result_textview);
        if (resultLabel == null)
            return;

        // Uses the last centered index, so the name matches the category whose results were
        // requested.
        int selectedIndex = latestCenterItemIndex;
        String categoryNameText = carouselAdapter.categoryLocalizedNameForIndex(selectedIndex);

        // -1 is shown until a result adapter exists.
        int itemCount = -1;

        BookResultAdapter recyclerViewAdapter = bookResultAdapter;
        if (recyclerViewAdapter != null) {
            itemCount = recyclerViewAdapter.getItemCount();
        }

        String selectedLanguageStringExtension =
                getLanguageStringExtension(selectedLanguages);

        String agesFilterText = getAgesFilterDescriptionText();

        StringBuilder sb = new StringBuilder();
        sb.append(getString(R.string.label_category));
        sb.append(" ");
        sb.append('"').append(categoryNameText).append('"');
        if (selectedLanguageStringExtension.length() > 0) {
            sb.append(" ").append(selectedLanguageStringExtension);
        }
        if (agesFilterText.length() > 0) {
            sb.append(" ").append(agesFilterText);
        }
        sb.append(" ");
        sb.append("(").append(itemCount).append(")");

        resultLabel.setText(sb.toString());
    }

    //---------------------------------------------------------------------------------------------
    // Book result adapter
    //---------------------------------------------------------------------------------------------
    public void updateBookResultAdapter() {

        // Returns when detached because the callback and string lookups need the activity and
        // context.
        if (getContext() == null)
            return;

        // Leaves selection mode first so a selection from the previous category does not carry
        // over.
        disableSelectBooksMode();

        int selectedIndex = latestCenterItemIndex;
        int categoryId = carouselAdapter.categoryIdForIndex(selectedIndex);

        // Takes the app-wide language choice only while this list is null; once set, later changes
        // to that setting are not read here.
        if (selectedLanguages == null) {
            selectedLanguages = ILTApplication.getSearchSelectedLanguages();
        }

        ILTAPI.Callback iltApiCallback = new ILTAPI.Callback() {
            @Override
            public void listValue(List<?> bookInfoList) {
                // Keeps only BookMetaData entries from the untyped result list.
                List<BookMetaData> rlist = new ArrayList<>();
                for (Object obj : bookInfoList) {
                    if (obj instanceof BookMetaData) {
                        rlist.add((BookMetaData)obj);
                    }
                }

                // A new adapter is built for each result instead of updating the old one, and the
                // fragment reference is set right after so selection calls reach this fragment.
                bookResultAdapter = new BookResultAdapter(
                        getActivity(), bookResultRecyclerView, rlist);

                bookResultAdapter.categoriesFragment = CategoriesFragment.this;

                bookResultAdapter.setOnClickListener(new BookResultAdapter.OnClickListener() {
                    @Override
                    public void onClick(Book book) {
                        debug_log("CategoriesFragment:onClick: " + book.bookId);
                        // In select mode the adapter has already toggled this book, so the count
                        // is the new one: 0 gives the no-books text, 1 the one-book text, and more
                        // the formatted form, e.g. the choose label, then ": - 3 ", then the
                        // plural word for three.
                        if (selectBooksMode) {
                            if (selectedBookList == null)
                                return;
                            int count = selectedBookList.size();
                            String s = getString(R.string.label_choose_books) + ":"
                                    + " - " + getString(R.string.selected_books_no_books_selected_lc);

                            if (count == 1) {
                                s = getString(R.string.label_choose_books) + ":"
                                        + " - " + getString(R.string.selected_books_one_book_selected_lc);
                            } else if (count > 1) {
                                s = String.format(Locale.getDefault(), "%s: - %d %s",
                                        getString(R.string.label_choose_books),
                                        count,
                                        getString(R.string.selected_books_multiple_book_selected_lc));
                            }

                            // Actions enable only when something is selected; the download pair is
                            // then set again so it stays dimmed when selectedBooksAreDownloaded
                            // reports true.
                            setSelectBooksActionBarButtonsEnabled(count > 0);
                            setSelectBooksActionBarDownloadButtonEnabled(!selectedBooksAreDownloaded());
                            setSelectBooksTitleLabel(s);
                        } else {
                            // Outside select mode a tap opens the book: child mode goes straight
                            // to the reader with the child-mode language lists, otherwise a book
                            // info dialog opens. Taps rejected by the double-click guard, or for
                            // books without metadata, do nothing.
                            if (ILTApplication.shouldPreventDoubleClick())
                                return;
                            ILTAPI iltApi = ILTAPI.getInstance();
                            BookMetaData bookMetaData = iltApi.getBookWithId(book.bookId);
                            if (bookMetaData == null)
                                return;
                            if (childModeActive) {
                                List<String> languages = ILTApplication.childModeSelectedLanguageList;
                                List<String> preferredLanguages = ILTApplication.childModePreferredLanguageList;
                                ILTApplication.startReaderActivity(getActivity(), bookMetaData.bookId,
                                        languages, preferredLanguages, true);
                            } else {
                                BookInfoFragment bookInfoFragment =
                                        BookInfoFragment.newInstance(bookMetaData, new ArrayList<>());
                                bookInfoFragment.show(getActivity().getSupportFragmentManager().beginTransaction(), BookInfoFragment.TAG);
                            }
                        }
                    }
                });

                // Setting the adapter replaces the old grid contents; the label is refreshed
                // afterwards so its count matches the new list.
                bookResultRecyclerView.setAdapter(bookResultAdapter);

                updateCarouselResultLabel();
            }
        };

        // Child mode sends null languages; otherwise the selected languages filter the query.
        if (childModeActive) {
            ILTAPI.getInstance().getBookListWithCategoryIdAndLanguages(categoryId, null, iltApiCallback);
        } else {
            ILTAPI.getInstance().getBookListWithCategoryIdAndLanguages(categoryId, selectedLanguages, iltApiCallback);
        }
    }

    //---------------------------------------------------------------------------------------------
    public void updateDownloadIconStatusForItemsWithBookUid(String bookUid) {
        // Walks only the children attached to the grid, so off-screen items get their icon at
        // their next bind. A null uid refreshes every visible item.
        int numItems = bookResultRecyclerView.getChildCount();
        for (int i = 0; i < numItems; i++) {
            BookResultItemViewHolder viewHolder = (BookResultItemViewHolder)
                    bookResultRecyclerView.getChildViewHolder(bookResultRecyclerView.getChildAt(i));
            if (bookUid == null || bookUid.equals(viewHolder.bookUid)) {
                viewHolder.updateDownloadIconStatus();
            }
        }
    }

    //---------------------------------------------------------------------------------------------
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    //---------------------------------------------------------------------------------------------
    // Utils
    //---------------------------------------------------------------------------------------------
    protected void debug_log(String msg) {
        // The tag is the runtime class's simple name, so subclasses log under their own name.
        Log.d(this.getClass().getSimpleName(), msg);
    }
}
