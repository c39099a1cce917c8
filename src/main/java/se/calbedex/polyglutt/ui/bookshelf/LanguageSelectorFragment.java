/*
 * Shows a full-screen, undimmed dialog with a grid of language cells that the user ticks to choose
 * which languages the bookshelf search includes. updateSelectLanguagesAdapter collects the
 * language codes in ILTAPI.languageCodeBookCountMap. It puts the selected service's default audio
 * language first as a locked cell and passes the list to SelectLanguagesAdapter. That adapter's
 * selectedLanguageSet is the state the fragment reads. Each toggle or Clear/All press relabels the
 * clear button and pushes the selection to a hosting BookShelfActivity. Closing or cancelling
 * saves it through ILTApplication.storeSearchSelectedLanguages, and the next adapter starts from
 * that saved list.
 */
package se.calbedex.polyglutt.ui.bookshelf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;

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
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import se.calbedex.polyglutt.ILTApplication;
import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.models.Book;
import se.calbedex.polyglutt.services.ILTAPI;

public class LanguageSelectorFragment extends DialogFragment {
	public static String TAG = "LanguageSelectorFragment";

	private View mainView;
	private ConstraintLayout selectLanguagesFrame;
	private Button clearButton;
	/**
	 * Replaced by a new instance on each updateSelectLanguagesAdapter call, so the clear-button
	 * and search methods always read the latest adapter's selectedLanguageSet.
	 */
	protected SelectLanguagesAdapter selectLanguagesAdapter;
	// Grid view of select languages
	protected RecyclerView selectLanguagesRecyclerView;

	/**
	 * One listener is shared by every wired Button and ImageButton. Taps are ignored while
	 * ILTApplication.shouldPreventDoubleClick() returns true. Both cancel areas and the search
	 * button end in close().
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {

			if (ILTApplication.shouldPreventDoubleClick()) {
				return;
			}

			switch (view.getId()) {
				case R.id.cancel_area_button1:
				case R.id.cancel_area_button2:
					close();
					break;
				case R.id.clear_button:
					clearButtonPressed();
					break;
				case R.id.search_button:
					searchButtonPressed();
					break;
				default:
					debug_log("onClick:unhandled button " + Integer.toString(view.getId()));
			}
		}
	};

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set in onCreate, before the dialog is built, so that the full-screen style applies.
		setStyle(DialogFragment.STYLE_NORMAL,R.style.FullScreenDialogStyle);
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
							 @Nullable Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

		mainView = inflater.inflate(R.layout.fragment_select_languages, container, false);

		selectLanguagesFrame = mainView.findViewById(R.id.select_languages_frame);
		// The clear button is looked up inside the frame; if it is not found, the clear-button
		// mode setters do nothing.
		clearButton = selectLanguagesFrame.findViewById(R.id.clear_button);


		// Runs before any adapter is attached, so only buttons in the inflated layout are wired;
		// the language cells get their own listener in the adapter.
		connectButtonsToListener();

		// Set up select language recycler view
		selectLanguagesRecyclerView = (RecyclerView) mainView.findViewById(R.id.select_languages_recyclerview);
		GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), calculateNumberOfColumns());
		selectLanguagesRecyclerView.setLayoutManager(gridLayoutManager);

		// Set up language cells
		updateSelectLanguagesAdapter();

		return mainView;
	}

	/**
	 * Builds a fresh list and adapter. The new adapter reloads its selection from the saved search
	 * languages, so toggles not yet saved by closing the dialog are not carried over.
	 */
	public void updateSelectLanguagesAdapter() {
		// Get rid of default language
		List<String> languageCodeList = new ArrayList<>();

		// Stays empty when no service is selected, and that empty code still takes position 0.
		String defaultAudioLanguageCode = "";
		if (ILTApplication.selectedService!=null) {
			defaultAudioLanguageCode = ILTApplication.selectedService.defaultAudioLanguage;
		}

		for(String languageCode: ILTAPI.languageCodeBookCountMap.keySet()) {
			if (languageCode.equalsIgnoreCase(defaultAudioLanguageCode)) {
				continue;
			}
			languageCodeList.add(languageCode);
		}

		// Sort them according to language long name
		Collections.sort(languageCodeList, new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				String langName1 = ILTAPI.languagesCodeToLongMap.get(o1);
				String langName2 = ILTAPI.languagesCodeToLongMap.get(o2);
				if (langName1==null) {
					langName1 = "";
				}
				if (langName2==null) {
					langName2 = "";
				}
				// A code with no long name compares as an empty name, so it sorts ahead of every
				// named language.
				return langName1.compareToIgnoreCase(langName2);
			}
		});

		// Insert the default language on position 0
		languageCodeList.add(0, defaultAudioLanguageCode);

		// The adapter treats index 0 as the default language. For example, if de maps to German,
		// en to English and sv is the default, the list becomes [sv, de, en].
		selectLanguagesAdapter = new SelectLanguagesAdapter(getActivity(), selectLanguagesRecyclerView, languageCodeList);
		selectLanguagesAdapter.parentLanguageSelectorFragment = this;

		selectLanguagesRecyclerView.setAdapter(selectLanguagesAdapter);
		// Must run after selectLanguagesAdapter is assigned, because adjustClearButtonState
		// dereferences it without a null check.
		adjustClearButtonState();
		updateSelectLanguagesButtonAndText();
	}

	/**
	 * Does nothing unless the host is a BookShelfActivity. Otherwise it copies the selection into
	 * the activity's selectedLanguages and asks it to rerun the search. The list follows HashSet
	 * iteration order, which is unspecified.
	 */
	private void updateSearchResults() {
		FragmentActivity parentActivity =  getActivity();
		if (!(parentActivity instanceof BookShelfActivity)) {
			return;
		}
		BookShelfActivity bookShelfActivity = (BookShelfActivity) parentActivity;

		List<String> targetLanguages = new ArrayList<>();
		if (selectLanguagesAdapter!=null && selectLanguagesAdapter.selectedLanguageSet!=null) {
			targetLanguages.addAll(selectLanguagesAdapter.selectedLanguageSet);
		}
		bookShelfActivity.selectedLanguages = targetLanguages;

		bookShelfActivity.updateSearchResults();
	}

	private void updateSelectLanguagesButtonAndText() {
		FragmentActivity parentActivity =  getActivity();
		if (!(parentActivity instanceof BookShelfActivity)) {
			return;
		}
		BookShelfActivity bookShelfActivity = (BookShelfActivity) parentActivity;

		int selectLanguagesCount = 0;
		if (selectLanguagesAdapter!=null && selectLanguagesAdapter.selectedLanguageSet!=null) {
			selectLanguagesCount = selectLanguagesAdapter.selectedLanguageSet.size();
		}
	}

	/**
	 * dismiss() does not trigger onCancel, so the selection is saved here for the cancel and
	 * search buttons.
	 */
	private void close() {
		// Update the stored search language options
		storeSearchSelectedLanguages();
		dismiss();
	}

	@Override
	public void onCancel(@NonNull DialogInterface dialog) {
		super.onCancel(dialog);
		// Back key or tap outside also stores the search language options
		storeSearchSelectedLanguages();
	}

	/**
	 * With no adapter or set, an empty list is saved rather than the write being skipped.
	 */
	private void storeSearchSelectedLanguages() {
		List<String> targetLanguages = new ArrayList<>();
		if (selectLanguagesAdapter!=null && selectLanguagesAdapter.selectedLanguageSet!=null) {
			targetLanguages.addAll(selectLanguagesAdapter.selectedLanguageSet);
		}

		ILTApplication.storeSearchSelectedLanguages(targetLanguages);
	}

	private void setClearButtonModeClearAll() {
		if (clearButton==null) {
			return;
		}

		clearButton.setText(R.string.button_clear);
	}

	private void setClearButtonModeSelectAll() {
		if (clearButton==null) {
			return;
		}

		clearButton.setText(R.string.button_all);
	}

	/**
	 * The label reads Clear while at least one language is selected and All when none is, matching
	 * the branch clearButtonPressed takes.
	 */
	public void adjustClearButtonState() {
		if (selectLanguagesAdapter.selectedLanguageSet.size()>0) {
			setClearButtonModeClearAll();
		} else {
			setClearButtonModeSelectAll();
		}
	}

	private void searchButtonPressed() {
		close();
	}

	/**
	 * Clears or selects everything, then refreshes the label and the host's search. The selection
	 * is saved only when the dialog closes.
	 */
	private void clearButtonPressed() {
		if (selectLanguagesAdapter.selectedLanguageSet.size()>0) {
			deselectAllLanguages();
		} else {
			selectAllLanguages();
		}

		adjustClearButtonState();
		updateSelectLanguagesButtonAndText();
		updateSearchResults();
	}

	private void selectAllLanguages() {
		selectLanguagesAdapter.selectAllLanguages();
	}

	private void deselectAllLanguages() {
		selectLanguagesAdapter.deselectAllLanguages();
	}

	/**
	 * getTouchables returns only views that are touchable at call time. Each Button or ImageButton
	 * among them gets the shared listener; other touchables are left alone.
	 */
	private void connectButtonsToListenerForView(View someView) {
		if (someView==null) {
			return;
		}

		List<View> buttonsView = someView.getTouchables();
		for(View v : buttonsView) {
			if (v instanceof Button) {
				Button button = (Button) v;
				button.setOnClickListener(onClickListener);
			} else if (v instanceof ImageButton) {
				ImageButton imageButton = (ImageButton) v;
				imageButton.setOnClickListener(onClickListener);
			}
		}
	}

	private void connectButtonsToListener() {

		connectButtonsToListenerForView(mainView);
		// The frame is a descendant of mainView, so its buttons are found by both calls; setting
		// the same listener again changes nothing.
		connectButtonsToListenerForView(selectLanguagesFrame);
	}

	@Override
	public void onStart() {
		super.onStart();
		Dialog dialog = getDialog();
		// getDialog() is null when the fragment is embedded rather than shown as a dialog, so the
		// window is adjusted only when a dialog exists.
		if (dialog != null) {
			Window dialogWindow = getDialog().getWindow();
			dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

			WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();

			// Don't dim the rest of the screen
			layoutParams.dimAmount = 0.0f;
			dialogWindow.setAttributes(layoutParams);
		}
	}

	private void debug_log(String msg) {
		Log.d(getClass().getSimpleName(), msg);
	}

	// Return number of columns. Override in subclass if needed
	protected int calculateNumberOfColumns(){
		return 2;
	}

	/**
	 * Backs the grid. languageList index 0 is the default language. selectedLanguageSet holds the
	 * user's other choices and never that entry, because the constructor and selectAllLanguages
	 * remove it and taps on the locked cell are ignored.
	 */
	static class SelectLanguagesAdapter extends RecyclerView.Adapter<LanguageSelectorViewHolder> {
		Context context;
		List<String> languageList;
		Set<String> selectedLanguageSet = new HashSet<>();
		RecyclerView recyclerView;
		LanguageSelectorFragment parentLanguageSelectorFragment;

		/**
		 * Taps on the locked default cell are ignored. Any other tap flips the holder's flag, its
		 * icon and its set membership together, then asks the parent fragment to refresh the label
		 * and the search results.
		 */
		private final View.OnClickListener viewOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (recyclerView==null) {
					return;
				}

				if (languageList==null) {
					return;
				}

				int position = recyclerView.getChildLayoutPosition(view);
				LanguageSelectorViewHolder languageSelectorViewHolder = (LanguageSelectorViewHolder) recyclerView.getChildViewHolder(view);
				if (languageSelectorViewHolder==null) {
					return;
				}
				if (languageSelectorViewHolder.preselected) {
					return;
				}
				if (languageSelectorViewHolder.selected) {
					languageSelectorViewHolder.markAsDeSelectedCheckbox();
					languageSelectorViewHolder.selected = false;
					selectedLanguageSet.remove(languageSelectorViewHolder.languageCode);
 				} else {
					languageSelectorViewHolder.markAsSelectedCheckbox();
					languageSelectorViewHolder.selected = true;
					selectedLanguageSet.add(languageSelectorViewHolder.languageCode);
				}
				if (parentLanguageSelectorFragment!=null) {
					parentLanguageSelectorFragment.adjustClearButtonState();
					parentLanguageSelectorFragment.updateSelectLanguagesButtonAndText();
					parentLanguageSelectorFragment.updateSearchResults();
				}
			}
		};

		public SelectLanguagesAdapter(Context c, RecyclerView r, List<String> bl) {
			this.context = c;
			this.recyclerView = r;
			this.languageList = bl;

			// Starts from the saved search languages; saved codes that are absent from
			// languageList stay in the set.
			List<String> selectedLanguages = ILTApplication.getSearchSelectedLanguages();
			if (selectedLanguages!=null) {
				selectedLanguageSet.addAll(selectedLanguages);
			}

			// Make sure the default language is not in it
			String defaultLanguage = bl.get(0);
			selectedLanguageSet.remove(defaultLanguage);
		}

		public void selectAllLanguages() {
			selectedLanguageSet.addAll(languageList);
			// The default language at index 0 is never part of the selection
			selectedLanguageSet.remove(languageList.get(0));
			notifyDataSetChanged();
		}

		public void deselectAllLanguages() {
			selectedLanguageSet.clear();
			notifyDataSetChanged();
		}

		@Override
		public int getItemCount() {
			if (languageList==null) {
				return 0;
			} else {
				return languageList.size();
			}
		}

		/**
		 * Maps a grid position to a list index so that the list is laid out column by column.
		 *
		 * @param profileViewHolderPosition
		 * @param numberOfProfileColumns
		 * @return language list index
		 */
		private int getListIndexForViewHolderPosition(int profileViewHolderPosition, int numberOfProfileColumns) {

			int languageListIndex = profileViewHolderPosition;

			if (numberOfProfileColumns>1) {
				if (profileViewHolderPosition % numberOfProfileColumns == 0) {
					// Per column display
					languageListIndex = profileViewHolderPosition / numberOfProfileColumns;
				} else {

					// Odd grid positions read from the second half of the list, which starts at
					// (size+1)/columns. Example with 5 languages and 2 columns: that start is 3,
					// so positions 0 to 4 map to indices 0, 3, 1, 4, 2. This puts 0, 1, 2 down the
					// left column and 3, 4 down the right.
					int lastIndexForna = (languageList.size()+1) /numberOfProfileColumns;
					languageListIndex = lastIndexForna + (profileViewHolderPosition/numberOfProfileColumns);
				}
			}

			return languageListIndex;
		}

		@Override
		public void onBindViewHolder(LanguageSelectorViewHolder languageSelectorViewHolder, final int position) {

			// Always maps as two columns, matching the default calculateNumberOfColumns.
			int listIndex = getListIndexForViewHolderPosition(position, 2);

			// Bind the text views
			String languageCode = languageList.get(listIndex);

			// A null entry returns early, so the recycled cell keeps whatever it was last bound
			// to.
			if (languageCode==null) {
				return;
			}
			String languageLongLabel = ILTAPI.languagesCodeToLongMap.get(languageCode);
			if (languageLongLabel==null) {
				languageLongLabel = languageCode;
			}
			languageLongLabel = ILTApplication.capitalizeFirstLetterOnlyOfString(languageLongLabel);

			// Use the language code as short label if we don't have a short one
			String languageShortLabel = ILTAPI.languagesCodeToShortMap.get(languageCode);
			if (languageShortLabel==null) {
				languageShortLabel = languageCode;
			}

			languageSelectorViewHolder.languageCode = languageCode;
			languageSelectorViewHolder.languageTitleLabel.setText(languageLongLabel);
			languageSelectorViewHolder.languageShortLabel.setText(languageShortLabel);

			// List index 0, not grid position, decides the locked cell. It is shown checked and
			// marked selected even though it is not in selectedLanguageSet.
			if (listIndex==0) {
				languageSelectorViewHolder.markAsPreselectedCheckbox();
				languageSelectorViewHolder.preselected = true;
				languageSelectorViewHolder.selected = true;
			} else {
				// User defined selection
				if (selectedLanguageSet.contains(languageCode)) {
					languageSelectorViewHolder.markAsSelectedCheckbox();
					// Both flags are reset on every bind because holders are recycled between
					// languages.
					languageSelectorViewHolder.preselected = false;
					languageSelectorViewHolder.selected = true;
				} else {
					languageSelectorViewHolder.markAsDeSelectedCheckbox();
					languageSelectorViewHolder.preselected = false;
					languageSelectorViewHolder.selected = false;
				}
			}
		}

		@Override
		public LanguageSelectorViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
			View itemView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.language_selector_item, viewGroup, false);

			itemView.setOnClickListener(viewOnClickListener);
			LanguageSelectorViewHolder languageSelectorViewHolder = new LanguageSelectorViewHolder(itemView);

			return languageSelectorViewHolder;
		}

		static abstract class OnClickListener {
			public abstract void onClick(Book book);
		}
	}
}
