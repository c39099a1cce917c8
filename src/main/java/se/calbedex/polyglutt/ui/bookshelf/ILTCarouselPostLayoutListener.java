/*
 * Shrinks each carousel cover by 5% for every position it sits away from the center, and fades its
 * label the same way. No translation is applied here.
 */
package se.calbedex.polyglutt.ui.bookshelf;

import android.view.View;
import android.widget.TextView;

import com.azoft.carousellayoutmanager.CarouselLayoutManager;
import com.azoft.carousellayoutmanager.ItemTransformation;

import se.calbedex.polyglutt.R;

public class ILTCarouselPostLayoutListener implements CarouselLayoutManager.PostLayoutListener {

    @Override
    public ItemTransformation transformChild(final View child,
                                             final float itemPositionToCenterDiff,
                                             final int orientation) {
        // scale <= 1
        final float scale = Math.min(1f - Math.abs(itemPositionToCenterDiff) * 0.05f, 1f);

        // Set visibility for label
        TextView textView = child.findViewById(R.id.carousel_item_label);
        if (textView != null) {
            // A label stays fully opaque up to 1.5 positions from the center. At 2 positions its
            // alpha is 0.9, and at 6.5 positions it is 0.
            float bias = Math.min(1.3f - Math.abs(itemPositionToCenterDiff) * 0.2f, 1f);
            textView.setAlpha(bias);
        }

        // For example, a cover two positions away is drawn at 0.9 of its size on both axes.
        return new ItemTransformation(
            // Scale view
            scale,
            scale,

            // Translate view
            0f, 0f);
    }
}
