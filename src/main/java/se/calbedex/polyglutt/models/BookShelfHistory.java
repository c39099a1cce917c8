/*
 * Keeps an in-memory "last read" shelf of at most 30 books, newest first at index 0, and stores it
 * per profile in shared preferences as a JSON array of book ids. One process-wide instance from
 * getInstance owns a BookCollection whose books field points at the same list the other methods
 * edit, so edits show on the shelf without copying. Adding a single book moves it to the front.
 * mergeBooksToHistory folds in an outside list and stamps the time that shouldMergeServerToLocal
 * checks. Loading looks each saved id up through ILTAPI and keeps only books whose availability is
 * full.
 */
package se.calbedex.polyglutt.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;

import se.calbedex.polyglutt.ILTApplication;
import se.calbedex.polyglutt.services.ILTAPI;

public class BookShelfHistory {
    private static final String kBookShelfHistoryBookKey = "kBookShelfHistoryBook";
    private static final String kBookShelfHistoryShelfImage = "history";
    /**
     * Default collection id for the history shelf; setBookHistoryShelfId can replace it.
     */
    private static final int kBookShelfHistoryShelfId = 999900;
    private static final int kBookShelfHistoryMaxBooks = 30;

    private static volatile BookShelfHistory sharedInstance;
    /**
     * Static and starting at 0, so before any merge shouldMergeServerToLocal returns true as soon
     * as the clock passes 3600.
     */
    private static long lastMergeTime;
    private BookCollection bookHistoryShelf = null;
    private ArrayList<Book> bookHistoryShelfBookList = null;
    private Context context;

    private BookShelfHistory(Context context) {
        if( sharedInstance != null )
            throw new RuntimeException("BookShelfHistory: use getInstance() method to get the singleton instance of this class");

        this.context = context;
    }

    /**
     * Double-checked locking on the volatile field creates the instance once. Each later call with
     * a different non-null context swaps that context in, so the preference calls use the most
     * recent context passed.
     */
    public static BookShelfHistory getInstance(Context context) {
        if( sharedInstance == null ) {
            synchronized (BookShelfHistory.class) {
                if( sharedInstance == null )
                    sharedInstance = new BookShelfHistory(context);
            }
        }
        if( context != null && sharedInstance.context != context )
            sharedInstance.context = context;

        return sharedInstance;
    }

    protected BookShelfHistory readResolve() {
        if( sharedInstance != null )
            throw new RuntimeException("BookShelfHistory: cannot be created through serialization");

        return sharedInstance;
    }

    /**
     * Builds the shelf and its list on first use only. The shelf's books field and
     * bookHistoryShelfBookList must refer to one list, and the add, remove and load methods rely
     * on that.
     */
    private void initBookHistoryShelfIfNeeded() {
        if( bookHistoryShelf == null ) {
            bookHistoryShelf = new BookCollection();
            bookHistoryShelf.collectionId = kBookShelfHistoryShelfId; // special history shelf id
            bookHistoryShelfBookList = new ArrayList<Book>();
            bookHistoryShelf.books = bookHistoryShelfBookList;
            bookHistoryShelf.setBookCollectionName("_shelf_last_read");
            bookHistoryShelf.image = kBookShelfHistoryShelfImage;
            bookHistoryShelf.type = "localhistory";
        }
    }

    public BookCollection getHistoryBookCollection() {
        initBookHistoryShelfIfNeeded();
        return bookHistoryShelf;
    }

    public void setBookHistoryShelfId(int collectionId) {
        initBookHistoryShelfIfNeeded();
        bookHistoryShelf.collectionId = collectionId;
    }

    /**
     * Trims from the tail, where the oldest entries sit; for 32 books and keepSize 30 it removes
     * index 31, then index 30.
     */
    private void removeOldBooksKeepingUpTo(int keepSize) {
        if( bookHistoryShelfBookList == null )
            return;

        if( bookHistoryShelfBookList.size() <= keepSize )
            return;

        while( bookHistoryShelfBookList.size() > keepSize )
            bookHistoryShelfBookList.remove(bookHistoryShelfBookList.size() - 1);
    }

    /**
     * Resolves the id through ILTAPI and ignores unknown ids and books without full availability.
     */
    public void addBookIdToHistory(int bookId) {
        BookMetaData book = ILTAPI.getInstance().getBookWithId(bookId);

        if( book != null && book.availabilityIsFull() )
            addBookToHistory(book);
    }

    public void addBookToHistory(Book book) {
        if( book == null )
            return;

        initBookHistoryShelfIfNeeded();

        // Removing an equal entry first makes a re-read book move to the front instead of
        // appearing twice.
        removeBookFromHistory(book);
        bookHistoryShelfBookList.add(0, book);

        removeOldBooksKeepingUpTo(kBookShelfHistoryMaxBooks);
    }

    /**
     * The incoming books become the base list, and each old history book not already present is
     * inserted at the front, walking the old list backwards so its order is kept. For history
     * [A,B,C] and incoming [B,D], the reversed history [C,B,A] gives [C,B,D], B is skipped, then A
     * gives [A,C,B,D]. The trim to 30 then cuts from the incoming end.
     */
    public void mergeBooksToHistory(ArrayList<Book> bookArrayList) {
        if( bookArrayList == null )
            return;

        if( bookArrayList.size() == 0 )
            return;

        initBookHistoryShelfIfNeeded();

        ArrayList<Book> historyBooks = bookHistoryShelfBookList;
        bookHistoryShelfBookList = new ArrayList<>(bookArrayList);

        // Prepend historyBooks book to the history shelf
        Collections.reverse(historyBooks);
        for(Book historyBook : historyBooks) {
            if( bookHistoryShelfBookList.contains(historyBook) )
                continue;

            bookHistoryShelfBookList.add(0, historyBook);
        }

        removeOldBooksKeepingUpTo(kBookShelfHistoryMaxBooks);
        // The list was replaced rather than edited, so without this line the shelf would keep
        // pointing at the old, now reversed, list.
        bookHistoryShelf.books = bookHistoryShelfBookList;
        lastMergeTime = ILTApplication.getCurrentTime();
    }

    public boolean shouldMergeServerToLocal() {
        long currentTime = ILTApplication.getCurrentTime();
        // True once more than 3600 units of ILTApplication.getCurrentTime have passed since the
        // last merge.
        return currentTime > lastMergeTime + 3600;
    }

    public void removeBookFromHistory(Book book) {
        if( book == null )
            return;

        // Removes the first element equal to book. addBookToHistory initializes the list before
        // calling this.
        bookHistoryShelfBookList.remove(book);
    }

    private String getBookShelfHistoryBookKeyForProfile( int profileId ) {
        // Profile 7 gives "kBookShelfHistoryBook_7"; Locale.ENGLISH keeps the digits ASCII
        // whatever the device locale is.
        return String.format(Locale.ENGLISH, "%s_%d", kBookShelfHistoryBookKey, profileId );
    }

    /**
     * Writes the ids in shelf order, so a later load restores the same order. With no shelf built
     * yet it stores an empty array, and apply() writes asynchronously.
     */
    public void saveBookShelfHistoryForProfileId( int profileId ) {
        ArrayList<Integer> bookHistoryIds = new ArrayList<>();
        if( bookHistoryShelfBookList != null ) {
            for (Book book : bookHistoryShelfBookList)
                bookHistoryIds.add(new Integer(book.bookId));
        }

        JSONArray jsonArray = new JSONArray(bookHistoryIds);
        String key = getBookShelfHistoryBookKeyForProfile(profileId);

        SharedPreferences.Editor sharedPreferencesEditor = ILTApplication.getSharedPreferencesEditor(context);
        sharedPreferencesEditor.putString(key, jsonArray.toString());
        sharedPreferencesEditor.apply();
    }

    public void loadBookShelfHistoryForProfileId(int profileId) {
        initBookHistoryShelfIfNeeded();

        ArrayList<Book> shelfBookList = bookHistoryShelfBookList;
        // Cleared in place rather than replaced, so the shelf's books field sees the loaded books.
        shelfBookList.clear();

        SharedPreferences preferences = ILTApplication.getSharedPreferences(context);
        String key = getBookShelfHistoryBookKeyForProfile(profileId);

        // A profile with nothing saved yields an empty array and so an empty shelf.
        String jsonString = preferences.getString(key, "[]");
        try {
            JSONArray jsonArray = new JSONArray(jsonString);
            for( int i=0; i < jsonArray.length(); i += 1 ) {
                int bookId = jsonArray.getInt(i);
                BookMetaData book = ILTAPI.getInstance().getBookWithId(bookId);
                // Ids that no longer resolve, or are not fully available, are dropped, so the
                // loaded shelf can be shorter than what was saved.
                if( book == null || !book.availabilityIsFull() )
                    continue;

                shelfBookList.add(book);
            }
        } catch (Exception e) {
            // A malformed value stops the loop but keeps the books added before it.
            debug_log(e.getMessage() );
        }
    }

    void debug_log( String message ) {
        Log.d("ILTApplication", message);
    }
}
