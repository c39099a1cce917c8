package se.calbedex.polyglutt.services;

import android.graphics.Bitmap;

import se.calbedex.polyglutt.models.Book;

// Receives a finished thumbnail bitmap together with its position and book stage
public interface ThumbnailCallback {
  /**
   * position and bookStage let the receiver match the bitmap to its item.
   */
  void bitmapDone(Bitmap bitmap, int position, Book.BookStage bookStage);
}
