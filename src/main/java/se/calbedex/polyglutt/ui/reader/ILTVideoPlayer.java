/*
 * Plays one video file at a time through a single reused MediaPlayer onto the TextureView's
 * surface, inside a frame that can be dragged, pinch-scaled, maximized or minimized while in
 * picture-in-picture mode. setVideoPath hands the player the Surface captured in
 * onSurfaceTextureAvailable, so it expects that callback to have run first; start or
 * fadeInAndStart then begin playback. When playback completes, the view fades out and only then
 * notifies the callback. The frame's size and position live in textureViewFrame's layout params
 * and are copied into videoWidth and videoTopMargin after scaling, dragging and resizing. pipMode
 * decides whether touches are handled, whether the max/min button shows and how the frame is
 * styled.
 */
package se.calbedex.polyglutt.ui.reader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import java.io.IOException;

import se.calbedex.polyglutt.ILTApplication;
import se.calbedex.polyglutt.R;

public class ILTVideoPlayer extends FrameLayout implements TextureView.SurfaceTextureListener, MediaPlayer.OnCompletionListener {
    /**
     * Width-to-height ratio used to derive the frame height from its width, e.g. a 640 px width
     * gives a 360 px height.
     */
    private static final float VIDEO_ASPECT_RATIO = 16f / 9f;
    /**
     * Set by setPipModeWithWidthAndTopMargin and cleared by setLayoutSize; the touch listener and
     * updateMaxMinButton both read it.
     */
    public boolean pipMode;
    /**
     * Wraps the TextureView's SurfaceTexture and is passed to the player on every setVideoPath.
     */
    private Surface mSurface;
    private Callbacks mCallback;
    private FrameLayout textureViewFrame;
    /**
     * Distance between the finger's raw position and the frame's margins at touch-down, so
     * dragging moves the frame with the finger instead of snapping its corner to it.
     */
    private int xDelta;
    private int yDelta;
    /**
     * Last committed frame width and top margin, kept public so callers can read or restore the
     * placement.
     */
    public int videoWidth;
    public int videoTopMargin;
    private long touchActionDownTimeStamp;

    private static final int FADE_DURATION = 500;
    private static final int FADE_DELAY = 500;

    private ImageButton maxMinButton;
    private MediaPlayer mMediaPlayer;
    /**
     * Last requested speed; it is reapplied after every start because setPlaybackRate only takes
     * effect while playing.
     */
    private float rate = 1f;

    public interface Callbacks {
        void onVideoFinishedAndFadedOut();

        void onVideoFrameClicked(int x, int y);
    }

    /**
     * Scale Gesture Detector
     */
    public final class simpleOnScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        /**
         * Returning true lets the detector go on reporting onScale for this gesture.
         */
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Steps that would make the frame wider than twice, or narrower than a quarter of, the
            // container width are ignored but still consumed; e.g. with a 1000 px container, width
            // 1900 and factor 1.1 gives 2090, so the frame stays as it is.
            float scaleFactor = detector.getScaleFactor();
            FrameLayout.LayoutParams lp = (LayoutParams) textureViewFrame.getLayoutParams();
            float newWidth = lp.width * scaleFactor;
            if (newWidth > getWidth() * 2) return true;
            if (newWidth < getWidth() / 4f) return true;
            float newHeight = lp.height * scaleFactor;
            // Half of each size change is added to the margins, keeping the frame's centre fixed:
            // width 400 scaled to 440 gives deltaW -40, so the left margin moves 20 px left.
            float deltaW = lp.width - newWidth;
            float deltaH = lp.height - newHeight;
            lp.width = (int) newWidth;
            lp.height = (int) newHeight;
            lp.leftMargin += deltaW / 2f;
            lp.topMargin += deltaH / 2f;
            textureViewFrame.setLayoutParams(lp);

            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {

            // Scaling may reach or leave the full-size state, so the button's selected state is
            // refreshed before the final size is stored.
            updateMaxMinButton();

            FrameLayout.LayoutParams lp = (LayoutParams) textureViewFrame.getLayoutParams();
            videoWidth = lp.width;
            videoTopMargin = lp.topMargin;
        }
    }

    private ScaleGestureDetector scaleGestureDetector;

    public ILTVideoPlayer(Context context) {
        super(context);
        init(context);
    }

    public ILTVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ILTVideoPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @SuppressLint("NewApi")
    public ILTVideoPlayer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * Called by every constructor; it inflates the layout and creates the one player that each
     * later video reuses.
     */
    private void init(Context context) {
        inflate(getContext(), R.layout.view_video_player, this);
        mMediaPlayer = new MediaPlayer();

        textureViewFrame = (FrameLayout) findViewById(R.id.textureViewFrame);

        scaleGestureDetector = new ScaleGestureDetector(context, new simpleOnScaleGestureListener());

        textureViewFrame.setOnTouchListener(new OnTouchListener() {
            @SuppressWarnings("deprecation")
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Outside picture-in-picture the listener returns false, so the frame neither
                // moves nor reports taps.
                if (!pipMode) return false;

                // allow for scaling without conflict with the dragging
                boolean wasScaling = scaleGestureDetector.onTouchEvent(event);
                // While more than one finger is down, events go only to the scale detector, so
                // dragging and pinching do not both change the margins.
                if (event.getPointerCount() > 1)return wasScaling;

                final int X = (int) event.getRawX();
                final int Y = (int) event.getRawY();

                switch (event.getAction()) {
                    // With no break, ACTION_DOWN falls through to ACTION_MOVE; at that point X -
                    // xDelta equals the current margin, so the frame stays put. Right and bottom
                    // margins are zeroed so the left and top margins alone place it.
                    case MotionEvent.ACTION_DOWN:
                        xDelta = X - ((FrameLayout.LayoutParams) view.getLayoutParams()).leftMargin;
                        yDelta = Y - ((FrameLayout.LayoutParams) view.getLayoutParams()).topMargin;
                        touchActionDownTimeStamp = System.currentTimeMillis();
                    case MotionEvent.ACTION_MOVE:
                        FrameLayout.LayoutParams layoutParams = (LayoutParams) view.getLayoutParams();
                        layoutParams.leftMargin = X - xDelta;
                        layoutParams.topMargin = Y - yDelta;
                        layoutParams.rightMargin = 0;
                        layoutParams.bottomMargin = 0;
                        view.setLayoutParams(layoutParams);
                        invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                        // check for a short press (less than 400 mls) and perform click on video player
                        boolean shortPress = (System.currentTimeMillis() - touchActionDownTimeStamp) < 400;
                        if (shortPress && mCallback != null) {
                            mCallback.onVideoFrameClicked(X, Y);
                        }
                        FrameLayout.LayoutParams lp = (LayoutParams) view.getLayoutParams();
                        // Only the top margin is stored, because dragging never changes the width.
                        videoTopMargin = lp.topMargin;
                        break;
                }
                return true;
            }
        });
        ((TextureView) findViewById(R.id.textureView)).setSurfaceTextureListener(this);

        // find and configure max min button
        maxMinButton = (ImageButton) findViewById(R.id.max_min_button);
        maxMinButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ILTApplication.shouldPreventDoubleClick()) return; // prevent quick double clicks

                // The button is selected when the frame fills the container's width or height, so
                // a tap then shrinks it, otherwise enlarges it.
                if (maxMinButton.isSelected()) {
                    mimimizePlayerView();
                } else {
                    maximizePlayerView();
                }
            }
        });
    }

    /**
     * The selected state picks the minimize icon and also decides which branch the click handler
     * takes.
     */
    private void selectMaxMinButton(boolean isSelected) {
        if (maxMinButton == null) return;

        maxMinButton.setSelected(isSelected);
        if (isSelected) {
            maxMinButton.setImageResource(R.drawable.icon_minimize);
        } else {
            maxMinButton.setImageResource(R.drawable.icon_maximize);
        }
    }

    private void setMaxMinButtonVisibility(int visibility) {
        if (maxMinButton == null) return;

        maxMinButton.setVisibility(visibility);
    }

    private void showMaxMinButton() {
        setMaxMinButtonVisibility(View.VISIBLE);
    }

    private void hideMaxMinButton() {
        setMaxMinButtonVisibility(View.GONE);
    }

    /**
     * In picture-in-picture the button is shown and marked selected once the frame's width reaches
     * the container width or its height reaches the container height.
     */
    private void updateMaxMinButton() {
        if (!pipMode) {
            hideMaxMinButton();
            return;
        }

        showMaxMinButton();
        FrameLayout.LayoutParams lp = (LayoutParams) textureViewFrame.getLayoutParams();
        selectMaxMinButton(lp.width >= getWidth() || lp.height >= getHeight());
    }

    public void setCallback(Callbacks callback) {
        mCallback = callback;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int i, int i1) {
        // A new Surface is built each time a texture becomes available; the size arguments are not
        // used.
        mSurface = new Surface(surfaceTexture);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i1) {

    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }

    public void setVideoPath(String path) throws IOException {
        // The completion listener is detached during reset and loading and reattached only after
        // prepare succeeds, so if setDataSource or prepare throws, none is left registered.
        mMediaPlayer.setOnCompletionListener(null);
        mMediaPlayer.reset();
        mMediaPlayer.setSurface(mSurface);
        mMediaPlayer.setDataSource(path);
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // prepare blocks the calling thread until the file is ready; the seek to 1 ms happens
        // before any start.
        mMediaPlayer.prepare();
        mMediaPlayer.seekTo(1);
        mMediaPlayer.setOnCompletionListener(this);
    }

    public void start() {
        // Alpha is restored because hideAndReset or a fade-out may have left the view transparent;
        // the rate is applied after start since setPlaybackRate skips a paused player.
        setAlpha(1);
        mMediaPlayer.start();
        setPlaybackRate(rate);
    }

    public void pause() {
        if (mMediaPlayer.isPlaying()) mMediaPlayer.pause();
    }

    @SuppressLint("NewApi")
    public void setPlaybackRate(float rate) {
        // The rate is stored first, so a call made while paused, e.g. 1.5, is kept and applied at
        // the next start.
        this.rate = rate;

        if (mMediaPlayer == null) return;

        try {
            if (!mMediaPlayer.isPlaying()) return;

            PlaybackParams params = mMediaPlayer.getPlaybackParams();
            if (params == null) {
                params = new PlaybackParams();
            }
            params.setSpeed(rate);
            mMediaPlayer.setPlaybackParams(params);
        } catch (IllegalStateException e) {
        }
    }

    public void hideAndReset() {
        // Cancelling the animation stops a pending fade's end action from starting playback or
        // firing the callback; after reset, setVideoPath is needed again.
        animate().cancel();
        setAlpha(0);
        mMediaPlayer.reset();
    }

    /**
     * The player cannot be used after release.
     */
    public void release() {
        animate().cancel();
        mMediaPlayer.reset();
        mMediaPlayer.release();
    }

    public void muteVolume() {
        mMediaPlayer.setVolume(0f, 0f);
    }

    public void unMuteVolume() {
        mMediaPlayer.setVolume(1f, 1f);
    }

    /**
     * Alpha rises over FADE_DURATION after a FADE_DELAY wait; playback starts only when the fade
     * ends, and only if the view is still attached.
     */
    public void fadeInAndStart() {
        animate()
                .alpha(1f)
                .setInterpolator(new AccelerateInterpolator())
                .setStartDelay(FADE_DELAY)
                .setDuration(FADE_DURATION)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        if (!isAttachedToWindow())return;

                        mMediaPlayer.start();
                        setPlaybackRate(rate);
                    }
                });
    }

    /**
     * Picture-in-picture gives the frame elevation, a rounded background clipped to its outline,
     * and raises the button to the same elevation; otherwise all of these are cleared.
     */
    private void configureViews() {
        if (pipMode) {
            textureViewFrame.setElevation(8f);
            textureViewFrame.setBackgroundResource(R.drawable.green2_rectangle_rounded_corners);
            textureViewFrame.setClipToOutline(true);
            maxMinButton.setElevation(8f);
        } else {
            textureViewFrame.setElevation(0f);
            textureViewFrame.setBackgroundResource(0);
            textureViewFrame.setClipToOutline(false);
            maxMinButton.setElevation(0f);
        }
    }

    public void setPipModeWithWidthAndTopMargin(double width, double topMargin) {
        pipMode = true;
        configureViews();
        LayoutParams layoutParams = (LayoutParams) textureViewFrame.getLayoutParams();
        layoutParams.width = (int) width;
        // E.g. width 640 gives height 360, and in a 1080 px container a left margin of 220 centres
        // it.
        layoutParams.height = (int) (width / VIDEO_ASPECT_RATIO);
        layoutParams.leftMargin = (int) (getWidth() - width) / 2;
        layoutParams.topMargin = (int) topMargin;
        textureViewFrame.setLayoutParams(layoutParams);
        videoWidth = layoutParams.width;
        videoTopMargin = layoutParams.topMargin;

        updateMaxMinButton();
    }

    /**
     * Move the player to the right half of the container
     */
    public void movePlayerViewToRight() {
        FrameLayout.LayoutParams lp = (LayoutParams) textureViewFrame.getLayoutParams();

        int halfScreen = getWidth() / 2;

        // Only a frame narrower than half the container is moved; with 1080 px and width 300,
        // margin is 120 and leftMargin becomes 660.
        if (lp.width >= halfScreen) return;

        int rightZoneWidth = halfScreen;
        int margin = (rightZoneWidth - lp.width) / 2;

        lp.leftMargin = halfScreen + margin;
        textureViewFrame.setLayoutParams(lp);
    }

    /**
     * Move the player to the left half of the container
     */
    public void movePlayerViewToLeft() {
        FrameLayout.LayoutParams lp = (LayoutParams) textureViewFrame.getLayoutParams();

        int halfScreen = getWidth() / 2;
        if (lp.width >= halfScreen) return;

        // With the same numbers the frame is centred in the left half at leftMargin 120.
        lp.leftMargin = (halfScreen - lp.width) / 2;
        textureViewFrame.setLayoutParams(lp);
    }

    private void centerPlayerViewWithSize(double width, double height) {
        FrameLayout.LayoutParams lp = (LayoutParams) textureViewFrame.getLayoutParams();
        // Sizes are rounded up, but margins come from the unrounded size and are truncated.
        lp.width = (int) Math.ceil(width);
        lp.height = (int) Math.ceil(height);
        lp.leftMargin = (int) (getWidth() -  width) / 2;
        lp.topMargin = (int) (getHeight() - height) / 2;
        textureViewFrame.setLayoutParams(lp);

        updateMaxMinButton();

        videoWidth = lp.width;
        videoTopMargin = lp.topMargin;
    }
    /**
     * The frame fills the width unless that makes it too tall; in a 1080×600 container height
     * 607.5 exceeds 600, so height becomes 600 and width 1066.67, rounded up to 1067.
     */
    public void maximizePlayerView() {
        double width = getWidth();
        double height = width / VIDEO_ASPECT_RATIO;

        if (height > getHeight()) {
            height = getHeight();
            width = height * VIDEO_ASPECT_RATIO;
        }

        centerPlayerViewWithSize(width, height);
    }

    public void mimimizePlayerView() {
        // E.g. a 1080 px container gives a 432×243 frame, centred.
        double width = getWidth() / 2.5;
        double height = width / VIDEO_ASPECT_RATIO;

        centerPlayerViewWithSize(width, height);
    }

    private int getVideoBorderSize() {
        // Converts 8 dp to pixels; at density 2.625 that is 21 px.
        float scale = Resources.getSystem().getDisplayMetrics().density;
        return (int) (8 * scale); // Convert dp to pixels
    }

    public void setLayoutSize(double width, double height) {
        pipMode = false;
        configureViews();

        // add the border size and keep the video aspect ratio, growing whichever side is too small
        width = (width + getVideoBorderSize()) * 2;
        double fittedHeight = width / VIDEO_ASPECT_RATIO;

        if (height > fittedHeight) {
            width = height * VIDEO_ASPECT_RATIO;
        } else {
            height = fittedHeight;
        }

        centerPlayerViewWithSize(width, height);
    }

    public void fadeOutOnFinish() {
        animate()
                .alpha(0f)
                .setInterpolator(new AccelerateInterpolator())
                .setStartDelay(0)
                .setDuration(FADE_DURATION)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // The callback fires only if the view is still attached when the fade
                        // ends.
                        if (!isAttachedToWindow())return;

                        if (mCallback != null) {
                            mCallback.onVideoFinishedAndFadedOut();
                        }
                    }
                });
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        fadeOutOnFinish();
    }

    public void debug_log(String message) {
        Log.d(getClass().getSimpleName(), message);
    }
}
