/*
 * Runs two kinds of book search and shows the results. Live search turns "code|text" suggestion
 * strings into a list with a header for each category, shown in a frame that pops up over the
 * page. A full search, either by free text with languages or by one category code, gathers the
 * Book results, builds a title and passes both to the inherited result display. Tapping a
 * suggestion starts a search for that category and closes the frame and keyboard. Each network
 * callback checks that the fragment is still attached before it changes any state.
 */
package se.calbedex.polyglutt.ui.bookshelf;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import se.calbedex.polyglutt.ILTApplication;
import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.models.Book;
import se.calbedex.polyglutt.services.ILTAPI;

public class SearchFragment extends BookResultFragment {

    /**
     * Each live-search callback replaces this list with a new one rather than changing it in
     * place, and the adapter keeps the list it was built with.
     */
    public List<LiveSearchItem> liveSearchResultList = new ArrayList<LiveSearchItem>();

    /**
     * A new adapter is built on every live update rather than notifying the old one.
     */
    protected LiveSearchResultAdapter liveSearchResultAdapter;
    protected RecyclerView liveSearchResultRecyclerView;
    private ConstraintLayout liveResultFrame;
    /**
     * Read once in onViewCreated from the selected subscription and used only to set the
     * child-mode button visibility there.
     */
    private boolean isSchoolSubscription;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_search, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The live frame and cancel button are looked up through the inherited mainView, while the
        // recycler view is looked up through the view passed in here.
        super.onViewCreated(view, savedInstanceState);

        // get reference to the live search result frame for convenience
        liveResultFrame = mainView.findViewById(R.id.live_search_frame);

        // ILTApplication.selectedSubscription is dereferenced directly, so it must be set before
        // this fragment's view is created.
        isSchoolSubscription = ILTApplication.selectedSubscription.isSchoolVariantSubscription();

        // setup the live result recycler view
        liveSearchResultRecyclerView = view.findViewById(R.id.live_search_recyclerview);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        liveSearchResultRecyclerView.setLayoutManager(linearLayoutManager);
        liveSearchResultRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The keyboard is cleared only on a downward scroll (dy > 0) once the list has
                // moved more than 4 pixels, so an upward scroll or a tiny first movement leaves
                // the search bar focused.
                if (recyclerView.computeVerticalScrollOffset() > 4 && dy > 0) {
                    hideSoftKeyboard();
                }
            }
        });

        // setup the cancel area button
        Button cancelBtn = mainView.findViewById(R.id.cancel_area_button);
        // The cancel button may be absent from the layout, and then no listener is set.
        if (cancelBtn != null) {
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideSoftKeyboardAndLiveResultFrame();
                }
            });
        }

        setVisibilityOnChildModeButtons();

        // finally, make sure the results frame is hidden
        hideLiveResultFrame();
    }

    /**
     * Turns a category code string into its localized label, for live-search section headers and
     * for the title of a category search. For example "7" gives the ISBN label, while null, "0"
     * and any code not listed give an empty string.
     */
    private String getTypeName(String typeCode) {
        String result = "";

        if (typeCode == null) {
            return result;
        }

        switch (typeCode) {
            case "0":
                break;
            case "1":
                // Title
                result = getString(R.string.search_category_title);
                break;
            case "2":
                // Author
                result = getString(R.string.search_category_author);
                break;
            case "3":
                // Category
                result = getString(R.string.search_category_category);
                break;
            case "4":
                // Search terms
                result = getString(R.string.search_category_search_term);
                break;
            case "5":
                // Bookshelf
                result = getString(R.string.search_category_bookshelf);
                break;
            case "6":
                // Language
                result = getString(R.string.search_category_language);
                break;
            case "7":
                // ISBN
                result = getString(R.string.search_category_isbn);
                break;
            case "8":
                // Publisher
                result = getString(R.string.search_category_publisher);
                break;
            case "9":
                // Illustrator
                result = getString(R.string.search_category_illustrator);
                break;
            case "10":
                // Narrator
                result = getString(R.string.search_category_narrator);
                break;
            case "11":
                // Series
                result = getString(R.string.search_category_series);
                break;
        }
        return result;
    }

    private void setVisibilityOnChildModeButtons() {

        // School subscriptions hide the four child-mode controls, and every other subscription
        // shows them.
        if (isSchoolSubscription) {
            hideChildModeButtons();
        } else {
            showChildModeButtons();
        }
    }

    private void showChildModeButtons() {

        // Returns early while the fragment has no view, before any lookup.
        View view = getView();
        if (view == null) {
            return;
        }

        View childModeBtn;

        // Each findViewById result is used without a null check, so all four ids must exist in the
        // fragment layout.
        childModeBtn = view.findViewById(R.id.select_books_childmode_button);
        childModeBtn.setVisibility(View.VISIBLE);
        childModeBtn = view.findViewById(R.id.select_books_childmode_icon);
        childModeBtn.setVisibility(View.VISIBLE);

        childModeBtn = view.findViewById(R.id.result_childmode_button);
        childModeBtn.setVisibility(View.VISIBLE);
        childModeBtn = view.findViewById(R.id.result_childmode_icon);
        childModeBtn.setVisibility(View.VISIBLE);
    }

    private void hideChildModeButtons() {

        // Same lookups as showChildModeButtons, so the same four ids must exist in the layout.
        View view = getView();
        if (view == null) {
            return;
        }

        View childModeBtn;

        childModeBtn = view.findViewById(R.id.select_books_childmode_button);
        childModeBtn.setVisibility(View.GONE);
        childModeBtn = view.findViewById(R.id.select_books_childmode_icon);
        childModeBtn.setVisibility(View.GONE);

        childModeBtn = view.findViewById(R.id.result_childmode_button);
        childModeBtn.setVisibility(View.GONE);
        childModeBtn = view.findViewById(R.id.result_childmode_icon);
        childModeBtn.setVisibility(View.GONE);
    }

    /**
     * Splits each string result on "|" and adds a section header whenever the code changes from
     * the previous item. For example ["1|Foo", "1|Bar", "2|Baz"] becomes [Title header, Foo, Bar,
     * Author header, Baz]. The same code coming back after another code gets a second header.
     */
    public void performLiveSearch(String searchString) {

        Context context = getContext();
        // Nothing is requested when the fragment is detached.
        if (context == null) {
            // no longer attached?
            return;
        }

        ILTAPI.getInstance().searchBooksLiveResults(searchString, new ILTAPI.Callback() {
            @Override
            public void listValue(List<?> items) {
                // The reply is asynchronous, so attachment is checked again before the fragment is
                // touched.
                if (getContext() == null) {
                    // no longer attached?
                    return;
                }

                List<LiveSearchItem> liveResultList = new ArrayList<>();
                String lastTypeCode = "";
                String typeCode;
                String textValue;
                for (Object resultItem : items) {
                    // Items that are not strings are skipped.
                    if (resultItem instanceof String) {

                        // expects exactly two parts, separated by |
                        String[] strings = ((String) resultItem).split("\\|");
                        // Strings with no "|" or more than one "|" are dropped. "1|a|b" splits
                        // into three parts, and "1|" gives one part because split removes trailing
                        // empty strings.
                        if (strings.length != 2) {
                            continue;
                        }

                        typeCode = strings[0];
                        textValue = strings [1];

                        if (!typeCode.equals(lastTypeCode)) {
                            // A header carries a null typeCode and the category label as its text.
                            // The click handler ignores it.
                            liveResultList.add(new LiveSearchItem(null, getTypeName(typeCode), true));
                            lastTypeCode = typeCode;
                        }
                        liveResultList.add(new LiveSearchItem(typeCode, textValue, false));
                    }
                }
                SearchFragment searchFragment = SearchFragment.this;
                // The list is replaced first because updateLiveSearchResultAdapter reads the
                // field. An empty list hides the frame.
                searchFragment.liveSearchResultList = liveResultList;
                searchFragment.updateLiveSearchResultAdapter();
            }
        });
    }

    /**
     * Returns a label only when the profile's age range differs from the system's minimum or
     * maximum. The two replaceFirst calls fill the first and then the second %d, so a range of 3
     * to 8 puts 3 in the first slot and 8 in the second. When both bounds match the system's, the
     * result is an empty string.
     */
    private String getAgesFilterDescriptionText() {

            int profileAgeFilterLowerSetting = ILTApplication.getProfileAgeFilterLowerSetting();
            int profileAgeFilterUpperSetting = ILTApplication.getProfileAgeFilterUpperSetting();

            if ((profileAgeFilterLowerSetting != ILTApplication.getSystemAgeFilterMinSetting())
                    || (profileAgeFilterUpperSetting != ILTApplication.getSystemAgeFilterMaxSetting())) {
                String age = getString(R.string.label_age_filter_ages);
                age = age.replaceFirst("%d", Integer.toString(profileAgeFilterLowerSetting));
                age = age.replaceFirst("%d", Integer.toString(profileAgeFilterUpperSetting));
                return age;
            }

        return "";
    }

    /**
     * Builds the title as the all-books label for a null or empty query, or otherwise the
     * search-results label with the query in quotes. The language and age texts follow when they
     * are not empty, and the count comes last. For example, a query of cat with no language or age
     * text and 5 books gives <results label> "cat" (5).
     */
    public void performSearch(String searchString, List<String> languageList) {

        Context context = getContext();
        if (context == null) {
            // no longer attached?
            return;
        }

        ILTAPI.getInstance().searchBooksByFreeText(searchString, languageList, new ILTAPI.Callback() {
            @Override
            public void listValue(List<?> items) {
                if (getContext() == null) {
                    // no longer attached?
                    return;
                }

                // Only Book instances are kept, so the count in the title is the size of the
                // filtered list.
                List<Book> searchResult = new ArrayList<>();
                for (Object resultItem : items) {
                    if (resultItem instanceof Book) {
                        searchResult.add((Book)resultItem);
                    }
                }
                // getLanguageStringExtension is inherited, and an empty return leaves it out of
                // the title.
                String languageString = getLanguageStringExtension(languageList);
                String ageString = getAgesFilterDescriptionText();

                StringBuilder title = new StringBuilder("");
                if (searchString == null || searchString.length() == 0) {
                    title.append(getString(R.string.label_all_books));
                } else {
                    title.append(getString(R.string.label_search_results));
                    title.append(" ");
                    title.append("\"");
                    title.append(searchString);
                    title.append("\"");
                }

                if (languageString.length() > 0) {
                    title.append(" ");
                    title.append(languageString);
                }
                if (ageString.length() > 0) {
                    title.append(" ");
                    title.append(ageString);
                }
                title.append(" ");
                title.append("(");
                title.append(searchResult.size());
                title.append(")");

                SearchFragment searchFragment = SearchFragment.this;
                // The title and book list are both assigned before updateResults, so the refresh
                // shows the new values together.
                searchFragment.resultTitleString = title.toString();
                searchFragment.bookList = searchResult;
                searchFragment.updateResults();
            }
        });
    }

    /**
     * Used both by the cancel area button and after a suggestion is tapped.
     */
    public void hideSoftKeyboardAndLiveResultFrame() {
        hideLiveResultFrame();
        hideSoftKeyboard();
    }

    public void performSearch(String searchString) {
        // Uses the languages selected across the app.
        performSearch(searchString, ILTApplication.getSearchSelectedLanguages());
    }

    /**
     * Searches for a suggestion's exact text within the one category given by typeCode. The title
     * uses the default locale, for example <results label>: <Author label> "Name" (3).
     */
    private void performTypeCodeSearch(String searchString, String typeCode) {

        Context context = getContext();
        if (context == null) {
            // no longer attached?
            return;
        }

        ILTAPI.getInstance().searchBooks(searchString, typeCode, new ILTAPI.Callback() {
            @Override
            public void listValue(List<?> items) {
                if (getContext() == null) {
                    // no longer attached?
                    return;
                }

                // As in performSearch, results that are not Book instances are dropped before
                // counting.
                List<Book> searchResult = new ArrayList<>();
                for (Object resultItem : items) {
                    if (resultItem instanceof Book) {
                        searchResult.add((Book)resultItem);
                    }
                }
                SearchFragment searchFragment = SearchFragment.this;
                searchFragment.bookList = searchResult;
                searchFragment.resultTitleString = String.format(Locale.getDefault(), "%s: %s \"%s\" (%d)", getString(R.string.label_search_results), getTypeName(typeCode), searchString, searchResult.size());
                searchFragment.updateResults();
            }
        });
    }

    private void hideLiveResultFrame() {
        // liveResultFrame is null until onViewCreated has run, so calling this earlier does
        // nothing.
        if (liveResultFrame == null) {
            return;
        }
        liveResultFrame.setVisibility(View.GONE);
    }

    private void showLiveResultFrame() {
        // Same guard as hideLiveResultFrame, so calling this before onViewCreated does nothing.
        if (liveResultFrame == null) {
            return;
        }
        liveResultFrame.setVisibility(View.VISIBLE);
    }

    /**
     * A null list leaves the current state as it is. An empty list only hides the frame and keeps
     * the old adapter attached. Otherwise a new adapter over the current list is attached and the
     * frame is shown.
     */
    public void updateLiveSearchResultAdapter() {

        if (liveSearchResultList == null) {
            return;
        }

        if (liveSearchResultList.size() == 0) {
            hideLiveResultFrame();
            return;
        }

        liveSearchResultAdapter = new LiveSearchResultAdapter(getActivity(), liveSearchResultRecyclerView, liveSearchResultList);
        liveSearchResultAdapter.setOnClickListener(new LiveSearchResultAdapter.OnClickListener() {
            @Override
            public void onClick(LiveSearchItem liveSearchResultItem) {
                if (liveSearchResultItem == null) {
                    return;
                }
                // Section headers are not searchable, so tapping one does nothing.
                if (liveSearchResultItem.isSection) {
                    return;
                }
                // The category search starts asynchronously, and the frame and keyboard close
                // right away without waiting for it.
                performTypeCodeSearch(liveSearchResultItem.textValue, liveSearchResultItem.typeCode);
                hideSoftKeyboardAndLiveResultFrame();
            }
        });
        liveSearchResultRecyclerView.setAdapter(liveSearchResultAdapter);
        showLiveResultFrame();
    }

    private void hideSoftKeyboard() {
        FragmentActivity activity = getActivity();
        // The keyboard is handled through BookShelfActivity.clearFocusForSearchBar, so nothing
        // happens when the fragment is hosted by any other activity.
        if (!(activity instanceof BookShelfActivity)) {
            return;
        }
        ((BookShelfActivity) activity).clearFocusForSearchBar();
    }

    /**
     * Holds either a section header (typeCode null, textValue set to the category label) or a
     * result row (its category code and matched text).
     */
    static class LiveSearchItem {
        boolean isSection;
        String textValue;
        String typeCode;

        LiveSearchItem(String typeCode_, String textValue_, boolean isSection_) {
            isSection = isSection_;
            textValue = textValue_;
            typeCode = typeCode_;
        }
    }

    /**
     * Binds LiveSearchItem rows to one layout, styled by whether the row is a section, and reports
     * clicks through its own OnClickListener.
     */
    static class LiveSearchResultAdapter  extends RecyclerView.Adapter<LiveSearchItemViewHolder> {

        RecyclerView recyclerView;
        Context context;
        List<LiveSearchItem> liveSearchResultList;


        abstract static class OnClickListener {
            public abstract void onClick(LiveSearchItem liveSearchItem);
        }
        private OnClickListener liveSearchResultOnClickListener;

        public LiveSearchResultAdapter(Context context_, RecyclerView recyclerView_, List<LiveSearchItem> liveSearchResultList_) {
            context = context_;
            recyclerView = recyclerView_;
            liveSearchResultList = liveSearchResultList_;
        }

        @Override
        public int getItemCount() {
            if (liveSearchResultList == null) {
                return 0;
            }
            return liveSearchResultList.size();
        }

        @Override
        public void onBindViewHolder(LiveSearchItemViewHolder holder, final int position) {

            // Null entries keep whatever the recycled holder last showed.
            LiveSearchItem liveSearchResultItem = liveSearchResultList.get(position);
            if (liveSearchResultItem == null)  {
                return;
            }
            holder.liveResultTextview.setText(liveSearchResultItem.textValue);
            if (liveSearchResultItem.isSection) {
                holder.setItemAsSection(context);
            } else {
                holder.setItemAsNormal(context);
            }
        }

        @Override
        public LiveSearchItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every row view shares one click listener, which finds its row by position when it is
            // clicked, so views rebound through recycling stay correct.
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View liveItemView = mInflater.inflate(R.layout.searchliveresultitem, parent, false);
            liveItemView.setOnClickListener(viewOnClickListener);
            LiveSearchItemViewHolder liveSearchItemViewHolder = new LiveSearchItemViewHolder(liveItemView);
            return liveSearchItemViewHolder;
        }

        /**
         * Turns the clicked view into a list index with getChildLayoutPosition and passes that
         * item to the registered listener, headers included. The fragment's listener does the
         * filtering.
         */
        private final View.OnClickListener viewOnClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (liveSearchResultOnClickListener == null) {
                    return;
                }

                if (recyclerView == null) {
                    return;
                }

                if (liveSearchResultList == null) {
                    return;
                }

                LiveSearchItem liveSearchResultItem;
                int row_index = recyclerView.getChildLayoutPosition(v);
                // NO_POSITION means the view is not laid out as a row yet, so the click is
                // ignored.
                if (row_index == RecyclerView.NO_POSITION) return;
                liveSearchResultItem = liveSearchResultList.get(row_index);

                liveSearchResultOnClickListener.onClick(liveSearchResultItem);
            }
        };

        public void setOnClickListener(OnClickListener listener) {
            liveSearchResultOnClickListener = listener;
        }
    }
}
