/*
 * Shows a full-screen dialog that creates a new profile, or edits an existing one when userProfile
 * is assigned before the view is created. The user enters a name and picks one of ten image
 * buttons, found by the tags "1" to "10"; the chosen tag becomes the avatar value. On save, the
 * input is validated and connectivity and the access token are checked. Touches on the host
 * activity window are then blocked while ILTAPI runs, and on success the optional Callback is
 * notified before the dialog dismisses itself.
 */
package se.calbedex.polyglutt.ui.splash;

import android.content.Context;
import android.os.Bundle;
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

import androidx.fragment.app.DialogFragment;

import java.util.List;

import se.calbedex.polyglutt.ILTApplication;
import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.models.UserProfile;
import se.calbedex.polyglutt.services.ILTAPI;
import se.calbedex.polyglutt.services.ILTOpenId;
import se.calbedex.polyglutt.ui.shared.MessageBoxFragment;
import se.calbedex.polyglutt.utils.ILTAnimations;

public class ProfileEditFragment extends DialogFragment {
    public static String TAG = "ProfileEditFragment";
    /**
     * A null value selects create mode; after a successful edit, its name and imageName are
     * overwritten in place with the saved values.
     */
    public UserProfile userProfile;
    private View mainView;
    /**
     * Holds the tag string of the highlighted image button; it stays null until a button is
     * clicked, and validate() rejects saving while it is null.
     */
    private String selectedImageTag;
    private Callback callback;
    public EditText profileNameEditText;

    /**
     * The methods have empty bodies, so a subclass overrides only the events it cares about;
     * savePressed receives this fragment so the caller can read its fields.
     */
    public static class Callback {
        public void savePressed(ProfileEditFragment profileEditFragment) {}
        public void cancelPressed(ProfileEditFragment profileEditFragment) {}
    }

    public void setCallback(Callback setCallback) {
        callback = setCallback;
    }

    protected boolean callbackSet() {
        return (callback != null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style has to be set in onCreate, before the dialog itself is built, for the
        // full-screen theme to take effect.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.FullScreenDialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflate the layout for this fragment
        mainView = inflater.inflate(R.layout.fragment_profile_edit, container, false);

        Button saveButton = mainView.findViewById(R.id.save_button);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores the tap when the application-wide guard reports a click too soon after a
                // previous one, so a quick double tap cannot start two saves.
                if (ILTApplication.shouldPreventDoubleClick() == true) {
                    return;
                }

                savePressed();
            }
        });

        Button cancelButton = mainView.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ILTApplication.shouldPreventDoubleClick() == true) {
                    return;
                }

                dismiss();
            }
        });

        final EditText editText = mainView.findViewById(R.id.profileNameEditText);
        profileNameEditText = editText;
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // On the keyboard's Done action the field loses focus and the keyboard is hidden;
                // returning false leaves the editor's own handling of the action in place.
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    editText.clearFocus();
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                }
                return false;
            }
        });

        // Edit profile
        if (userProfile != null) {
            setTitleLabelTextResourceId(R.string.button_change_profile);
            profileNameEditText.setText(userProfile.name);

            // A stored image name is shown only if it parses to 1 through 10, matching the tags
            // wired up in connectProfileImageButtons. For example, "7" is kept, while "12" (out of
            // range) or "abc" (parsed as 0) fall back to "1".
            String imageName = userProfile.imageName;
            int imageNumber;
            try {
                imageNumber = Integer.parseInt(userProfile.imageName);
            } catch (NumberFormatException e) {
                imageNumber = 0;
            }
            if (imageNumber < 1 || imageNumber > 10) {
                // Fall back to the first image when the stored one is missing or out of range.
                imageName = "1";
            }

            Button button = (Button) mainView.findViewWithTag(imageName);
            if (button != null) {
                // Running the selection listener directly highlights the stored image and fills
                // selectedImageTag, so an unchanged edit still passes validate(). This works
                // before connectProfileImageButtons runs because the listener is a field
                // initialized when the fragment is constructed.
                profileButtonOnClickListener.onClick(button);
            }
        }

        connectProfileImageButtons();

        return mainView;
    }

    /**
     * Handles selection: all ten buttons are reset first and only the clicked one is lifted, made
     * opaque and enlarged, so at most one button looks selected at a time.
     */
    View.OnClickListener profileButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!(v instanceof Button)) {
                return;
            }

            scaleProfileImageButtonsToDefault();

            v.setElevation(10);
            v.setAlpha(1.0f);

            ILTAnimations.scaleToExtraLargeAnimateView(v);

            // The cast assumes the button's tag is a String, as with the "1" to "10" tags looked
            // up elsewhere in this class.
            selectedImageTag = (String) v.getTag();

            // Remove keyboard after selecting profile image.
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(profileNameEditText.getWindowToken(), 0);
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null) {
            Window window = getDialog().getWindow();
            // Stretches the dialog window to fill the screen; this runs in onStart because the
            // dialog window exists by then.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

            WindowManager.LayoutParams windowManagerLayoutParams = window.getAttributes();
            // Lightens the dim behind the dialog to 35 percent.
            windowManagerLayoutParams.dimAmount = 0.35f;
            window.setAttributes(windowManagerLayoutParams);
        }
    }

    /**
     * Does nothing before onCreateView has inflated the layout, or if the layout has no
     * titleLabel.
     */
    public void setTitleLabelTextResourceId(int resourceId) {
        if (mainView == null) {
            return;
        }

        TextView titleLabel = (TextView) mainView.findViewById(R.id.titleLabel);
        if (titleLabel == null) {
            return;
        }

        titleLabel.setText(resourceId);
    }

    private void connectProfileImageButtons() {
        // The loop range 1 to 10 must stay in step with the range check in onCreateView and with
        // the loop in scaleProfileImageButtonsToDefault.
        for (int i = 1; i <= 10; i++) {
            Button button = (Button) mainView.findViewWithTag(Integer.toString(i));
            if (button != null) {
                button.setOnClickListener(profileButtonOnClickListener);
            }
        }
    }

    private void scaleProfileImageButtonsToDefault() {
        for (int i = 1; i <= 10; i++) {
            Button button = (Button) mainView.findViewWithTag(Integer.toString(i));
            if (button != null) {
                // Each button shrinks back, drops its elevation and becomes partly transparent,
                // which makes the selected button stand out after the listener raises it again.
                ILTAnimations.scaleToDefaultAnimateView(button);

                button.setElevation(0);
                button.setAlpha(0.8f);
            }
        }
    }

    /**
     * Remembers the window whose touches were blocked, so it can be re-enabled after the fragment
     * has lost its activity.
     */
    private Window disabledWindow;

    // Once the dialog is closed, enabling uses the window that was last disabled.
    private void setUserInteractionEnabled(boolean enabled) {
        // While attached, the activity window is used; once detached, the window recorded by the
        // last disable call is used instead.
        Window window = (getActivity() != null) ? getActivity().getWindow() : disabledWindow;
        if (enabled == true) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            disabledWindow = null;
        } else {
            window.setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            disabledWindow = window;
        }
    }

    private boolean validate() {
        // The length counts every character, spaces included: "A" is rejected and "Al" passes. An
        // invalid form simply does nothing, with no message shown.
        if (profileNameEditText.getText().length() < 2) {
            // Profile name must be at least 2 characters long.
            return false;
        }

        if (selectedImageTag == null) {
            // Profile image must be selected.
            return false;
        }

        return true;
    }

    private void savePressed() {
        if (validate() == false) {
            return;
        }

        // Both checks come before any UI is blocked, so a rejected save only shows the message box
        // and leaves the screen usable.
        if (!hasInternetConnection() || !hasValidAccessToken()) {
            // If user hasn't connected to the internet yet or has an expired token.
            String title = getResources().getString(R.string.message_no_internet_connection);
            String message = getResources().getString(R.string.message_must_be_connected_to_the_internet_save_new_profile);
            presentMessageBox(title, message);
            return;
        }

        // Blocks touches on the activity window until an API callback re-enables them, so neither
        // button can be pressed while a request is running.
        setUserInteractionEnabled(false);

        if (userProfile != null) {
            // Keeps the submitted values in final locals, so the success callback writes exactly
            // what was sent, even if the field or the selection changes meanwhile.
            final String profileName = profileNameEditText.getText().toString();
            final String profileImage = selectedImageTag;
            ILTAPI.getInstance().updateProfileWithIdWithNameAndAvatar(ILTApplication.selectedSubscription, userProfile.profileId, profileName, profileImage, new ILTAPI.Callback() {
                @Override
                public void booleanValue(boolean success) {
                    // Touches are re-enabled first, so they come back whether the update succeeded
                    // or failed.
                    setUserInteractionEnabled(true);

                    if (!success) {
                        // A null context means the fragment has already been detached, and
                        // getResources would throw, so the error message is skipped.
                        if (getContext() == null) { return; } // closed while saving
                        String title = getResources().getString(R.string.message_error_occurred);
                        String message = getResources().getString(R.string.message_couldnt_edit_profile);
                        presentMessageBox(title, message);
                        return;
                    }

                    userProfile.name = profileName;
                    userProfile.imageName = profileImage;

                    if (callbackSet()) {
                        callback.savePressed(ProfileEditFragment.this);
                    }
                    dismiss();
                }
            });
        } else {

            // In create mode, touches stay blocked after a successful create until the profile
            // list has been fetched again.
            ILTAPI.getInstance().createProfileWithNameAndAvatar(ILTApplication.selectedSubscription, profileNameEditText.getText().toString(), selectedImageTag, new ILTAPI.Callback() {
                @Override
                public void booleanValue(boolean success) {
                    if (!success) {
                        setUserInteractionEnabled(true);

                        if (getContext() == null) { return; } // closed while saving
                        String title = getResources().getString(R.string.message_error_occurred);
                        String message = getResources().getString(R.string.message_couldnt_create_new_profile);
                        presentMessageBox(title, message);
                        return;
                    }

                    // The returned list is not read here; the fetch runs only before notifying the
                    // callback and dismissing.
                    ILTAPI.getInstance().getProfilesWithCallback(ILTApplication.selectedSubscription, new ILTAPI.Callback() {
                        @Override
                        public void listValue(List<?> list) {
                            setUserInteractionEnabled(true);

                            if (callbackSet()) {
                                callback.savePressed(ProfileEditFragment.this);
                            }
                            dismiss();
                        }
                    }, false);
                }
            });
        }

    }

    public boolean hasInternetConnection() {
        // Delegates to the ILTOpenId singleton, as hasValidAccessToken below does.
        return ILTOpenId.getInstance().hasInternetConnection();
    }

    public boolean hasValidAccessToken() {
        return ILTOpenId.getInstance().hasValidAccessToken();
    }

    private void presentMessageBox(final String title, final String message) {
        MessageBoxFragment messageBox = new MessageBoxFragment();
        messageBox.title = title;
        messageBox.message = message;
        // The message box is shown through a new fragment transaction and reuses this class's TAG
        // as its fragment tag.
        messageBox.show(getFragmentManager().beginTransaction(), TAG);
    }
}
