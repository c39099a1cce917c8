// Stand-in for the carousel layout manager library: a small RecyclerView.LayoutManager that lays
// out items in one row (or column) around the centre item, scrolls, applies the post-layout
// transformation and reports the centre item. Not the library's own layout.
package com.azoft.carousellayoutmanager;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class CarouselLayoutManager extends RecyclerView.LayoutManager {

    public static final int HORIZONTAL = RecyclerView.HORIZONTAL;
    public static final int VERTICAL = RecyclerView.VERTICAL;

    public interface PostLayoutListener {
        ItemTransformation transformChild(View child, float itemPositionToCenterDiff, int orientation);
    }

    public interface OnCenterItemSelectionListener {
        void onCenterItemChanged(int adapterPosition);
    }

    private final int orientation;
    // A circle layout wraps around: the last item comes before the first.
    private final boolean circleLayout;
    private PostLayoutListener postLayoutListener;
    private int maxVisibleItems = 2;
    private final List<OnCenterItemSelectionListener> onCenterItemSelectionListeners = new ArrayList<>();
    private int scrollItemSize;
    // Scrolled distance in pixels; each item takes scrollItemSize.
    private int scrollOffset;
    private int centerItemPosition;

    public CarouselLayoutManager(int orientation) {
        this(orientation, false);
    }

    public CarouselLayoutManager(int orientation, boolean circleLayout) {
        this.orientation = orientation;
        this.circleLayout = circleLayout;
    }

    public void setPostLayoutListener(PostLayoutListener postLayoutListener) {
        this.postLayoutListener = postLayoutListener;
        requestLayout();
    }

    /**
     * Items laid out on each side of the centre item.
     */
    public void setMaxVisibleItems(int maxVisibleItems) {
        this.maxVisibleItems = maxVisibleItems;
        requestLayout();
    }

    public void addOnItemSelectionListener(OnCenterItemSelectionListener listener) {
        onCenterItemSelectionListeners.add(listener);
    }

    /**
     * Size of one item along the scroll direction, measured at layout.
     */
    public int getScrollItemSize() {
        return scrollItemSize;
    }

    /**
     * Distance in pixels from the layout centre to the centre of an item positionDiff items away.
     */
    protected int getCardOffsetByPositionDiff(float positionDiff) {
        // Linear in this stub, so with an item size of 200 an item 1.5 positions away sits 300
        // pixels from the centre; the library's own offset is not linear in positionDiff.
        return (int) (positionDiff * getScrollItemSize());
    }

    /**
     * Number of item sizes a smooth scroll travels for a position difference; the direction comes
     * from the sign of the difference.
     */
    protected double convertItemPositionDiffToSmoothPositionDiff(float positionDiff) {
        // Returns the plain absolute difference, so the travel grows linearly with the distance in
        // items; the library bends this value along a curve.
        return Math.abs(positionDiff);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        float diff = position - getCurrentPosition();
        if (circleLayout) {
            int itemCount = getItemCount();
            diff -= itemCount * Math.round(diff / itemCount);
        }
        // The library hands the scroll to a smooth scroller aimed at the target position; this
        // stub works out one pixel distance and passes it to RecyclerView.smoothScrollBy.
        int distance = (int) Math.round(Math.signum(diff) * convertItemPositionDiffToSmoothPositionDiff(diff) * scrollItemSize);
        if (orientation == HORIZONTAL) {
            recyclerView.smoothScrollBy(distance, 0);
        } else {
            recyclerView.smoothScrollBy(0, distance);
        }
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean isAutoMeasureEnabled() {
        return true;
    }

    @Override
    public boolean canScrollHorizontally() {
        return orientation == HORIZONTAL;
    }

    @Override
    public boolean canScrollVertically() {
        return orientation == VERTICAL;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int itemCount = state.getItemCount();
        if (itemCount == 0) {
            removeAndRecycleAllViews(recycler);
            return;
        }
        detachAndScrapAttachedViews(recycler);
        View first = recycler.getViewForPosition(0);
        addView(first);
        measureChildWithMargins(first, 0, 0);
        scrollItemSize = (orientation == HORIZONTAL) ? getDecoratedMeasuredWidth(first) : getDecoratedMeasuredHeight(first);
        detachAndScrapView(first, recycler);
        if (!circleLayout) {
            scrollOffset = Math.min(scrollOffset, (itemCount - 1) * scrollItemSize);
        }
        fill(recycler, itemCount);
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return scrollBy(dx, recycler, state);
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return scrollBy(dy, recycler, state);
    }

    /**
     * Pixels to scroll so that the nearest item is centred.
     */
    int getDistanceToCenter() {
        return Math.round(getCurrentPosition()) * scrollItemSize - scrollOffset;
    }

    private float getCurrentPosition() {
        return (scrollItemSize == 0) ? 0 : (float) scrollOffset / scrollItemSize;
    }

    private int scrollBy(int delta, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if ((getChildCount() == 0) || (scrollItemSize == 0)) {
            return 0;
        }
        int itemCount = state.getItemCount();
        int target = scrollOffset + delta;
        if (!circleLayout) {
            target = Math.max(0, Math.min(target, (itemCount - 1) * scrollItemSize));
        }
        int consumed = target - scrollOffset;
        scrollOffset = target;
        fill(recycler, itemCount);
        return consumed;
    }

    private void fill(RecyclerView.Recycler recycler, int itemCount) {
        detachAndScrapAttachedViews(recycler);
        float position = getCurrentPosition();
        int center = Math.round(position);
        int sideCount = circleLayout ? Math.min(maxVisibleItems, (itemCount - 1) / 2) : maxVisibleItems;
        // Farthest items first, so the centre item is drawn on top.
        for (int distance = sideCount; distance >= 0; distance--) {
            layoutItem(recycler, center - distance, position, itemCount);
            if (distance != 0) {
                layoutItem(recycler, center + distance, position, itemCount);
            }
        }
        for (RecyclerView.ViewHolder holder : new ArrayList<>(recycler.getScrapList())) {
            recycler.recycleView(holder.itemView);
        }
        int centerAdapterPosition = circleLayout ? Math.floorMod(center, itemCount) : center;
        if (centerAdapterPosition != centerItemPosition) {
            centerItemPosition = centerAdapterPosition;
            for (OnCenterItemSelectionListener listener : onCenterItemSelectionListeners) {
                listener.onCenterItemChanged(centerItemPosition);
            }
        }
    }

    private void layoutItem(RecyclerView.Recycler recycler, int index, float position, int itemCount) {
        if (!circleLayout && ((index < 0) || (index >= itemCount))) {
            return;
        }
        View child = recycler.getViewForPosition(circleLayout ? Math.floorMod(index, itemCount) : index);
        addView(child);
        measureChildWithMargins(child, 0, 0);
        int width = getDecoratedMeasuredWidth(child);
        int height = getDecoratedMeasuredHeight(child);
        float diff = index - position;
        int offset = getCardOffsetByPositionDiff(diff);
        int left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - width) / 2;
        int top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - height) / 2;
        if (orientation == HORIZONTAL) {
            left += offset;
        } else {
            top += offset;
        }
        layoutDecorated(child, left, top, left + width, top + height);
        if (postLayoutListener != null) {
            ItemTransformation transformation = postLayoutListener.transformChild(child, diff, orientation);
            child.setScaleX(transformation.scaleX);
            child.setScaleY(transformation.scaleY);
            child.setTranslationX(transformation.translationX);
            child.setTranslationY(transformation.translationY);
        }
    }
}
