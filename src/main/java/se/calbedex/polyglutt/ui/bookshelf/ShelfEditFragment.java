/*
 * A full-screen dialog that creates a new bookshelf or renames and re-icons an existing one for a
 * user profile. The caller fills the public fields `shelf`, `userProfile` and `bookList` before
 * the view is built: a non-null `shelf` switches the dialog into edit mode and prefills it. The
 * name field and the tapped icon button feed `selectedIconTag` and the save button's enabled
 * state. Saving checks connectivity and token, blocks touches on the host activity, and calls
 * `ILTAPI`. The async result then re-enables touches, updates the local shelf or adds `bookList`
 * to the new shelf, notifies the `Callback` and dismisses.
 */
package se.calbedex.polyglutt.ui.bookshelf;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import java.util.Arrays;
import java.util.List;

import se.calbedex.polyglutt.ILTApplication;
import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.models.Book;
import se.calbedex.polyglutt.models.BookCollection;
import se.calbedex.polyglutt.models.UserProfile;
import se.calbedex.polyglutt.services.ILTAPI;
import se.calbedex.polyglutt.services.ILTOpenId;
import se.calbedex.polyglutt.ui.shared.MessageBoxFragment;
import se.calbedex.polyglutt.utils.ILTAnimations;
import se.calbedex.polyglutt.utils.Theme;

public class ShelfEditFragment extends DialogFragment {
    public static String TAG = "ShelfEditFragment";
    private View mainView;

    /**
     * Icon names stored on the server side of a shelf, in the same order as
     * `iconDrawableResourceIdArray`; a button tag "n" maps to index n, so only indices 1 to 20 are
     * reachable and index 0 ("add") is never chosen as a shelf icon.
     */
    public static final String[] iconNameArray = {"add", "animals", "body2", "christmasTree", "circle", "empathy2", "family", "feelings", "football", "forest",
                    "friendship", "happy", "heart", "lightning", "mathematics", "me", "otherCountries", "scary",  "seasons2", "star", "sun", };

    /**
     * Theme attributes rather than drawables, resolved per context through `Theme.getDrawable` so
     * the icons follow the current theme.
     */
    private static final int[] iconDrawableResourceIdArray = {
            R.attr.drawable_icon_add,
            R.attr.drawable_shelficon_animals,
            R.attr.drawable_shelficon_body2,
            R.attr.drawable_shelficon_christmastree,
            R.attr.drawable_shelficon_circle,
            R.attr.drawable_shelficon_empathy2,
            R.attr.drawable_shelficon_family,
            R.attr.drawable_shelficon_feelings,
            R.attr.drawable_shelficon_football,
            R.attr.drawable_shelficon_forest,
            R.attr.drawable_shelficon_friendship,
            R.attr.drawable_shelficon_happy,
            R.attr.drawable_shelficon_heart,
            R.attr.drawable_shelficon_lightning,
            R.attr.drawable_shelficon_mathematics,
            R.attr.drawable_shelficon_me,
            R.attr.drawable_shelficon_othercountries,
            R.attr.drawable_shelficon_scary,
            R.attr.drawable_shelficon_seasons2,
            R.attr.drawable_shelficon_star,
            R.attr.drawable_shelficon_sun
    };


    public Button saveButton;
    public BookCollection shelf;
    /**
     * Tag string "1" to "20" of the tapped icon button; null until an icon is chosen, which keeps
     * saving disabled.
     */
    private String selectedIconTag;
    public EditText shelfNameEditText;
    public UserProfile userProfile;
    public List<Book> bookList;
    /**
     * Set only on the create-with-books path and read later by the delayed exit runnable.
     */
    private int newBookShelfId;

    private Callback callback;
    /**
     * Both methods are empty defaults, so a caller can subclass and override only the event it
     * needs.
     */
    public static class Callback {
        public void savePressed(ShelfEditFragment dialog) {}
        public void cancelPressed(ShelfEditFragment dialog) {}
    }
    public void setCallback(Callback callback) {
        this.callback = callback;
    }
    protected boolean callbackSet() {
        return (callback != null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // `STYLE_NORMAL` keeps the dialog frame while the theme supplies the full-screen look;
        // `onStart` then stretches the window to match the parent.
        int style = DialogFragment.STYLE_NORMAL, theme = R.style.FullScreenDialogStyle;
        setStyle(style, theme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_shelf_edit, container, false);
        mainView = view;
        ConstraintLayout constraintLayout = (ConstraintLayout)view.findViewById(R.id.view_frame);
        int maxWidth = 336, maxHeight = 540;
        // Passes the 336 by 540 limits to `scaleViewToFitScreen` for the content frame.
        ILTApplication.scaleViewToFitScreen(constraintLayout, maxWidth, maxHeight);


        // Save button
        saveButton = (Button)view.findViewById(R.id.save_button);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignores rapid repeated taps so a second tap cannot start a second save request.
                if (ILTApplication.shouldPreventDoubleClick()) return;
                ShelfEditFragment.this.savePressed();
            }
        });


        // Cancel button
        Button cancelButton = (Button)view.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ILTApplication.shouldPreventDoubleClick()) return;
                ShelfEditFragment.this.dismiss();
            }
        });

        // Edit bookshelf name
        shelfNameEditText = (EditText)view.findViewById(R.id.shelf_name_edittext);
        final EditText editText = shelfNameEditText;
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only the Done action clears focus and hides the keyboard; returning false lets
                // the editor's default handling still run.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    editText.clearFocus();
                    // Hide keyboard
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                }
                return false;
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged (CharSequence charSequence, int i, int i1, int i2) {}
            @Override public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override public void afterTextChanged(Editable editable) {
                // Re-evaluates the save button on every edit, so clearing the name disables it at
                // once.
                ShelfEditFragment.this.updateSaveButton();
            }
        });


        // If this is an existing shelf then update the UI (name and image)
        if (shelf != null) {
            shelfNameEditText.setText(shelf.getBookCollectionName());
            String selectedShelfIconTag = iconTagForShelfIconWithName(shelf.image);
            // Update the UI
            Button button = (Button)mainView.findViewWithTag(selectedShelfIconTag);
            if (button != null) shelfIconButtonOnClickListener.onClick(button);
        }

        updateSaveButton();

        return mainView;
    }

    /**
     * `index` must be within 0 to 20, otherwise the array access throws.
     */
    public static int getIconDrawableResourceId(Context context, int index) {
        return Theme.getDrawable(context, iconDrawableResourceIdArray[index]);
    }

    /**
     * Maps an icon name to a button tag, clamping anything outside 1 to 20 to "1". For example
     * "heart" is at index 12 and gives "12"; null becomes "", `indexOf` gives -1, and the result
     * is "1"; "add" gives 0 and is also clamped to "1".
     */
    private String iconTagForShelfIconWithName(String iconName) {
        if (iconName == null) iconName = "";

        int iconIndex = Arrays.asList(iconNameArray).indexOf(iconName);
        if (iconIndex < 1 || iconIndex > 20) iconIndex = 1;

        return Integer.toString(iconIndex);
    }

    /**
     * Reverse of `iconTagForShelfIconWithName` with the same clamp: null becomes "1", and "12"
     * yields "heart". A tag that is not a number makes `parseInt` throw.
     */
    private String iconNameForShelfIconTag(String tag) {
        if (tag == null) tag = "1";

        int iconIndex = Integer.parseInt(tag);
        if (iconIndex < 1 || iconIndex > 20) iconIndex = 1;

        return iconNameArray[iconIndex];
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Icon buttons are looked up by tag and given their themed backgrounds only once the view
        // exists, since `getView()` is needed for the context.
        connectShelfIconButtons();
    }

    @Override
    public void onStart() {
        super.onStart();
        // When the fragment is shown without a dialog there is no window to size or dim.
        if (getDialog() == null) return;

        Window window = getDialog().getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        WindowManager.LayoutParams windowLayoutParams = window.getAttributes();
        // Dims the activity behind the full-screen dialog to 35 percent.
        windowLayoutParams.dimAmount = 0.35F;
        window.setAttributes(windowLayoutParams);
    }

    private void updateSaveButton() {
        boolean valid = true;

        // Only requires a non-empty name here; `validate` additionally requires at least two
        // characters before a save actually proceeds.
        if (shelfNameEditText.getText().length() == 0) valid = false;
        if (selectedIconTag == null) valid = false;

        if (valid == true) {
            enableSaveButton();
        } else {
            disableSaveButton();
        }
    }

    private void enableSaveButton() {
        // The text watcher can fire before `saveButton` is assigned, so a null button is ignored.
        if (saveButton == null) return;
        saveButton.setEnabled(true);
        saveButton.setTextColor(0xFFFFFFFF);
    }

    private void disableSaveButton() {
        if (saveButton == null) return;
        saveButton.setEnabled(false);
        saveButton.setTextColor(0xFF888888);
    }

    /**
     * Shared by all twenty icon buttons: it resets every button to its unselected look, then
     * raises and enlarges the tapped one. It stores that button's tag as the selection and hides
     * the keyboard.
     */
    View.OnClickListener shelfIconButtonOnClickListener = new View.OnClickListener() {
        @Override public void onClick(View view) {
            if (!(view instanceof Button)) return;
            // Update graphics
            scaleShelfIconButtonsToDefault();
            view.setElevation(10.0F);
            view.setAlpha(1.0F);

            ILTAnimations.scaleToExtraLargeAnimateView(view);
            // Set icon variable
            selectedIconTag = (String)view.getTag();
            ShelfEditFragment.this.updateSaveButton();

            // Hide keyboard
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(shelfNameEditText.getWindowToken(), 0);
        }
    };

    private void connectShelfIconButtons() {
        // Tags "1" to "20" match indices 1 to 20 of both icon arrays; a layout missing a tag
        // simply leaves that icon out.
        for (int i = 1; i <= 20; i++) {
            String tag = Integer.toString(i);
            Button button = (Button) mainView.findViewWithTag(tag);
            if (button == null) continue;
            button.setOnClickListener(shelfIconButtonOnClickListener);
            button.setBackgroundResource(getIconDrawableResourceId(getView().getContext(),i));
        }
    }

    private void scaleShelfIconButtonsToDefault() {
        // Reset all icons to the default size with elevation 0.
        for (int i = 1; i <= 20; i++) {
            String tag = Integer.toString(i);
            Button button = (Button) mainView.findViewWithTag(tag);
            if (button == null) continue;
            ILTAnimations.scaleToDefaultAnimateView(button);
            button.setElevation(0);
            // Unselected icons are dimmed to 70 percent opacity; the selected one is set back to
            // full opacity by the click listener.
            button.setAlpha(0.7F);
        }
    }

    private Window disabledWindow;

    // Once the dialog is closed, enabling uses the window that was last disabled.
    private void setUserInteractionEnabled(boolean enabled) {
        // Touches are blocked on the host activity's window, not the dialog's. The blocked window
        // is remembered so a later enable can still clear the flag after `getActivity()` starts
        // returning null.
        Window window = (getActivity() != null) ? getActivity().getWindow() : disabledWindow;
        if (enabled == true) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            disabledWindow = null;
        } else {
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            disabledWindow = window;
        }
        saveButton.setEnabled(enabled);
    }

    private boolean validate() {
        if (shelfNameEditText.getText().length() < 2) return false;
        if (selectedIconTag == null) return false;
        return true;
    }

    private void savePressed() {
        if (!validate()) return;

        // Saving needs both a connection and a valid access token; either one missing shows the
        // same no-connection message and leaves the dialog open.
        if (hasInternetConnection() == false || hasValidAccessToken() == false) {
            String title  = getResources().getString(R.string.message_no_internet_connection);
            String message = getResources().getString(R.string.message_must_be_connected_to_the_internet_create_new_shelf);
            presentMessageBox(title, message);
            return;
        }

        setUserInteractionEnabled(false);

        final String shelfName = shelfNameEditText.getText().toString();
        final String shelfIconName = iconNameForShelfIconTag(selectedIconTag);

        // Without a profile the request is sent with profile id 0.
        int profileId = (userProfile != null ? userProfile.profileId : 0);
        if (shelf != null) {
            ILTAPI.getInstance().updateBookshelfWithIdForProfileWithIdWithNameIconAndMainLanguage(shelf.collectionId, profileId, shelfName, shelfIconName, null, new ILTAPI.Callback() {
                @Override public void booleanValue(boolean b) {
                    ShelfEditFragment.this.setUserInteractionEnabled(true);
                    // Only on success is the in-memory shelf updated, so the caller's object
                    // matches the server before `savePressed` is reported.
                    if (b == true) {
                        shelf.setBookCollectionName(shelfName);
                        shelf.image = shelfIconName;
                        if (callbackSet()) callback.savePressed(ShelfEditFragment.this);
                        ShelfEditFragment.this.dismiss();
                    } else {
                        // Touches are re-enabled before this check, so the activity is usable
                        // again even if the dialog was closed while the request ran.
                        if (getContext() == null) return; // closed while saving
                        String title = getResources().getString(R.string.message_error_occurred);
                        String message = getResources().getString(R.string.message_couldnt_edit_bookshelf_please_try_again);
                        presentMessageBox(title, message);
                    }
                }
            });
        } else { // No shelf (new shelf)
            ILTAPI.getInstance().createBookshelfForProfileWithIdWithNameIconAndMainLanguage(profileId, shelfName, shelfIconName, null, new ILTAPI.Callback() {
                @Override public void integerValue(int newBookShelfIdValue) {
                    // A returned id of 0 means the shelf was not created.
                    if (newBookShelfIdValue == 0) {
                        ShelfEditFragment.this.setUserInteractionEnabled(true);
                        if (getContext() == null) return; // closed while saving
                        String title = getResources().getString(R.string.message_error_occurred);
                        String message = getResources().getString(R.string.message_couldnt_edit_bookshelf_please_try_again);
                        presentMessageBox(title, message);
                        return;
                    }
                    if (bookList != null) {
                        newBookShelfId = newBookShelfIdValue;
                        // The exit is scheduled whether or not adding the books succeeded; the
                        // result flag is not examined.
                        ILTAPI.getInstance().addBooksToBookshelfForProfile(bookList, newBookShelfId, profileId, new ILTAPI.Callback() {
                            @Override public void booleanValue(boolean success) {
                                ShelfEditFragment.this.delayedExitAndUpdateBookShelfAndScrollToShelfWithId();
                            }
                        });
                    } else {
                        ShelfEditFragment.this.setUserInteractionEnabled(true);
                        if (callbackSet()) callback.savePressed(ShelfEditFragment.this);
                        ShelfEditFragment.this.dismiss();
                    }
                }
            });
        }
    }

    /**
     * Runs one second after books are added. It re-enables touches and notifies the callback. When
     * hosted by `BookShelfActivity` it also asks that activity to refresh and scroll to the new
     * shelf, then dismisses; under any other activity it returns before `dismiss()`.
     */
    private Runnable exitAndUpdateBookShelfAndScrollToShelfRunnable = new Runnable() {
        @Override public void run() {
            ShelfEditFragment.this.setUserInteractionEnabled(true);
            if (callbackSet() == true) callback.savePressed(ShelfEditFragment.this);
            FragmentActivity activity = ShelfEditFragment.this.getActivity();
            if (!(activity instanceof BookShelfActivity)) return;
            BookShelfActivity bookshelfActivity = (BookShelfActivity)activity;
            bookshelfActivity.updateBookShelfAndScrollToShelfWithId(newBookShelfId);
            dismiss();
        }
    };
    private void delayedExitAndUpdateBookShelfAndScrollToShelfWithId() {
        if(mainView == null) return;
        // Removing any pending copy first ensures at most one delayed exit is queued on the view.
        mainView.removeCallbacks(exitAndUpdateBookShelfAndScrollToShelfRunnable);
        mainView.postDelayed(exitAndUpdateBookShelfAndScrollToShelfRunnable, 1000);
    }

    public boolean hasInternetConnection() {
        return ILTOpenId.getInstance().hasInternetConnection();
    }

    public boolean hasValidAccessToken() {
        return ILTOpenId.getInstance().hasValidAccessToken();
    }

    private void presentMessageBox(String title, String message) {
        MessageBoxFragment messageBoxFragment = new MessageBoxFragment();
        messageBoxFragment.title = title;
        messageBoxFragment.message = message;

        // Shows the message box through a new transaction under this class's `TAG`; the dialog
        // itself stays open behind it.
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        messageBoxFragment.show(fragmentTransaction, TAG);
    }
}
