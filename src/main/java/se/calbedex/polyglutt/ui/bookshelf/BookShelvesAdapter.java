/*
 * Binds a list of BookCollection objects to shelf rows; each row gets a fresh BookItemAdapter for
 * that shelf's books. Taps on the show-all and manage buttons, and taps on books, are passed on to
 * the Callbacks listener. Each button's tag holds the collection, so the listener can tell which
 * shelf was tapped. selectBooksMode and bookShelfFragment are read when a row binds, so a change
 * shows only in rows bound after it.
 */
package se.calbedex.polyglutt.ui.bookshelf;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.List;

import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.models.Book;
import se.calbedex.polyglutt.models.BookCollection;
import se.calbedex.polyglutt.utils.Theme;

public class BookShelvesAdapter extends RecyclerView.Adapter<BookShelfViewHolder> {
    // Variables
    private Activity activity;
    /**
     * The caller's list itself is kept rather than a copy, so changes made to it appear after the
     * rows are bound again.
     */
    public List<BookCollection> shelvesList;
    public BookShelfFragment bookShelfFragment;
    public boolean selectBooksMode = false;
    /**
     * May be null, in which case no book click handler is set on the nested adapters.
     */
    private final Callbacks listener;

    // Interface
    public interface Callbacks {
        void onClickButtonInBookShelf(View view);
        void onClickBookItem(Book book);
    }

    // Init
    public BookShelvesAdapter(Activity activity, List<BookCollection> iShelvesList, Callbacks listener) {
        this.activity = activity;
        shelvesList = iShelvesList;
        this.listener = listener;
    }

    @Override public int getItemCount() {
        // A null list gives zero rows rather than an error.
        if (shelvesList == null) return 0;
        return shelvesList.size();
    }

    /**
     * Chooses the shelf icon from the theme. It uses the heart for type "favorite" in any letter
     * case, and otherwise "drawable_shelficon_" plus the lowercased image name, so an image named
     * "Globe" looks up "drawable_shelficon_globe". The star is used when there is no collection,
     * no image name, or no matching drawable.
     */
    private int resourceIdForBookShelfIcon(BookCollection collection) {
        int rid = Theme.getDrawable(activity, R.attr.drawable_shelficon_star);
        if (collection == null) return rid;

        if (collection.type.equalsIgnoreCase("favorite")) {
            rid = Theme.getDrawable(activity, R.attr.drawable_shelficon_heart);
        }
        else {
            if (collection.image != null && collection.image.length() > 0) {
                String s = "drawable_shelficon_" + collection.image;
                s = s.toLowerCase();
                rid = Theme.getDrawable(activity, s);
            }
        }

        if (rid == 0) { // image not found
            rid = Theme.getDrawable(activity, R.attr.drawable_shelficon_star);
        }

        return rid;
    }

    @Override
    public void onBindViewHolder(final BookShelfViewHolder holder, int position) {
        BookCollection collection = shelvesList.get(position);
        // A null entry returns without touching the holder, so the row keeps whatever it last
        // showed.
        if (collection == null) return;

        int rid = resourceIdForBookShelfIcon(collection);
        Picasso.get().load(rid).into(holder.shelfIcon);
        holder.shelfTextView.setText(collection.getBookCollectionName());

        // One listener serves both buttons; the callback gets the tapped view, whose tag set below
        // tells it which collection was tapped.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BookShelvesAdapter.this.listener.onClickButtonInBookShelf(view);
            }
        };

        holder.showAllButton.setOnClickListener(clickListener);
        holder.showAllButton.setTag(collection);

        holder.manageShelfButton.setOnClickListener(clickListener);
        holder.manageShelfButton.setTag(collection);

        // In book selection mode the shelf buttons are disabled and dimmed.
        if (selectBooksMode) {
            holder.disableShelfButtons();
        } else {
            holder.enableShelfButtons();
        }

        // A shelf with books offers only "show all". An empty user-defined shelf offers only
        // "manage". An empty built-in shelf offers neither.
        if (collection.numberOfBooks() > 0) {
            holder.showManageShelfButtonAndIcon(false);
            holder.showShowAllButtonAndIcon(true);
        } else if (collection.isUserDefined()) {
            holder.showManageShelfButtonAndIcon(true);
            holder.showShowAllButtonAndIcon(false);
        } else {
            holder.showManageShelfButtonAndIcon(false);
            holder.showShowAllButtonAndIcon(false);
        }
        // Shelf height. No books = 80, books = 240.
        int h = 240;
        // At density 2.0 this gives 480 px for a shelf with books and 160 px for an empty one.
        // Changing the params needs the ones set up when the row was inflated.
        if (collection.numberOfBooks() == 0) h = 80;
        ViewGroup.LayoutParams layoutParams = holder.shelfView.getLayoutParams();
        layoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, h, activity.getResources().getDisplayMetrics());
        holder.shelfView.setLayoutParams(layoutParams);

        // A new adapter is made on every bind and replaces the previous one at setAdapter below.
        BookItemAdapter adapter = new BookItemAdapter(activity, holder.shelfItemsRecyclerView, collection.books);
        adapter.bookShelfFragment = bookShelfFragment;
        // The fragment and selection mode are copied now, so the nested adapter keeps these values
        // until the row is bound again.
        adapter.selectBooksMode = selectBooksMode;

        if (listener != null) {
            adapter.setOnClickListener(new BookItemAdapter.OnClickListener() {
                @Override
                public void onClick(Book book) {
                    BookShelvesAdapter.this.listener.onClickBookItem(book);
                }
            });
        }

        // Without a main language the nested adapter keeps its own default preferredLanguage.
        if (collection.mainLanguage != null) adapter.preferredLanguage = collection.mainLanguage;

        holder.shelfItemsRecyclerView.setAdapter(adapter);
    }

    @Override
    public BookShelfViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater layoutInflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing the parent with attachToRoot false gives the row layout params from the parent
        // without attaching it; RecyclerView attaches it itself, and onBindViewHolder relies on
        // those params.
        View view = layoutInflater.inflate(R.layout.bookshelf, viewGroup, false);
        return new BookShelfViewHolder(activity, view);
    }

    private void debug_log(String s) { Log.d(this.getClass().getSimpleName(), s); }

}
