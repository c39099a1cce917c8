/*
 * Turns the list of available books into one predefined collection per language and shows them,
 * sorted by label, in the shelf's recycler view. updateBookShelvesAdapter uses the books cached on
 * the ILTAPI singleton. When none are cached it requests them for the selected subscription and
 * rebuilds once the callback fires. A book with several audio or text languages is placed in the
 * collection of each one.
 */
package se.calbedex.polyglutt.ui.bookshelf;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.calbedex.polyglutt.ILTApplication;
import se.calbedex.polyglutt.models.BookCollection;
import se.calbedex.polyglutt.models.BookMetaData;
import se.calbedex.polyglutt.services.ILTAPI;

public class LanguageShelfFragment extends BookShelfFragment {

    // Pass values to fragment (e.g. profile id)
    public static LanguageShelfFragment newInstance(int profileId) {

        LanguageShelfFragment languageShelfFragment = new LanguageShelfFragment();

        Bundle args = new Bundle();
        // The profile id travels in the arguments bundle under PROFILE_ID, so it survives when the
        // framework recreates the fragment.
        args.putInt("PROFILE_ID", profileId);
        languageShelfFragment.setArguments(args);

        return languageShelfFragment;
    }

    /**
     * The framework recreates fragments through this no-argument constructor.
     */
    public LanguageShelfFragment() {
        // Required empty public constructor
    }

    @Override
    public void updateBookShelvesAdapter()
    {
        List<BookMetaData> availableBooksList = ILTAPI.getInstance().availableBooksList;
        if (availableBooksList ==null || availableBooksList.size() ==0) {
            // Call async and wait for callback
            ILTAPI.getInstance().getAvailableBooksListWithCallback(ILTApplication.selectedSubscription, new ILTAPI.Callback() {
                @Override
                public void listValue(List<?> value) {
                    // The callback re-reads availableBooksList from the singleton instead of using
                    // the value argument.
                    List<BookMetaData> availableBooksList = ILTAPI.getInstance().availableBooksList;
                    updateBookShelvesAdapterWithBooksList(availableBooksList);
                }
            });
        } else {
            updateBookShelvesAdapterWithBooksList(availableBooksList);
        }
    }

    public void updateBookShelvesAdapterWithBooksList(List<BookMetaData> bookMetaDataList)
    {
        // Null or empty input only logs, leaving any existing adapter in place.
        if (bookMetaDataList ==null || bookMetaDataList.size() ==0) {
            debug_log("updateBookShelvesAdapter:no available books");
            return;
        }

        // First put all books into a map of lists
        Map<String, ArrayList<BookMetaData>> collectionBooksMap = new HashMap<>();

        for(BookMetaData bookMetaData: bookMetaDataList) {
            for (String language: bookMetaData.audioAndTextLanguages()) {
                ArrayList<BookMetaData> languageBooks = collectionBooksMap.get(language);
                if (languageBooks==null) {
                    languageBooks = new ArrayList<>();
                    collectionBooksMap.put(language, languageBooks);
                }
                languageBooks.add(bookMetaData);
            }
        }

        // Ids start at 999001 and rise by one per language in HashMap iteration order, so the id a
        // language gets follows that order, not the language itself.
        int collectionIdGenerator = 999001;
        ArrayList<BookCollection> bookCollectionList = new ArrayList<>();

        // Now go through to create the collections
        for(String language: collectionBooksMap.keySet()) {
            BookCollection languageCollection = new BookCollection();
            languageCollection.collectionId = collectionIdGenerator++;
            languageCollection.setBooks(collectionBooksMap.get(language));
            String languageName = ILTAPI.languagesCodeToLongMap.get(language);
            if (languageName ==null) {
                languageName ="";
            }
            // The label is the capitalized long name followed by the book count, for example the
            // name plus " (12)" for twelve books. A code with no long name uses an empty name.
            languageCollection.setBookCollectionName(
                    ILTApplication.capitalizeFirstLetterOnlyOfString(languageName)+
                            " ("+Integer.toString(languageCollection.books.size())+")");
            languageCollection.image = "otherCountries"; // default image
            languageCollection.type = "predefined";

            languageCollection.mainLanguage = language;
            bookCollectionList.add(languageCollection);
        }

        // Sort them according to collection name
        Collections.sort(bookCollectionList, new Comparator<BookCollection>() {
            @Override
            public int compare(BookCollection o1, BookCollection o2) {
                // The whole label is compared, count suffix included, ignoring case.
                return o1.getBookCollectionName().compareToIgnoreCase(o2.getBookCollectionName());
            }
        });

        // Each rebuild replaces the adapter and copies this fragment's selectBooksMode into it.
        bookShelvesAdapter = new BookShelvesAdapter(getActivity(), bookCollectionList,getListener());
        bookShelvesAdapter.bookShelfFragment = this;
        bookShelvesAdapter.selectBooksMode = selectBooksMode;
        bookShelvesRecyclerView.setAdapter(bookShelvesAdapter);
    }
}
