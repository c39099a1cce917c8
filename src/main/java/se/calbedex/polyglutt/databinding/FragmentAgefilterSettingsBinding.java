/*
 * Wraps the age-filter settings layout, holding its title and age-value text views, its range
 * slider, OK button and message frame as final fields. Callers either inflate the layout through
 * one of the two inflate methods or pass an existing view to bind. Both paths end in bind, which
 * looks up each child by id and builds the instance only when all five are found.
 */
package se.calbedex.polyglutt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.slider.RangeSlider;

import se.calbedex.polyglutt.R;

/**
 * The constructor is private, so bind is the only way to get an instance; every field is set once
 * there and never reassigned.
 */
public final class FragmentAgefilterSettingsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView agevaluesTextview;

  @NonNull
  public final ConstraintLayout messageFrame;

  @NonNull
  public final Button okButton;

  @NonNull
  public final RangeSlider rangeSlider;

  @NonNull
  public final TextView titleTextview;

  private FragmentAgefilterSettingsBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView agevaluesTextview, @NonNull ConstraintLayout messageFrame,
      @NonNull Button okButton, @NonNull RangeSlider rangeSlider,
      @NonNull TextView titleTextview) {
    this.rootView = rootView;
    this.agevaluesTextview = agevaluesTextview;
    this.messageFrame = messageFrame;
    this.okButton = okButton;
    this.rangeSlider = rangeSlider;
    this.titleTextview = titleTextview;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the ConstraintLayout that bind cast from the view it was given.
    return rootView;
  }

  @NonNull
  public static FragmentAgefilterSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and stays
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAgefilterSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when attachToParent is true: parent only supplies layout params,
    // and the view is added by hand below. Passing attachToParent true with a null parent throws
    // at addView.
    View root = inflater.inflate(R.layout.fragment_agefilter_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAgefilterSettingsBinding bind(@NonNull View rootView) {
    // id holds the view looked up last, so a missing one can be named in the error below.
    int id;
    // Each lookup sets id first and, on null, breaks out of this labelled block past the return.
    // The first absent view in this order is the one reported, so if both agevalues_textview and
    // messageFrame are missing, only agevalues_textview is named.
    missingId: {
      id = R.id.agevalues_textview;
      TextView agevaluesTextview = ViewBindings.findChildViewById(rootView, id);
      if (agevaluesTextview == null) {
        break missingId;
      }

      id = R.id.messageFrame;
      ConstraintLayout messageFrame = ViewBindings.findChildViewById(rootView, id);
      if (messageFrame == null) {
        break missingId;
      }

      id = R.id.ok_button;
      Button okButton = ViewBindings.findChildViewById(rootView, id);
      if (okButton == null) {
        break missingId;
      }

      id = R.id.range_slider;
      RangeSlider rangeSlider = ViewBindings.findChildViewById(rootView, id);
      if (rangeSlider == null) {
        break missingId;
      }

      id = R.id.title_textview;
      TextView titleTextview = ViewBindings.findChildViewById(rootView, id);
      if (titleTextview == null) {
        break missingId;
      }

      // All five lookups passed; the cast still throws ClassCastException if the view handed to
      // bind is not a ConstraintLayout.
      return new FragmentAgefilterSettingsBinding((ConstraintLayout) rootView, agevaluesTextview,
          messageFrame, okButton, rangeSlider, titleTextview);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
