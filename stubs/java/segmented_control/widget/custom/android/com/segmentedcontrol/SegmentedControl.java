// Stand-in for the segmented-control library: a plain LinearLayout of rows of TextView segments,
// one of which is selected. Not the library's drawing or animations.
package segmented_control.widget.custom.android.com.segmentedcontrol;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import segmented_control.widget.custom.android.com.segmentedcontrol.item_row_column.SegmentViewHolder;

public class SegmentedControl<D> extends LinearLayout {

    public interface OnSegmentSelectRequestListener<D> {
        // Returning false refuses the selection of a tapped segment.
        boolean onSegmentSelectRequest(SegmentViewHolder<D> segmentViewHolder);
    }

    public interface OnSegmentSelectedListener<D> {
        // isReselected is true when the segment was already the selected one.
        void onSegmentSelected(SegmentViewHolder<D> segmentViewHolder, boolean isSelected, boolean isReselected);
    }

    private int selectedStrokeColor = Color.DKGRAY;
    private int unSelectedStrokeColor = Color.DKGRAY;
    private int selectedBackgroundColor = Color.DKGRAY;
    private int unSelectedBackgroundColor = Color.WHITE;
    private int selectedTextColor = Color.WHITE;
    private int unSelectedTextColor = Color.DKGRAY;
    private int textSize;
    private int textVerticalPadding;
    private boolean distributeEvenly;
    private boolean radiusForEverySegment;
    private int columnCount = 1;
    private final List<D> segments = new ArrayList<>();
    private final List<SegmentViewHolder<D>> holders = new ArrayList<>();
    private final List<TextView> cells = new ArrayList<>();
    private int lastSelectedAbsolutePosition = -1;
    private OnSegmentSelectRequestListener<D> onSegmentSelectRequestListener;
    private final List<OnSegmentSelectedListener<D>> onSegmentSelectedListeners = new ArrayList<>();

    public SegmentedControl(Context context) {
        this(context, null);
    }

    public SegmentedControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics());
        textVerticalPadding = dp(6);
    }

    public void setSelectedStrokeColor(int color) { selectedStrokeColor = color; }

    public void setUnSelectedStrokeColor(int color) { unSelectedStrokeColor = color; }

    public void setSelectedBackgroundColor(int color) { selectedBackgroundColor = color; }

    public void setUnSelectedBackgroundColor(int color) { unSelectedBackgroundColor = color; }

    public void setSelectedTextColor(int color) { selectedTextColor = color; }

    public void setUnSelectedTextColor(int color) { unSelectedTextColor = color; }

    public void setTextSize(int px) { textSize = px; }

    public void setTextVerticalPadding(int px) { textVerticalPadding = px; }

    public void setDistributeEvenly(boolean distributeEvenly) { this.distributeEvenly = distributeEvenly; }

    public void setRadiusForEverySegment(boolean radiusForEverySegment) { this.radiusForEverySegment = radiusForEverySegment; }

    public void setColumnCount(int columnCount) { this.columnCount = columnCount; }

    public void setOnSegmentSelectRequestListener(OnSegmentSelectRequestListener<D> listener) {
        onSegmentSelectRequestListener = listener;
    }

    public void addOnSegmentSelectListener(OnSegmentSelectedListener<D> listener) {
        onSegmentSelectedListeners.add(listener);
    }

    public void addSegments(List<D> segmentDataList) {
        segments.addAll(segmentDataList);
    }

    /**
     * Rebuilds the segments, in rows of columnCount, from the data and the settings.
     */
    public void notifyConfigIsChanged() {
        removeAllViews();
        holders.clear();
        cells.clear();
        LinearLayout rowLayout = null;
        for (int i = 0; i < segments.size(); i++) {
            int column = i % columnCount;
            if (column == 0) {
                rowLayout = new LinearLayout(getContext());
                addView(rowLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            D data = segments.get(i);
            SegmentViewHolder<D> holder = new SegmentViewHolder<>(data, i / columnCount, column);
            TextView cell = new TextView(getContext());
            cell.setText(data == null ? "" : data.toString());
            cell.setGravity(Gravity.CENTER);
            cell.setMaxLines(1);
            cell.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            cell.setPadding(0, textVerticalPadding, 0, textVerticalPadding);
            final int position = i;
            cell.setOnClickListener(v -> {
                if ((onSegmentSelectRequestListener == null) || onSegmentSelectRequestListener.onSegmentSelectRequest(holder)) {
                    setSelectedSegment(position);
                }
            });
            rowLayout.addView(cell, distributeEvenly
                    ? new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
                    : new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            holders.add(holder);
            cells.add(cell);
            styleCell(i);
        }
    }

    /**
     * Selects the segment at the index of its data in the list given to addSegments, and tells
     * the select listeners (also when called from code).
     */
    public void setSelectedSegment(int absolutePosition) {
        SegmentViewHolder<D> holder = findSegmentByAbsolutePosition(absolutePosition);
        if (holder == null) {
            return;
        }
        int previous = lastSelectedAbsolutePosition;
        boolean isReselected = (previous == absolutePosition);
        lastSelectedAbsolutePosition = absolutePosition;
        SegmentViewHolder<D> previousHolder = findSegmentByAbsolutePosition(previous);
        if ((previousHolder != null) && !isReselected) {
            styleCell(previous);
            for (OnSegmentSelectedListener<D> listener : onSegmentSelectedListeners) {
                listener.onSegmentSelected(previousHolder, false, false);
            }
        }
        styleCell(absolutePosition);
        for (OnSegmentSelectedListener<D> listener : onSegmentSelectedListeners) {
            listener.onSegmentSelected(holder, true, isReselected);
        }
    }

    public int getLastSelectedAbsolutePosition() {
        return lastSelectedAbsolutePosition;
    }

    public SegmentViewHolder<D> findSegmentByAbsolutePosition(int absolutePosition) {
        if ((absolutePosition < 0) || (absolutePosition >= holders.size())) {
            return null;
        }
        return holders.get(absolutePosition);
    }

    private void styleCell(int position) {
        boolean selected = (position == lastSelectedAbsolutePosition);
        GradientDrawable background = new GradientDrawable();
        background.setColor(selected ? selectedBackgroundColor : unSelectedBackgroundColor);
        background.setStroke(dp(1), selected ? selectedStrokeColor : unSelectedStrokeColor);
        if (radiusForEverySegment) {
            background.setCornerRadius(dp(4));
        }
        TextView cell = cells.get(position);
        cell.setBackground(background);
        cell.setTextColor(selected ? selectedTextColor : unSelectedTextColor);
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
