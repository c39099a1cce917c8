// Stand-in for the page-curl library used by the reader: a plain view, not a curl renderer. It
// draws the page views its PageProvider sets on the sheets of the current spread, and turns
// between spreads (turnPageAnimated or a horizontal swipe) with a short fade.
package se.calbedex.curlpage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class CurlPageView extends View {

    public interface PageProvider {
        int getPageCount();
        void updatePage(CurlPage page, int width, int height, int index);
        void willAnimateFromPageWithIndex(int index);
        void didAnimateToPageWithIndex(int index);
    }

    public interface SizeChangedObserver {
        void onSizeChanged(int w, int h);
    }

    private PageProvider pageProvider;
    private SizeChangedObserver sizeChangedObserver;
    private int currentIndex;
    private int viewMode = 1;
    private boolean bookIsRTL;
    private double marginLeft, marginTop, marginRight, marginBottom;
    // Spread n shows the back of sheet n - 1 and the front of sheet n (0..getPageCount()).
    private final CurlPage previousSheet = new CurlPage();
    private final CurlPage currentSheet = new CurlPage();
    private final RectF leftRect = new RectF();
    private final RectF rightRect = new RectF();
    private Bitmap leftBitmap;
    private Bitmap rightBitmap;
    private boolean animating;
    private float touchDownX;

    public CurlPageView(Context context) {
        super(context);
    }

    public CurlPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPageProvider(PageProvider pageProvider) {
        this.pageProvider = pageProvider;
        updatePages();
    }

    public void setSizeChangedObserver(SizeChangedObserver sizeChangedObserver) {
        this.sizeChangedObserver = sizeChangedObserver;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
        updatePages();
    }

    public void setBookIsRTL(boolean bookIsRTL) {
        this.bookIsRTL = bookIsRTL;
        requestRender();
    }

    /**
     * 1 shows one page, 2 shows two pages side by side.
     */
    public void setViewMode(int viewMode) {
        this.viewMode = viewMode;
        updatePages();
    }

    /**
     * Insets of the book as fractions of the view size.
     */
    public void setMargins(double left, double top, double right, double bottom) {
        marginLeft = left;
        marginTop = top;
        marginRight = right;
        marginBottom = bottom;
        updatePages();
    }

    /**
     * Asks the provider again for the sheets of the current spread, then redraws.
     */
    public void updatePages() {
        layoutPageRects();
        loadSheet(previousSheet, currentIndex - 1);
        loadSheet(currentSheet, currentIndex);
        requestRender();
    }

    public List<View> getAllFrontAndBackViews() {
        List<View> views = new ArrayList<>();
        for (CurlPage sheet : new CurlPage[] {previousSheet, currentSheet}) {
            if (sheet.frontView != null) views.add(sheet.frontView);
            if (sheet.backView != null) views.add(sheet.backView);
        }
        return views;
    }

    /**
     * Draws the sheets' views into the page bitmaps again.
     */
    public void requestRender() {
        // The earlier page of the spread is on the previous sheet, the later one on the current
        // sheet. RTL providers swap front and back, and there the earlier page is on the right.
        View earlier = bookIsRTL ? previousSheet.frontView : previousSheet.backView;
        View later = bookIsRTL ? currentSheet.backView : currentSheet.frontView;
        if (viewMode == 2) {
            leftBitmap = renderPage(bookIsRTL ? later : earlier, leftRect, leftBitmap);
            rightBitmap = renderPage(bookIsRTL ? earlier : later, rightRect, rightBitmap);
        } else {
            leftBitmap = null;
            rightBitmap = renderPage(later != null ? later : earlier, rightRect, rightBitmap);
        }
        invalidate();
    }

    /**
     * +1 turns to the page beyond the right edge, -1 to the one beyond the left edge; in RTL
     * books -1 is forward. The new index is set before didAnimateToPageWithIndex is called.
     */
    public void turnPageAnimated(int direction) {
        int toIndex = currentIndex + (bookIsRTL ? -direction : direction);
        if (animating || pageProvider == null || toIndex < 0 || toIndex > pageProvider.getPageCount()) {
            return;
        }
        animating = true;
        pageProvider.willAnimateFromPageWithIndex(currentIndex);
        setCurrentIndex(toIndex);
        setAlpha(0.3f);
        animate().alpha(1f).setDuration(300).withEndAction(() -> {
            animating = false;
            pageProvider.didAnimateToPageWithIndex(currentIndex);
        });
    }

    private void loadSheet(CurlPage sheet, int index) {
        sheet.frontView = null;
        sheet.backView = null;
        if ((pageProvider != null) && (index >= 0) && (index < pageProvider.getPageCount())) {
            pageProvider.updatePage(sheet, (int) rightRect.width(), (int) rightRect.height(), index);
        }
    }

    private void layoutPageRects() {
        float w = getWidth();
        float h = getHeight();
        float left = (float) (marginLeft * w);
        float top = (float) (marginTop * h);
        float right = w - (float) (marginRight * w);
        float bottom = h - (float) (marginBottom * h);
        if (viewMode == 2) {
            float middle = (left + right) / 2;
            leftRect.set(left, top, middle, bottom);
            rightRect.set(middle, top, right, bottom);
        } else {
            leftRect.setEmpty();
            rightRect.set(left, top, right, bottom);
        }
    }

    // The page views are not attached to a window; they are drawn scaled into a bitmap.
    private Bitmap renderPage(View view, RectF rect, Bitmap bitmap) {
        int w = (int) rect.width();
        int h = (int) rect.height();
        if ((view == null) || (w <= 0) || (h <= 0)) {
            return null;
        }
        if ((bitmap == null) || (bitmap.getWidth() != w) || (bitmap.getHeight() != h)) {
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        if ((view.getWidth() > 0) && (view.getHeight() > 0)) {
            canvas.scale((float) w / view.getWidth(), (float) h / view.getHeight());
            view.draw(canvas);
        }
        return bitmap;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (sizeChangedObserver != null) {
            sizeChangedObserver.onSizeChanged(w, h);
        }
        updatePages();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (leftBitmap != null) {
            canvas.drawBitmap(leftBitmap, leftRect.left, leftRect.top, null);
        }
        if (rightBitmap != null) {
            canvas.drawBitmap(rightBitmap, rightRect.left, rightRect.top, null);
        }
    }

    // A horizontal swipe of more than a twentieth of the width turns the page.
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touchDownX = event.getX();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            float dx = event.getX() - touchDownX;
            if (Math.abs(dx) > getWidth() / 20f) {
                turnPageAnimated(dx < 0 ? 1 : -1);
            }
        }
        return true;
    }
}
