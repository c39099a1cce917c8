/*
 * Shows a full-screen dialog where child mode is set up before it starts: sound, auto-play,
 * sentence highlighting, bookmarks and which audio languages to use. On creation it takes the book
 * list and language lists from static fields on ILTApplication, reads the stored profile settings
 * into the switches, counts books per language and builds a two-column language grid. The grid
 * adapter owns the set of selected language codes, and it calls back into the fragment so the
 * Clear/All button label tracks how many are selected. Pressing start writes every switch state
 * and the selection back through ILTApplication, opens either the categories screen or the child
 * mode screen, and dismisses the dialog.
 */
package se.calbedex.polyglutt.ui.childmode;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import se.calbedex.polyglutt.ILTApplication;
import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.models.Book;
import se.calbedex.polyglutt.models.BookMetaData;
import se.calbedex.polyglutt.services.ILTAPI;
import se.calbedex.polyglutt.ui.bookshelf.LanguageSelectorViewHolder;
import se.calbedex.polyglutt.utils.Theme;

/**
 * The switches are the only store for the four toggle settings while the dialog is open; every
 * isXSwitchOn reads the live view, and nothing is written back until start is pressed.
 */
public class ChildModeSettingsFragment extends DialogFragment {
    public static String TAG = "ChildModeSettingsFragment";
    /**
     * A null list means no specific books were chosen. In that case the global per-language counts
     * are used, highlighting stays available, and start opens the categories screen instead of the
     * child mode screen.
     */
    private List<Book> childModeBookList;
    /**
     * Passed unchanged to the adapter, which uses it to decide the first selection, and passed on
     * again when the settings are stored.
     */
    private List<String> childModePreferredLanguageList;
    private List<String> childModeSelectedLanguageList;
    private ConstraintLayout settingsFrame;
    protected RecyclerView languageSelectorRecyclerView;
    private Button clearButton;
    protected LanguageSelectorAdapter languageSelectorAdapter;
    private TextView languageSelectorTextview;
    private View languageSelectorDivider;
    /**
     * Starts as an empty map and is replaced by updateLanguageCodeBookCountMap before the adapter
     * is built, because the adapter filters and labels languages with it.
     */
    private Map<String, Integer> languageCodeBookCountMap = Collections.emptyMap();

    /**
     * Only the audio and auto-play switches get this listener, in connectButtonsToListener. Each
     * case re-reads the switch's current state instead of flipping a value, so firing it more than
     * once for one change does no harm.
     */
    private CompoundButton.OnCheckedChangeListener switchListner = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton v, boolean isChecked) {
            switch (v.getId()) {
                case R.id.sound_toggle_switch:
                    if (isAudioSwitchOn()) {
                        setAudioButtonAndSwitchTextOn(true);
                    } else {
                        setAudioButtonAndSwitchTextOn(false);
                    }
                    break;
                case R.id.child_mode_auto_play_switch:
                    if (isAutoPlaySwitchOn()) {
                        setAutoPlayButtonAndSwitchTextOn(true);
                    } else {
                        setAutoPlayButtonAndSwitchTextOn(false);
                    }
                    break;

                case R.id.child_mode_hightlight_text_switch:
                    setHighlightTextButtonAndSwitchTextOn(isHighlightTextSwitchOn());
                    break;

                case R.id.child_mode_bookmark_switch:
                    setBookmarkyButtonAndSwitchTextOn(isBookmarksSwitchOn());
                    break;
            }
        }
    };
    /**
     * Shared by every Button and ImageButton found in the settings frame. Switch is a Button
     * subclass, so the switches receive clicks here as well as checked-change events.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // When ILTApplication reports a click too soon after the last one, the click is
            // dropped before any state changes.
            if (ILTApplication.shouldPreventDoubleClick()) {
                return;
            }

            switch (v.getId()) {
                case R.id.close_button:
                    dismiss();
                    break;
                case R.id.start_childmode_button:
                    startChildModeButtonPressed();
                    break;
                case R.id.clear_button:
                    clearButtonPressed();
                    break;
                // By the time a click reaches a switch, it has already toggled itself; these cases
                // only bring the label and icon in line with its new state.
                case R.id.child_mode_bookmark_switch:
                    setBookmarkyButtonAndSwitchTextOn(isBookmarksSwitchOn());
                    break;
                case R.id.child_mode_hightlight_text_switch:
                    setHighlightTextButtonAndSwitchTextOn(isHighlightTextSwitchOn());
                    break;
                case R.id.child_mode_auto_play_switch:
                    if (isAutoPlaySwitchOn()) {
                        setAutoPlayButtonAndSwitchTextOn(true);
                    } else {
                        setAutoPlayButtonAndSwitchTextOn(false);
                    }
                    break;

                case R.id.sound_toggle_switch:
                    if (isAudioSwitchOn()) {
                        setAudioButtonAndSwitchTextOn(true);
                    } else {
                        setAudioButtonAndSwitchTextOn(false);
                    }
                    break;

                // Icons do not toggle anything themselves. The matching switch is flipped first,
                // and the refresh then reads the switch back, so the icon, label and checked state
                // all end up agreeing.
                case R.id.child_mode_bookmark_icon:
                    setBookmarkSwitchOn(isBookmarksSwitchOn() ? false : true);
                    setBookmarkyButtonAndSwitchTextOn(isBookmarksSwitchOn());
                    break;
                case R.id.child_mode_hightlight_text_icon:
                    setHighlightTextSwitchOn(isHighlightTextSwitchOn() ? false : true);
                    setHighlightTextButtonAndSwitchTextOn(isHighlightTextSwitchOn());
                    break;
                // For auto-play, setAutoPlaySwitchOn fires switchListner, which performs the same
                // refresh as the explicit call that follows; both end in the same state.
                case R.id.child_mode_auto_play_icon:
                    if (isAutoPlaySwitchOn()) {
                        setAutoPlaySwitchOn(false);
                        setAutoPlayButtonAndSwitchTextOn(false);
                    } else {
                        setAutoPlaySwitchOn(true);
                        setAutoPlayButtonAndSwitchTextOn(true);
                    }
                    break;

                case R.id.sound_toggle_button:
                    if (isAudioSwitchOn()) {
                        setAudioSwitchOn(false);
                        setAudioButtonAndSwitchTextOn(false);
                    } else {
                        setAudioSwitchOn(true);
                        setAudioButtonAndSwitchTextOn(true);
                    }
                    break;

                // Any other touchable view in the frame, such as a plain button without a case
                // here, only writes a debug log line.
                default:
                    debug_log("onClick:unhandled button " + Integer.toString(v.getId()));
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run in onCreate, before the dialog is created, for the full-screen style
        // to be applied.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.FullScreenDialogStyle);

        // These are the same list objects held by ILTApplication, not copies.
        // childModeSelectedLanguageList is read here, but the selection shown in the grid comes
        // from the adapter.
        childModeBookList = ILTApplication.childModeBookList;
        childModeSelectedLanguageList = ILTApplication.childModeSelectedLanguageList;
        childModePreferredLanguageList = ILTApplication.childModePreferredLanguageList;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        /** Inflating the layout for this fragment **/
        View v = inflater.inflate(R.layout.fragment_child_mode_settings, container, false);

        // On devices without sw600dp support, the frame is scaled through
        // ILTApplication.scaleViewToFitScreen before any child views are looked up.
        settingsFrame = (ConstraintLayout) v.findViewById(R.id.settingsFrame);
        if (!ILTApplication.deviceSupportsSw600Dp()) {
            ILTApplication.scaleViewToFitScreen(settingsFrame, 696, 560);
        }

        clearButton = (Button) settingsFrame.findViewById(R.id.clear_button);
        languageSelectorRecyclerView = (RecyclerView) v.findViewById(R.id.language_selector_recyclerview);
        languageSelectorTextview = (TextView) v.findViewById(R.id.choose_available_audio_label);
        languageSelectorDivider = v.findViewById(R.id.divider);

        // The span count comes from calculateNumberOfColumns, which subclasses may override.
        // Binding in the adapter always maps positions for two columns.
        GridLayoutManager mLayoutManager = new GridLayoutManager(getActivity(), calculateNumberOfColumns());
        languageSelectorRecyclerView.setLayoutManager(mLayoutManager);

        // Listeners are attached before the initial values are set, so setAudioSwitchOn below can
        // fire switchListner. That call only refreshes the label and is harmless.
        connectButtonsToListener();

        // Sound is stored as a disabled flag, so it is inverted for the UI. A stored true gives a
        // switch that is off, a red icon and a greyed, disabled language grid.
        boolean currentChildModeAudioDisabledSetting = ILTApplication.getProfileChildModeAudioDisabledSetting(getActivity());
        boolean currentAutoPlaySetting = ILTApplication.getProfileAutoPlayEnabledSetting(getActivity());
        boolean currentHighlightTextSetting = ILTApplication.getProfileChildModeTextHiglightToggleEnabledSetting();
        boolean currentChildModeBookmarkSetting = ILTApplication.getProfileChildModeBookmarkSetting(getActivity());

        // Initial UI values
        setAudioSwitchOn(currentChildModeAudioDisabledSetting ? false : true);
        setAudioButtonAndSwitchTextOn(currentChildModeAudioDisabledSetting ? false : true);

        // These three setters also set the switch's checked state, so no separate setXSwitchOn
        // call is needed for them.
        setAutoPlayButtonAndSwitchTextOn(currentAutoPlaySetting);
        setHighlightTextButtonAndSwitchTextOn(currentHighlightTextSetting);
        setBookmarkyButtonAndSwitchTextOn(currentChildModeBookmarkSetting);

        // Order matters here: the adapter built in updateLanguageSelectorAdapter filters languages
        // by the count map, so the map must be filled first.
        updateLanguageCodeBookCountMap();
        updateLanguageSelectorAdapter();

        return v;
    }

    /**
     * Fills languageCodeBookCountMap with how many of the chosen books offer each language code.
     * For example, books with languages [sv, en] and [en] give {sv=1, en=2}. A code listed twice
     * in one book counts twice.
     */
    private void updateLanguageCodeBookCountMap() {
        if (childModeBookList == null) {
            // Without a book list, the field points at the shared ILTAPI map itself, so the counts
            // cover the whole catalogue.
            languageCodeBookCountMap = ILTAPI.languageCodeBookCountMap;
        } else {
            // This local map shadows the field, which is why the assignment below uses this. to
            // publish the finished counts.
            HashMap<String, Integer> languageCodeBookCountMap = new HashMap<>();
            for (Book book : childModeBookList) {
                BookMetaData bookMetaData = ILTAPI.getInstance().getBookWithId(book.bookId);
                // Books that ILTAPI cannot resolve, or whose metadata has no language list, add
                // nothing to any count.
                if (bookMetaData == null) {
                    continue;
                }
                if (bookMetaData.languages == null) {
                    continue;
                }
                for (String languageCode : bookMetaData.languages) {
                    Integer languageBookCount = languageCodeBookCountMap.get(languageCode);
                    if (languageBookCount == null) {
                        languageBookCount = 0;
                    }
                    languageCodeBookCountMap.put(languageCode, languageBookCount + 1);
                }

            }
            this.languageCodeBookCountMap = languageCodeBookCountMap;
        }

    }

    /**
     * Builds the ordered list of language codes for the grid and creates a new adapter for it,
     * which resets the selection from the preferred list. It also refreshes the Clear/All label
     * and hides the whole language section when there is nothing to choose.
     */
    public void updateLanguageSelectorAdapter() {
        ArrayList<String> languageList = new ArrayList<>();
        String defaultAudioLanguageCode;
        // Without a selected service, the default code is the empty string. It is still put first
        // in the list below.
        if (ILTApplication.selectedService != null) {
            defaultAudioLanguageCode = ILTApplication.selectedService.defaultAudioLanguage;
        } else {
            defaultAudioLanguageCode = "";
        }

        // Candidates come from the global ILTAPI key set, but only codes with a count for the
        // current books are kept. The default code is skipped here, compared without regard to
        // case, so it appears exactly once at the front.
        for (String languageCode : ILTAPI.languageCodeBookCountMap.keySet()) {
            if (languageCode.equalsIgnoreCase(defaultAudioLanguageCode)) {
                continue;
            }
            if (languageCodeBookCountMap.containsKey(languageCode)) {
                languageList.add(languageCode);
            }
        }

        // Sorts by the long language name, ignoring case. Codes with no long name sort as an empty
        // string, so they come before all named ones.
        Collections.sort(languageList, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                String lhsLong = ILTAPI.languagesCodeToLongMap.get(lhs);
                String rhsLong = ILTAPI.languagesCodeToLongMap.get(rhs);
                if (lhsLong == null) {
                    lhsLong = "";
                }
                if (rhsLong == null) {
                    rhsLong = "";
                }
                return lhsLong.compareToIgnoreCase(rhsLong);
            }
        });

        // The default audio language always takes index 0. The adapter relies on this, because
        // with a preferred list it always selects languageList.get(0). Example: keys {sv, en, ar}
        // with default sv, where en and ar have counts and their long names sort ar before en,
        // give [sv, ar, en].
        languageList.add(0, defaultAudioLanguageCode);
        languageSelectorAdapter = new LanguageSelectorAdapter(getActivity(), languageSelectorRecyclerView, languageList, childModePreferredLanguageList);
        languageSelectorAdapter.parentChildModeSettingsFragment = this;
        languageSelectorAdapter.languageCodeBookCountMap = this.languageCodeBookCountMap;
        languageSelectorRecyclerView.setAdapter(languageSelectorAdapter);

        // adjustClearButtonState reads the adapter's selection, so it can only run after the
        // adapter has been assigned.
        adjustClearButtonState();

        // A size of 1 means the list holds only the default language, so the grid, its label, the
        // divider and the clear button are all hidden.
        if (languageList.size() == 1) {
            // Only one default audio language available. Don't show the selection ui.
            languageSelectorRecyclerView.setVisibility(View.GONE);
            languageSelectorTextview.setVisibility(View.GONE);
            languageSelectorDivider.setVisibility(View.GONE);
            clearButton.setVisibility(View.GONE);
        }
    }

    /**
     * The null guards let these label setters run even if the clear button was not found in the
     * layout.
     */
    private void setClearButtonModeClearAll() {
        if (clearButton == null) {
            return;
        }
        clearButton.setText(R.string.button_clear);
    }

    private void setClearButtonModeSelectAll() {
        if (clearButton == null) {
            return;
        }
        clearButton.setText(R.string.button_all);
    }

    /**
     * Uses the same threshold as clearButtonPressed: more than one selected language shows Clear,
     * while zero or one shows All. So the label always names the action the next press will
     * perform.
     */
    public void adjustClearButtonState() {
        if (languageSelectorAdapter.selectedLanguageSet.size() > 1) {
            // If more than one language is selected - show "Clear" option
            setClearButtonModeClearAll();
        } else {
            // If less equal than one language is selected - show "All" option
            setClearButtonModeSelectAll();
        }
    }

    /**
     * The audio setting is saved inverted, to match how it is read in onCreateView. A switch that
     * is missing reads as off, so audio would then be saved as disabled.
     */
    private void startChildModeButtonPressed() {
        boolean disableAudio = !isAudioSwitchOn();
        ILTApplication.storeProfileChildModeAudioDisabledSetting(getActivity(), disableAudio);
        ILTApplication.storeProfileAutoPlayEnabledSetting(getActivity(), isAutoPlaySwitchOn());

        ILTApplication.storeProfileChildModeTextHiglightToggleEnabledSetting(isHighlightTextSwitchOn());
        ILTApplication.storeProfileChildModeBookmarkSetting(getActivity(), isBookmarksSwitchOn());

        // The selection comes from a HashSet, so the order of the comma-joined codes in the logged
        // event is not defined.
        List<String> selectedLanguages = new ArrayList<>(languageSelectorAdapter.selectedLanguageSet);
        ILTApplication.logFlurryEvent("Barnläge startat", "Valda språk", TextUtils.join(",", selectedLanguages));

        // Passing a null book list makes the stored settings cover all books and opens the
        // categories screen. A real list is stored as the books to show and opens the child mode
        // screen directly.
        if (childModeBookList == null) {
            ILTApplication.setAndStoreChildModeSettings(getActivity(), null, selectedLanguages, childModePreferredLanguageList);
            ILTApplication.startChildModeCategoriesActivity(getActivity());
        } else {
            ILTApplication.setAndStoreChildModeSettings(getActivity(), childModeBookList, selectedLanguages, childModePreferredLanguageList);
            ILTApplication.startChildModeActivity(getActivity());
        }

        dismiss();
    }

    /**
     * Example: with three languages selected, a press clears the set to zero and the label becomes
     * All. The next press selects every listed language, including the default, and the label
     * becomes Clear again.
     */
    private void clearButtonPressed() {
        if (languageSelectorAdapter.selectedLanguageSet.size() > 1) {
            deselectAllLanguages();
        } else {
            selectAllLanguages();
        }

        adjustClearButtonState();
    }

    private void selectAllLanguages() {
        // The adapter rebinds every row after changing its set, so the grid redraws from the new
        // selection.
        languageSelectorAdapter.selectAllLanguages();
    }

    private void deselectAllLanguages() {
        languageSelectorAdapter.deselectAllLanguages();
    }

    /**
     * Each isXSwitchOn looks the switch up again on every call and treats a missing switch as off.
     */
    private boolean isAudioSwitchOn() {
        Switch audioSwitch = ((Switch) settingsFrame.findViewById(R.id.sound_toggle_switch));
        if (audioSwitch == null) {
            return false;
        }

        return audioSwitch.isChecked();
    }

    private boolean isAutoPlaySwitchOn() {
        Switch autoPlaySwitch = ((Switch) settingsFrame.findViewById(R.id.child_mode_auto_play_switch));
        if (autoPlaySwitch == null) {
            return false;
        }

        return autoPlaySwitch.isChecked();
    }

    private boolean isBookmarksSwitchOn() {
        Switch bookmarksSwitch = ((Switch) settingsFrame.findViewById(R.id.child_mode_bookmark_switch));
        if (bookmarksSwitch == null) {
            return false;
        }

        return bookmarksSwitch.isChecked();
    }

    private boolean isHighlightTextSwitchOn() {
        Switch highlightTextSwitch = ((Switch) settingsFrame.findViewById(R.id.child_mode_hightlight_text_switch));
        if (highlightTextSwitch == null) {
            return false;
        }

        return highlightTextSwitch.isChecked();
    }

    /**
     * Besides the icon and label, this enables or disables the language grid. The adapter's click
     * listener ignores taps while the grid is disabled, so languages cannot be changed while sound
     * is off. This method uses languageSelectorRecyclerView, which must be found before it is
     * first called.
     */
    private void setAudioButtonAndSwitchTextOn(boolean on) {
        Button audioSwitchButton = (Button) settingsFrame.findViewById(R.id.sound_toggle_button);
        if (audioSwitchButton == null) {
            return;
        }

        Switch audioSwitch = (Switch) settingsFrame.findViewById(R.id.sound_toggle_switch);
        if (audioSwitch == null) {
            return;
        }

        if (on) {
            audioSwitchButton.setBackgroundResource(Theme.getDrawable(getActivity(), R.attr.drawable_icon_sound_on_green));
            audioSwitch.setText(getString(R.string.label_sound_on));
            languageSelectorRecyclerView.setEnabled(true);
            languageSelectorRecyclerView.setAlpha(1.0f);

        } else {
            audioSwitchButton.setBackgroundResource(Theme.getDrawable(getActivity(), R.attr.drawable_icon_sound_off_red));
            audioSwitch.setText(getString(R.string.label_sound_off));
            languageSelectorRecyclerView.setEnabled(false);
            languageSelectorRecyclerView.setAlpha(0.5f);
        }
    }

    /**
     * Sets the label, the checked state and the icon's selected state together, so all three views
     * agree after any call.
     */
    private void setBookmarkyButtonAndSwitchTextOn(boolean on) {
        Button bookkmarkButton = (Button) settingsFrame.findViewById(R.id.child_mode_bookmark_icon);
        if (bookkmarkButton == null) {
            return;
        }
        Switch bookmarkSwitch = (Switch) settingsFrame.findViewById(R.id.child_mode_bookmark_switch);
        if (bookmarkSwitch == null) {
            return;
        }
        bookmarkSwitch.setText(getString(on ? R.string.label_bookmarks_on : R.string.label_bookmarks_off));
        bookmarkSwitch.setChecked(on);
        bookkmarkButton.setSelected(on);
    }

    private void setAutoPlayButtonAndSwitchTextOn(boolean on) {
        Button autoPlayButton = (Button) settingsFrame.findViewById(R.id.child_mode_auto_play_icon);
        if (autoPlayButton == null) {
            return;
        }
        Switch autoPlaySwitch = (Switch) settingsFrame.findViewById(R.id.child_mode_auto_play_switch);
        if (autoPlaySwitch == null) {
            return;
        }
        autoPlaySwitch.setText(getString(on ? R.string.label_autoplay_on : R.string.label_autoplay_off));
        autoPlaySwitch.setChecked(on);
        autoPlayButton.setSelected(on);
    }

    /**
     * Besides syncing the label, checked state and icon, this decides whether highlighting can be
     * toggled at all, based on the chosen books.
     */
    private void setHighlightTextButtonAndSwitchTextOn(boolean on) {
        Button highlightTextButton = (Button) settingsFrame.findViewById(R.id.child_mode_hightlight_text_icon);
        if (highlightTextButton == null) {
            return;
        }
        Switch highlightTextSwitch = (Switch) settingsFrame.findViewById(R.id.child_mode_hightlight_text_switch);

        // Without a book list the highlighting toggle stays available
        boolean hasAtLeastOneBookWithHightlighting = true;
        List<Book> childModeBookList = this.childModeBookList;
        // Scans the chosen books for sentence highlighting and stops at the first match. Books
        // with no metadata count as having none.
        if (childModeBookList != null) {
            hasAtLeastOneBookWithHightlighting = false;
            for (Book book : childModeBookList) {
                BookMetaData bookMetaData = ILTAPI.getInstance().getBookWithId(book.bookId);
                if (bookMetaData != null && bookMetaData.bookHasSentenceHighlighting()) {
                    hasAtLeastOneBookWithHightlighting = true;
                    break;
                }
            }
        }
        // On this branch the views are made visible, but they are not re-enabled.
        if (hasAtLeastOneBookWithHightlighting) {
            // If there is at least one book with sentence highlighting available that means highlighting
            // toggle should be available
            if (highlightTextSwitch == null) {
                return;
            }
            highlightTextButton.setVisibility(View.VISIBLE);
            highlightTextSwitch.setVisibility(View.VISIBLE);

            highlightTextButton.setSelected(on);
            highlightTextSwitch.setText(getString(
                    on ? R.string.label_sentence_highlighting_on : R.string.label_sentence_highlighting_off));
            highlightTextSwitch.setChecked(on);
            highlightTextButton.setSelected(on);
        } else {
            // No chosen book supports highlighting, so the switch is forced off and both views
            // stop responding. Pressing start will then store highlighting as off.
            highlightTextButton.setSelected(false);
            highlightTextSwitch.setText(getString(R.string.label_sentence_highlighting_off));
            highlightTextSwitch.setChecked(false);
            highlightTextSwitch.setEnabled(false);
            highlightTextSwitch.setClickable(false);
            highlightTextSwitch.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryDark2Disabled));
            highlightTextButton.setEnabled(false);
            highlightTextButton.setClickable(false);
        }
    }

    /**
     * setChecked fires switchListner only for the audio and auto-play switches, because those are
     * the only switches it is attached to.
     */
    private void setAudioSwitchOn(boolean on) {
        Switch audioSwitch = (Switch) settingsFrame.findViewById(R.id.sound_toggle_switch);
        if (audioSwitch == null) {
            return;
        }

        audioSwitch.setChecked(on);
    }

    private void setAutoPlaySwitchOn(boolean on) {
        Switch autoPlaySwitch = (Switch) settingsFrame.findViewById(R.id.child_mode_auto_play_switch);
        if (autoPlaySwitch == null) {
            return;
        }

        autoPlaySwitch.setChecked(on);
    }

    /**
     * The bookmark and highlight switches have no checked-change listener, so callers must refresh
     * the label and icon themselves after this call.
     */
    private void setBookmarkSwitchOn(boolean on) {
        Switch bookmarkSwitch = (Switch) settingsFrame.findViewById(R.id.child_mode_bookmark_switch);
        if (bookmarkSwitch == null) {
            return;
        }

        bookmarkSwitch.setChecked(on);
    }

    private void setHighlightTextSwitchOn(boolean on) {
        Switch highlightTextSwitch = (Switch) settingsFrame.findViewById(R.id.child_mode_hightlight_text_switch);
        if (highlightTextSwitch == null) {
            return;
        }

        highlightTextSwitch.setChecked(on);
    }

    /**
     * Attaches onClickListener to every touchable Button or ImageButton under the view. The
     * listener is then chosen per view by its id.
     */
    private void connectButtonsToListenerForView(View view) {
        if (view == null) {
            return;
        }

        ArrayList touchables = view.getTouchables();
        Iterator<View> itr = touchables.iterator();

        while (itr.hasNext()) {
            View curView = itr.next();

            // This branch also catches Switch, which is a Button subclass, so the switches get
            // onClickListener as well.
            if (curView instanceof Button) {
                ((Button) curView).setOnClickListener(onClickListener);
                continue;
            }

            // ImageButton is not a Button subclass, so it needs its own check.
            if (curView instanceof ImageButton) {
                ((ImageButton) curView).setOnClickListener(onClickListener);
                continue;
            }
        }
    }

    private void connectButtonsToListener() {
        connectButtonsToListenerForView(settingsFrame);

        // Only the audio and auto-play switches get the checked-change listener, so programmatic
        // setChecked calls on them refresh their labels.
        Switch audioSwitch = (Switch) settingsFrame.findViewById(R.id.sound_toggle_switch);
        if (audioSwitch != null) {
            audioSwitch.setOnCheckedChangeListener(switchListner);
        }

        Switch autoPlaySwitch = (Switch) settingsFrame.findViewById(R.id.child_mode_auto_play_switch);
        if (autoPlaySwitch != null) {
            autoPlaySwitch.setOnCheckedChangeListener(switchListner);
        }
    }

    /**
     * Stretches the dialog window to match its parent and sets how much the screen behind it is
     * dimmed. This is done in onStart because the dialog's window is available by then.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (getDialog() != null) {
            Window window = getDialog().getWindow();
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.dimAmount = 0.35f;
            window.setAttributes(layoutParams);
        }
    }

    private void debug_log(String s) {
        Log.d(getClass().getSimpleName(), s);
    }

    /**
     * Sets the span count of the grid's layout manager. Index mapping in onBindViewHolder always
     * assumes 2.
     */
    protected int calculateNumberOfColumns() {
        return 2;
    }

    /**
     * Shows one row per language code and owns the selected-code set. The fragment reads that set
     * to label the clear button and to store the choice when child mode starts.
     */
    static class LanguageSelectorAdapter extends RecyclerView.Adapter<LanguageSelectorViewHolder> {
        /**
         * Holds language codes. It is filled in the constructor, changed by row taps and by
         * selectAllLanguages/deselectAllLanguages, and read by onBindViewHolder to draw each row.
         */
        Set<String> selectedLanguageSet;
        Context context;
        RecyclerView recyclerView;
        List<String> languageList;
        List<String> preferredLanguangeList;
        ChildModeSettingsFragment parentChildModeSettingsFragment;
        Map<String, Integer> languageCodeBookCountMap = Collections.emptyMap();
        /**
         * One listener is shared by every row. It finds the tapped row through the RecyclerView,
         * flips that row's selection and asks the fragment to relabel the clear button.
         */
        private final View.OnClickListener viewOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (recyclerView == null) {
                    return;
                }

                // The grid is disabled when sound is switched off, so taps are ignored then.
                if (!recyclerView.isEnabled()) {
                    return;
                }

                if (languageList == null) {
                    return;
                }

                recyclerView.getChildLayoutPosition(v);
                LanguageSelectorViewHolder viewHolder = (LanguageSelectorViewHolder) recyclerView.getChildViewHolder(v);
                if (viewHolder == null) {
                    return;
                }

                // onBindViewHolder sets preselected to false on every row it binds.
                if (viewHolder.preselected) {
                    return;
                }

                // The row's flag, its look and the shared set are updated together, so a later
                // rebind from the set shows the same state.
                if (viewHolder.selected) {
                    viewHolder.markAsDeselectedSpeaker();
                    viewHolder.selected = false;
                    selectedLanguageSet.remove(viewHolder.languageCode);
                } else {
                    viewHolder.markAsSelectedSpeaker();
                    viewHolder.selected = true;
                    selectedLanguageSet.add(viewHolder.languageCode);
                }

                if (parentChildModeSettingsFragment != null) {
                    parentChildModeSettingsFragment.adjustClearButtonState();
                }
            }
        };

        /**
         * Works out the first selection. With no preferred list, or an empty one, every language
         * is selected. Otherwise only preferred codes that are in the list are selected, plus the
         * first entry, which the fragment fills with the default audio language. An empty or null
         * language list leaves the set empty.
         */
        public LanguageSelectorAdapter(Context context, final RecyclerView recyclerView, List<String> languageList, List<String> preferredLanguageList) {

            this.context = context;
            this.recyclerView = recyclerView;
            this.languageList = languageList;
            this.preferredLanguangeList = preferredLanguageList;

            // Init selectedLanguageSet
            selectedLanguageSet = new HashSet<>();

            if (languageList != null && languageList.size() > 0) {
                if (preferredLanguageList == null || preferredLanguageList.size() <= 0) {
                    // Select all the languages as default choice
                    selectedLanguageSet.addAll(languageList);
                    return;
                }

                // Add all preferred languages to the set
                for (String preferredLanguage : preferredLanguageList) {
                    // Preferred codes that the current books do not offer are dropped, so the set
                    // only ever holds codes shown in the grid.
                    if (languageList.contains(preferredLanguage)) {
                        selectedLanguageSet.add(preferredLanguage);
                    }
                }

                // Add default audio language to the set
                selectedLanguageSet.add(languageList.get(0));
            }
        }

        /**
         * notifyDataSetChanged rebinds all rows, and each row reads its selected state from the
         * set.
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

        /**
         * Fills the grid column by column while the grid lays out row by row. Example with 5
         * languages and 2 columns: there are 3 rows, and positions 0 to 4 map to list indexes 0,
         * 3, 1, 4, 2, so the left column shows 0, 1, 2 and the right column shows 3, 4.
         */
        private int getListIndexForViewHolderPosition(int viewHolderPosition, int numberOfColumns) {
            int listIndex;
            if (numberOfColumns > 1) {
                // In case if there are several columns return the list item in a correct order to make the columns look nicer.
                // For example (two columns layout):
                // viewHolder.position: 0, 1, 2, 3
                // List index: 0, 3, 1, 4
                if (viewHolderPosition % numberOfColumns == 0) {
                    // If the position is in the first column
                    listIndex = viewHolderPosition / numberOfColumns;
                } else {
                    // Adding 1 before dividing rounds up for an odd count: (5 + 1) / 2 = 3 rows.
                    int numberOfRows = (languageList.size() + 1) / numberOfColumns;
                    listIndex = numberOfRows + (viewHolderPosition / numberOfColumns);
                }
            } else {
                listIndex = viewHolderPosition;
            }

            return listIndex;
        }

        @Override
        public void onBindViewHolder(LanguageSelectorViewHolder viewHolder, int position) {

            // The column count is fixed at 2 here, whatever calculateNumberOfColumns returns.
            int itemPositionIndex = getListIndexForViewHolderPosition(position, 2);

            String languageCode = languageList.get(itemPositionIndex);
            if (languageCode == null) {
                return;
            }

            // Falls back to the raw code when ILTAPI has no long name, and below likewise when it
            // has no short label.
            String language = ILTAPI.languagesCodeToLongMap.get(languageCode);
            if (language == null) {
                language = languageCode;
            }

            Integer languageBookCount = languageCodeBookCountMap.get(languageCode);
            if (languageBookCount == null) {
                languageBookCount = 0;
            }
            // The title is the capitalized name followed by the book count in parentheses. A code
            // missing from the count map shows (0).
            String labelTitle = String.format("%s (%d)", ILTApplication.capitalizeFirstLetterOnlyOfString(language), languageBookCount);

            String labelShort = ILTAPI.languagesCodeToShortMap.get(languageCode);
            if (labelShort == null) {
                labelShort = languageCode;
            }

            viewHolder.languageCode = languageCode;

            viewHolder.languageTitleLabel.setText(labelTitle);
            viewHolder.languageShortLabel.setText(labelShort);

            // Each bind resets the row's flags from the set, because rows are reused and may carry
            // state from another language.
            if (selectedLanguageSet.contains(languageCode)) {
                viewHolder.markAsSelectedSpeaker();
                viewHolder.preselected = false;
                viewHolder.selected = true;
            } else {
                viewHolder.markAsDeselectedSpeaker();
                viewHolder.preselected = false;
                viewHolder.selected = false;
            }
        }

        @Override
        public LanguageSelectorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every row created here gets the one shared viewOnClickListener, which works out the
            // tapped language from the view holder.
            View v = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.language_selector_item, parent, false);

            v.setOnClickListener(viewOnClickListener);
            return new LanguageSelectorViewHolder(v);
        }

        abstract static class OnClickListener {
            public abstract void onClick(Book book);
        }
    }
}
