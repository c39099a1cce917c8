/*
 * Holds one row of a live-search result list and styles it as either a section header or a normal
 * result. Section rows are 28 dp high, get the theme's primary-light background and a 1 dp text
 * shadow in the text's own colour. Normal rows are 44 dp high and white, with the shadow cleared.
 * Each style method resets height, background and shadow, so a recycled holder can switch between
 * the two kinds.
 */
package se.calbedex.polyglutt.ui.bookshelf;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.utils.Theme;

public class LiveSearchItemViewHolder extends RecyclerView.ViewHolder {
    public View itemView;
    public TextView liveResultTextview;

    public LiveSearchItemViewHolder(View itemView) {
        super(itemView);

        // Also stored in this class's own public field, which hides the inherited itemView of the
        // same name.
        this.itemView = itemView;
        liveResultTextview = itemView.findViewById(R.id.live_result_textview);

    }

    /**
     * Converts dp to pixels with the display density, for example 44 dp at density 2.0 gives 88
     * px, and the cast drops any fraction. It assumes the view already has layout params.
     */
    private void resizeItemHeight(Context context, int sizeInDp) {
        if (itemView == null) return;

        ViewGroup.LayoutParams params = itemView.getLayoutParams();
        float finalSize = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                sizeInDp,
                context.getResources().getDisplayMetrics()
        );
        params.height = (int) finalSize;
        itemView.setLayoutParams(params);
    }

    public void setItemAsSection(Context context) {
        if (itemView == null) return;

        resizeItemHeight(context, 28);
        itemView.setBackgroundColor(Theme.getColor(itemView.getContext(), R.attr.colorThemePrimaryLight));

        if (liveResultTextview == null) return;

        // A 1 dp radius with a 1 dp horizontal offset, in the same colour as the text, makes the
        // glyphs look heavier.
        float radius = TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 1f, context.getResources().getDisplayMetrics());
        float dx  = TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 1f, context.getResources().getDisplayMetrics());
        float dy  = 0.0f;
        int shadow_color = liveResultTextview.getCurrentTextColor();
        liveResultTextview.setShadowLayer(radius, dx, dy, shadow_color);

    }

    public void setItemAsNormal(Context context) {
        if (itemView == null) return;

        resizeItemHeight(context, 44);
        itemView.setBackgroundColor(Color.WHITE);

        if (liveResultTextview == null) return;

        // A zero radius removes the shadow layer that setItemAsSection may have left on a recycled
        // holder.
        liveResultTextview.setShadowLayer(0,0,0,0);
    }
}
