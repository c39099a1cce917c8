package se.calbedex.polyglutt.ui.bookshelf;

import com.azoft.carousellayoutmanager.CarouselLayoutManager;

/**
 *
 * What is controlled here is how the non selected book covers
 * will be displayed.
 *
*/

public class ILTCarouselLayoutManager extends CarouselLayoutManager {

    public ILTCarouselLayoutManager(final int orientation) {
        super(orientation);
    }

    public ILTCarouselLayoutManager(final int orientation, final boolean circleLayout) {
        super(orientation, circleLayout);
    }

    /**
     * Offset shrinks slightly with the distance from the center item.
     */
    @Override
    protected int getCardOffsetByPositionDiff(final float positionDiff) {
        // Spacing grows slower with distance. For a diff of 1 the offset is 1.0 item size, for 2
        // it is 1.8 and for 3 it is 2.4.
        return (int) (positionDiff * (1.1f-Math.abs(positionDiff) * 0.1f) * getScrollItemSize());
    }

    /**
     * Distance between views isn't linear, so the smooth scroll
     * uses the absolute position difference.
     */
    @Override
    protected double convertItemPositionDiffToSmoothPositionDiff(final float positionDiff) {
        // The smooth scroll uses the absolute difference, so its distance does not follow the
        // shrinking offsets.
        return Math.abs(positionDiff);
    }
}
