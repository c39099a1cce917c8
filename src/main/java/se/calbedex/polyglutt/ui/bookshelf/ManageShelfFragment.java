/*
 * Shows a full-screen dialog that lists the user-defined bookshelves of one profile, where the
 * user picks one to show, share, edit or remove. The caller sets userProfile, and optionally
 * preselectedBookShelf and a Callback, before the view is created. onCreateView connects the
 * buttons to one click listener, greys the action buttons and requests the profile's shelves; the
 * callback then builds a ShelfSelectorAdapter over them. The selection lives in selectedShelfId,
 * which the fragment shares with the adapter: a row click writes it and every bind reads it to
 * highlight the matching row. A value of 0 means nothing is selected and keeps the action buttons
 * disabled.
 */
package se.calbedex.polyglutt.ui.bookshelf;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.calbedex.polyglutt.ILTApplication;
import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.models.Book;
import se.calbedex.polyglutt.models.BookCollection;
import se.calbedex.polyglutt.models.UserProfile;
import se.calbedex.polyglutt.services.ILTAPI;
import se.calbedex.polyglutt.services.ILTOpenId;
import se.calbedex.polyglutt.ui.shared.DialogBoxFragment;
import se.calbedex.polyglutt.ui.shared.MessageBoxFragment;
import se.calbedex.polyglutt.utils.Theme;

public class ManageShelfFragment extends DialogFragment {
    public static String TAG = "ManageShelfFragment";

    /**
     * Must be set before onCreateView runs. Without it the shelf request is skipped and the list
     * stays empty.
     */
    public UserProfile userProfile;
    /**
     * Matched by collectionId against the filtered list, so a shelf that is not user-defined or is
     * absent from the list is ignored.
     */
    public BookCollection preselectedBookShelf;

    protected ShelfSelectorAdapter shelfSelectorAdapter;
    protected List<BookCollection> bookShelfList;
    protected RecyclerView shelfSelectorRecyclerView;

    private View mainView;

    private Button showShelfButton;
    private Button shareShelfButton;
    private Button removeButton;
    private Button editButton;

    private Callback callback;

    /**
     * Collection id of the chosen shelf, or 0 when none is chosen. The adapter's row listener and
     * checkForPreselectedBookShelf write it; the action buttons and every row bind read it.
     */
    private int selectedShelfId;

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    protected boolean callbackSet() {
        return callback != null;
    }

    /**
     * Both methods are empty defaults, so a caller overrides only what it needs. savePressed is
     * called from the delayed exit runnable.
     */
    public static class Callback {
        public void savePressed(ManageShelfFragment manageShelfFragment) {}

        public void cancelPressed(ManageShelfFragment manageShelfFragment) {}
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This style, together with the MATCH_PARENT window layout set in onStart, makes the
        // dialog cover the whole window.
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle);

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mainView = inflater.inflate(R.layout.fragment_manage_shelf, container, false);

        ConstraintLayout viewFrame = mainView.findViewById(R.id.view_frame);
        ILTApplication.scaleViewToFitScreen(viewFrame, 336, 540);

        shelfSelectorRecyclerView = mainView.findViewById(R.id.shelves_recyclerview);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        shelfSelectorRecyclerView.setLayoutManager(mLayoutManager);

        showShelfButton = mainView.findViewById(R.id.show_bookshelf_button);
        shareShelfButton = mainView.findViewById(R.id.share_bookshelf_button);
        removeButton = mainView.findViewById(R.id.remove_button);
        editButton = mainView.findViewById(R.id.edit_button);

        // Listeners must be attached before updateButtons disables the action buttons, because
        // getTouchables only collects enabled, visible clickable views and would skip them
        // afterwards. The list itself is filled later, in the shelves callback.
        connectButtonsToListener();
        updateButtons();
        updateShelfSelectorAdapter();
        setupShareShelfButton();

        return mainView;
    }

    private void connectButtonsToListenerForView(View parentView) {
        if (parentView == null) return;

        // Collects touchable descendants at any depth, so buttons nested in sub-layouts also get
        // the shared listener. Rows the RecyclerView adds later are not included; they use the
        // adapter's own listener.
        ArrayList<View> touchablesArrayList = parentView.getTouchables();
        for (View v : touchablesArrayList) {

            if (v instanceof Button) {
                Button b = (Button) v;
                b.setOnClickListener(onClickListener);

            } else if (v instanceof ImageButton) {
                ImageButton b = (ImageButton) v;
                b.setOnClickListener(onClickListener);

            }
        }
    }

    private void connectButtonsToListener() {
        if (mainView == null) return;

        connectButtonsToListenerForView(mainView);
    }

    public void updateShelfSelectorAdapter() {
        if (userProfile == null) return;

        int profileId = userProfile.profileId;

        ILTAPI.getInstance().getBookshelvesForProfileWithCallback(profileId, new ILTAPI.Callback() {
            @Override
            public void listBookCollectionValue(List<BookCollection> list) {
                // Keeps only collections whose type is "userdefined", compared without regard to
                // case; no other type reaches the adapter.
                List<BookCollection> userBookCollectionList = new ArrayList<>();

                for (BookCollection c : list) {
                    if (c.type.equalsIgnoreCase("userdefined")) {
                        userBookCollectionList.add(c);
                    }
                }

                // Each fetch replaces the adapter. The back-reference lets row clicks write
                // selectedShelfId on this fragment and lets binds read it.
                shelfSelectorAdapter = new ShelfSelectorAdapter(getActivity(),shelfSelectorRecyclerView, userBookCollectionList);
                shelfSelectorAdapter.manageShelfFragment = ManageShelfFragment.this;
                shelfSelectorRecyclerView.setAdapter(shelfSelectorAdapter);

                // Runs after the adapter is attached, so the preselected shelf is matched against
                // the filtered list.
                checkForPreselectedBookShelf();
            }

        });
    }

    private void checkForPreselectedBookShelf() {
        if (preselectedBookShelf == null) return;

        if (shelfSelectorAdapter == null) return;

        if (shelfSelectorAdapter.shelfList == null) return;

        // index counts rows of the filtered list, so it is the adapter position to scroll to: a
        // match at the third shelf scrolls to position 2. The selection is set in the same
        // callback that attached the adapter, so the rows bound afterwards already show the
        // highlight.
        int index = 0;
        for (BookCollection c : shelfSelectorAdapter.shelfList) {
            if (c.collectionId == preselectedBookShelf.collectionId) {
                selectedShelfId = preselectedBookShelf.collectionId;
                shelfSelectorRecyclerView.scrollToPosition(index);
                updateButtons();
                break;
            }

            index++;
        }
    }

    private void showShareShelfButton() {
        if (shareShelfButton == null) return;

        shareShelfButton.setVisibility(View.VISIBLE);
    }

    private void hideShareShelfButton() {
        if (shareShelfButton == null) return;

        shareShelfButton.setVisibility(View.GONE);
    }

    private void setupShareShelfButton() {
        // The share button is shown only when the selected service has a non-empty share URL and
        // the account is an employee account that is not a guest. Each failed check hides it and
        // stops.
        String shareViewUrl = ILTApplication.selectedService != null ? ILTApplication.selectedService.shareViewUrl : "";

        if (shareViewUrl.length() == 0) {
            hideShareShelfButton();
            return;
        }

        if (ILTApplication.accountIsGuestAccount()) {
            hideShareShelfButton();
            return;
        }

        if (!ILTApplication.accountIsEmployeeAccount()) {
            hideShareShelfButton();
            return;
        }

        showShareShelfButton();
    }

    private void updateButtons() {
        // Any non-zero id enables all four action buttons at once. This only changes the share
        // button's enabled state, never its visibility, so a button hidden by
        // setupShareShelfButton stays hidden.
        boolean selected = selectedShelfId != 0;

        if (selected) {
            enableButtons();
        } else {
            disableButtons();
        }
    }

    private void enableButtons() {
        if (showShelfButton != null) {
            showShelfButton.setEnabled(true);
            showShelfButton.setTextColor(Color.WHITE);
        }

        if (shareShelfButton != null) {
            shareShelfButton.setEnabled(true);
            shareShelfButton.setTextColor(Color.WHITE);
        }

        if (removeButton != null) {
            removeButton.setEnabled(true);
            removeButton.setTextColor(Color.WHITE);
        }

        if (editButton != null) {
            editButton.setEnabled(true);
            editButton.setTextColor(Color.WHITE);
        }
    }

    private void disableButtons() {
        if (showShelfButton != null) {
            showShelfButton.setEnabled(false);
            showShelfButton.setTextColor(Color.GRAY);
        }

        if (shareShelfButton != null) {
            shareShelfButton.setEnabled(false);
            shareShelfButton.setTextColor(Color.GRAY);
        }

        if (removeButton != null) {
            removeButton.setEnabled(false);
            removeButton.setTextColor(Color.GRAY);
        }

        if (editButton != null) {
            editButton.setEnabled(false);
            editButton.setTextColor(Color.GRAY);
        }
    }



    /**
     * One listener dispatches every button by view id. It returns first when
     * ILTApplication.shouldPreventDoubleClick() is true, so a tap that call rejects runs no
     * action.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (ILTApplication.shouldPreventDoubleClick()) return;

            if (view.getId() == R.id.show_bookshelf_button) ManageShelfFragment.this.showShelfButtonPressed();
            else if (view.getId() == R.id.share_bookshelf_button) ManageShelfFragment.this.shareShelfButtonPressed();
            else if (view.getId() == R.id.remove_button) ManageShelfFragment.this.removeButtonPressed();
            else if (view.getId() == R.id.edit_button) ManageShelfFragment.this.editButtonPressed();
            else if (view.getId() == R.id.close_button) ManageShelfFragment.this.dismiss();
            else debug_log("onClick:unhandled button " + Integer.toString(view.getId()));
        }
    };

    /**
     * The flag is set on the hosting activity's window, not on the dialog's, and getActivity()
     * must be non-null when this is called.
     */
    private void setUserInteractionEnabled(boolean enabled) {
        if (enabled) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        } else {
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    /**
     * Posted on mainView with a delay. It re-enables touches and notifies the callback. Only when
     * the host is a BookShelfActivity does it also refresh the shelves, scroll to selectedShelfId
     * and dismiss; under any other activity the dialog stays open.
     */
    private Runnable exitAndUpdateBookShelfAndScrollToShelfRunnable = new Runnable() {
        @Override
        public void run() {
            setUserInteractionEnabled(true);

            if (callbackSet()) callback.savePressed(ManageShelfFragment.this);

            FragmentActivity activity = getActivity();
            if (!(activity instanceof BookShelfActivity)) return;

            BookShelfActivity bookShelfActivity = (BookShelfActivity) activity;
            bookShelfActivity.updateBookShelfAndScrollToShelfWithId(selectedShelfId);

            dismiss();
        }
    };

    private void delayedExitAndUpdateBookShelfAndScrollToShelfWithId() {
        if (mainView == null) return;

        // Removing any pending copy first makes repeated calls restart the one-second wait instead
        // of queuing several exits.
        mainView.removeCallbacks(exitAndUpdateBookShelfAndScrollToShelfRunnable);
        mainView.postDelayed(exitAndUpdateBookShelfAndScrollToShelfRunnable, 1000);
    }

    /**
     * Rebinds every row, so both the previously and the newly selected rows repaint after
     * selectedShelfId changes.
     */
    public void notifyDataSetChanged() {
        if (shelfSelectorAdapter == null) return;

        shelfSelectorAdapter.notifyDataSetChanged();
    }

    /**
     * Looks the shelf up by id in the adapter's current list instead of keeping a reference. It
     * returns null when nothing is selected, when the list has not loaded, or when the id is not
     * in the list.
     */
    private BookCollection getSelectedBookShelf() {
        if (selectedShelfId == 0) return null;

        if (shelfSelectorAdapter == null) return null;

        if (shelfSelectorAdapter.shelfList == null) return null;

        for (BookCollection c : shelfSelectorAdapter.shelfList) {
            if (c.collectionId == selectedShelfId) return c;
        }

        return null;
    }

    private void editButtonPressed() {
        BookCollection bookCollection = getSelectedBookShelf();
        if (bookCollection == null) return;

        ShelfEditFragment shelfEditFragment = new ShelfEditFragment();
        shelfEditFragment.userProfile = userProfile;
        shelfEditFragment.shelf = bookCollection;

        // The transaction is begun before dismiss(), while this fragment is still attached to its
        // manager, and the edit dialog is then shown through it.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        dismiss();

        shelfEditFragment.show(transaction, ShelfEditFragment.TAG);
    }

    private void showShelfButtonPressed() {
        BookCollection bookCollection = getSelectedBookShelf();
        if (bookCollection == null) return;

        FragmentActivity activity = getActivity();
        if (!(activity instanceof BookShelfActivity)) return;

        BookShelfActivity bookShelfActivity = (BookShelfActivity) activity;

        // The activity reference was captured before dismissing, so it can still be used to show
        // the shelf afterwards.
        dismiss();

        bookShelfActivity.showAllBooksInShelf(bookCollection);

    }

    private void shareShelfButtonPressed() {
        // Only the id is needed, so this checks selectedShelfId directly instead of looking the
        // shelf up.
        if (selectedShelfId == 0) return;

        ShareViewFragment shareViewFragment = new ShareViewFragment();
        shareViewFragment.shelfId = selectedShelfId;

        if (getActivity() != null) {
            // Uses the activity's fragment manager, so the share dialog opens on top while this
            // dialog stays open.
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            shareViewFragment.show(fragmentTransaction, ShareViewFragment.TAG);
        }
    }

    private void removeButtonPressed() {
        BookCollection bookCollection = getSelectedBookShelf();
        if (bookCollection == null) return;

        String title = getString(R.string.message_remove_bookshelf_title);
        String message = getString(R.string.message_remove_bookshelf_message);
        // Without a profile, the delete request is sent with profile id 0.
        int profileId = userProfile != null ? userProfile.profileId : 0;
        int bookShelfId = bookCollection.collectionId;

        // The shelf is deleted only after the user confirms. On failure an error box appears and
        // this dialog stays open. On success the dialog closes and the activity reloads its
        // shelves with id 0, the same value used here for no selection.
        presentDialogBox(title, message, new DialogBoxFragment.Callback() {
            @Override
            public void okPressed(DialogBoxFragment fragment) {
                ILTAPI.getInstance().deleteBookshelfWithIdForProfileWithId(bookShelfId, profileId, new ILTAPI.Callback() {
                    @Override
                    public void booleanValue(boolean success) {
                        if (!success) {
                            String title = getString(R.string.message_error_occurred);
                            String message = getString(R.string.message_error_removing_bookshelf);
                            presentMessageBox(title, message);

                            return;
                        }

                        FragmentActivity activity = getActivity();
                        if (!(activity instanceof BookShelfActivity)) return;

                        BookShelfActivity bookShelfActivity = (BookShelfActivity) activity;
                        dismiss();
                        bookShelfActivity.updateBookShelfAndScrollToShelfWithId(0);

                    }
                });
            }
        });

    }

    public boolean hasInternetConnection() {
        ILTOpenId openId = ILTOpenId.getInstance();
        return openId.hasInternetConnection();
    }

    public boolean hasValidAccessToken() {
        ILTOpenId openId = ILTOpenId.getInstance();
        return openId.hasValidAccessToken();
    }

    private void presentMessageBox(String title, String message) {
        MessageBoxFragment messageBoxFragment = new MessageBoxFragment();
        messageBoxFragment.title = title;
        messageBoxFragment.message = message;

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        messageBoxFragment.show(transaction,ShelfEditFragment.TAG);
    }

    private void presentDialogBox(String title, String message, DialogBoxFragment.Callback callback) {
        DialogBoxFragment dialogBoxFragment = new DialogBoxFragment();
        dialogBoxFragment.title = title;
        dialogBoxFragment.message= message;
        if (callback != null) dialogBoxFragment.setCallback(callback);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        dialogBoxFragment.show(transaction, DialogBoxFragment.TAG);
    }

    @Override
    public void onStart() {
        super.onStart();

        // getDialog() is null when the fragment is not shown as a dialog, and then no window
        // sizing happens.
        if (getDialog() != null) {

            Window window = getDialog().getWindow();
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            WindowManager.LayoutParams windowParams = window.getAttributes();
            // Sets the dimming behind the dialog to 0.35; setAttributes applies the changed params
            // to the window.
            windowParams.dimAmount = 0.35f;
            window.setAttributes(windowParams);
        }

    }

    private void debug_log(String message) {
        // Uses the runtime class name as the tag, so a subclass logs under its own name.
        String tag = getClass().getSimpleName();
        Log.d(tag, message);
    }

    /**
     * Row holder for a shelf; setSelected paints the row from its argument, with the theme's
     * primary colour when selected and white otherwise.
     */
    static class ShelfSelectorViewHolder extends RecyclerView.ViewHolder {
        public boolean selected;
        View shelfListItem;
        ImageView shelfIcon;
        TextView shelfName;
        int shelfId;

        public ShelfSelectorViewHolder(View v) {
            super(v);
            shelfListItem = v;
            shelfIcon = shelfListItem.findViewById(R.id.shelf_icon);
            shelfName = shelfListItem.findViewById(R.id.shelf_name_textview);
        }

        public void setSelected(boolean selected) {
            if (selected) {
                shelfListItem.setBackgroundColor(Theme.getColor(shelfListItem.getContext(), R.attr.colorThemePrimary));
            } else {
                shelfListItem.setBackgroundResource(R.color.white);
            }
        }

    }

    /**
     * Adapter over the filtered shelf list that binds rows to
     * AddToShelfFragment.ShelfSelectorViewHolder. The selection is kept on the fragment, not here,
     * so manageShelfFragment must be set: without it no row is highlighted and clicks do nothing.
     */
    static class ShelfSelectorAdapter extends RecyclerView.Adapter<AddToShelfFragment.ShelfSelectorViewHolder> {
        abstract static class OnClickListener {
            public abstract void onClick(Book book);
        }

        Context context;
        RecyclerView recyclerView;
        List<BookCollection> shelfList;

        ManageShelfFragment manageShelfFragment;

        public ShelfSelectorAdapter(Context context, RecyclerView recyclerView, List<BookCollection> shelfList) {
            this.context = context;
            this.recyclerView = recyclerView;
            this.shelfList = shelfList;
        }

        @Override
        public int getItemCount() {
            if (shelfList == null) return 0;
            return shelfList.size();
        }

        private int getListIndexForViewHolderPosition(int viewHolderIndex, int spanCount) {
            int listIndex = viewHolderIndex;
            if (spanCount > 1) {
                if (viewHolderIndex % spanCount == 0) {
                    listIndex = viewHolderIndex / spanCount;
                } else {
                    int topRowTotal = (shelfList.size() + 1) / spanCount;
                    int bottomRowTotal = viewHolderIndex / spanCount;
                    listIndex = topRowTotal + bottomRowTotal;
                }
            }

            return listIndex;
        }

        @Override
        public void onBindViewHolder(@NonNull AddToShelfFragment.ShelfSelectorViewHolder viewHolder, int position) {
            BookCollection bookCollection = shelfList.get(position);
            if (bookCollection == null) return;

            String bookShelfIconNameString = bookCollection.image;
            if (bookShelfIconNameString == null) bookShelfIconNameString = "";

            // The shelf's image name is looked up in ShelfEditFragment.iconNameArray. A missing or
            // unknown name (index -1), or an index above 20 such as 25, falls back to icon 0.
            int arrayIndex = Arrays.asList(ShelfEditFragment.iconNameArray).indexOf(bookShelfIconNameString);
            if ((arrayIndex < 0) || (arrayIndex > 20)) arrayIndex = 0;

            viewHolder.shelfId = bookCollection.collectionId;
            viewHolder.shelfIcon.setImageResource(ShelfEditFragment.getIconDrawableResourceId(context, arrayIndex));
            viewHolder.shelfName.setText(bookCollection.getBookCollectionName());

            // Reads the selection from the fragment on every bind, so notifyDataSetChanged after a
            // click repaints both the old and the new row.
            int selectedId = manageShelfFragment != null ? manageShelfFragment.selectedShelfId : 0;
            viewHolder.setSelected((viewHolder.shelfId == selectedId));
        }

        private final View.OnClickListener viewOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (recyclerView == null) return;
                if (shelfList == null) return;

                int position = recyclerView.getChildLayoutPosition(v);
                // Returns the holder bound to the tapped row, whose shelfId was set in
                // onBindViewHolder.
                AddToShelfFragment.ShelfSelectorViewHolder shelfSelectorViewHolder = (AddToShelfFragment.ShelfSelectorViewHolder) recyclerView.getChildViewHolder(v);
                if (shelfSelectorViewHolder == null) return;

                if (manageShelfFragment == null) return;

                // Stores the selection on the fragment, enables its buttons and rebinds all rows.
                // Tapping the row that is already selected keeps it selected.
                manageShelfFragment.selectedShelfId = shelfSelectorViewHolder.shelfId;
                manageShelfFragment.updateButtons();
                manageShelfFragment.notifyDataSetChanged();
            }
        };

        @NonNull
        @Override
        public AddToShelfFragment.ShelfSelectorViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = layoutInflater.inflate(R.layout.shelflistitem, viewGroup, false);
            // One listener instance serves every row and finds the tapped row from the clicked
            // view.
            v.setOnClickListener(viewOnClickListener);
            AddToShelfFragment.ShelfSelectorViewHolder shelfSelectorViewHolder = new AddToShelfFragment.ShelfSelectorViewHolder(v);
            return shelfSelectorViewHolder;
        }
    }

}
