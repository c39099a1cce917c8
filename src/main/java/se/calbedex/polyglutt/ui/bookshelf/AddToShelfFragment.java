/*
 * Shows a full-screen dialog where the user picks one of a profile's user-defined bookshelves and
 * adds the books in bookList to it. Callers set userProfile, bookList and, if they want, a
 * Callback before showing it. onCreateView fetches the profile's shelves through ILTAPI and binds
 * them to ShelfSelectorAdapter, plus an extra "new bookshelf" entry with id -1. Tapping a row
 * stores its collectionId in selectedShelfId, which enables Save and drives row highlighting. Save
 * sends the books to the server while touches on the activity window are blocked; one second later
 * it re-enables touch, notifies the callback, asks a BookShelfActivity to refresh and scroll to
 * that shelf, and dismisses.
 */
package se.calbedex.polyglutt.ui.bookshelf;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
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
import se.calbedex.polyglutt.ui.childmode.ChildModeSettingsFragment;
import se.calbedex.polyglutt.ui.shared.MessageBoxFragment;
import se.calbedex.polyglutt.utils.Theme;

public class AddToShelfFragment extends DialogFragment {
    public static String TAG = "AddToShelfFragment";

    /**
     * Set by the caller before the dialog is shown; while it is null the shelf list is never
     * loaded and Save does nothing.
     */
    public UserProfile userProfile;
    /**
     * Books to add to the chosen shelf, also handed on to ShelfEditFragment when a new shelf is
     * created; while it is null Save does nothing.
     */
    public List<Book> bookList;
    protected List<BookCollection> bookShelfList;

    protected ShelfSelectorAdapter shelfSelectorAdapter;
    protected RecyclerView shelfSelectorRecyclerView;

    /**
     * collectionId of the tapped shelf row; 0 means nothing chosen yet and keeps Save disabled,
     * and -1 is the "new bookshelf" entry.
     */
    private int selectedShelfId;

    private View mainView;
    private Button saveButton;

    /**
     * Base class with empty methods, so callers override only the events they need; cancelPressed
     * fires before a Cancel dismiss, savePressed fires when the delayed exit after a save runs.
     */
    public static class Callback {
        public void cancelPressed(AddToShelfFragment v) {
        }

        public void savePressed(AddToShelfFragment v) {
        }
    }

    private AddToShelfFragment.Callback callback;

    public void setCallback(AddToShelfFragment.Callback callback) {
        this.callback = callback;
    }

    protected boolean callbackSet() {
        return (callback != null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FullScreenDialogStyle applies to the dialog window; onStart also stretches the window
        // over the screen and sets its dim amount.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.FullScreenDialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mainView = inflater.inflate(R.layout.fragment_add_to_shelf, container, false);
        ConstraintLayout myViewFrame = mainView.findViewById(R.id.view_frame);
        ILTApplication.scaleViewToFitScreen(myViewFrame, 336, 540);

        shelfSelectorRecyclerView = mainView.findViewById(R.id.shelves_recyclerview);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        shelfSelectorRecyclerView.setLayoutManager(layoutManager);

        saveButton = mainView.findViewById(R.id.save_button);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores a tap that the app-wide double-click guard reports as coming too soon
                // after the previous one, so a quick second tap can't start another save.
                if (ILTApplication.shouldPreventDoubleClick()) {
                    return;
                }
                savePressed();
            }
        });

        Button cancelButton = mainView.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ILTApplication.shouldPreventDoubleClick()) {
                    return;
                }
                // Cancelling during the one-second wait after a save drops the pending exit
                // runnable and lifts the touch block that the runnable would have lifted.
                mainView.removeCallbacks(exitAndUpdateBookShelfAndScrollToShelfRunnable);
                setUserInteractionEnabled(true);
                if (callbackSet()) {
                    callback.cancelPressed(AddToShelfFragment.this);
                }
                dismiss();
            }
        });

        // selectedShelfId starts at 0 on a new fragment, so Save begins disabled until a row is
        // tapped.
        updateSaveButton();
        // Loading is asynchronous; the list stays empty until the API callback installs an
        // adapter.
        updateShelfSelectorAdapter();

        return mainView;
    }

    /**
     * Fetches the profile's bookshelves and builds a new adapter on each call. It keeps only
     * collections whose type is "userdefined" (case-insensitive) and appends a synthetic row with
     * collectionId -1 and image "add". Does nothing without a userProfile.
     */
    public void updateShelfSelectorAdapter() {
        if (userProfile == null) {
            return;
        }
        int userProfileId = userProfile.profileId;

        ILTAPI.getInstance().getBookshelvesForProfileWithCallback(userProfileId, new ILTAPI.Callback() {
            @Override
            public void listBookCollectionValue(List<BookCollection> list) {
                // The result can arrive after the fragment is detached; getString and getActivity
                // below need an attached fragment, so the result is dropped then.
                if (getContext() == null) {
                    return;
                }

                // Remove internal bookshelves
                List<BookCollection> userShelves = new ArrayList<>();
                for(BookCollection collection : list) {
                    if (collection.type.equalsIgnoreCase("userdefined")) {
                        userShelves.add(collection);
                    }
                }

                // Add link to add a new shelf
                BookCollection addShelfCollection = new BookCollection();
                addShelfCollection.setBookCollectionName(getString(R.string.label_new_bookshelf));
                // -1 is the marker the row click listener checks to open ShelfEditFragment instead
                // of choosing an existing shelf.
                addShelfCollection.collectionId = -1;
                addShelfCollection.image = "add";
                userShelves.add(addShelfCollection);

                shelfSelectorAdapter = new ShelfSelectorAdapter(getActivity(), shelfSelectorRecyclerView, userShelves);
                // The back reference lets rows read and write selectedShelfId and trigger
                // Save-button and highlight updates.
                shelfSelectorAdapter.addToShelfFragment = AddToShelfFragment.this;
                shelfSelectorRecyclerView.setAdapter(shelfSelectorAdapter);
            }
        });
    }

    private void updateSaveButton() {
        // Any non-zero id counts as a choice, including -1 from the "new bookshelf" row.
        boolean canSave = (selectedShelfId != 0);

        if (canSave) {
            enableSaveButton();
        } else {
            disableSaveButton();
        }
    }

    private void enableSaveButton() {
        // Null until onCreateView has inflated the layout.
        if (saveButton == null) {
            return;
        }

        saveButton.setEnabled(true);
        // Text colour changes with the enabled state: white when enabled, gray when disabled.
        saveButton.setTextColor(Color.WHITE);
    }

    private void disableSaveButton() {
        if (saveButton == null) {
            return;
        }

        saveButton.setEnabled(false);
        saveButton.setTextColor(Color.GRAY);
    }

    /**
     * Sets or clears FLAG_NOT_TOUCHABLE on the host activity's window, which blocks touches there
     * while a save is in flight; getActivity must be non-null when this is called.
     */
    private void setUserInteractionEnabled(boolean enabled) {
        if (enabled) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        } else {
            getActivity().getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    /**
     * Requires userProfile and bookList; without a connection or a valid access token it shows a
     * message box and sends nothing.
     */
    private void savePressed() {
        if (userProfile == null) {
            return;
        }

        if (bookList == null) {
            return;
        }

        if (this.hasInternetConnection() && this.hasValidAccessToken()) {
            setUserInteractionEnabled(false);
            // Success and failure both lead to the delayed exit; only a success logs an event for
            // each book id.
            ILTAPI.getInstance().addBooksToBookshelfForProfile(this.bookList, selectedShelfId, userProfile.profileId, new ILTAPI.Callback() {
                @Override
                public void booleanValue(boolean succeeded) {
                    if (succeeded) {
                        for (Book book : bookList) {
                            ILTApplication.logFlurryEvent("Bok tillagd i hylla", "Bokid", Integer.toString(book.bookId));
                        }
                    }

                    delayedExitAndUpdateBookShelfAndScrollToShelfWithId();
                }
            });
        } else {
            presentMessageBox(getResources().getString(R.string.message_no_internet_connection),
                    getResources().getString(R.string.message_must_be_connected_to_the_internet_add_to_shelf));
        }
    }

    /**
     * Last step after a save: re-enables touch and informs the callback. Only when hosted in
     * BookShelfActivity does it then refresh that activity's shelves, scrolled to selectedShelfId,
     * and dismiss; in any other host the dialog stays open after the callback.
     */
    private Runnable exitAndUpdateBookShelfAndScrollToShelfRunnable = new Runnable() {
        @Override
        public void run() {
            setUserInteractionEnabled(true);

            if (callbackSet()) {
                callback.savePressed(AddToShelfFragment.this);
            }

            FragmentActivity activity = getActivity();
            if (!(activity instanceof BookShelfActivity)) {
                return;
            }

            // Update the shelf we added books to and scroll to it
            ((BookShelfActivity)activity).updateBookShelfAndScrollToShelfWithId(selectedShelfId);

            dismiss();
        }
    };

    /**
     * Schedules the exit runnable on mainView 1000 ms ahead, first removing any pending copy so
     * repeated calls leave a single run; nothing is scheduled if the view was never created.
     */
    private void delayedExitAndUpdateBookShelfAndScrollToShelfWithId() {
        if (mainView == null) {
            return;
        }

        mainView.removeCallbacks(exitAndUpdateBookShelfAndScrollToShelfRunnable);
        mainView.postDelayed(exitAndUpdateBookShelfAndScrollToShelfRunnable, 1000);
    }

    /**
     * Rebinds every row so the highlight follows selectedShelfId; does nothing before the shelves
     * have loaded.
     */
    public void notifyDataSetChanged() {
        if (shelfSelectorAdapter == null) {
            return;
        }

        shelfSelectorAdapter.notifyDataSetChanged();
    }

    /**
     * Replaces this dialog with ShelfEditFragment, handing it the same profile and books; the
     * transaction is created from this fragment's manager before dismiss is called.
     */
    public void openShelfEdit() {
        ShelfEditFragment shelfEditFragment = new ShelfEditFragment();
        shelfEditFragment.userProfile = this.userProfile;
        shelfEditFragment.bookList = this.bookList;

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        dismiss();
        shelfEditFragment.show(ft, ChildModeSettingsFragment.TAG);
    }

    public boolean hasInternetConnection() {
        return ILTOpenId.getInstance().hasInternetConnection();
    }

    public boolean hasValidAccessToken() {
        return ILTOpenId.getInstance().hasValidAccessToken();
    }

    private void presentMessageBox(String title, String message) {
        MessageBoxFragment messageFragment = new MessageBoxFragment();
        messageFragment.title = title;
        messageFragment.message = message;
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        messageFragment.show(ft, ShelfEditFragment.TAG);
    }

    @Override
    public void onStart() {
        super.onStart();

        // safety check
        if (getDialog() == null) {
            return;
        }

        // Force this dialog to fill the screen
        Window window = getDialog().getWindow();
        window.setLayout(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT);
        WindowManager.LayoutParams params = window.getAttributes();
        // dimAmount runs from 0 (no dimming) to 1 (fully opaque) for what lies behind the dialog.
        params.dimAmount = 0.35f;
        window.setAttributes(params);
    }

    /**
     * Binds the shelf list to shelflistitem rows; all rows share one click listener, which turns
     * the clicked view back into its view holder to read the shelf id.
     */
    static class ShelfSelectorAdapter extends RecyclerView.Adapter<ShelfSelectorViewHolder> {
        Context context;
        RecyclerView recyclerView;
        List<BookCollection> shelfList;
        AddToShelfFragment addToShelfFragment;

        public ShelfSelectorAdapter(Context context, RecyclerView recyclerView, List<BookCollection> shelfList) {
            this.context = context;
            this.recyclerView = recyclerView;
            this.shelfList = shelfList;
        }

        // Return the size of the shelfList. If there is no list, then return 0.
        @Override
        public int getItemCount() {
            if (shelfList == null) {
                return 0;
            }

            return shelfList.size();
        }

        // Map a view holder position to a list index when the items are laid out in several columns
        private int getListIndexForViewHolderPosition(int position, int spanCount) {
            if (spanCount > 1) {
                // Positions in the first column are corrected by dividing them by spanCount.
                // For the remaining columns an offset has to be added.
                if ((position % spanCount) == 0) {
                    return (position / spanCount);
                } else {
                    int col_header = ((shelfList.size() + 1) / spanCount);
                    int col_pos = (position / spanCount);
                    return (col_header + col_pos);
                }
            }

            return position;
        }

        // Fill the ShelfSelectorViewHolder with the shelf data.
        @Override
        public void onBindViewHolder(@NonNull ShelfSelectorViewHolder holder, int position) {
            // The shelf's image name is looked up in ShelfEditFragment.iconNameArray, and that
            // index picks the drawable; a null name becomes empty and, like any name not found,
            // gives index -1.
            BookCollection shelf = shelfList.get(position);
            if (shelf != null) {
                String imageName = shelf.image;

                if (imageName == null) {
                    imageName = "";
                }

                List<String> icons = Arrays.asList(ShelfEditFragment.iconNameArray);
                int currentIconId = icons.indexOf(imageName);
                // Fall back to the first icon for unknown icon names
                if (currentIconId < 0 || currentIconId > 20) {
                    currentIconId = 0;
                }

                // The holder keeps the collectionId so the click listener can read it without
                // looking up an index.
                holder.shelfId = shelf.collectionId;
                holder.shelfIcon.setImageResource(ShelfEditFragment.getIconDrawableResourceId(context, currentIconId));
                holder.shelfName.setText(shelf.getBookCollectionName());

                // A row is highlighted when its id equals selectedShelfId; e.g. with
                // selectedShelfId 12, only the row for collection 12 gets the theme colour.
                // Without a fragment reference the selected id is taken as 0.
                int selectedId = (this.addToShelfFragment != null) ? addToShelfFragment.selectedShelfId : 0;
                holder.setSelected(holder.shelfId == selectedId);
            }
        }

        private final View.OnClickListener viewOnClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                if (recyclerView == null) {
                    return;
                }

                if (shelfList == null) {
                    return;
                }

                recyclerView.getChildLayoutPosition(v);

                // The tapped view's holder carries the shelf id stored during binding.
                ShelfSelectorViewHolder viewHolder = (ShelfSelectorViewHolder) recyclerView.getChildViewHolder(v);
                if (viewHolder == null) {
                    return;
                }

                if (addToShelfFragment == null) {
                    return;
                }

                // Tapping the "new bookshelf" row dismisses this dialog and opens
                // ShelfEditFragment; the lines below still run and store -1 as the selection.
                if (viewHolder.shelfId == -1) {
                    addToShelfFragment.openShelfEdit();
                }

                addToShelfFragment.selectedShelfId = viewHolder.shelfId;
                addToShelfFragment.updateSaveButton();
                addToShelfFragment.notifyDataSetChanged();
            }
        };

        abstract static class OnClickListener {
            public abstract void onClick(Book book);
        }

        @Override
        public ShelfSelectorViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.shelflistitem, parent, false);
            // Every row gets the same listener instance, which tells rows apart by their view
            // holder.
            v.setOnClickListener(viewOnClickListener);
            ShelfSelectorViewHolder viewHolder = new ShelfSelectorViewHolder(v);
            return viewHolder;
        }
    }

    /**
     * Holds one row's views and the shelf id bound to it.
     */
    static class ShelfSelectorViewHolder extends RecyclerView.ViewHolder {
        public boolean selected;
        View shelfListItem;
        ImageView shelfIcon;
        TextView shelfName;

        int shelfId;

        public ShelfSelectorViewHolder(View itemView) {
            super(itemView);
            shelfListItem = itemView;

            shelfIcon = itemView.findViewById(R.id.shelf_icon);
            shelfName = itemView.findViewById(R.id.shelf_name_textview);
        }

        /**
         * Selected rows use the theme's colorThemePrimary attribute as background; other rows use
         * the white colour resource.
         */
        public void setSelected(boolean selected) {
            if (selected) {
                shelfListItem.setBackgroundColor(Theme.getColor(shelfListItem.getContext(), R.attr.colorThemePrimary));
            } else {
                shelfListItem.setBackgroundResource(R.color.white);
            }
        }
    }
}
