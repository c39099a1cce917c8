/*
 * Holds the views of one shelf row: its icon, its title, the show-all and manage buttons with
 * their icons, and a nested RecyclerView of book covers. The constructor makes that nested list
 * scroll horizontally, left to right, and adds the over-scroll library's bounce at both ends. The
 * public methods always act on a button and its icon together. Enabling or disabling them handles
 * dimming during book selection, and showing or hiding them controls whether each action is
 * offered.
 */
package se.calbedex.polyglutt.ui.bookshelf;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

import se.calbedex.polyglutt.R;

public class BookShelfViewHolder extends RecyclerView.ViewHolder {
    public View shelfView;
    public ImageView shelfIcon;
    public TextView shelfTextView;
    public Button showAllButton;
    public ImageView showAllIcon;
    public Button manageShelfButton;
    public ImageView manageShelfIcon;
    public RecyclerView shelfItemsRecyclerView;

    public BookShelfViewHolder(Context context, View shelfView) {
        super(shelfView);
        this.shelfView = shelfView;
        shelfIcon = shelfView.findViewById(R.id.shelf_icon);
        shelfTextView = shelfView.findViewById(R.id.shelf_category_textview);
        showAllButton = shelfView.findViewById(R.id.show_all_button);
        showAllIcon = shelfView.findViewById(R.id.show_all_icon);
        manageShelfButton = shelfView.findViewById(R.id.manage_shelf_button);
        manageShelfIcon = shelfView.findViewById(R.id.manage_shelf_icon);
        shelfItemsRecyclerView = shelfView.findViewById(R.id.shelf_recyclerview);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        shelfItemsRecyclerView.setLayoutManager(layoutManager);

        // Attaches an over-scroll effect to the nested list, so dragging past either end gives an
        // elastic bounce.
        OverScrollDecoratorHelper.setUpOverScroll(shelfItemsRecyclerView, OverScrollDecoratorHelper.ORIENTATION_HORIZONTAL);
    }

    /**
     * Restores full opacity, and re-enables clicks on the two Buttons.
     */
    public void enableShelfButtons() {
        enableView(showAllButton);
        enableView(showAllIcon);
        enableView(manageShelfButton);
        enableView(manageShelfIcon);
    }

    public void disableShelfButtons() {
        disableView(showAllButton);
        disableView(showAllIcon);
        disableView(manageShelfButton);
        disableView(manageShelfIcon);
    }

    public void showManageShelfButtonAndIcon(boolean show) {
        showHideView(manageShelfButton, show);
        showHideView(manageShelfIcon, show);
    }

    public void showShowAllButtonAndIcon(boolean show) {
        showHideView(showAllButton, show);
        showHideView(showAllIcon, show);
    }

    /**
     * Null views are skipped. Hidden views use GONE, so they take no space and the row's other
     * views can use it.
     */
    private void showHideView(View b, boolean show) {
        if (b == null) return;
        if (show) b.setVisibility(View.VISIBLE);
        else b.setVisibility(View.GONE);
    }

    private void showView(View b) {
        showHideView(b,true);
    }

    private void hideView(View b) {
        showHideView(b, false);
    }

    // Buttons are enabled or disabled, all views are dimmed when disabled.
    private void enableDisableView(View b, boolean enable) {
        if (b == null) return;
        // Only Buttons get their enabled state changed; the ImageView icons stay clickable as they
        // were and are only dimmed. For example, disableShelfButtons leaves the show-all icon
        // enabled but at 0.7 alpha.
        if (b instanceof Button) {
            ((Button) b).setEnabled(enable);
        }
        if (enable) b.setAlpha(1.0f);
        else b.setAlpha(0.7f);
    }

    private void enableView(View b) {
        enableDisableView(b, true);
    }

    private void disableView(View b) {
        enableDisableView(b, false);
    }
}
