/*
 * Shows a locked, full-screen grid of the child-mode books from ILTApplication.childModeBookList,
 * and tapping a cover opens the reader with the child-mode language lists. Leaving needs
 * UnlockBoxFragment, reached both through back and through the toolbar's off button. The grid's
 * column count and the largest item size both come from the number of books and the screen width
 * in dp. While the activity is visible, from onStart to onStop, a main-thread task checks
 * authorization every 15 minutes, and sign-in results come back to ILTOpenId through
 * onActivityResult.
 */
package se.calbedex.polyglutt.ui.childmode;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

import se.calbedex.polyglutt.ILTApplication;
import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.models.Book;
import se.calbedex.polyglutt.models.BookMetaData;
import se.calbedex.polyglutt.models.UserProfile;
import se.calbedex.polyglutt.services.ILTAPI;
import se.calbedex.polyglutt.services.ILTOpenId;
import se.calbedex.polyglutt.ui.bookshelf.BookResultFragment;
import se.calbedex.polyglutt.utils.ILTAnimations;
import se.calbedex.polyglutt.utils.Theme;

/**
 * Expects ILTApplication.childModeBookList to be set before launch, since onCreate reads its size;
 * the profile image comes from ILTApplication.selectedUserProfile.
 */
public class ChildModeActivity extends AppCompatActivity {
    private int profileId;
    /**
     * Holds the same list object as ILTApplication.childModeBookList; the adapter works on its own
     * copy.
     */
    public List<? extends Book> bookList;
    protected BookResultAdapter bookResultAdapter;
    protected RecyclerView bookResultRecyclerView;

    @Override
    protected void attachBaseContext(Context newBase) {
        // setup correct language on the configuration resource
        super.attachBaseContext(ILTApplication.updateConfigurationContext(newBase));
    }

    /**
     * super.onBackPressed is not called, so the only way out is finish() after a successful
     * unlock.
     */
    @Override
    public void onBackPressed() {
        // Back asks for the unlock box instead of closing child mode directly.
        showUnlockBox();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Tied to visibility, so no authorization checks run while another screen, such as the
        // reader, covers this one.
        startAuthorizationRepeatingTask();
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopAuthorizationRepeatingTask();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be applied before super.onCreate and setContentView so the inflated views
        // use it.
        setTheme(Theme.getAppTheme());

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_childmode);

        // Defaults to 0 when the launching intent has no profileId extra.
        profileId = getIntent().getIntExtra("profileId", 0);

        bookList = ILTApplication.childModeBookList;

        // use an Toolbar as action bar
        Toolbar toolbar = findViewById(R.id.topbar);
        setSupportActionBar(toolbar);

        // set user profile image
        UserProfile userProfile = ILTApplication.selectedUserProfile;
        setUserProfile(userProfile);

        connectButtonsToListener();

        bookResultRecyclerView = findViewById(R.id.bookresult_recyclerview);

        // use GridLayoutManager as manager
        int numberOfSpans = calculateNumberOfSpans(bookList.size());
        GridLayoutManager layoutManager = new GridLayoutManager(this, numberOfSpans);
        bookResultRecyclerView.setLayoutManager(layoutManager);
        // Adds a bounce effect when the grid is pulled past its top or bottom.
        OverScrollDecoratorHelper.setUpOverScroll(bookResultRecyclerView, OverScrollDecoratorHelper.ORIENTATION_VERTICAL);

        updateBookResultAdapter();
    }

    /**
     * Each call builds a new adapter from a copy of bookList, so later changes to the list show
     * only after another call; a null list leaves the current adapter in place.
     */
    public void updateBookResultAdapter() {
        if (bookList == null) {
            return;
        }

        // create and set adapter
        bookResultAdapter = new BookResultAdapter(this, bookResultRecyclerView, bookList);
        bookResultAdapter.setOnClickListener(new BookResultFragment.BookResultAdapter.OnClickListener() {
            @Override
            public void onClick(Book book) {
                // open the reader activity
                debug_log("ChildModeActivity:onClick: " + book.bookId);
                ILTApplication.startReaderActivity(ChildModeActivity.this, book.bookId, ILTApplication.childModeSelectedLanguageList, ILTApplication.childModePreferredLanguageList, true);
            }
        });

        // Set before setAdapter so the first binding already uses the limit.
        bookResultAdapter.maxBookSize = calculateMaxBookSize(bookList.size());

        bookResultRecyclerView.setAdapter(bookResultAdapter);
    }

    /**
     * 1 to 2 books give 2 columns, 3 to 6 give 3, and 7 to 12 give 4. Above 12, as many 196 dp
     * columns as fit the width less 8 dp: a screen 1600 px wide at density 2 is 800 dp, less 8 is
     * 792, and 792 / 196 = 4.04 gives 4.
     */
    protected int calculateNumberOfSpans(int numberOfBooks) {
        if (numberOfBooks <= 2) {
            return 2;
        } else if (numberOfBooks <= 6) {
            return 3;
        } else if (numberOfBooks <= 12) {
            return 4;
        }

        // max size in dp for one book
        float bookSize = 196;
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        float maxWidth = displayMetrics.widthPixels / displayMetrics.density - 8;
        int numberOfSpans = (int) (maxWidth / bookSize);
        return numberOfSpans;
    }

    /**
     * Splits the usable width, less 8 dp, over the same column counts as calculateNumberOfSpans.
     * Example: 5 books on 1080 px at density 3 gives 360 − 8 = 352 dp, and 352 / 3 = 117.3, so 117
     * dp; 7 to 12 books use 4 columns, 88 dp here. Above 12 books it returns the fixed 196 dp used
     * there.
     */
    protected int calculateMaxBookSize(int numberOfBooks) {
        float numberOfColumns = 4.0f;
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        float maxWidth = displayMetrics.widthPixels / displayMetrics.density - 8;

        if (numberOfBooks <= 2) {
            numberOfColumns = 2.0f;
        } else if (numberOfBooks <= 6) {
            numberOfColumns = 3.0f;
        } else if (numberOfBooks > 12) {
            // max size in dp for one book
            return 196;
        }

        float bookSize = maxWidth / numberOfColumns;
        return (int) bookSize;
    }

    private void showUnlockBox() {
        // A new box is made on each call; the activity finishes only when the callback reports
        // unlocked, otherwise child mode stays open.
        UnlockBoxFragment unlockBox = new UnlockBoxFragment();
        unlockBox.setCallback(new UnlockBoxFragment.Callback() {
            @Override
            public void unlockPressed(UnlockBoxFragment fragment, boolean unlocked) {
                if (unlocked) {
                    finish();
                }
            }
        });
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        unlockBox.show(ft, UnlockBoxFragment.TAG);
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // prevent double clicks
            if (ILTApplication.shouldPreventDoubleClick()) {
                return;
            }

            // Only childmode_off_button is handled; any other wired button is just logged.
            switch (view.getId()) {
                case R.id.childmode_off_button:
                    showUnlockBox();
                    break;

                default:
                    debug_log("onClick:unhandled button " + Integer.toString(view.getId()));
                    break;
            }
        }
    };

    private void connectButtonsToListenerForView(View view) {
        if (view == null) return;
        ArrayList<View> buttons = view.getTouchables();
        for (View button : buttons) {
            if (button instanceof Button) {
                ((Button) button).setOnClickListener(onClickListener);
            } else if (button instanceof ImageButton) {
                ((ImageButton) button).setOnClickListener(onClickListener);
            }
        }
    }

    /**
     * Only toolbar buttons are wired here; grid items get the adapter's own listener.
     */
    private void connectButtonsToListener() {
        Toolbar toolbar = findViewById(R.id.topbar);

        if (toolbar != null) {
            connectButtonsToListenerForView(toolbar);
        }
    }

    /**
     * A null profile or a resource id of 0 leaves the layout's default image; Picasso's resize is
     * in pixels, so the image is 56 by 56 px.
     */
    public void setUserProfile(UserProfile userProfile) {
        if (userProfile == null) {
            return;
        }

        int resourceId = userProfile.getResourceIdWithContext(this);
        if (resourceId != 0) {
            ImageView userProfileImageView = findViewById(R.id.profile_image);
            if (userProfileImageView != null) {
                Picasso.get().load(resourceId).resize(56, 56).into(userProfileImageView);
            }
        }
    }

    /**
     * 15 × 60 × 1000 = 900000 ms.
     */
    private final int authorizationRepeatingTaskDelayMillis = 15 * 60 * 1000; // 15 minutes
    private final Handler authorizationHandler =
            new Handler(Looper.getMainLooper());
    /**
     * Each run posts the next one, forming a single chain. When offline but authorized for offline
     * use, it skips the check and only reschedules; otherwise it starts authorize if a refresh is
     * due and then reschedules.
     */
    private final Runnable authorizationRunnable = new Runnable() {
        @Override
        public void run() {
            debug_log("ChildModeActivity:authorize");

            ILTOpenId openId = ILTOpenId.getInstance();
            if (openId == null) return;
            boolean hasInternetConnection = openId.hasInternetConnection();

            // if we are offline and has offline capabilities then we do NOT need to check anything
            if (!hasInternetConnection && openId.isAuthorizedForOfflineUse()) {
                authorizationHandler.postDelayed(authorizationRunnable,
                        authorizationRepeatingTaskDelayMillis);
                return;
            }

            if (openId.shouldRefreshAuthentication()) {
                // The sign-in result returns through onActivityResult below.
                openId.authorize(ChildModeActivity.this);
            }

            if (authorizationHandler == null) {
                return;
            }

            authorizationHandler.postDelayed(authorizationRunnable,
                    authorizationRepeatingTaskDelayMillis);
        }
    };

    private void startAuthorizationRepeatingTask() {
        if (authorizationHandler == null) {
            return;
        }

        // post rather than postDelayed, so the first check runs as soon as the main loop is free
        // after onStart.
        authorizationHandler.post(authorizationRunnable);
    }

    private void stopAuthorizationRepeatingTask() {
        if (authorizationHandler == null) {
            return;
        }

        // run and onStop both execute on the main thread, so no run is midway through rescheduling
        // when the pending one is removed, and the chain ends here.
        authorizationHandler.removeCallbacks(authorizationRunnable);
    }

    private void debug_log(String message) {
        Log.d(getClass().getSimpleName(), message);
    }

    /**
     * Static, so it holds no reference to the activity other than the context passed in.
     */
    static class BookResultAdapter extends RecyclerView.Adapter<ChildModeItemViewHolder> {
        int maxBookSize;
        Context context;
        List<Book> bookList;
        RecyclerView recyclerView;

        public BookResultAdapter(Context context, RecyclerView recyclerView, List<? extends Book> bookList) {
            this.context = context;
            this.recyclerView = recyclerView;
            // Copies the list, so changes to the source list do not alter the items shown or their
            // positions until a new adapter is built.
            this.bookList = new ArrayList<>(bookList);
        }

        @Override
        public int getItemCount() {
            if (bookList == null) {
                return 0;
            }
            return bookList.size();
        }

        @Override
        public void onBindViewHolder(final ChildModeItemViewHolder childModeItemViewHolder, int position) {
            Book book = bookList.get(position);

            if (book == null) {
                return;
            }

            // Sizes the item from the book's cover size, capped by maxBookSize.
            childModeItemViewHolder.resizeItemBasedOnCoverSizeAndNumberOfBooks(context, book.coverSize, this.maxBookSize);
            childModeItemViewHolder.bookUid = book.uid;

            // show the no-audio icon on books without audio languages
            BookMetaData bookMetaData = ILTAPI.getInstance().getBookWithId(book.bookId);
            // A book whose languages are null or empty gets the no-audio icon; any language hides
            // it; missing metadata leaves the icon as it is.
            if (bookMetaData != null) {
                if (bookMetaData.languages == null) {
                    childModeItemViewHolder.showNoAudioIcon();
                } else if (bookMetaData.languages.size() == 0) {
                    childModeItemViewHolder.showNoAudioIcon();
                } else {
                    childModeItemViewHolder.hideNoAudioIcon();
                }
            }

            // Cleared first because holders are reused; the background comes back only after a
            // cover loads, so placeholder and failed covers show none.
            childModeItemViewHolder.bookCover.setBackground(null);
            Picasso.get().load(book.coverUrl).placeholder(R.drawable.bookcover_default).into(childModeItemViewHolder.bookCover, new Callback() {
                @Override
                public void onSuccess() {
                    // set the book background once the cover has loaded
                    childModeItemViewHolder.bookCover.setBackground(context.getDrawable(R.drawable.book_background));
                }

                @Override
                public void onError(Exception e) {
                }
            });
        }

        @Override
        public ChildModeItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = null;
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.childmodeitem, viewGroup, false);
            // One listener serves every item; which book was tapped is worked out at click time
            // from the view's layout position.
            view.setOnClickListener(viewOnClickListener);

            return new ChildModeItemViewHolder(view);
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

                // retrieve which bookcell was pressed
                ILTAnimations.scaleBounceAnimateView(v);

                // NO_POSITION is returned for a view that is not laid out in the list, such as one
                // being removed, so such a click is dropped.
                int itemPosition = recyclerView.getChildLayoutPosition(v);
                if (itemPosition == RecyclerView.NO_POSITION) return;
                Book book = bookList.get(itemPosition);
                bookItemOnClickListener.onClick(book);
            }
        };

        static abstract class OnClickListener {
            public abstract void onClick(Book book);
        }

        /**
         * Typed as BookResultFragment's adapter listener, the type that updateBookResultAdapter
         * registers.
         */
        private BookResultFragment.BookResultAdapter.OnClickListener bookItemOnClickListener;

        public void setOnClickListener(BookResultFragment.BookResultAdapter.OnClickListener listener) {
            bookItemOnClickListener = listener;
        }
    }

    // The browser's sign-in result (ILTOpenId.authorize from this screen) is handed on, as the splash does.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every request and result code is passed on without filtering.
        ILTOpenId.getInstance().onActivityResult(requestCode, resultCode, data);
    }
}
