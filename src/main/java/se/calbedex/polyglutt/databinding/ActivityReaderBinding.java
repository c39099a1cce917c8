/*
 * Wraps the activity_reader layout so callers get each named child view as a typed final field
 * instead of looking it up by ID. Both inflate overloads build the view tree from the layout
 * resource and pass its top view to bind, which is the only place instances are created. bind
 * looks up twenty-six children in a fixed order. It stops at the first one that is absent and
 * throws with that ID's resource name, so a constructed binding never holds a null field. The top
 * view must be a ConstraintLayout, and it is held twice: as rootView for getRoot and as the public
 * root field.
 */
package se.calbedex.polyglutt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.progressindicator.CircularProgressIndicator;

import se.calbedex.curlpage.CurlPageView;
import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.ui.reader.ILTSeekbar;
import se.calbedex.polyglutt.ui.reader.ILTVideoPlayer;

import segmented_control.widget.custom.android.com.segmentedcontrol.SegmentedControl;

public final class ActivityReaderBinding implements ViewBinding {
  /**
   * Top of the inflated tree, returned by getRoot; it is the same object as the public root field.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button audioButton;

  @NonNull
  public final Button bookmarkButton;

  @NonNull
  public final CurlPageView bookview;

  @NonNull
  public final Button centerTouchAreaButton;

  @NonNull
  public final Button closeButton;

  @NonNull
  public final ImageView curlPageImgView;

  @NonNull
  public final ConstraintLayout curlPageWrapper;

  @NonNull
  public final SegmentedControl languageSegmentedControl;

  @NonNull
  public final TextView languageTextContainer;

  @NonNull
  public final FrameLayout languageTriangle;

  @NonNull
  public final ImageView leftCurlPageImgView;

  @NonNull
  public final Button lockButton;

  @NonNull
  public final Button lockscreenAudioButton;

  @NonNull
  public final ConstraintLayout lockscreenFrame;

  @NonNull
  public final Button lockscreenPlaypauseButton;

  @NonNull
  public final Button lockscreenUnlockButton;

  @NonNull
  public final Button lockscreenUnlockButton2;

  @NonNull
  public final ConstraintLayout lockscreenUnlockButton2Frame;

  @NonNull
  public final TextView lockscreenUnlockTextview;

  @NonNull
  public final ConstraintLayout menuFrame;

  @NonNull
  public final FrameLayout menuTopFrame;

  @NonNull
  public final Button playPauseButton;

  @NonNull
  public final CircularProgressIndicator progressBar;

  /**
   * Not a child lookup: bind fills this with rootView itself cast to ConstraintLayout, so it
   * duplicates what getRoot returns.
   */
  @NonNull
  public final ConstraintLayout root;

  @NonNull
  public final ILTSeekbar seekbar;

  @NonNull
  public final Button tocButton;

  @NonNull
  public final ILTVideoPlayer videoView;

  /**
   * Private so instances come only from bind, after every lookup has succeeded; the arguments are
   * stored unchanged in field order.
   */
  private ActivityReaderBinding(@NonNull ConstraintLayout rootView, @NonNull Button audioButton,
      @NonNull Button bookmarkButton, @NonNull CurlPageView bookview,
      @NonNull Button centerTouchAreaButton, @NonNull Button closeButton,
      @NonNull ImageView curlPageImgView, @NonNull ConstraintLayout curlPageWrapper,
      @NonNull SegmentedControl languageSegmentedControl, @NonNull TextView languageTextContainer,
      @NonNull FrameLayout languageTriangle, @NonNull ImageView leftCurlPageImgView,
      @NonNull Button lockButton, @NonNull Button lockscreenAudioButton,
      @NonNull ConstraintLayout lockscreenFrame, @NonNull Button lockscreenPlaypauseButton,
      @NonNull Button lockscreenUnlockButton, @NonNull Button lockscreenUnlockButton2,
      @NonNull ConstraintLayout lockscreenUnlockButton2Frame,
      @NonNull TextView lockscreenUnlockTextview, @NonNull ConstraintLayout menuFrame,
      @NonNull FrameLayout menuTopFrame, @NonNull Button playPauseButton,
      @NonNull CircularProgressIndicator progressBar, @NonNull ConstraintLayout root,
      @NonNull ILTSeekbar seekbar, @NonNull Button tocButton, @NonNull ILTVideoPlayer videoView) {
    this.rootView = rootView;
    this.audioButton = audioButton;
    this.bookmarkButton = bookmarkButton;
    this.bookview = bookview;
    this.centerTouchAreaButton = centerTouchAreaButton;
    this.closeButton = closeButton;
    this.curlPageImgView = curlPageImgView;
    this.curlPageWrapper = curlPageWrapper;
    this.languageSegmentedControl = languageSegmentedControl;
    this.languageTextContainer = languageTextContainer;
    this.languageTriangle = languageTriangle;
    this.leftCurlPageImgView = leftCurlPageImgView;
    this.lockButton = lockButton;
    this.lockscreenAudioButton = lockscreenAudioButton;
    this.lockscreenFrame = lockscreenFrame;
    this.lockscreenPlaypauseButton = lockscreenPlaypauseButton;
    this.lockscreenUnlockButton = lockscreenUnlockButton;
    this.lockscreenUnlockButton2 = lockscreenUnlockButton2;
    this.lockscreenUnlockButton2Frame = lockscreenUnlockButton2Frame;
    this.lockscreenUnlockTextview = lockscreenUnlockTextview;
    this.menuFrame = menuFrame;
    this.menuTopFrame = menuTopFrame;
    this.playPauseButton = playPauseButton;
    this.progressBar = progressBar;
    this.root = root;
    this.seekbar = seekbar;
    this.tocButton = tocButton;
    this.videoView = videoView;
  }

  /**
   * Narrows the ViewBinding return type to ConstraintLayout, so callers get the layout type
   * without a cast.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Same as inflate(inflater, null, false): with no parent, the top view's own layout attributes
   * are not turned into layout parameters, and the view is left detached.
   */
  @NonNull
  public static ActivityReaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, since addView is called on it directly;
   * when false, parent may be null.
   */
  @NonNull
  public static ActivityReaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false returns the layout's own top view rather than the parent,
    // which is what bind needs; a non-null parent still supplies layout parameters for that top
    // view.
    View root = inflater.inflate(R.layout.activity_reader, parent, false);
    // Adding the view here keeps root the layout's top view whichever way the flag is set. Passing
    // the flag to inflate instead would return the parent when it is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Also usable on a tree inflated elsewhere, as long as each required ID appears beneath rootView
   * and rootView itself is a ConstraintLayout.
   */
  @NonNull
  public static ActivityReaderBinding bind(@NonNull View rootView) {
    // Holds the ID of the lookup in progress, so after a break it still names the view that was
    // not found.
    int id;
    // Labeled block: a failed lookup breaks out to the throw below and skips the constructor;
    // reaching the return means every lookup found a view.
    missingId: {
      id = R.id.audio_button;
      // The generic result is cast to the declared type, so a view with this ID but a different
      // class throws ClassCastException rather than breaking out.
      Button audioButton = ViewBindings.findChildViewById(rootView, id);
      if (audioButton == null) {
        break missingId;
      }

      // Example: if audio_button is found but bookmark_button is not, id stays at
      // R.id.bookmark_button, and only that view is reported even if later ones are also missing.
      id = R.id.bookmark_button;
      Button bookmarkButton = ViewBindings.findChildViewById(rootView, id);
      if (bookmarkButton == null) {
        break missingId;
      }

      id = R.id.bookview;
      CurlPageView bookview = ViewBindings.findChildViewById(rootView, id);
      if (bookview == null) {
        break missingId;
      }

      id = R.id.center_touch_area_button;
      Button centerTouchAreaButton = ViewBindings.findChildViewById(rootView, id);
      if (centerTouchAreaButton == null) {
        break missingId;
      }

      id = R.id.close_button;
      Button closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.curl_page_img_view;
      ImageView curlPageImgView = ViewBindings.findChildViewById(rootView, id);
      if (curlPageImgView == null) {
        break missingId;
      }

      id = R.id.curl_page_wrapper;
      ConstraintLayout curlPageWrapper = ViewBindings.findChildViewById(rootView, id);
      if (curlPageWrapper == null) {
        break missingId;
      }

      id = R.id.language_segmented_control;
      SegmentedControl languageSegmentedControl = ViewBindings.findChildViewById(rootView, id);
      if (languageSegmentedControl == null) {
        break missingId;
      }

      id = R.id.language_text_container;
      TextView languageTextContainer = ViewBindings.findChildViewById(rootView, id);
      if (languageTextContainer == null) {
        break missingId;
      }

      id = R.id.language_triangle;
      FrameLayout languageTriangle = ViewBindings.findChildViewById(rootView, id);
      if (languageTriangle == null) {
        break missingId;
      }

      id = R.id.left_curl_page_img_view;
      ImageView leftCurlPageImgView = ViewBindings.findChildViewById(rootView, id);
      if (leftCurlPageImgView == null) {
        break missingId;
      }

      id = R.id.lock_button;
      Button lockButton = ViewBindings.findChildViewById(rootView, id);
      if (lockButton == null) {
        break missingId;
      }

      id = R.id.lockscreen_audio_button;
      Button lockscreenAudioButton = ViewBindings.findChildViewById(rootView, id);
      if (lockscreenAudioButton == null) {
        break missingId;
      }

      id = R.id.lockscreen_frame;
      ConstraintLayout lockscreenFrame = ViewBindings.findChildViewById(rootView, id);
      if (lockscreenFrame == null) {
        break missingId;
      }

      id = R.id.lockscreen_playpause_button;
      Button lockscreenPlaypauseButton = ViewBindings.findChildViewById(rootView, id);
      if (lockscreenPlaypauseButton == null) {
        break missingId;
      }

      id = R.id.lockscreen_unlock_button;
      Button lockscreenUnlockButton = ViewBindings.findChildViewById(rootView, id);
      if (lockscreenUnlockButton == null) {
        break missingId;
      }

      id = R.id.lockscreen_unlock_button2;
      Button lockscreenUnlockButton2 = ViewBindings.findChildViewById(rootView, id);
      if (lockscreenUnlockButton2 == null) {
        break missingId;
      }

      id = R.id.lockscreen_unlock_button2_frame;
      ConstraintLayout lockscreenUnlockButton2Frame = ViewBindings.findChildViewById(rootView, id);
      if (lockscreenUnlockButton2Frame == null) {
        break missingId;
      }

      id = R.id.lockscreen_unlock_textview;
      TextView lockscreenUnlockTextview = ViewBindings.findChildViewById(rootView, id);
      if (lockscreenUnlockTextview == null) {
        break missingId;
      }

      id = R.id.menu_frame;
      ConstraintLayout menuFrame = ViewBindings.findChildViewById(rootView, id);
      if (menuFrame == null) {
        break missingId;
      }

      id = R.id.menu_top_frame;
      FrameLayout menuTopFrame = ViewBindings.findChildViewById(rootView, id);
      if (menuTopFrame == null) {
        break missingId;
      }

      id = R.id.play_pause_button;
      Button playPauseButton = ViewBindings.findChildViewById(rootView, id);
      if (playPauseButton == null) {
        break missingId;
      }

      id = R.id.progressBar;
      CircularProgressIndicator progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      // The root field is rootView itself, not a lookup. A top view that is not a ConstraintLayout
      // throws ClassCastException here, after the lookups above have passed and before seekbar is
      // checked.
      ConstraintLayout root = (ConstraintLayout) rootView;

      id = R.id.seekbar;
      ILTSeekbar seekbar = ViewBindings.findChildViewById(rootView, id);
      if (seekbar == null) {
        break missingId;
      }

      id = R.id.toc_button;
      Button tocButton = ViewBindings.findChildViewById(rootView, id);
      if (tocButton == null) {
        break missingId;
      }

      id = R.id.videoView;
      ILTVideoPlayer videoView = ViewBindings.findChildViewById(rootView, id);
      if (videoView == null) {
        break missingId;
      }

      // Reached only when all twenty-six lookups returned non-null. The argument order must match
      // the constructor's parameters exactly: many of them share a type, so a swap would still
      // compile.
      return new ActivityReaderBinding((ConstraintLayout) rootView, audioButton, bookmarkButton,
          bookview, centerTouchAreaButton, closeButton, curlPageImgView, curlPageWrapper,
          languageSegmentedControl, languageTextContainer, languageTriangle, leftCurlPageImgView,
          lockButton, lockscreenAudioButton, lockscreenFrame, lockscreenPlaypauseButton,
          lockscreenUnlockButton, lockscreenUnlockButton2, lockscreenUnlockButton2Frame,
          lockscreenUnlockTextview, menuFrame, menuTopFrame, playPauseButton, progressBar, root,
          seekbar, tocButton, videoView);
    }
    // getResourceName turns the numeric ID into its full resource name in package:type/entry form,
    // for example one ending in id/bookmark_button.
    String missingId = rootView.getResources().getResourceName(id);
    // A tree lacking a required view fails here, at binding time, rather than later when a field
    // is used.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
