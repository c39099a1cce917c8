/*
 * Binds the views of the ilt_seekbar layout to typed, final fields so callers can reach each
 * control without doing their own lookups. Callers either inflate the layout through one of the
 * two inflate methods, both of which end in bind, or hand an already inflated root straight to
 * bind. bind looks up each required child by id in a fixed order. It stops at the first one that
 * is absent and throws with that id's resource name; when all are found it passes them to the
 * private constructor, which only stores them. The resulting object holds no other state, and
 * getRoot returns the same root view it was built from.
 */
package se.calbedex.polyglutt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.slider.Slider;

import se.calbedex.polyglutt.R;

/**
 * One instance wraps one root view; every field is final, so all of them are set once in the
 * constructor and never reassigned.
 */
public final class IltSeekbarBinding implements ViewBinding {
  /**
   * The view that bind received, cast to ConstraintLayout; it is kept private and exposed through
   * getRoot to satisfy ViewBinding.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Declared as Button, so the layout must place a Button or a subclass under auto_play_icon; bind
   * enforces this when it assigns the lookup result to a Button local.
   */
  @NonNull
  public final Button autoPlayIcon;

  @NonNull
  public final SwitchCompat autoPlaySwitch;

  @NonNull
  public final TextView autoPlayTitle;

  @NonNull
  public final ImageView autoplayIndicatorIcon;

  @NonNull
  public final Button highlightTextIcon;

  @NonNull
  public final SwitchCompat highlightTextSwitch;

  @NonNull
  public final ProgressBar leftProgressbar;

  @NonNull
  public final ImageView leftWebview;

  @NonNull
  public final FrameLayout menuBottomFrame;

  @NonNull
  public final TextView pageNumberTextview;

  @NonNull
  public final ImageView playbackSpeedIcon;

  @NonNull
  public final TextView playbackSpeedLabel;

  @NonNull
  public final ConstraintLayout playbackSpeedSettingContainer;

  @NonNull
  public final TextView playbackSpeedSettingTitle;

  /**
   * A Material Components Slider rather than a framework SeekBar, so its value is a float read
   * through the Slider API.
   */
  @NonNull
  public final Slider playbackSpeedSlider;

  @NonNull
  public final Button playbackSpeedToggleButton;

  @NonNull
  public final ConstraintLayout popupMenuContainer;

  @NonNull
  public final Button popupMenuToggleButton;

  @NonNull
  public final TextView previousGoToText;

  @NonNull
  public final ConstraintLayout previousReadContainer;

  @NonNull
  public final ProgressBar previousVisitedLeftProgressbar;

  @NonNull
  public final ImageView previousVisitedLeftWebview;

  @NonNull
  public final ProgressBar previousVisitedRightProgressbar;

  @NonNull
  public final ImageView previousVisitedRightWebview;

  @NonNull
  public final ImageView previouslyReadContainerTriangle;

  @NonNull
  public final ProgressBar rightProgressbar;

  @NonNull
  public final ImageView rightWebview;

  /**
   * Refers to the same object as rootView: bind casts the root itself instead of looking it up, so
   * no missing-view check covers this field.
   */
  @NonNull
  public final ConstraintLayout rootLayoutContainer;

  @NonNull
  public final TextView seekbarFirstPage;

  @NonNull
  public final TextView seekbarLastPage;

  @NonNull
  public final ImageView textHighlightingIndicatorIcon;

  /**
   * A framework SeekBar, so its position is an int progress, unlike the float value of
   * playbackSpeedSlider.
   */
  @NonNull
  public final SeekBar thumbnailSeekbar;

  @NonNull
  public final ConstraintLayout webViewContainer;

  /**
   * Private, so instances come only from bind, which has already rejected every null lookup
   * result; the constructor itself stores the references without checking them.
   */
  private IltSeekbarBinding(@NonNull ConstraintLayout rootView, @NonNull Button autoPlayIcon,
      @NonNull SwitchCompat autoPlaySwitch, @NonNull TextView autoPlayTitle,
      @NonNull ImageView autoplayIndicatorIcon, @NonNull Button highlightTextIcon,
      @NonNull SwitchCompat highlightTextSwitch, @NonNull ProgressBar leftProgressbar,
      @NonNull ImageView leftWebview, @NonNull FrameLayout menuBottomFrame,
      @NonNull TextView pageNumberTextview, @NonNull ImageView playbackSpeedIcon,
      @NonNull TextView playbackSpeedLabel,
      @NonNull ConstraintLayout playbackSpeedSettingContainer,
      @NonNull TextView playbackSpeedSettingTitle, @NonNull Slider playbackSpeedSlider,
      @NonNull Button playbackSpeedToggleButton, @NonNull ConstraintLayout popupMenuContainer,
      @NonNull Button popupMenuToggleButton, @NonNull TextView previousGoToText,
      @NonNull ConstraintLayout previousReadContainer,
      @NonNull ProgressBar previousVisitedLeftProgressbar,
      @NonNull ImageView previousVisitedLeftWebview,
      @NonNull ProgressBar previousVisitedRightProgressbar,
      @NonNull ImageView previousVisitedRightWebview,
      @NonNull ImageView previouslyReadContainerTriangle, @NonNull ProgressBar rightProgressbar,
      @NonNull ImageView rightWebview, @NonNull ConstraintLayout rootLayoutContainer,
      @NonNull TextView seekbarFirstPage, @NonNull TextView seekbarLastPage,
      @NonNull ImageView textHighlightingIndicatorIcon, @NonNull SeekBar thumbnailSeekbar,
      @NonNull ConstraintLayout webViewContainer) {
    this.rootView = rootView;
    this.autoPlayIcon = autoPlayIcon;
    this.autoPlaySwitch = autoPlaySwitch;
    this.autoPlayTitle = autoPlayTitle;
    this.autoplayIndicatorIcon = autoplayIndicatorIcon;
    this.highlightTextIcon = highlightTextIcon;
    this.highlightTextSwitch = highlightTextSwitch;
    this.leftProgressbar = leftProgressbar;
    this.leftWebview = leftWebview;
    this.menuBottomFrame = menuBottomFrame;
    this.pageNumberTextview = pageNumberTextview;
    this.playbackSpeedIcon = playbackSpeedIcon;
    this.playbackSpeedLabel = playbackSpeedLabel;
    this.playbackSpeedSettingContainer = playbackSpeedSettingContainer;
    this.playbackSpeedSettingTitle = playbackSpeedSettingTitle;
    this.playbackSpeedSlider = playbackSpeedSlider;
    this.playbackSpeedToggleButton = playbackSpeedToggleButton;
    this.popupMenuContainer = popupMenuContainer;
    this.popupMenuToggleButton = popupMenuToggleButton;
    this.previousGoToText = previousGoToText;
    this.previousReadContainer = previousReadContainer;
    this.previousVisitedLeftProgressbar = previousVisitedLeftProgressbar;
    this.previousVisitedLeftWebview = previousVisitedLeftWebview;
    this.previousVisitedRightProgressbar = previousVisitedRightProgressbar;
    this.previousVisitedRightWebview = previousVisitedRightWebview;
    this.previouslyReadContainerTriangle = previouslyReadContainerTriangle;
    this.rightProgressbar = rightProgressbar;
    this.rightWebview = rightWebview;
    this.rootLayoutContainer = rootLayoutContainer;
    this.seekbarFirstPage = seekbarFirstPage;
    this.seekbarLastPage = seekbarLastPage;
    this.textHighlightingIndicatorIcon = textHighlightingIndicatorIcon;
    this.thumbnailSeekbar = thumbnailSeekbar;
    this.webViewContainer = webViewContainer;
  }

  /**
   * Returns the root given to bind, typed as ConstraintLayout, which narrows the View return type
   * declared by ViewBinding.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Shorthand for the three-argument form with no parent and no attaching, so the root gets no
   * layout params from a parent and the caller must add getRoot() to a hierarchy itself.
   */
  @NonNull
  public static IltSeekbarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only when attachToParent is false; with true and a null parent,
   * parent.addView throws NullPointerException after inflation.
   */
  @NonNull
  public static IltSeekbarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false so the inflater returns the layout's own root rather than
    // parent; parent is still passed so that the root's layout attributes become LayoutParams
    // suited to that parent.
    View root = inflater.inflate(R.layout.ilt_seekbar, parent, false);
    // Attaching by hand after inflation keeps root as the value handed to bind, which needs the
    // layout's root and not the parent.
    if (attachToParent) {
      parent.addView(root);
    }
    // A missing view surfaces here as the NullPointerException from bind, after root may already
    // have been added to parent.
    return bind(root);
  }

  /**
   * Works on any view whose tree holds the required ids, not only on one made by inflate; rootView
   * must itself be a ConstraintLayout, or the casts below throw ClassCastException.
   */
  @NonNull
  public static IltSeekbarBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Each step writes id before its search, so when a break runs, later lookups are skipped.
    // Example: if auto_play_icon is found but auto_play_switch is not, the second break runs with
    // id equal to R.id.auto_play_switch, and the message names that view.
    missingId: {
      id = R.id.auto_play_icon;
      // findChildViewById returns null when no view under rootView has the id. Its generic result
      // is assigned to the local's declared type, so a view of another class under this id throws
      // ClassCastException here instead of yielding null.
      Button autoPlayIcon = ViewBindings.findChildViewById(rootView, id);
      if (autoPlayIcon == null) {
        break missingId;
      }

      id = R.id.auto_play_switch;
      SwitchCompat autoPlaySwitch = ViewBindings.findChildViewById(rootView, id);
      if (autoPlaySwitch == null) {
        break missingId;
      }

      id = R.id.auto_play_title;
      TextView autoPlayTitle = ViewBindings.findChildViewById(rootView, id);
      if (autoPlayTitle == null) {
        break missingId;
      }

      id = R.id.autoplay_indicator_icon;
      ImageView autoplayIndicatorIcon = ViewBindings.findChildViewById(rootView, id);
      if (autoplayIndicatorIcon == null) {
        break missingId;
      }

      id = R.id.highlight_text_icon;
      Button highlightTextIcon = ViewBindings.findChildViewById(rootView, id);
      if (highlightTextIcon == null) {
        break missingId;
      }

      id = R.id.highlight_text_switch;
      SwitchCompat highlightTextSwitch = ViewBindings.findChildViewById(rootView, id);
      if (highlightTextSwitch == null) {
        break missingId;
      }

      id = R.id.left_progressbar;
      ProgressBar leftProgressbar = ViewBindings.findChildViewById(rootView, id);
      if (leftProgressbar == null) {
        break missingId;
      }

      id = R.id.left_webview;
      ImageView leftWebview = ViewBindings.findChildViewById(rootView, id);
      if (leftWebview == null) {
        break missingId;
      }

      id = R.id.menu_bottom_frame;
      FrameLayout menuBottomFrame = ViewBindings.findChildViewById(rootView, id);
      if (menuBottomFrame == null) {
        break missingId;
      }

      id = R.id.page_number_textview;
      TextView pageNumberTextview = ViewBindings.findChildViewById(rootView, id);
      if (pageNumberTextview == null) {
        break missingId;
      }

      id = R.id.playback_speed_icon;
      ImageView playbackSpeedIcon = ViewBindings.findChildViewById(rootView, id);
      if (playbackSpeedIcon == null) {
        break missingId;
      }

      id = R.id.playback_speed_label;
      TextView playbackSpeedLabel = ViewBindings.findChildViewById(rootView, id);
      if (playbackSpeedLabel == null) {
        break missingId;
      }

      id = R.id.playback_speed_setting_container;
      ConstraintLayout playbackSpeedSettingContainer = ViewBindings.findChildViewById(rootView, id);
      if (playbackSpeedSettingContainer == null) {
        break missingId;
      }

      id = R.id.playback_speed_setting_title;
      TextView playbackSpeedSettingTitle = ViewBindings.findChildViewById(rootView, id);
      if (playbackSpeedSettingTitle == null) {
        break missingId;
      }

      id = R.id.playback_speed_slider;
      Slider playbackSpeedSlider = ViewBindings.findChildViewById(rootView, id);
      if (playbackSpeedSlider == null) {
        break missingId;
      }

      id = R.id.playback_speed_toggle_button;
      Button playbackSpeedToggleButton = ViewBindings.findChildViewById(rootView, id);
      if (playbackSpeedToggleButton == null) {
        break missingId;
      }

      id = R.id.popup_menu_container;
      ConstraintLayout popupMenuContainer = ViewBindings.findChildViewById(rootView, id);
      if (popupMenuContainer == null) {
        break missingId;
      }

      id = R.id.popup_menu_toggle_button;
      Button popupMenuToggleButton = ViewBindings.findChildViewById(rootView, id);
      if (popupMenuToggleButton == null) {
        break missingId;
      }

      id = R.id.previous_go_to_text;
      TextView previousGoToText = ViewBindings.findChildViewById(rootView, id);
      if (previousGoToText == null) {
        break missingId;
      }

      id = R.id.previous_read_container;
      ConstraintLayout previousReadContainer = ViewBindings.findChildViewById(rootView, id);
      if (previousReadContainer == null) {
        break missingId;
      }

      id = R.id.previous_visited_left_progressbar;
      ProgressBar previousVisitedLeftProgressbar = ViewBindings.findChildViewById(rootView, id);
      if (previousVisitedLeftProgressbar == null) {
        break missingId;
      }

      id = R.id.previous_visited_left_webview;
      ImageView previousVisitedLeftWebview = ViewBindings.findChildViewById(rootView, id);
      if (previousVisitedLeftWebview == null) {
        break missingId;
      }

      id = R.id.previous_visited_right_progressbar;
      ProgressBar previousVisitedRightProgressbar = ViewBindings.findChildViewById(rootView, id);
      if (previousVisitedRightProgressbar == null) {
        break missingId;
      }

      id = R.id.previous_visited_right_webview;
      ImageView previousVisitedRightWebview = ViewBindings.findChildViewById(rootView, id);
      if (previousVisitedRightWebview == null) {
        break missingId;
      }

      id = R.id.previously_read_container_triangle;
      ImageView previouslyReadContainerTriangle = ViewBindings.findChildViewById(rootView, id);
      if (previouslyReadContainerTriangle == null) {
        break missingId;
      }

      id = R.id.right_progressbar;
      ProgressBar rightProgressbar = ViewBindings.findChildViewById(rootView, id);
      if (rightProgressbar == null) {
        break missingId;
      }

      id = R.id.right_webview;
      ImageView rightWebview = ViewBindings.findChildViewById(rootView, id);
      if (rightWebview == null) {
        break missingId;
      }

      // The root is the container itself, so it is cast rather than searched for and needs no null
      // check. id still holds R.id.right_webview at this point, but it is overwritten before the
      // next check can use it.
      ConstraintLayout rootLayoutContainer = (ConstraintLayout) rootView;

      id = R.id.seekbar_first_page;
      TextView seekbarFirstPage = ViewBindings.findChildViewById(rootView, id);
      if (seekbarFirstPage == null) {
        break missingId;
      }

      id = R.id.seekbar_last_page;
      TextView seekbarLastPage = ViewBindings.findChildViewById(rootView, id);
      if (seekbarLastPage == null) {
        break missingId;
      }

      id = R.id.text_highlighting_indicator_icon;
      ImageView textHighlightingIndicatorIcon = ViewBindings.findChildViewById(rootView, id);
      if (textHighlightingIndicatorIcon == null) {
        break missingId;
      }

      id = R.id.thumbnail_seekbar;
      SeekBar thumbnailSeekbar = ViewBindings.findChildViewById(rootView, id);
      if (thumbnailSeekbar == null) {
        break missingId;
      }

      // This is the last check, so id names web_view_container at a break only when every earlier
      // view was found.
      id = R.id.web_view_container;
      ConstraintLayout webViewContainer = ViewBindings.findChildViewById(rootView, id);
      if (webViewContainer == null) {
        break missingId;
      }

      // Reached only when every lookup returned non-null. The arguments must follow the
      // constructor's parameter order, which sorts the fields by name; many neighbours share a
      // type, so two swapped arguments would still compile.
      return new IltSeekbarBinding((ConstraintLayout) rootView, autoPlayIcon, autoPlaySwitch,
          autoPlayTitle, autoplayIndicatorIcon, highlightTextIcon, highlightTextSwitch,
          leftProgressbar, leftWebview, menuBottomFrame, pageNumberTextview, playbackSpeedIcon,
          playbackSpeedLabel, playbackSpeedSettingContainer, playbackSpeedSettingTitle,
          playbackSpeedSlider, playbackSpeedToggleButton, popupMenuContainer, popupMenuToggleButton,
          previousGoToText, previousReadContainer, previousVisitedLeftProgressbar,
          previousVisitedLeftWebview, previousVisitedRightProgressbar, previousVisitedRightWebview,
          previouslyReadContainerTriangle, rightProgressbar, rightWebview, rootLayoutContainer,
          seekbarFirstPage, seekbarLastPage, textHighlightingIndicatorIcon, thumbnailSeekbar,
          webViewContainer);
    }
    // Turns the numeric id into its full name so the message identifies the view, e.g.
    // "se.calbedex.polyglutt:id/thumbnail_seekbar".
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown only after a failed lookup; the message is the fixed prefix followed by the resource
    // name, so the caller can tell which id the layout lacks.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
