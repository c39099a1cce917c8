/*
 * Lets the user pick one text language and any number of audio languages to filter the bookshelf,
 * shown as a full-screen dialog with two drop-down selectors. onCreateView reads the stored filter
 * settings and counts the languages found in the available books. It then builds one adapter per
 * selector and sizes the two selector frames to fit the screen. Each adapter writes the new choice
 * back into this fragment's fields and calls storeSettingsAndRefreshBookShelfSelectedView, which
 * stores the settings, refreshes the book list and the host activity, then rebuilds the adapters
 * and frame sizes. The frame sizing reads the adapters' item counts, so the adapters must be built
 * first.
 */
package se.calbedex.polyglutt.ui.bookshelf;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import se.calbedex.polyglutt.ILTApplication;
import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.models.BookMetaData;
import se.calbedex.polyglutt.services.ILTAPI;

/**
 * Both selector frames start hidden. Tapping a label opens its frame and closes the other one.
 * Tapping the background area closes both.
 */
public class LanguagesFilterFragment extends DialogFragment {

    static public String TAG = "LanguagesFilterFragment";

    /**
     * Replaced with new instances on every refresh, so a reference held from an earlier refresh no
     * longer drives the on-screen lists.
     */
    protected TextLanguagesFilterAdapter textLanguagesFilterAdapter;
    protected AudioLanguagesFilterAdapter audioLanguagesFilterAdapter;

    private ConstraintLayout selectTextLanguagesFrame;
    protected RecyclerView selectTextLanguagesRecyclerView;
    private ConstraintLayout selectAudioLanguagesFrame;
    protected RecyclerView selectAudioLanguagesRecyclerView;

    private TextView textLanguageTextView;
    private ImageButton clearTextLanguageButton;
    private TextView audioLanguagesTextView;

    /**
     * Filled by tallyBookLanguages from the available books: sorted by long language name, with
     * the service's default audio language moved to the front when present.
     */
    private List<String> sortedTextLanguages;
    private List<String> sortedAudioLanguages;

    /**
     * Null means no text language filter; that state hides the clear button and blanks the label.
     */
    private String selectedTextLanguage;
    /**
     * May be null, for example after clear all, or empty; both cases show a blank label and an
     * empty checked set in the audio adapter.
     */
    private List<String> selectedAudioLanguages;

    /**
     * Height in dp of one selector row; updateHeightOfLanguageSelectorFrames multiplies it by the
     * row count to size each frame.
     */
    private static int kSelectLanguageCellHeight = 40;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate so the style is in place before the dialog is built.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.FullScreenDialogStyle);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final View rootView = inflater.inflate(R.layout.fragment_languagesfilter, container, false);
        // Only Button and ImageButton touchables get the shared listener here; the text views and
        // the background frame are wired one by one below.
        connectButtonsToListenerForView(rootView);

        ConstraintLayout fragmentBackgroundFrame = rootView.findViewById(R.id.languagesFilterFrame);
        fragmentBackgroundFrame.setOnClickListener(onClickListener);
        textLanguageTextView = rootView.findViewById(R.id.textLanguageTextView);
        textLanguageTextView.setOnClickListener(onClickListener);
        audioLanguagesTextView = rootView.findViewById(R.id.audioLanguagesTextView);
        audioLanguagesTextView.setOnClickListener(onClickListener);

        selectTextLanguagesFrame = rootView.findViewById(R.id.select_text_languages_frame);
        clearTextLanguageButton = rootView.findViewById(R.id.textLanguageClearButton);
        selectTextLanguagesRecyclerView = rootView.findViewById(R.id.select_text_languages_recyclerview);
        // A one-column grid behaves as a plain vertical list.
        GridLayoutManager linearLayoutManager = new GridLayoutManager(getActivity(),1);
        selectTextLanguagesRecyclerView.setLayoutManager(linearLayoutManager);

        selectAudioLanguagesFrame = rootView.findViewById(R.id.select_audio_languages_frame);
        selectAudioLanguagesRecyclerView = rootView.findViewById(R.id.select_audio_languages_recyclerview);
        // Two columns; AudioLanguagesFilterAdapter remaps positions so languages fill the first
        // column before the second.
        GridLayoutManager grid2LayoutManager = new GridLayoutManager(getActivity(), 2);
        selectAudioLanguagesRecyclerView.setLayoutManager(grid2LayoutManager);

        // Settings are loaded before the adapters are built, because the audio adapter seeds its
        // checked set from selectedAudioLanguages.
        selectedTextLanguage = ILTApplication.getProfileLanguageFilterTextLanguageSetting();
        selectedAudioLanguages = ILTApplication.getProfileLanguageFilterAudioLanguagesSetting();
        updateSelectedTextLanguageTextView();
        updateSelectedAudioLanguagesTextView();
        updateSelectLanguagesAdapter();
        // Must follow updateSelectLanguagesAdapter, since it reads both adapters' item counts.
        updateHeightOfLanguageSelectorFrames();

        // Both frames start hidden, with the labels unselected and showing down arrows.
        closeTextLanguageSelectorFrame();
        closeAudioLanguagesSelectorFrame();
        updateClearTextLanguageButton();

        return rootView;
    }

    /**
     * Recounts languages from the current book list and installs fresh adapters on both recycler
     * views, handing each adapter this fragment so it can write selections back.
     */
    public void updateSelectLanguagesAdapter() {
        // setup adapter for languages in list of books
        tallyBookLanguages();

        textLanguagesFilterAdapter = new TextLanguagesFilterAdapter(getActivity(), selectTextLanguagesRecyclerView, sortedTextLanguages);
        textLanguagesFilterAdapter.parentLanguagesFilterFragment = this;
        selectTextLanguagesRecyclerView.setAdapter(textLanguagesFilterAdapter);

        audioLanguagesFilterAdapter = new AudioLanguagesFilterAdapter(getActivity(), selectAudioLanguagesRecyclerView, sortedAudioLanguages, selectedAudioLanguages);
        audioLanguagesFilterAdapter.parentLanguagesFilterFragment = this;
        selectAudioLanguagesRecyclerView.setAdapter(audioLanguagesFilterAdapter);
    }


    /**
     * Sizes each selector frame to its rows up to a cap, and moves the frame up when its default
     * top margin would push its bottom past the screen. All values are in dp and converted to
     * pixels at the end.
     */
    private void updateHeightOfLanguageSelectorFrames() {
        if (getContext() == null) return;

        // bottom part of our views are hidden in devices with low UI resolution
        // make sure bottom cells are visible when the menus are out in full
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        // Uses whole-device metrics, less 24 dp. Example: 1280 px high at density 2 gives 640 - 24
        // = 616 dp.
        int deviceHeightInDips = (int)(metrics.heightPixels / metrics.density) - 24;

        int kTextLanguageTopMargin = 166;
        int kAudioLanguagesTopMargin = 262;
        int kMaxContentHeightForTextLanguageSelector = 280;
        int kMaxContentHeightForAudioLanguagesSelector = 360;

        // text language selector
        int numLanguageCellsToShowInTextSelector = textLanguagesFilterAdapter.getItemCount();
        // One row per language, capped at 280 dp (7 rows). Example: 10 languages give 400 dp,
        // capped to 280.
        int contentHeightForTextLanguageSelector = (numLanguageCellsToShowInTextSelector) * kSelectLanguageCellHeight;
        if (contentHeightForTextLanguageSelector > kMaxContentHeightForTextLanguageSelector) {
            contentHeightForTextLanguageSelector = kMaxContentHeightForTextLanguageSelector;
        }
        int usedDips = kTextLanguageTopMargin + contentHeightForTextLanguageSelector;
        int leftoverDipsAfterTextLanguage = deviceHeightInDips - usedDips;
        int topMarginToUseForTextLanguage = kTextLanguageTopMargin;
        // Only when the frame overflows. Example: a 296 dp screen with 280 dp of content gives 166
        // + 280 = 446 > 296, so the top margin becomes max(0, 296 - 280) = 16.
        if (leftoverDipsAfterTextLanguage < 0) {
            topMarginToUseForTextLanguage = Math.max(0, deviceHeightInDips - contentHeightForTextLanguageSelector);
        }
        ConstraintLayout.LayoutParams constraintLayoutParams = (ConstraintLayout.LayoutParams)selectTextLanguagesFrame.getLayoutParams();
        constraintLayoutParams.height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, contentHeightForTextLanguageSelector, metrics);
        constraintLayoutParams.topMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, topMarginToUseForTextLanguage, metrics);
        selectTextLanguagesFrame.setLayoutParams(constraintLayoutParams);

        // audio languages selector
        int numLanguageCellsToShowInAudioLanguagesSelector = 2 * ((audioLanguagesFilterAdapter.getItemCount() + 1) / 2);
        int contentHeightForAudioLanguagesSelector = (numLanguageCellsToShowInAudioLanguagesSelector) * kSelectLanguageCellHeight / 2;
        if (contentHeightForAudioLanguagesSelector > kMaxContentHeightForAudioLanguagesSelector) {
            contentHeightForAudioLanguagesSelector = kMaxContentHeightForAudioLanguagesSelector;
        }
        usedDips = kAudioLanguagesTopMargin + contentHeightForAudioLanguagesSelector;
        int leftoverDipsAfterAudioLanguages = deviceHeightInDips - usedDips;
        int topMarginToUseForAudioLanguages = kAudioLanguagesTopMargin;
        if (leftoverDipsAfterAudioLanguages < 0) {
            // Example: on a 296 dp screen a full 360 dp frame gets max(0, 296 - 360) = 0, so it
            // starts at the top and its bottom stays cut off.
            topMarginToUseForAudioLanguages = Math.max(0, deviceHeightInDips - contentHeightForAudioLanguagesSelector);
        }

        constraintLayoutParams = (ConstraintLayout.LayoutParams)selectAudioLanguagesFrame.getLayoutParams();
        constraintLayoutParams.height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, contentHeightForAudioLanguagesSelector, metrics);
        constraintLayoutParams.topMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, topMarginToUseForAudioLanguages, metrics);
        selectAudioLanguagesFrame.setLayoutParams(constraintLayoutParams);
    }

    // function below generally expect to be supplied a view that could be null
    // this makes it easier to use with findViewById
    // since we generally want to fail quietly when the view isn't found, since that would most likely be a bug
    private void setViewVisibility(View view, int visibility) {
        if (view == null) return;
        view.setVisibility(visibility);
    }

    private void toggleViewVisibility(View view) {
        if (view == null) return;
        if (view.getVisibility() == View.VISIBLE) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Scrolling down one pixel and back again leaves the position unchanged, but the scroll makes
     * the scrollbar appear briefly so the user sees the list can scroll.
     */
    private void flashRecyclerViewScrollbar(RecyclerView recyclerView) {
        if (recyclerView == null) return;
        // trying to emulate the android termonology style of flashing a scrollbar
        recyclerView.scrollBy(0, 1);
        recyclerView.scrollBy(0, -1);
    }

    private void toggleTextLanguageSelectorFrame() {
        toggleViewVisibility(selectTextLanguagesFrame);
        // Toggles the label's selected state in step with the frame, which also flips its arrow
        // between up and down.
        setTextViewSelected(textLanguageTextView, ! textLanguageTextView.isSelected());
        flashRecyclerViewScrollbar(selectTextLanguagesRecyclerView);
    }

    private void toggleAudioLanguagesSelectorFrame() {
        toggleViewVisibility(selectAudioLanguagesFrame);
        setTextViewSelected(audioLanguagesTextView, ! audioLanguagesTextView.isSelected());
        flashRecyclerViewScrollbar(selectAudioLanguagesRecyclerView);
    }

    private void closeTextLanguageSelectorFrame() {
        setViewVisibility(selectTextLanguagesFrame, View.GONE);
        setTextViewSelected(textLanguageTextView, false);
    }

    private void closeAudioLanguagesSelectorFrame() {
        setViewVisibility(selectAudioLanguagesFrame, View.GONE);
        setTextViewSelected(audioLanguagesTextView, false);
    }

    private void setTextViewCompoundDrawableRight(TextView textView, int compoundDrawableResource) {
        if (textView == null) return;
        textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, compoundDrawableResource, 0);
    }

    /**
     * The arrow shows state: up while the selector is open (selected), down while closed.
     */
    private void updateTextViewCompoundDrawableRightArrowBasedOnSelectedStatus(TextView textView) {
        if (textView == null) return;
        if (textView.isSelected()) {
            setTextViewCompoundDrawableRight(textView, android.R.drawable.arrow_up_float);
        } else {
            setTextViewCompoundDrawableRight(textView, android.R.drawable.arrow_down_float);
        }
    }

    private void setTextViewSelected(TextView textView, boolean selected) {
        if (textView == null) return;
        textView.setSelected(selected);
        updateTextViewCompoundDrawableRightArrowBasedOnSelectedStatus(textView);
    }

    /**
     * Only one selector is open at a time: opening one closes the other.
     */
    private void textLanguageTextViewPressed() {
        toggleTextLanguageSelectorFrame();
        closeAudioLanguagesSelectorFrame();
    }

    private void audioLanguagesTextViewPressed() {
        toggleAudioLanguagesSelectorFrame();
        closeTextLanguageSelectorFrame();
    }

    /**
     * Choices are already stored on each row tap, so saving only closes the dialog.
     */
    private void saveButtonPressed() {
        dismiss();
    }

    /**
     * The clear button is shown only while a text language is chosen.
     */
    private void updateClearTextLanguageButton() {
        if (selectedTextLanguage == null) {
            setViewVisibility(clearTextLanguageButton, View.GONE);
        } else {
            setViewVisibility(clearTextLanguageButton, View.VISIBLE);
        }
    }

    /**
     * Clears only the text language; the audio selection is kept and stored again unchanged.
     */
    private void clearTextLanguageButtonPressed() {
        selectedTextLanguage = null;
        updateClearTextLanguageButton();
        storeSettingsAndRefreshBookShelfSelectedView();
    }

    /**
     * Null is used for the audio list rather than an empty list; the label code and the audio
     * adapter both treat null as nothing selected.
     */
    private void clearAllButtonPressed() {
        selectedTextLanguage = null;
        selectedAudioLanguages = null;
        updateClearTextLanguageButton();
        storeSettingsAndRefreshBookShelfSelectedView();
    }

    private void updateSelectedTextLanguageTextView() {
        if (selectedTextLanguage == null) {
            textLanguageTextView.setText("");
            return;
        }

        // Codes missing from languagesCodeToLongMap are shown as the raw code.
        String textLanguageLabelText = ILTAPI.languagesCodeToLongMap.get(selectedTextLanguage);
        if (textLanguageLabelText == null) textLanguageLabelText = selectedTextLanguage;
        textLanguageLabelText = ILTApplication.capitalizeFirstLetterOnlyOfString(textLanguageLabelText);

        textLanguageTextView.setText(textLanguageLabelText);
    }

    private void updateSelectedAudioLanguagesTextView() {
        if ((selectedAudioLanguages == null) || (selectedAudioLanguages.size() == 0)) {
            audioLanguagesTextView.setText("");
            return;
        }
        String audioLanguagesLabelText = selectedAudioLanguagesAsPrettyString();
        audioLanguagesTextView.setText(audioLanguagesLabelText);
    }

    /**
     * Maps each selected code to its capitalized long name, falling back to the code, then sorts
     * the names alphabetically and joins them with ", ". For example, names "Swedish" and
     * "English" become "English, Swedish", whatever order the codes were stored in.
     */
    private String selectedAudioLanguagesAsPrettyString() {
        List<String> audioLanguageTitleList = new ArrayList<>();

        for (String displayLanguageCode : selectedAudioLanguages) {
            String displayLanguageTitle = ILTAPI.languagesCodeToLongMap.get(displayLanguageCode);
            if (displayLanguageTitle == null) displayLanguageTitle = displayLanguageCode;
            displayLanguageTitle = ILTApplication.capitalizeFirstLetterOnlyOfString(displayLanguageTitle);
            audioLanguageTitleList.add(displayLanguageTitle);
        }

        Collections.sort(audioLanguageTitleList);
        String audioLanguagesLabelText = ILTApplication.stringByJoiningStringList(audioLanguageTitleList, ", ");

        return audioLanguagesLabelText;
    }

    /**
     * Both settings are stored before the ILTAPI update calls, so those calls run once the new
     * values are saved. The labels, the host activity and the selector lists are refreshed
     * afterwards.
     */
    private void storeSettingsAndRefreshBookShelfSelectedView() {
        ILTApplication.storeProfileLanguageFilterTextLanguageSetting(selectedTextLanguage);
        ILTApplication.storeProfileLanguageFilterAudioLanguagesSetting(selectedAudioLanguages);
        ILTAPI.getInstance().updateLanguageFiltersFromSettings();
        ILTAPI.getInstance().updateAvailableBooksList();

        updateSelectedTextLanguageTextView();
        updateSelectedAudioLanguagesTextView();

        FragmentActivity activity = getActivity();
        // The host activity is refreshed only when it is a BookShelfActivity; a null or other
        // activity fails the instanceof check and is skipped.
        if (activity instanceof BookShelfActivity) {
            BookShelfActivity bookShelfActivity = (BookShelfActivity)activity;
            bookShelfActivity.updateLanguagesFilterIcon();
            bookShelfActivity.delayedRefreshSelectedView();
        }

        // Rebuilds both adapters from the book list as it stands after updateAvailableBooksList,
        // then resizes the frames for the new counts, in the same order as in onCreateView.
        updateSelectLanguagesAdapter();
        updateHeightOfLanguageSelectorFrames();
    }

    private void close() {
        this.dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog is null when the fragment is not shown as a dialog, so there is no window to
        // adjust.
        if (getDialog() == null) {
            return;
        }

        Window dialogWindow = getDialog().getWindow();

        // Stretches the dialog window to fill the screen and lightens the dim behind it to 0.35.
        dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        WindowManager.LayoutParams windowLayoutParams = dialogWindow.getAttributes();
        windowLayoutParams.dimAmount = 0.35f;
        dialogWindow.setAttributes(windowLayoutParams);
    }


    /**
     * Walks the view's touchables and attaches the shared click listener to every Button and
     * ImageButton. ImageButton is not a Button subclass, so it needs its own branch.
     */
    private void connectButtonsToListenerForView(View rootView) {
        if (rootView == null) {
            return;
        }
        for (View control : rootView.getTouchables()) {
            if (control instanceof Button) {
                Button btn = (Button) control;
                btn.setOnClickListener(onClickListener);
            } else if (control instanceof ImageButton){
                ImageButton imageBtn = (ImageButton) control;
                imageBtn.setOnClickListener(onClickListener);
            }
        }
    }

    /**
     * Routes every click in the dialog by view id. The cancel area closes the dialog without any
     * extra store step. Ids with no branch are only logged.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Repeated taps that ILTApplication.shouldPreventDoubleClick rejects are dropped
            // before any action.
            if (ILTApplication.shouldPreventDoubleClick()) {
                return;
            }
            int button_id =  v.getId();

            if (button_id == R.id.cancel_area_button) {
                close();
            } else if (button_id == R.id.clear_all_button) {
                clearAllButtonPressed();
            } else if (button_id == R.id.save_button) {
                saveButtonPressed();
            } else if (button_id == R.id.textLanguageTextView) {
                textLanguageTextViewPressed();
            } else if (button_id == R.id.textLanguageClearButton) {
                clearTextLanguageButtonPressed();
            } else if (button_id == R.id.audioLanguagesTextView) {
                audioLanguagesTextViewPressed();
            } else if (button_id == R.id.languagesFilterFrame) {
                // A tap on the background frame closes both selectors but keeps the dialog open.
                closeTextLanguageSelectorFrame();
                closeAudioLanguagesSelectorFrame();
            } else {
                debug_log("onClick:unhandled button " + Integer.toString(v.getId()));
            }
        }
    };


    /**
     * Single-choice list of text languages. A row tap stores that language as the filter and
     * closes the selector.
     */
    static class TextLanguagesFilterAdapter extends RecyclerView.Adapter<LanguagesFilterViewHolder> {

        Context context;
        RecyclerView recyclerView;

        List<String> languageList;

        /**
         * Set by the fragment after construction; while null, row taps have no effect on the
         * filter.
         */
        LanguagesFilterFragment parentLanguagesFilterFragment;

        public TextLanguagesFilterAdapter(Context context, RecyclerView recyclerView, List<String> languageList) {
            this.context = context;
            this.recyclerView = recyclerView;
            this.languageList = languageList;
        }

        @Override
        public int getItemCount() {
            if (languageList == null) {
                return 0;
            }
            return languageList.size();
        }

        @Override
        public void onBindViewHolder(@NonNull LanguagesFilterViewHolder viewHolder, int i) {
            int listIndex = i;
            String languageCode = languageList.get(listIndex);
            // A null entry leaves the recycled row showing whatever it last held.
            if (languageCode == null) {
                return;
            }

            String languageTitle = ILTAPI.languagesCodeToLongMap.get(languageCode);
            if (languageTitle == null) languageTitle = languageCode;
            // An empty long name also falls back to the code, so the row is never blank.
            if (languageTitle.length() == 0) {
                languageTitle = languageCode;
            }
            // always capitalize regardless of source
            languageTitle = ILTApplication.capitalizeFirstLetterOnlyOfString(languageTitle);

            viewHolder.languageCode = languageCode;
            viewHolder.languageTitleLabel.setText(languageTitle);
            // Every row is drawn with an unselected radio box; the chosen language is shown in the
            // fragment's text language label instead.
            viewHolder.markAsDeSelectedRadiobox();
        }



        @NonNull
        @Override
        public LanguagesFilterViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.language_filter_item, viewGroup, false);
            view.setOnClickListener(viewOnClickListener);
            LanguagesFilterViewHolder viewHolder = new LanguagesFilterViewHolder(view);
            return viewHolder;
        }

        /**
         * Shared by all rows. It finds the row's view holder from the tapped view, then updates
         * the fragment's choice, clear button and selector state before storing. The store step
         * replaces this adapter with a new one.
         */
        private final View.OnClickListener viewOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (recyclerView == null) return;
                if (languageList == null) return;

                LanguagesFilterViewHolder viewHolder = (LanguagesFilterViewHolder)recyclerView.getChildViewHolder(v);
                if (viewHolder == null) return;

                if (parentLanguagesFilterFragment != null) {
                    parentLanguagesFilterFragment.selectedTextLanguage = viewHolder.languageCode;
                    parentLanguagesFilterFragment.updateClearTextLanguageButton();
                    parentLanguagesFilterFragment.closeTextLanguageSelectorFrame();
                    parentLanguagesFilterFragment.storeSettingsAndRefreshBookShelfSelectedView();
                }
            }
        };

    }


    /**
     * Multi-choice grid of audio languages in two columns filled column by column. Each tap
     * toggles one language and stores the whole checked set.
     */
    static class AudioLanguagesFilterAdapter extends RecyclerView.Adapter<LanguagesFilterViewHolder> {

        Context context;
        RecyclerView recyclerView;

        List<String> languageList;
        List<String> selectedLanguageList;
        /**
         * Holds the checked languages and decides each row's checkbox when it is bound. Seeded
         * from the list passed to the constructor; null seeds nothing.
         */
        Set<String> selectedLanguageSet = new HashSet<String>();

        LanguagesFilterFragment parentLanguagesFilterFragment;

        public AudioLanguagesFilterAdapter(Context context, RecyclerView recyclerView, List<String> languageList, List<String> selectedLanguageList) {
            this.context = context;
            this.recyclerView = recyclerView;
            this.languageList = languageList;
            this.selectedLanguageList = selectedLanguageList;
            if (selectedLanguageList != null) {
                selectedLanguageSet.addAll(selectedLanguageList);
            }
        }

        /**
         * Changes only this adapter's set and redraws the rows. The fragment field and stored
         * settings change only on the next row tap.
         */
        public void selectAllLanguages() {
            selectedLanguageSet.addAll(languageList);
            notifyDataSetChanged();
        }

        public void deselectAllLanguages() {
            selectedLanguageSet.clear();
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            if (languageList == null) {
                return 0;
            }
            return languageList.size();
        }

        // maps a grid position to a list index so that items fill the grid column by column
        private int getListIndexForViewHolderPosition(int i, int numSections) {
            // Even positions fill the first column and odd positions the second. Example with 5
            // languages: numRows = 3, so positions 0 to 4 map to list indexes 0, 3, 1, 4, 2.
            int viewHolderIndex = i;
            int listIndex = viewHolderIndex;
            if (numSections > 1) {
                int columnIndex = viewHolderIndex % numSections;
                int rowIndex = viewHolderIndex / numSections;
                // Half the count rounded up. With 4 languages it is 2, mapping positions 0 to 3 to
                // 0, 2, 1, 3.
                int numRows = ((languageList.size() + 1) / numSections);
                if (columnIndex == 0) {
                    listIndex = rowIndex;
                } else {
                    listIndex = rowIndex + numRows;
                }
            }
            return listIndex;
        }

        @Override
        public void onBindViewHolder(@NonNull LanguagesFilterViewHolder viewHolder, int i) {
            // Two sections here match the two-column GridLayoutManager set up in onCreateView.
            int listIndex = getListIndexForViewHolderPosition(i, 2);
            String languageCode = languageList.get(listIndex);
            if (languageCode == null) {
                return;
            }

            String languageTitle = ILTAPI.languagesCodeToLongMap.get(languageCode);
            if (languageTitle == null) languageTitle = languageCode;
            // always capitalize regardless of source
            languageTitle = ILTApplication.capitalizeFirstLetterOnlyOfString(languageTitle);

            viewHolder.languageCode = languageCode;
            viewHolder.languageTitleLabel.setText(languageTitle);

            // The set, not the recycled holder, decides the checkbox, so recycled rows show the
            // right state. The holder's flag is set to match for the next tap.
            if (selectedLanguageSet.contains(languageCode)) {
                viewHolder.markAsSelectedCheckbox();
                viewHolder.selected = true;
            } else {
                viewHolder.markAsDeSelectedCheckbox();
                viewHolder.selected = false;
            }
        }



        @NonNull
        @Override
        public LanguagesFilterViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.language_filter_item, viewGroup, false);
            view.setOnClickListener(viewOnClickListener);
            LanguagesFilterViewHolder viewHolder = new LanguagesFilterViewHolder(view);
            return viewHolder;
        }

        private final View.OnClickListener viewOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (recyclerView == null) return;
                if (languageList == null) return;

                LanguagesFilterViewHolder viewHolder = (LanguagesFilterViewHolder)recyclerView.getChildViewHolder(v);
                if (viewHolder == null) return;

                // Flips the row's look, its flag and its set membership together so the three stay
                // in step.
                if (viewHolder.selected) {
                    viewHolder.markAsDeSelectedCheckbox();
                    viewHolder.selected = false;
                    selectedLanguageSet.remove(viewHolder.languageCode);
                } else {
                    viewHolder.markAsSelectedCheckbox();
                    viewHolder.selected = true;
                    selectedLanguageSet.add(viewHolder.languageCode);
                }

                if (parentLanguagesFilterFragment != null) {
                    // The list comes from a HashSet, so its order is not fixed;
                    // selectedAudioLanguagesAsPrettyString sorts the names for display.
                    parentLanguagesFilterFragment.selectedAudioLanguages = createSelectedAudioLanguagesList();
                    parentLanguagesFilterFragment.storeSettingsAndRefreshBookShelfSelectedView();
                }
            }
        };

        private List<String> createSelectedAudioLanguagesList() {
            return new ArrayList<>(selectedLanguageSet);
        }
    }

    /**
     * Orders language codes by their long names, ignoring case. A code with no long name compares
     * as an empty string and so sorts before every named code.
     */
    @NonNull
    private final Comparator<String> languagesCodeToLongStringComparator = new Comparator<String>() {
        @Override
        public int compare(String lhs, String rhs) {
            String lhs_value = ILTAPI.languagesCodeToLongMap.get(lhs);
            String rhs_value = ILTAPI.languagesCodeToLongMap.get(rhs);
            if (lhs_value == null) lhs_value = "";
            if (rhs_value == null) rhs_value = "";
            return lhs_value.compareToIgnoreCase(rhs_value);
        }
    };

    /**
     * Rebuilds both sorted language lists from the available books: the distinct text languages
     * and the distinct audio languages (the languages field), each counted per book.
     */
    private void tallyBookLanguages() {
        Map<String, Integer> textLanguages_to_count_dict = new HashMap();
        Map<String, Integer> audioLanguages_to_count_dict = new HashMap();

        sortedTextLanguages = new ArrayList<String>();
        sortedAudioLanguages = new ArrayList<String>();

        List<BookMetaData> availableBooksList = ILTAPI.getInstance().availableBooksList;
        // With no book list, both lists stay empty and the adapters built from them have zero
        // rows.
        if (availableBooksList == null) return;

        for(BookMetaData bookMetaData : availableBooksList) {
            if (bookMetaData.textLanguages == null) continue;
            for(String  languageCodeString : bookMetaData.textLanguages) {
                Integer languageCount = textLanguages_to_count_dict.get(languageCodeString);
                if (languageCount == null) languageCount = 0;
                textLanguages_to_count_dict.put(languageCodeString, languageCount+1);
            }
        }

        for(BookMetaData bookMetaData : availableBooksList) {
            if (bookMetaData.languages == null) continue;
            for(String  languageCodeString : bookMetaData.languages) {
                Integer languageCount = audioLanguages_to_count_dict.get(languageCodeString);
                if (languageCount == null) languageCount = 0;
                audioLanguages_to_count_dict.put(languageCodeString, languageCount+1);
            }
        }

        // Taken from the selected service when there is one; only a code found in a list is moved
        // to its front.
        String defaultLanguageCode = "";
        if (ILTApplication.selectedService != null) {
            defaultLanguageCode = ILTApplication.selectedService.defaultAudioLanguage;
        }

        sortedTextLanguages.addAll(textLanguages_to_count_dict.keySet());
        Collections.sort(sortedTextLanguages, languagesCodeToLongStringComparator);
        // The default code is moved to index 0 after sorting, so it heads the list and the rest
        // keep name order.
        if (sortedTextLanguages.contains(defaultLanguageCode)) {
            sortedTextLanguages.remove(defaultLanguageCode);
            sortedTextLanguages.add(0, defaultLanguageCode);
        }

        sortedAudioLanguages.addAll(audioLanguages_to_count_dict.keySet());
        Collections.sort(sortedAudioLanguages, languagesCodeToLongStringComparator);
        if (sortedAudioLanguages.contains(defaultLanguageCode)) {
            sortedAudioLanguages.remove(defaultLanguageCode);
            sortedAudioLanguages.add(0, defaultLanguageCode);
        }

    }

    /**
     * Logs at debug level under this class's simple name.
     */
    private void debug_log(String message) {
        Log.d( this.getClass().getSimpleName(), message);
    }

}
