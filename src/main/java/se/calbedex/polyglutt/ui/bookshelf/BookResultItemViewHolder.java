package se.calbedex.polyglutt.ui.bookshelf;

import android.util.Size;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import se.calbedex.polyglutt.ILTApplication;
import se.calbedex.polyglutt.R;

public class BookResultItemViewHolder extends BookShelfItemViewHolder {

    public BookResultItemViewHolder(@NonNull View itemView) {
        super(itemView);
        return;
    }


    /**
     * Given a specific cover size value returns a Size object that describes the actual size
     * of the view that represents the book.
     * @param coverSizeStringValue Cover size (one of "s", "m" or "l").
     * @return Size of the view
     */
    @Override
    protected Size sizeForBookWithCoverSize(String coverSizeStringValue) {
        // All sizes share height 204 and differ only in width. A null value gives the small size;
        // any unrecognised value gives the large one.
        Size retval;

        if (coverSizeStringValue != null) {
            switch (coverSizeStringValue) {
                case "s":
                    retval = new Size(142,204);
                    break;
                case "m":
                    retval = new Size(152,204);
                    break;
                case "l":
                default:
                    retval = new Size(162,204);
                    break;
            }
        }
        else {
            retval = new Size(142,204);
        }
        return retval;
    }


    /**
     * Updates the "exercise" icon on this item, based on if the "noaudio" icon is shown or not.
     */
    @Override
    protected void updateExerciseIcon() {
        int drawableId;
        float rightMarginDp;

        // Only INVISIBLE skips the update; an icon in any other state still gets its drawable and
        // margin changed.
        if (this.exercisesIcon.getVisibility() == View.INVISIBLE)
            return;

        // Next to a visible no-audio icon, the plain drawable with a 30dp margin is used;
        // otherwise the corner drawable sits 2dp from the edge.
        if (this.noaudioIcon.getVisibility() == View.VISIBLE) {
            drawableId = R.drawable.bookcover_icon_exercise;
            rightMarginDp = 30;
        }
        else {
            drawableId = R.drawable.bookcover_icon_exercise_corner;
            rightMarginDp = 2;
        }

        this.exercisesIcon.setImageResource(drawableId);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) this.exercisesIcon.getLayoutParams();
        // The margin is given in dp and converted to pixels before it is set.
        if (layoutParams != null)
            layoutParams.rightMargin = (int) ILTApplication.applyDimension(TypedValue.COMPLEX_UNIT_DIP, rightMarginDp);
    }
}
