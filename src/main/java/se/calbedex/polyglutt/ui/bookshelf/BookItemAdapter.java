/*
 * Shows a list of Book items as bookshelf rows in a RecyclerView and turns taps on those rows into
 * book callbacks. onCreateViewHolder inflates each row and gives it one shared click listener.
 * onBindViewHolder sizes the row from the book's cover size, sets its icons from ILTAPI metadata,
 * shows selection state taken from the owning BookShelfFragment, and loads the cover with Picasso.
 * A click finds the tapped row's list position, may set the preferred language on the book,
 * toggles selection or bounces the view, and then calls the registered listener.
 */
package se.calbedex.polyglutt.ui.bookshelf;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

import se.calbedex.polyglutt.ILTApplication;
import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.models.Book;
import se.calbedex.polyglutt.models.BookMetaData;
import se.calbedex.polyglutt.services.ILTAPI;
import se.calbedex.polyglutt.utils.ILTAnimations;

public class BookItemAdapter extends RecyclerView.Adapter<BookShelfItemViewHolder> {

    /**
     * Read on every bind and click. Rows already on screen only change their look after they are
     * bound again.
     */
    public boolean selectBooksMode = false;
    public String preferredLanguage;
    private Context context;
    private List<Book> bookList;
    /**
     * May be null. Rows in select mode then bind as unselected, and clicks leave selection
     * unchanged.
     */
    public BookShelfFragment bookShelfFragment;

    public BookItemAdapter(Context context, RecyclerView recyclerView, List<Book> itemsList) {
        this.context = context;
        this.recyclerView = recyclerView;
        bookList = itemsList;
    }

    @Override
    public int getItemCount() {
        // A null list gives an empty adapter; the click listener also ignores taps while the list
        // is null.
        if (this.bookList == null)
            return 0;
        else
            return this.bookList.size();
    }

    @Override
    public void onBindViewHolder(@NonNull final BookShelfItemViewHolder bookItemViewHolder, int position) {
        // Get the item from the list.
        final Book item = bookList.get(position);
        // A null entry binds nothing, so a recycled holder keeps whatever book it showed last.
        if (item == null)
            return;

        // Adjust the size of the item in the recyclerview based on the size parameter for the book.
        bookItemViewHolder.resizeItemBasedOnCoverSize(this.context, item.coverSize);

        // Set the UID of the item in the view holder (so we know what item this is).
        bookItemViewHolder.bookUid = item.uid;

        // The audio and exercise icons are hidden when ILTAPI does not know the book id.
        BookMetaData book = ILTAPI.getInstance().getBookWithId(item.bookId);
        if (book != null) {

            // Assuming that ILTAPI know about the book.

            if ((book.languages == null) || (book.languages.size() == 0)) {
                // A null or empty language list shows the no-audio icon.
                bookItemViewHolder.showNoAudioIcon();
            }
            else {
                bookItemViewHolder.hideNoAudioIcon();
            }

            // Both conditions are needed: a book with additional content still hides the icon when
            // the app-wide setting is off.
            if ((book.hasAdditionalContent) && (ILTApplication.shouldShowAdditionalContent()))
                bookItemViewHolder.showExercisesIcon();
            else
                bookItemViewHolder.hideExercisesIcon();
        }
        else {
            bookItemViewHolder.hideNoAudioIcon();
            bookItemViewHolder.hideExercisesIcon();
        }

        // Both branches reset the holder's selection state, because recycled holders would
        // otherwise keep the look of an earlier book.
        if (this.selectBooksMode ) {
            boolean selected = false;
            if (this.bookShelfFragment != null)
                selected = this.bookShelfFragment.isBookSelected(item);
            bookItemViewHolder.setItemSelected(selected);
        }
        else {
            bookItemViewHolder.clearSelectionMode();
        }

        // Load the book cover image and post it in the view.
        Picasso.get()
                .load(item.coverUrl)
                .placeholder(R.drawable.bookcover_default)
                .into(bookItemViewHolder.bookCover, new Callback() {
                    @Override
                    public void onSuccess() {
                        // The shadow and the download icon state are set only after the cover
                        // loads; on error the placeholder stays and nothing more is done.
                        bookItemViewHolder.bookCover.setBackground(context.getDrawable(R.drawable.book_shadow));

                        bookItemViewHolder.updateDownloadIconStatus();
                    }

                    @Override
                    public void onError(Exception e) {

                    }
                });

        return;
    }

    private RecyclerView recyclerView;

    @NonNull
    @Override
    public BookShelfItemViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // Fetch and the layout file (item).
        LayoutInflater layoutInflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.bookshelfitem, viewGroup, false);
        view.setOnClickListener(viewOnClickListener);
        return new BookShelfItemViewHolder(view);
    }


    /**
     * One instance is shared by every row view, so the row is identified from the view at click
     * time.
     */
    private final View.OnClickListener viewOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (bookItemOnClickListener == null) {
                return;
            }

            if (recyclerView == null) {
                return;
            }

            if (bookList == null) {
                return;
            }

            int itemPosition = recyclerView.getChildLayoutPosition(v);
            // The tapped view has no current layout position here, so the click is dropped.
            if (itemPosition == RecyclerView.NO_POSITION) {
                return;
            }
            Book item = bookList.get(itemPosition);

            // Apply the adapter's preferred language to the clicked book, if one is set.
            if (preferredLanguage != null)
                item.preferredLanguage = preferredLanguage;


            if (BookItemAdapter.this.selectBooksMode) {
                BookShelfItemViewHolder holder = (BookShelfItemViewHolder) BookItemAdapter.this.recyclerView.getChildViewHolder(v);
                if (holder != null) {
                    // The holder's current flag decides the toggle: a selected book is unselected
                    // and an unselected one is selected.
                    boolean selected = holder.selected;

                    if (BookItemAdapter.this.bookShelfFragment != null) {
                        if (selected) {
                            bookShelfFragment.unselectBook(item);
                        }
                        else {
                            bookShelfFragment.selectBook(item);
                        }
                        BookItemAdapter.this.bookShelfFragment.notifyDataSetChanged();
                    }
                }
            }
            else
            {
                ILTAnimations.scaleBounceAnimateView(v);
            }

            // Called in both modes and after any selection change, so the listener sees the
            // updated selection.
            bookItemOnClickListener.onClick(item);
            return;
        }
    };

    abstract static class OnClickListener {
        public abstract void onClick(Book item);
    }

    private BookItemAdapter.OnClickListener bookItemOnClickListener;

    /**
     * Only one listener is held; a later call replaces the earlier one, and null turns clicks off.
     */
    public void setOnClickListener(BookItemAdapter.OnClickListener listener) {
        bookItemOnClickListener = listener;
        return;
    }

}
