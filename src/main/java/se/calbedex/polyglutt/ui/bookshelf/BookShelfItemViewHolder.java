/*
 * Holds the views of one book cover cell in a shelf and sets its size, selection look and status
 * badges. The constructor looks up the cover, the badges and the fader overlay, and starts with
 * the downloaded badge hidden. Selection is stored in `selected` and shown either by the selected
 * icon or by the fader. Download state is read from Epub3DownloadManager using bookUid, so that
 * field must be set before updateDownloadIconStatus runs. Showing or hiding the no-audio badge,
 * and showing the exercises badge, re-run updateExerciseIcon so the exercises badge's image and
 * margin follow the no-audio badge.
 */
package se.calbedex.polyglutt.ui.bookshelf;

import android.content.Context;
import android.util.Size;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import se.calbedex.polyglutt.ILTApplication;
import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.services.Epub3DownloadManager;
import se.calbedex.polyglutt.utils.ILTAnimations;

public class BookShelfItemViewHolder extends RecyclerView.ViewHolder {
    /**
     * Shadows the inherited RecyclerView.ViewHolder field and holds the same view that was passed
     * to the constructor.
     */
    View                itemView;
    public ImageView    bookCover;
    public String       bookUid;
    /**
     * Written by setItemSelected and clearSelectionMode; callers outside the class read it to
     * learn the cell's state.
     */
    public boolean      selected;
    ImageView           selectedIcon;
    ImageView           downloadedIcon;
    ImageView           noaudioIcon;
    ImageView           exercisesIcon;
    View                faderView;

    public BookShelfItemViewHolder(View itemView) {
        super(itemView);
        this.itemView = itemView;
        bookCover = itemView.findViewById(R.id.bookcover);
        downloadedIcon = itemView.findViewById(R.id.icon_downloaded);
        faderView = itemView.findViewById(R.id.fader_view);
        selectedIcon = itemView.findViewById(R.id.icon_selected);
        noaudioIcon = itemView.findViewById(R.id.icon_noaudio);
        exercisesIcon = itemView.findViewById(R.id.icon_exercises);
        // INVISIBLE keeps the badge's space in the layout; updateDownloadIconStatus shows it again
        // when the book is downloading or downloaded.
        hideDownloadedIcon();
    }

    // Item size in dp for the cover size code "l", "m" or "s".
    protected Size sizeForBookWithCoverSize(String coverSize) {
        // A null code and any code other than "l", "m" or "s" get the large width of 160; the
        // height is 180 for every code.
        if (coverSize == null) {
            return new Size(160, 180);
        }
        switch (coverSize) {
            case "l":
                return new Size(160, 180);
            case "m":
                return new Size(150, 180);
            case "s":
                return new Size(140, 180);
            default:
                return new Size(160, 180);
        }
    }

    protected Size sizeForBookWithCoverSizeWithTotalNumberOfBooks(String coverSize, int totalNumberOfBooks) {
        Size itemSize = sizeForBookWithCoverSize(coverSize);
        return itemSize;
    }

    public void resizeItemBasedOnCoverSize(Context context, String coverSize) {
        Size size = sizeForBookWithCoverSize(coverSize);
        // The item view must already have layout params, as the inflated item does; they are
        // changed in place and set back so the view is laid out again.
        ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
        // Converts dp to pixels with the screen density, and the cast drops any fraction: "m" at
        // density 2.0 gives 150 dp as 300 px wide and 180 dp as 360 px high.
        layoutParams.width = (int)TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, size.getWidth(), context.getResources().getDisplayMetrics());
        layoutParams.height = (int)TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, size.getHeight(), context.getResources().getDisplayMetrics());
        itemView.setLayoutParams(layoutParams);
    }

    /**
     * Same conversion as resizeItemBasedOnCoverSize, but the size comes from the protected
     * book-count variant, which a subclass can override.
     */
    public void resizeItemBasedOnCoverSizeAndNumberOfBooks(Context context, String coverSize, int totalNumberOfBooks) {
        Size size = sizeForBookWithCoverSizeWithTotalNumberOfBooks(coverSize, totalNumberOfBooks);
        ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
        layoutParams.width = (int)TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, size.getWidth(), context.getResources().getDisplayMetrics());
        layoutParams.height = (int)TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, size.getHeight(), context.getResources().getDisplayMetrics());
        itemView.setLayoutParams(layoutParams);
    }

    /**
     * In selection mode each cell shows exactly one marker: selected cells show the check icon
     * with no fader, and unselected cells are dimmed by the fader.
     */
    public void setItemSelected(boolean selectedState) {
        selected = selectedState;
        if (selectedState) {
            showSelectedIcon();
            hideFaderView();
        }
        else {
            hideSelectedIcon();
            showFaderView();
        }
    }

    /**
     * Leaves selection mode by removing both the fader and the check icon, so the cover looks as
     * it does outside that mode.
     */
    public void clearSelectionMode() {
        selected = false;
        hideFaderView();
        hideSelectedIcon();
    }

    public void showFaderView() {
        if (faderView == null) return;
        faderView.setVisibility(View.VISIBLE);
    }
    public void hideFaderView() {
        if (faderView == null) return;
        faderView.setVisibility(View.GONE);
    }

    public void showSelectedIcon() {
        if (selectedIcon == null) return;
        selectedIcon.setVisibility(View.VISIBLE);
    }
    public void hideSelectedIcon() {
        if (selectedIcon == null) return;
        selectedIcon.setVisibility(View.GONE);
    }

    public void showDownloadedIcon() {
        if (downloadedIcon == null) return;
        downloadedIcon.setVisibility(View.VISIBLE);
    }
    public void hideDownloadedIcon() {
        if (downloadedIcon == null) return;
        downloadedIcon.setVisibility(View.INVISIBLE);
    }

    public void showNoAudioIcon() {
        if (noaudioIcon == null) return;
        noaudioIcon.setVisibility(View.VISIBLE);
        // The exercises badge changes its image and margin depending on whether this badge is
        // visible, so it is updated after every change here.
        updateExerciseIcon();
    }
    public void hideNoAudioIcon() {
        if (noaudioIcon == null) return;
        noaudioIcon.setVisibility(View.INVISIBLE);
        updateExerciseIcon();
    }

    public void showExercisesIcon() {
        if (exercisesIcon == null) return;
        exercisesIcon.setVisibility(View.VISIBLE);
        updateExerciseIcon();
    }
    public void hideExercisesIcon() {
        if (exercisesIcon == null) return;
        // updateExerciseIcon is not needed here because it returns at once for an INVISIBLE
        // exercises badge.
        exercisesIcon.setVisibility(View.INVISIBLE);
    }

    protected void updateExerciseIcon() {
        // Check input. Different image and margin when the no audio icon is visible.
        if (exercisesIcon == null) return;
        // Only INVISIBLE stops here; a badge in any other state, GONE included, still gets its
        // image and margin set.
        if (exercisesIcon.getVisibility() == View.INVISIBLE) return;
        float marginDP;
        int rid;
        // When the no-audio badge is visible, the plain exercise image is placed 38 dp from the
        // right edge; otherwise the corner image is placed at 10 dp.
        if (noaudioIcon != null && noaudioIcon.getVisibility() == View.VISIBLE) {
            rid = R.drawable.bookcover_icon_exercise;
            marginDP = 38;
        }
        else {
            rid = R.drawable.bookcover_icon_exercise_corner;
            marginDP = 10;
        }
        exercisesIcon.setImageResource(rid);

        // This cast throws if the exercises badge is not a direct child of a ConstraintLayout.
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) exercisesIcon.getLayoutParams();
        if (layoutParams != null) {
            layoutParams.rightMargin = (int) ILTApplication.applyDimension(TypedValue.COMPLEX_UNIT_DIP, marginDP);
        }
    }

    public void startFlashAnimationDownloadedIcon() { ILTAnimations.flashAnimateView(downloadedIcon); }
    public void stopFlashAnimationDownloadedIcon() { ILTAnimations.stopAnimateView(downloadedIcon);}

    /**
     * There are three states: while the book downloads, the badge is visible and flashing; once
     * the EPUB is downloaded, it is visible and steady; otherwise the animation is stopped and the
     * badge is hidden.
     */
    public void updateDownloadIconStatus() {
        Epub3DownloadManager downloadManager = Epub3DownloadManager.getInstance();
        // Without a download manager the badge keeps whatever state it had.
        if (downloadManager == null) { return; }

        if (downloadManager.bookIsDownloading(bookUid)) {
            showDownloadedIcon();
            startFlashAnimationDownloadedIcon();
        }
        else {
            if (downloadManager.bookEpubIsDownloaded(bookUid)) {
                showDownloadedIcon();
                stopFlashAnimationDownloadedIcon();
            }
            else {
                stopFlashAnimationDownloadedIcon();
                hideDownloadedIcon();
            }
        }
    }
}
