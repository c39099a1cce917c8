/*
 * Holds a boolean state together with an ImageView, both settable after construction, so the two
 * can be passed around as a single value.
 */
package se.calbedex.polyglutt.models;

import android.widget.ImageView;

public class BookmarkData {

    private boolean mState;
    private ImageView mImageView;

    public BookmarkData(boolean state,  ImageView imageView) {
        this.mState = state;
        this.mImageView = imageView;
    }

    public boolean isState() {
        return mState;
    }

    public void setState(boolean state) {
        this.mState = state;
    }

    public ImageView getImageView() {
        return mImageView;
    }

    public void setImageView(ImageView imageView) {
        this.mImageView = imageView;
    }
}
