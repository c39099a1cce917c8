/*
 * Draws a given WebView into an ARGB_8888 bitmap and returns it as the loader's result.
 * onStartLoading forces a load on every start. loadInBackground resets two flags and calls
 * setupScreenshot, which hands a first bitmap to createThumbnailScreenshot. That method measures,
 * lays out and draws the view onto a fresh bitmap, sleeps 400 ms, then calls itself again with the
 * new bitmap. It keeps redrawing while the view reports dirty and makes one more pass after the
 * first clean check, then returns the last bitmap drawn.
 */
package se.calbedex.polyglutt.services;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import androidx.loader.content.AsyncTaskLoader;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Renders the WebView into a thumbnail 150dp tall, with width scaled by width/height. The work
 * runs in loadInBackground, and each call on the WebView runs on the main thread.
 */
public class ThumbnailLoader extends AsyncTaskLoader<Bitmap> {

  /**
   * Width and height are used only as a ratio to size the thumbnail.
   */
  private int height, width;
  private WebView webView;
  /**
   * Marks that the first pass, which lays out to the thumbnail size, is done.
   */
  private boolean isBitmapCreated = false;
  /**
   * Set on the first check that finds the view clean, which allows one more pass before stopping.
   */
  private boolean tried = false;

  public ThumbnailLoader(Context context, WebView webView, int height, int width) {
    super(context);
    this.webView = webView;
    this.height = height;
    this.width = width;
    // Marks the content as changed so that the loader loads.
    onContentChanged();

  }

  @Override
  protected void onStartLoading() {
    // Every start runs a new load rather than delivering an earlier result.
    forceLoad();
  }

  @Override
  public Bitmap loadInBackground() {
    isBitmapCreated = false;
    tried = false;
    Bitmap bitmap = setupScreenshot(webView, height, width);
    return bitmap;
  }

  private Bitmap createThumbnailScreenshot(Bitmap bitmap, WebView webView, int height, int width) {
    if (!isBitmapCreated) {
      // With density 2, width 600 and height 800 this gives 150 * 2 * 0.75 = 225 wide and 300
      // tall; the casts truncate.
      int screenshotWidth = (int) (150 * Resources.getSystem().getDisplayMetrics().density * ((float) width / (float) height));
      int screenshotHeight = (int) (150 * Resources.getSystem().getDisplayMetrics().density);
      // UNSPECIFIED lets the WebView measure to its own preferred size.
      int widthMeasure = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
      int heightMeasure = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
      runOnMainThread(() -> {
        webView.measure(widthMeasure, heightMeasure);
        webView.layout(0, 0, screenshotWidth, screenshotHeight);
      });
      Bitmap returnedBitmap = Bitmap.createBitmap(screenshotWidth,
              screenshotHeight, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(returnedBitmap);
      // Maps the measured size onto the bitmap; a measured 900x1200 drawn into 225x300 gives a
      // scale of 0.25 on both axes.
      canvas.scale(((float)returnedBitmap.getWidth())/(float)webView.getMeasuredWidth(), ((float)returnedBitmap.getHeight())/(float)webView.getMeasuredHeight());
      runOnMainThread(() -> webView.draw(canvas));
      isBitmapCreated = true;
      //pause for 0.4 secd for webview to render correctly for the thumbnail screenshot
      try {
        // sleep is static and pauses the loader's background thread.
        new Thread().sleep(400);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      // The second call takes the else branch because isBitmapCreated is now true.
      return createThumbnailScreenshot(returnedBitmap,webView, height, width);
    } else {
      // Redraws while the view is dirty, or once more if no clean check has happened yet.
      if (webView.isDirty() || !tried) {
        if(!webView.isDirty() && !tried){
          tried = true;
        }
        int screenshotWidth = (int) (150 * Resources.getSystem().getDisplayMetrics().density * ((float) width / (float) height));
        int screenshotHeight = (int) (150 * Resources.getSystem().getDisplayMetrics().density);
        int widthMeasure = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightMeasure = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        runOnMainThread(() -> {
          webView.measure(widthMeasure, heightMeasure);
          // Unlike the first pass, this lays the view out at its measured size.
          webView.layout(0, 0, webView.getMeasuredWidth(), webView.getMeasuredHeight());
        });
        Bitmap returnedBitmap = Bitmap.createBitmap(screenshotWidth,
                screenshotHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        canvas.scale(((float)returnedBitmap.getWidth())/(float)webView.getMeasuredWidth(), ((float)returnedBitmap.getHeight())/(float)webView.getMeasuredHeight());
        runOnMainThread(() -> webView.draw(canvas));
        isBitmapCreated = true;
        //pause for 0.4 sec for webview to render correctly for the thumbnail screenshot
        try {
          new Thread().sleep(400);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        return createThumbnailScreenshot(returnedBitmap,webView, height, width);
      } else {
        // Returns the bitmap from the last pass.
        return bitmap;
      }
    }
  }

  // A WebView may only be used on the main thread: runs the call there and waits for it.
  private static void runOnMainThread(Runnable call) {
    // The caller blocks on get until the main thread has run the call. Calling this from the main
    // thread would wait forever, because the posted task could not run.
    FutureTask<Void> task = new FutureTask<>(call, null);
    new Handler(Looper.getMainLooper()).post(task);
    try {
      task.get();
    } catch (InterruptedException | ExecutionException e) {
      // An interrupt, or an exception thrown by the call, comes out as a RuntimeException.
      throw new RuntimeException(e);
    }
  }

  /**
   * This bitmap only starts the process; the first pass ignores it and draws onto a new one.
   */
  private Bitmap setupScreenshot(WebView webView, int height, int width) {
    int screenshotWidth = (int) (150 * Resources.getSystem().getDisplayMetrics().density * ((float) width / (float) height));
    int screenshotHeight = (int) (150 * Resources.getSystem().getDisplayMetrics().density);
    Bitmap returnedBitmap = Bitmap.createBitmap(screenshotWidth,
            screenshotHeight, Bitmap.Config.ARGB_8888);
    return createThumbnailScreenshot(returnedBitmap, webView, height, width);
  }
}
