/*
 * Builds the full-screen menu dialog over the bookshelf and routes each menu tap to its action.
 * onCreateView inflates the layout into mainView and hides both submenus. It fills in the user
 * name and version label, then enables or dims buttons according to downloaded books, cached
 * content and guest status. It hides optional items based on the selected service's URLs and the
 * account type, and finally attaches one shared click listener. That listener dispatches on view
 * id: it toggles the profile and settings submenus, opens service URLs, starts other activities,
 * or shows confirmation dialogs before clearing data or deleting the profile. Apart from mainView,
 * all shared state is read from static fields and helpers on ILTApplication.
 */
package se.calbedex.polyglutt.ui.bookshelf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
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

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.Locale;

import se.calbedex.polyglutt.ILTApplication;
import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.models.BookCollection;
import se.calbedex.polyglutt.services.Epub3Cache;
import se.calbedex.polyglutt.services.Epub3DownloadManager;
import se.calbedex.polyglutt.services.ILTAPI;
import se.calbedex.polyglutt.services.ILTOpenId;
import se.calbedex.polyglutt.ui.shared.DialogBoxFragment;
import se.calbedex.polyglutt.ui.shared.MessageBoxFragment;
import se.calbedex.polyglutt.ui.splash.ProfileEditFragment;

public class MenuFragment extends DialogFragment {
    public static String TAG = "MenuFragment";

    /**
     * Root of the inflated layout, assigned in onCreateView; every helper finds its child views
     * through it, so none of them may run before onCreateView.
     */
    private View mainView;
    private Callback callback;

    public static class Callback {
        public void okPressed(MenuFragment dialog) { }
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
        // Set in onCreate, before the dialog is built, so the dialog takes FullScreenDialogStyle;
        // onStart then stretches its window.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.FullScreenDialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the DialogFragment attaches the returned view itself.
        mainView = inflater.inflate(R.layout.fragment_menu, container, false);
        ConstraintLayout scalableMenuFrame = (ConstraintLayout)mainView.findViewById(R.id.scalableMenuFrame);

        // Both submenus start hidden; the profile and settings buttons each reveal one submenu and
        // hide the other.
        hideProfileSubMenu();
        hideSettingsSubMenu();
        setUserName();
        setVersionNumber();
        // The delete-downloads button is only usable when the download manager reports downloaded
        // content, and the clear-cache button only when the cache has content.
        if (Epub3DownloadManager.getInstance(getActivity()).hasDownloadedContent()) {
            enableDeleteDownloadedBooksButton();
        }
        else {
            disableDeleteDownloadedBooksButton();
        }
        if (Epub3Cache.getInstance(getActivity()).hasCachedContent()) {
            enableClearCacheButton();
        }
        else {
            disableClearCacheButton();
        }
        // Guest accounts get the change-profile, delete-profile and manage-shelves buttons dimmed
        // and disabled.
        if (ILTApplication.accountIsGuestAccount()) {
            disableChangeProfileButton();
            disableDeleteProfileButton();
            disableManageShelvesButton();
        }
        else {
            enableChangeProfileButton();
            enableDeleteProfileButton();
            enableManageShelvesButton();
        }

        // Each setup call may set its menu item GONE; the manage-users setup also pushes the
        // settings submenu 50dp down when its item stays.
        setupManageUsersButton();
        setupReadingCompetitionButton();
        setupFeedbackButton();
        setupGuidebookButton();

        // Runs after every visibility and enabled state is settled, because collecting touchables
        // depends on both.
        connectButtonsToListener();

        return mainView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog() is null when the fragment is not shown as a dialog; the window changes apply
        // only when one exists.
        if (getDialog() != null) {
            Window w = getDialog().getWindow();
            // Done in onStart because the dialog window exists by then; MATCH_PARENT in both
            // dimensions fills the screen.
            w.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                     WindowManager.LayoutParams.MATCH_PARENT);

            WindowManager.LayoutParams windowParams = w.getAttributes();
            windowParams.dimAmount = 0;             // Dim level. 0.0 - no dim, 1.0 - completely opaque
            w.setAttributes(windowParams);
        }
    }

    /**
     * One listener serves every button in the menu and both submenus, choosing the action by
     * comparing the view id.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            // A rapid second tap, as judged by ILTApplication, is ignored so one tap can't start
            // two dialogs or activities.
            if(ILTApplication.shouldPreventDoubleClick()) {
                return;
            }
            // Starts empty so that with no selected service the length checks below skip launching
            // anything; the manage-users, competition and feedback branches all rely on this.
            String url = "";
            int viewId = view.getId();
            if (viewId == R.id.cancel_area_button) {
                dismiss();
            }
            else if (viewId == R.id.profile_button) {
                showProfileSubMenu();
                hideSettingsSubMenu();
            }
            else if (viewId == R.id.manage_users_button) {
                if (ILTApplication.selectedService != null) {
                    url = ILTApplication.selectedService.manageUsersUrl;
                }
                if (url.length() > 0) {
                    // ACTION_VIEW with the parsed URL hands the link to whichever app handles it;
                    // the menu stays open underneath.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                }
            }
            else if (viewId == R.id.manage_shelf_button) {
                manageShelvesButtonPressed();
            }
            else if (viewId == R.id.setting_button) {
                // Repositioned before showing so the submenu's bottom edge stays inside the
                // scalable frame.
                adjustSettingsSubMenuPosition();
                showSettingsSubMenu();
                hideProfileSubMenu();
            }
            else if (viewId == R.id.show_downloaded_button) {
                showDownloadedBooksPressed();
            }
            else if (viewId == R.id.reading_competition_button) {
                if (ILTApplication.selectedService != null) {
                    url = ILTApplication.selectedService.competitionUrl;
                }
                if (url.length() > 0) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                }
            }
            else if (viewId == R.id.guidebook_button) {
                // Of the web-page launches, only the guidebook also dismisses the menu; FAQ and
                // About leave it open.
                ILTApplication.startAppGuidelinesInWebViewFragment(getActivity());
                dismiss();
            }
            else if (viewId == R.id.faq_button) {
                ILTApplication.startAppHelpInWebViewActivity(getActivity());
            }
            else if (viewId == R.id.about_button) {
                ILTApplication.startAboutAppInWebViewActivity(getActivity());
            }
            else if (viewId == R.id.feedback_button) {
                if (ILTApplication.selectedService != null) {
                    url = ILTApplication.selectedService.feedbackUrl;
                }
                if (url.length() > 0) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                }
            }
            else if (viewId == R.id.manage_shelves_button) {
                // The manage_shelf_button and manage_shelves_button ids both route to the same
                // handler.
                manageShelvesButtonPressed();
            }
            else if (viewId == R.id.switch_profile_button) {
                // The stored profile is cleared before the profile select activity starts, so that
                // activity starts with no stored profile.
                ILTApplication.clearStoredSelectedUserProfile(getActivity());
                ILTApplication.startProfileSelectActivity(getActivity());
            }
            else if (viewId == R.id.change_profile_name_button) {
                editProfilePressed();
            }
            else if (viewId == R.id.delete_profile_button) {
                deleteProfilePressed();
            }
            else if (viewId == R.id.logout_user_button) {
                logoutButtonPressed();
            }
            else if (viewId == R.id.select_languages_button) {
                ILTApplication.startLocaleSelectActivity(getActivity(), true);
            }
            else if (viewId == R.id.clear_cache_button) {
                // The cache is cleared only after the user confirms; the button is then disabled
                // since nothing is left to clear.
                presentDialogBox(getString(R.string.message_clear_cache_title),
                        getString(R.string.message_confirm_clear_cache), new DialogBoxFragment.Callback(){
                            @Override
                            public void okPressed(DialogBoxFragment dialog) {
                                Epub3Cache.getInstance(getActivity()).clearEpubCache();
                                disableClearCacheButton();
                            }
                        });
            }
            else if (viewId == R.id.delete_downloaded_books_button) {
                presentDialogBox(getString(R.string.message_remove_downloaded_books_title),
                        getString(R.string.message_confirm_remove_downloaded_books), new DialogBoxFragment.Callback(){
                            @Override
                            public void okPressed(DialogBoxFragment dialog) {
                                Epub3DownloadManager.getInstance(getActivity()).clearBookEpubs();
                                disableDeleteDownloadedBooksButton();
                                // The host is asked to refresh its download icons, passing null
                                // rather than a single book uid because every download was
                                // removed.
                                updateDownloadIconStatusForItemsWithBookUid(null);
                            }
                        });
            }
            else {
                // A touchable whose id matches no branch above is only logged.
                debug_log("onClick:unhandled button "+Integer.toString(view.getId()));
            }
        }
    };

    /**
     * Logging out is allowed offline too, but only after the user accepts a warning that logging
     * in again needs a connection.
     */
    private void logoutButtonPressed() {
        boolean isConnected = hasInternetConnection();
        if (isConnected) {
            ILTApplication.logoutToSplashScreenActivity(getActivity());
        }
        else {
            presentDialogBox(
                    getString(R.string.button_log_out_user),
                    getString(R.string.message_must_be_connected_to_the_internet_to_login_again),
                    new DialogBoxFragment.Callback() {
                        @Override
                        public void okPressed(DialogBoxFragment dialog) {
                            ILTApplication.logoutToSplashScreenActivity(getActivity());
                        }
                    });
        }
    }

    private void manageShelvesButtonPressed() {
        ManageShelfFragment manageShelfDialog = new ManageShelfFragment();
        // The shelf manager receives the currently selected profile; this menu is dismissed and
        // the shelf dialog shown in its place.
        manageShelfDialog.userProfile = ILTApplication.selectedUserProfile;
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        dismiss();
        manageShelfDialog.show(fragmentTransaction, ManageShelfFragment.TAG);
    }

    /**
     * Editing needs both a connection and a valid access token; if either is missing, only an
     * information box is shown.
     */
    private void editProfilePressed() {
        boolean isConnected = hasInternetConnection();
        boolean hasAccessToken = hasValidAccessToken();
        if (!isConnected || !hasAccessToken) {
            String dialogTitle = getActivity().getResources().getString(R.string.message_no_internet_connection);
            String dialogMessage = getActivity().getResources().getString(R.string.message_must_be_connected_to_the_internet_edit_profiles);
            presentMessageBox(dialogTitle, dialogMessage);
            return;
        }
        ProfileEditFragment profileEditFragment = new ProfileEditFragment();
        profileEditFragment.userProfile = ILTApplication.selectedUserProfile;
        // On save, the edited profile is pushed to the host only when it is a BookShelfActivity;
        // other hosts get no update.
        profileEditFragment.setCallback(new ProfileEditFragment.Callback() {
            public void savePressed(ProfileEditFragment dialog) {
                FragmentActivity activity = getActivity();
                if (activity instanceof BookShelfActivity) {
                    BookShelfActivity bookShelfActivity = (BookShelfActivity)activity;
                    bookShelfActivity.setUserProfile(dialog.userProfile);
                }
            }
        });
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        profileEditFragment.show(fragmentTransaction, ProfileEditFragment.TAG);
    }

    private void deleteProfilePressed() {
        boolean isConnected = hasInternetConnection();
        boolean hasAccessToken = hasValidAccessToken();
        // Same connection and token requirement as editing; deletion never reaches the server
        // without both.
        if (!isConnected || !hasAccessToken) {
            String dialogTitle = getActivity().getResources().getString(R.string.message_no_internet_connection);
            String dialogMessage = getActivity().getResources().getString(R.string.message_must_be_connected_to_the_internet_remove_profiles);
            presentMessageBox(dialogTitle, dialogMessage);
            return;
        }
        String dialogTitle = getActivity().getResources().getString(R.string.message_remove_profile_title);
        String dialogMessage = getActivity().getResources().getString(R.string.message_confirm_remove_profile);

        DialogBoxFragment dialogBoxFragment = new DialogBoxFragment();
        dialogBoxFragment.title = dialogTitle;
        dialogBoxFragment.message = dialogMessage;
        dialogBoxFragment.setCallback(new DialogBoxFragment.Callback() {
            public void okPressed(DialogBoxFragment dialog) {
                // The profile id is read when OK is pressed, not when the confirmation was built.
                int profileId = ILTApplication.selectedUserProfile.profileId;
                ILTAPI.getInstance().deleteProfileWithId(profileId, new ILTAPI.Callback(){
                    public void booleanValue(boolean result) {
                        if (getContext() == null) {
                            // just dismissed before call was finished.
                            return;
                        }
                        // On failure the stored profile selection is left as is and only an error
                        // box is shown.
                        if (!result) {
                            String dialogTitle = getActivity().getResources().getString(R.string.message_error_occurred);
                            String dialogMessage = getActivity().getResources().getString(R.string.message_couldnt_remove_profile);
                            presentMessageBox(dialogTitle, dialogMessage);
                            return;
                        }
                        // we have removed the selected profile, so we need to remove it from storage
                        // so app can start over at profile select activity / fragment.
                        ILTApplication.clearStoredSelectedUserProfile(getActivity());
                        ILTApplication.startProfileSelectActivity(getActivity());
                    }
                });
            }
        });
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        dialogBoxFragment.show(fragmentTransaction, ProfileEditFragment.TAG);
    }

    private BookCollection getDownloadedBookShelf() {
        // Builds an in-memory collection describing the downloaded books so the shelf screen can
        // display them like any other shelf.
        BookCollection bookCollection = new BookCollection();
        // Fixed id, identical on every call, used for this generated collection.
        final int DOWNLOADED_COLLECTION_ITEM_ID = 1000001;
        bookCollection.collectionId = DOWNLOADED_COLLECTION_ITEM_ID;
        bookCollection.setBooks(Epub3DownloadManager.getInstance(getActivity()).getDownloadedBooks());
        bookCollection.setBookCollectionName(getString(R.string.label_downloaded_books));
        bookCollection.image = "downloaded";
        bookCollection.type = "predefined";
        return bookCollection;
    }

    private void openDownloadedShelf() {
        FragmentActivity fragmentActivity = getActivity();
        // The shelf can only be shown by a BookShelfActivity host; when detached or hosted
        // elsewhere nothing opens, though the caller still dismisses the menu.
        if (fragmentActivity == null) {
            return;
        }
        if (!(fragmentActivity instanceof BookShelfActivity)) {
            return;
        }
        BookCollection bookCollection = getDownloadedBookShelf();
        BookShelfActivity bookShelfActivity = (BookShelfActivity)fragmentActivity;
        bookShelfActivity.showAllBooksInShelf(bookCollection);
    }

    private void showDownloadedBooksPressed() {
        openDownloadedShelf();
        this.dismiss();
    }

    /**
     * getTouchables collects enabled, clickable views and descends only into VISIBLE children, so
     * buttons inside the still-INVISIBLE submenus are not found from mainView, and disabled
     * buttons are not collected.
     */
    private void connectButtonsToListenerForView(View view) {
        if (view == null) {
            return;
        }
        ArrayList<View> touchables = view.getTouchables();
        for (View aView : touchables) {
            if (aView instanceof Button) {
                Button button = (Button)aView;
                // Buttons that already have a listener keep it, so a button reached through more
                // than one root is set only once.
                if (!button.hasOnClickListeners()) {
                    button.setOnClickListener(onClickListener);
                }
            }
            else
            if (aView instanceof ImageButton) {
                ImageButton button = (ImageButton)aView;
                if (!button.hasOnClickListeners()) {
                    button.setOnClickListener(onClickListener);
                }
            }
        }
    }

    private void connectButtonsToListener() {
        connectButtonsToListenerForView(mainView);
        // The frames are passed directly because their children are reached this way even while
        // the frames themselves are INVISIBLE.
        connectButtonsToListenerForView(mainView.findViewById(R.id.scalableMenuFrame));
        connectButtonsToListenerForView(mainView.findViewById(R.id.submenu1Frame));
        connectButtonsToListenerForView(mainView.findViewById(R.id.submenu2Frame));
    }

    private String getLoggedInUserName() {
        // Taken from the OpenID singleton's ID-token field; a null value shows as empty text in
        // the TextView.
        String userName = ILTOpenId.getInstance().idToken_preferred_username;
        return userName;
    }

    private void setUserName() {
        TextView textView = ((TextView)mainView.findViewById(R.id.menu_settings_username_field));
        textView.setText(getLoggedInUserName());
    }

    public String getVersionNumber() {
        String versionName = "";
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            // For example, versionName "2.3" with versionCode 45 gives "2.3 (45)"; if the package
            // lookup fails the result stays "".
            versionName = pInfo.versionName + " (" + Integer.toString(pInfo.versionCode) + ")";
        }
        catch (PackageManager.NameNotFoundException ex) {
            debug_log("getVersionNumber:"+ex.getMessage());
        }
        return versionName;
    }

    private void setVersionNumber() {
        TextView textView = ((TextView) mainView.findViewById(R.id.menu_settings_version_number_field));
        String localizedVersionLabel = getString(R.string.label_version_number);
        // Locale.US fixes the format pattern's locale; with the example above the field reads
        // "<label>: 2.3 (45)".
        textView.setText(String.format(Locale.US, "%s: %s", localizedVersionLabel, getVersionNumber()));
    }

    private void setViewVisible(int viewId, boolean visible) {
        // The view is cast to ConstraintLayout, so the id must name one.
        ConstraintLayout constraintLayout = mainView.findViewById(viewId);
        if (visible) {
            constraintLayout.setVisibility(View.VISIBLE);
        }
        else {
            // INVISIBLE keeps the frame's space in the layout, unlike GONE, and keeps its children
            // out of touchable collection from mainView.
            constraintLayout.setVisibility(View.INVISIBLE);
        }
    }

    private void showProfileSubMenu() {
        setViewVisible(R.id.submenu1Frame, true);
    }

    private void hideProfileSubMenu() {
        setViewVisible(R.id.submenu1Frame, false);
    }

    private void adjustSettingsSubMenuPosition() {
        ConstraintLayout settingsSubMenu = mainView.findViewById(R.id.submenu2Frame);
        ConstraintLayout scalableMenu = mainView.findViewById(R.id.scalableMenuFrame);
        // Bottom edge in the parent's coordinates; getY includes any translation, and the values
        // are zero before the first layout pass.
        float subMenuY2 = settingsSubMenu.getY() + settingsSubMenu.getHeight();
        if (subMenuY2 > scalableMenu.getHeight()) {
            // we need to move it up (fit on screen)
            int newTopMargin = scalableMenu.getHeight() - settingsSubMenu.getHeight();
            if (newTopMargin < 0) {
                newTopMargin = 0;
            }
            ConstraintLayout.LayoutParams layout = (ConstraintLayout.LayoutParams)settingsSubMenu.getLayoutParams();
            // Replaces the whole top margin, including any 50dp added by setupManageUsersButton.
            layout.topMargin = newTopMargin;
            settingsSubMenu.requestLayout();
        }
    }

    private void showSettingsSubMenu() {
        setViewVisible(R.id.submenu2Frame, true);
    }

    private void hideSettingsSubMenu() {
        setViewVisible(R.id.submenu2Frame, false);
    }

    /**
     * Enabled buttons get the white background at full opacity; disabled ones get the green
     * background at 70% opacity; missing ids and non-Button views are ignored.
     */
    private void setButtonEnabled(int buttonViewId, boolean enable) {
        View aView = mainView.findViewById(buttonViewId);
        if (aView == null) {
            return;
        }
        if (!(aView instanceof Button)) {
            return;
        }
        Button button = (Button)aView;
        button.setEnabled(enable);
        if (enable) {
            button.setBackgroundResource(R.drawable.white_rectangle_rounded);
            button.setAlpha(1.0f);
        }
        else {
            button.setBackgroundResource(R.drawable.green1_rectangle_rounded);
            button.setAlpha(0.7f);
        }
    }

    // same as setButtonEnabled but no background change.
    private void setMenuButtonEnabled(int buttonViewId, boolean enable) {
        View aView = mainView.findViewById(buttonViewId);
        if (aView == null) {
            return;
        }
        if (!(aView instanceof Button)) {
            return;
        }
        Button button = (Button)aView;
        // Only the enabled flag and alpha change; the layout's background stays.
        button.setEnabled(enable);
        if (enable) {
            button.setAlpha(1.0f);
        }
        else {
            button.setAlpha(0.7f);
        }
    }

    private void enableManageShelvesButton() {
        setMenuButtonEnabled(R.id.manage_shelves_button, true);
    }

    private void disableManageShelvesButton() {
        setMenuButtonEnabled(R.id.manage_shelves_button, false);
    }

    private void enableClearCacheButton() {
        setButtonEnabled(R.id.clear_cache_button, true);
    }

    private void disableClearCacheButton() {
        setButtonEnabled(R.id.clear_cache_button, false);
    }

    private void enableChangeProfileButton() {
        setButtonEnabled(R.id.change_profile_name_button, true);
    }

    private void disableChangeProfileButton() {
        setButtonEnabled(R.id.change_profile_name_button, false);
    }

    private void enableDeleteProfileButton() {
        setButtonEnabled(R.id.delete_profile_button, true);
    }

    private void disableDeleteProfileButton() {
        setButtonEnabled(R.id.delete_profile_button, false);
    }

    private void enableDeleteDownloadedBooksButton() {
        setButtonEnabled(R.id.delete_downloaded_books_button, true);
    }

    private void disableDeleteDownloadedBooksButton() {
        setButtonEnabled(R.id.delete_downloaded_books_button, false);
    }

    private void adjustScalableMenuHeight() {
        final int REF_MARGIN_DP = 68;
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        int pixelDeviceHeight = displayMetrics.heightPixels;
        int refMarginPixels = (int)(REF_MARGIN_DP*displayMetrics.density);
        ConstraintLayout scalableMenuFrame = (ConstraintLayout)mainView.findViewById(R.id.scalableMenuFrame);
        ConstraintLayout.LayoutParams constraintParams = (ConstraintLayout.LayoutParams) scalableMenuFrame.getLayoutParams();
        constraintParams.height = pixelDeviceHeight - refMarginPixels;
        scalableMenuFrame.requestLayout();
    }

    private void setupManageUsersButton() {
        ConstraintLayout constraintLayout = (ConstraintLayout)mainView.findViewById(R.id.menu_item_manage_users);
        if (constraintLayout == null) {
            return;
        }
        String url = "";
        if (ILTApplication.selectedService != null) {
            url = ILTApplication.selectedService.manageUsersUrl;
        }
        // The item shows only for employee accounts with a non-empty manage-users URL, and never
        // for guests.
        boolean shouldBeVisible = (ILTApplication.accountIsEmployeeAccount() && url.length()>0);
        if (ILTApplication.accountIsGuestAccount()) {
            shouldBeVisible = false;
        }
        if (shouldBeVisible) {
            // increase top margin of the settings sub menu
            ConstraintLayout settingsSubMenu = mainView.findViewById(R.id.submenu2Frame);
            ConstraintLayout.LayoutParams layout = (ConstraintLayout.LayoutParams)settingsSubMenu.getLayoutParams();
            // Converts 50dp to pixels for the current density, e.g. 150px at density 3, and adds
            // it to the margin from the layout.
            int minimum_top_margin_pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
            layout.topMargin += minimum_top_margin_pixels;
            settingsSubMenu.requestLayout();
        }
        else {
            // GONE removes the item's space so the items below move up.
            constraintLayout.setVisibility(View.GONE);
        }
    }

    private void setupReadingCompetitionButton() {
        ConstraintLayout constraintLayout = (ConstraintLayout)mainView.findViewById(R.id.menu_item_reading_competition);
        if (constraintLayout == null) {
            return;
        }
        String url = "";
        if (ILTApplication.selectedService != null) {
            url = ILTApplication.selectedService.competitionUrl;
        }
        // The item needs a selected school-variant subscription and a non-empty competition URL;
        // guests never see it.
        boolean shouldBeVisible = (ILTApplication.selectedSubscription != null && ILTApplication.selectedSubscription.isSchoolVariantSubscription() && url.length()>0);
        if (ILTApplication.accountIsGuestAccount()) {
            shouldBeVisible = false;
        }
        if (!shouldBeVisible) {
            constraintLayout.setVisibility(View.GONE);
        }
    }

    private void setupFeedbackButton() {
        ConstraintLayout constraintLayout = (ConstraintLayout)mainView.findViewById(R.id.menu_item_feedback);
        if (constraintLayout == null) {
            return;
        }
        String url = "";
        if (ILTApplication.selectedService != null) {
            url = ILTApplication.selectedService.feedbackUrl;
        }
        // The feedback item depends only on a non-empty feedback URL, so it can show for any
        // account type, guests included.
        boolean shouldBeVisible = (url.length()>0);
        if (!shouldBeVisible) {
            constraintLayout.setVisibility(View.GONE);
        }
    }

    private void setupGuidebookButton() {
        ConstraintLayout constraintLayout = (ConstraintLayout)mainView.findViewById(R.id.menu_item_guidebook);
        if (constraintLayout == null) {
            return;
        }
        // Shown by default; hidden if the selected service turns off the teachers' guide link, or
        // if the account is a student or guardian account. With no selected service, only the
        // account type decides.
        boolean showGuidebookMenuItem = true;
        if (ILTApplication.selectedService != null && !ILTApplication.selectedService.showTeachersGuideLinkInMenu) {
            showGuidebookMenuItem = false;
        }
        if (ILTApplication.accountIsStudentAccount()) {
            showGuidebookMenuItem = false;
        }
        if (ILTApplication.accountIsGuardianAccount()) {
            showGuidebookMenuItem = false;
        }
        if (!showGuidebookMenuItem) {
            constraintLayout.setVisibility(View.GONE);
        }
    }

    public boolean hasInternetConnection() {
        // Both checks delegate to the ILTOpenId singleton; the edit and delete flows require both
        // to be true.
        return ILTOpenId.getInstance().hasInternetConnection();
    }

    public boolean hasValidAccessToken() {
        return ILTOpenId.getInstance().hasValidAccessToken();
    }

    /**
     * An information-only box with no callback, used for connection and error messages.
     */
    private void presentMessageBox(String title, String message) {
        MessageBoxFragment dialog = new MessageBoxFragment();
        dialog.title = title;
        dialog.message = message;

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        dialog.show(fragmentTransaction, MessageBoxFragment.TAG);
    }

    private void presentDialogBox(String title, String message, DialogBoxFragment.Callback callback) {
        DialogBoxFragment dialog = new DialogBoxFragment();
        dialog.title = title;
        dialog.message = message;
        // A null callback is not passed on, leaving the dialog with whatever callback it has by
        // default.
        if (callback != null) {
            dialog.setCallback(callback);
        }
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        dialog.show(fragmentTransaction, DialogBoxFragment.TAG);
    }

    private void updateDownloadIconStatusForItemsWithBookUid(String bookUid) {
        // The refresh is delegated to the host; it does nothing when the fragment is detached or
        // the host is not a BookShelfActivity.
        FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity == null) {
            return;
        }
        if (!(fragmentActivity instanceof BookShelfActivity)) {
            return;
        }
        BookShelfActivity bookShelfActivity = (BookShelfActivity)fragmentActivity;
        bookShelfActivity.updateDownloadIconStatusForItemsWithBookUid(bookUid);
    }

    private void debug_log(String message) {
        // The log tag is the runtime class's simple name, so a subclass logs under its own name.
        Log.d(this.getClass().getSimpleName(), message);
    }
}
