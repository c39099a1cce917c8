/*
 * Binds the views of the bookinfo_header layout to typed final fields, so callers can reach each
 * one directly instead of looking it up by ID. Control enters in one of two ways. Either inflate
 * overload inflates the layout and passes its root to bind, or a caller passes an already inflated
 * view to bind. bind looks up each required ID beneath that root in a fixed order, and stops at
 * the first one it cannot find. Only when every lookup succeeds does it pass all views to the
 * private constructor. The object holds no other state, and getRoot returns the root
 * ConstraintLayout.
 */
package se.calbedex.polyglutt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.flexbox.FlexboxLayout;

import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.utils.MoreLessTextView;

/**
 * Instances can only be obtained through bind, directly or via inflate, because the constructor is
 * private. A live binding therefore always has every field set to a view that was actually found
 * in the hierarchy.
 */
public final class BookinfoHeaderBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot. It is typed as ConstraintLayout because bind
   * casts the passed view to that class, so binding fails with a ClassCastException if the
   * layout's root is another view type.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Every view field is public and final, so callers read the views straight from the binding and
   * the references cannot be swapped later. The views themselves stay mutable, and callers may
   * still change their text, visibility or listeners. None of these fields can be null after
   * construction, because bind checks each lookup before building the object.
   */
  @NonNull
  public final ImageButton addToBookshelfButton;

  @NonNull
  public final ImageButton addToFavoritesButton;

  @NonNull
  public final ImageButton assignmentButton;

  /**
   * Declared as the project's MoreLessTextView rather than a plain TextView. The view registered
   * under this ID must be an instance of that class; otherwise the assignment in bind throws a
   * ClassCastException instead of reaching the null check.
   */
  @NonNull
  public final MoreLessTextView audioLanguagesField;

  @NonNull
  public final TextView audioLanguagesLabel;

  @NonNull
  public final LinearLayout audioLanguagesSection;

  @NonNull
  public final TextView authorPublisherLabel;

  @NonNull
  public final Button backButton;

  /**
   * Typed as the flexbox library's FlexboxLayout, so the layout must declare that class under this
   * ID for bind to succeed.
   */
  @NonNull
  public final FlexboxLayout bookButtonFrame;

  @NonNull
  public final ImageView bookCoverImageView;

  @NonNull
  public final Button bookCoverOpenButton;

  @NonNull
  public final ImageView bookDownloadedImageview;

  @NonNull
  public final ImageView bookExercisesImageview;

  @NonNull
  public final LinearLayout bookInfoSectionFrame;

  @NonNull
  public final LinearLayout bookLanguagesSectionFrame;

  /**
   * A ConstraintLayout nested somewhere inside the root, distinct from rootView itself. It is
   * found by ID like the other views, whereas the root comes from the cast in bind.
   */
  @NonNull
  public final ConstraintLayout bookMetaSectionFrame;

  @NonNull
  public final ImageView bookNoaudioImageview;

  @NonNull
  public final ImageButton bookTalkButton;

  @NonNull
  public final TextView bookTalkButtonNewTextview;

  @NonNull
  public final FrameLayout bookTalkFrame;

  @NonNull
  public final TextView categoriesField;

  @NonNull
  public final ImageButton childmodeButton;

  @NonNull
  public final ImageButton downloadButton;

  @NonNull
  public final TextView durationField;

  @NonNull
  public final TextView durationLabel;

  @NonNull
  public final LinearLayout durationSection;

  @NonNull
  public final TextView illustratorsField;

  @NonNull
  public final TextView illustratorsLabel;

  @NonNull
  public final LinearLayout illustratorsSection;

  @NonNull
  public final TextView isbnField;

  @NonNull
  public final TextView isbnLabel;

  @NonNull
  public final LinearLayout isbnSection;

  @NonNull
  public final TextView narratorsField;

  @NonNull
  public final TextView narratorsLabel;

  @NonNull
  public final LinearLayout narratorsSection;

  @NonNull
  public final TextView numberOfPagesField;

  @NonNull
  public final TextView numberOfPagesLabel;

  @NonNull
  public final LinearLayout numberOfPagesSection;

  @NonNull
  public final Button openBookButton;

  @NonNull
  public final ImageButton qrCodeImgButton;

  @NonNull
  public final TextView readingAgeField;

  @NonNull
  public final TextView readingAgeLabel;

  @NonNull
  public final LinearLayout readingAgeSection;

  @NonNull
  public final TextView seriesNameField;

  @NonNull
  public final TextView seriesNameLabel;

  @NonNull
  public final LinearLayout seriesNameSection;

  @NonNull
  public final TextView seriesPartField;

  @NonNull
  public final TextView seriesPartLabel;

  @NonNull
  public final LinearLayout seriesPartSection;

  @NonNull
  public final ImageButton shareBookButton;

  /**
   * The second field typed as MoreLessTextView, next to audioLanguagesField. Changing its view
   * class in the layout needs a matching change here and in bind.
   */
  @NonNull
  public final MoreLessTextView shortDescriptionField;

  @NonNull
  public final TextView textHighlightingField;

  @NonNull
  public final TextView textHighlightingLabel;

  @NonNull
  public final LinearLayout textHighlightingSection;

  @NonNull
  public final TextView textLanguagesField;

  @NonNull
  public final TextView textLanguagesLabel;

  @NonNull
  public final LinearLayout textLanguagesSection;

  @NonNull
  public final TextView titleLabel;

  @NonNull
  public final TextView videoLanguagesField;

  @NonNull
  public final TextView videoLanguagesLabel;

  @NonNull
  public final LinearLayout videoLanguagesSection;

  /**
   * Takes the root and then one argument per view field, in the same alphabetical order used for
   * the fields and for the lookups in bind. Because many parameters share a type, swapping two
   * positions would still compile but bind the wrong views, so the call in bind must keep this
   * order exactly.
   */
  private BookinfoHeaderBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton addToBookshelfButton, @NonNull ImageButton addToFavoritesButton,
      @NonNull ImageButton assignmentButton, @NonNull MoreLessTextView audioLanguagesField,
      @NonNull TextView audioLanguagesLabel, @NonNull LinearLayout audioLanguagesSection,
      @NonNull TextView authorPublisherLabel, @NonNull Button backButton,
      @NonNull FlexboxLayout bookButtonFrame, @NonNull ImageView bookCoverImageView,
      @NonNull Button bookCoverOpenButton, @NonNull ImageView bookDownloadedImageview,
      @NonNull ImageView bookExercisesImageview, @NonNull LinearLayout bookInfoSectionFrame,
      @NonNull LinearLayout bookLanguagesSectionFrame,
      @NonNull ConstraintLayout bookMetaSectionFrame, @NonNull ImageView bookNoaudioImageview,
      @NonNull ImageButton bookTalkButton, @NonNull TextView bookTalkButtonNewTextview,
      @NonNull FrameLayout bookTalkFrame, @NonNull TextView categoriesField,
      @NonNull ImageButton childmodeButton, @NonNull ImageButton downloadButton,
      @NonNull TextView durationField, @NonNull TextView durationLabel,
      @NonNull LinearLayout durationSection, @NonNull TextView illustratorsField,
      @NonNull TextView illustratorsLabel, @NonNull LinearLayout illustratorsSection,
      @NonNull TextView isbnField, @NonNull TextView isbnLabel,
      @NonNull LinearLayout isbnSection, @NonNull TextView narratorsField,
      @NonNull TextView narratorsLabel, @NonNull LinearLayout narratorsSection,
      @NonNull TextView numberOfPagesField, @NonNull TextView numberOfPagesLabel,
      @NonNull LinearLayout numberOfPagesSection, @NonNull Button openBookButton,
      @NonNull ImageButton qrCodeImgButton, @NonNull TextView readingAgeField,
      @NonNull TextView readingAgeLabel, @NonNull LinearLayout readingAgeSection,
      @NonNull TextView seriesNameField, @NonNull TextView seriesNameLabel,
      @NonNull LinearLayout seriesNameSection, @NonNull TextView seriesPartField,
      @NonNull TextView seriesPartLabel, @NonNull LinearLayout seriesPartSection,
      @NonNull ImageButton shareBookButton, @NonNull MoreLessTextView shortDescriptionField,
      @NonNull TextView textHighlightingField, @NonNull TextView textHighlightingLabel,
      @NonNull LinearLayout textHighlightingSection, @NonNull TextView textLanguagesField,
      @NonNull TextView textLanguagesLabel, @NonNull LinearLayout textLanguagesSection,
      @NonNull TextView titleLabel, @NonNull TextView videoLanguagesField,
      @NonNull TextView videoLanguagesLabel, @NonNull LinearLayout videoLanguagesSection) {
    // Stores the root first; the remaining assignments only copy each found view into its field
    // and do no checking of their own.
    this.rootView = rootView;
    this.addToBookshelfButton = addToBookshelfButton;
    this.addToFavoritesButton = addToFavoritesButton;
    this.assignmentButton = assignmentButton;
    this.audioLanguagesField = audioLanguagesField;
    this.audioLanguagesLabel = audioLanguagesLabel;
    this.audioLanguagesSection = audioLanguagesSection;
    this.authorPublisherLabel = authorPublisherLabel;
    this.backButton = backButton;
    this.bookButtonFrame = bookButtonFrame;
    this.bookCoverImageView = bookCoverImageView;
    this.bookCoverOpenButton = bookCoverOpenButton;
    this.bookDownloadedImageview = bookDownloadedImageview;
    this.bookExercisesImageview = bookExercisesImageview;
    this.bookInfoSectionFrame = bookInfoSectionFrame;
    this.bookLanguagesSectionFrame = bookLanguagesSectionFrame;
    this.bookMetaSectionFrame = bookMetaSectionFrame;
    this.bookNoaudioImageview = bookNoaudioImageview;
    this.bookTalkButton = bookTalkButton;
    this.bookTalkButtonNewTextview = bookTalkButtonNewTextview;
    this.bookTalkFrame = bookTalkFrame;
    this.categoriesField = categoriesField;
    this.childmodeButton = childmodeButton;
    this.downloadButton = downloadButton;
    this.durationField = durationField;
    this.durationLabel = durationLabel;
    this.durationSection = durationSection;
    this.illustratorsField = illustratorsField;
    this.illustratorsLabel = illustratorsLabel;
    this.illustratorsSection = illustratorsSection;
    this.isbnField = isbnField;
    this.isbnLabel = isbnLabel;
    this.isbnSection = isbnSection;
    this.narratorsField = narratorsField;
    this.narratorsLabel = narratorsLabel;
    this.narratorsSection = narratorsSection;
    this.numberOfPagesField = numberOfPagesField;
    this.numberOfPagesLabel = numberOfPagesLabel;
    this.numberOfPagesSection = numberOfPagesSection;
    this.openBookButton = openBookButton;
    this.qrCodeImgButton = qrCodeImgButton;
    this.readingAgeField = readingAgeField;
    this.readingAgeLabel = readingAgeLabel;
    this.readingAgeSection = readingAgeSection;
    this.seriesNameField = seriesNameField;
    this.seriesNameLabel = seriesNameLabel;
    this.seriesNameSection = seriesNameSection;
    this.seriesPartField = seriesPartField;
    this.seriesPartLabel = seriesPartLabel;
    this.seriesPartSection = seriesPartSection;
    this.shareBookButton = shareBookButton;
    this.shortDescriptionField = shortDescriptionField;
    this.textHighlightingField = textHighlightingField;
    this.textHighlightingLabel = textHighlightingLabel;
    this.textHighlightingSection = textHighlightingSection;
    this.textLanguagesField = textLanguagesField;
    this.textLanguagesLabel = textLanguagesLabel;
    this.textLanguagesSection = textLanguagesSection;
    this.titleLabel = titleLabel;
    this.videoLanguagesField = videoLanguagesField;
    this.videoLanguagesLabel = videoLanguagesLabel;
    this.videoLanguagesSection = videoLanguagesSection;
  }

  /**
   * Satisfies ViewBinding by returning the same root view that was inflated or passed to bind. The
   * narrower ConstraintLayout return type lets callers use it without casting.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the stored reference, so repeated calls yield the identical view object rather than
    // a new inflation.
    return rootView;
  }

  /**
   * Convenience form for when the caller will attach the root itself. With no parent, the root's
   * own layout parameters from the XML are not resolved against a container.
   */
  @NonNull
  public static BookinfoHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and attachToParent false, which is the only combination of the
    // three-argument overload that never touches parent.
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, because the method calls parent.addView
   * on it. With attachToParent false, parent may be null or may be a container used only to
   * resolve the root's layout parameters.
   */
  @NonNull
  public static BookinfoHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach set to false, even when the caller wants attaching. Passing the
    // parent still lets LayoutInflater build layout parameters suited to that parent for the root.
    // Keeping the attach flag false makes inflate return the layout root itself rather than the
    // parent, which is what bind below needs.
    View root = inflater.inflate(R.layout.bookinfo_header, parent, false);
    // Attaching is done here, after inflation, so the same root view both joins the parent and is
    // returned for binding. Attaching during inflation would have made inflate return the parent
    // instead.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding happens after any attach. A missing view therefore throws only once the root is
    // already inside parent, and the caller may need to remove it when handling the exception.
    return bind(root);
  }

  /**
   * Accepts a view whose hierarchy was inflated from bookinfo_header, or an equivalent one. The
   * view must be a ConstraintLayout and must contain every required ID beneath it. The method
   * either returns a fully populated binding or throws; it never returns a partial one.
   */
  @NonNull
  public static BookinfoHeaderBinding bind(@NonNull View rootView) {
    // Declared outside the labelled block so it still holds the ID of the last attempted lookup
    // after a break. The code after the block reads it to report which view was missing.
    int id;
    // Each lookup below breaks out of this labelled block as soon as it returns null. The labelled
    // break skips the constructor call and lands on the error path, so each failure needs no
    // separate throw statement.
    missingId: {
      // Each ID is written to id before its lookup. After a break, id therefore names exactly the
      // view that failed rather than one checked earlier.
      id = R.id.add_to_bookshelf_button;
      // ViewBindings.findChildViewById searches the hierarchy below rootView for the ID and
      // returns null when nothing matches. The generic result is cast to the declared local type
      // at this assignment.
      ImageButton addToBookshelfButton = ViewBindings.findChildViewById(rootView, id);
      // The null test makes this view required. Since checks run in order, a layout missing both
      // this view and a later one reports only this one, and the later lookups never run.
      if (addToBookshelfButton == null) {
        break missingId;
      }

      id = R.id.add_to_favorites_button;
      ImageButton addToFavoritesButton = ViewBindings.findChildViewById(rootView, id);
      if (addToFavoritesButton == null) {
        break missingId;
      }

      id = R.id.assignment_button;
      ImageButton assignmentButton = ViewBindings.findChildViewById(rootView, id);
      if (assignmentButton == null) {
        break missingId;
      }

      // The first lookup assigned to MoreLessTextView. A view with this ID of another class fails
      // here with a ClassCastException, which skips the missing-ID message entirely.
      id = R.id.audio_languages_field;
      MoreLessTextView audioLanguagesField = ViewBindings.findChildViewById(rootView, id);
      if (audioLanguagesField == null) {
        break missingId;
      }

      id = R.id.audio_languages_label;
      TextView audioLanguagesLabel = ViewBindings.findChildViewById(rootView, id);
      if (audioLanguagesLabel == null) {
        break missingId;
      }

      id = R.id.audio_languages_section;
      LinearLayout audioLanguagesSection = ViewBindings.findChildViewById(rootView, id);
      if (audioLanguagesSection == null) {
        break missingId;
      }

      id = R.id.author_publisher_label;
      TextView authorPublisherLabel = ViewBindings.findChildViewById(rootView, id);
      if (authorPublisherLabel == null) {
        break missingId;
      }

      id = R.id.back_button;
      Button backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.book_button_frame;
      FlexboxLayout bookButtonFrame = ViewBindings.findChildViewById(rootView, id);
      if (bookButtonFrame == null) {
        break missingId;
      }

      id = R.id.book_cover_image_view;
      ImageView bookCoverImageView = ViewBindings.findChildViewById(rootView, id);
      if (bookCoverImageView == null) {
        break missingId;
      }

      id = R.id.book_cover_open_button;
      Button bookCoverOpenButton = ViewBindings.findChildViewById(rootView, id);
      if (bookCoverOpenButton == null) {
        break missingId;
      }

      id = R.id.book_downloaded_imageview;
      ImageView bookDownloadedImageview = ViewBindings.findChildViewById(rootView, id);
      if (bookDownloadedImageview == null) {
        break missingId;
      }

      id = R.id.book_exercises_imageview;
      ImageView bookExercisesImageview = ViewBindings.findChildViewById(rootView, id);
      if (bookExercisesImageview == null) {
        break missingId;
      }

      id = R.id.book_info_section_frame;
      LinearLayout bookInfoSectionFrame = ViewBindings.findChildViewById(rootView, id);
      if (bookInfoSectionFrame == null) {
        break missingId;
      }

      id = R.id.book_languages_section_frame;
      LinearLayout bookLanguagesSectionFrame = ViewBindings.findChildViewById(rootView, id);
      if (bookLanguagesSectionFrame == null) {
        break missingId;
      }

      // Looks up the inner ConstraintLayout by ID. This is separate from the cast of rootView, and
      // either may fail independently.
      id = R.id.book_meta_section_frame;
      ConstraintLayout bookMetaSectionFrame = ViewBindings.findChildViewById(rootView, id);
      if (bookMetaSectionFrame == null) {
        break missingId;
      }

      id = R.id.book_noaudio_imageview;
      ImageView bookNoaudioImageview = ViewBindings.findChildViewById(rootView, id);
      if (bookNoaudioImageview == null) {
        break missingId;
      }

      id = R.id.book_talk_button;
      ImageButton bookTalkButton = ViewBindings.findChildViewById(rootView, id);
      if (bookTalkButton == null) {
        break missingId;
      }

      // Every lookup, including this one, follows the same three-step pattern: set id, find the
      // view, break on null. A new required view needs all three steps, placed at the matching
      // position in the constructor arguments.
      id = R.id.book_talk_button_new_textview;
      TextView bookTalkButtonNewTextview = ViewBindings.findChildViewById(rootView, id);
      if (bookTalkButtonNewTextview == null) {
        break missingId;
      }

      id = R.id.book_talk_frame;
      FrameLayout bookTalkFrame = ViewBindings.findChildViewById(rootView, id);
      if (bookTalkFrame == null) {
        break missingId;
      }

      id = R.id.categories_field;
      TextView categoriesField = ViewBindings.findChildViewById(rootView, id);
      if (categoriesField == null) {
        break missingId;
      }

      id = R.id.childmode_button;
      ImageButton childmodeButton = ViewBindings.findChildViewById(rootView, id);
      if (childmodeButton == null) {
        break missingId;
      }

      id = R.id.download_button;
      ImageButton downloadButton = ViewBindings.findChildViewById(rootView, id);
      if (downloadButton == null) {
        break missingId;
      }

      id = R.id.duration_field;
      TextView durationField = ViewBindings.findChildViewById(rootView, id);
      if (durationField == null) {
        break missingId;
      }

      id = R.id.duration_label;
      TextView durationLabel = ViewBindings.findChildViewById(rootView, id);
      if (durationLabel == null) {
        break missingId;
      }

      id = R.id.duration_section;
      LinearLayout durationSection = ViewBindings.findChildViewById(rootView, id);
      if (durationSection == null) {
        break missingId;
      }

      id = R.id.illustrators_field;
      TextView illustratorsField = ViewBindings.findChildViewById(rootView, id);
      if (illustratorsField == null) {
        break missingId;
      }

      id = R.id.illustrators_label;
      TextView illustratorsLabel = ViewBindings.findChildViewById(rootView, id);
      if (illustratorsLabel == null) {
        break missingId;
      }

      id = R.id.illustrators_section;
      LinearLayout illustratorsSection = ViewBindings.findChildViewById(rootView, id);
      if (illustratorsSection == null) {
        break missingId;
      }

      id = R.id.isbn_field;
      TextView isbnField = ViewBindings.findChildViewById(rootView, id);
      if (isbnField == null) {
        break missingId;
      }

      id = R.id.isbn_label;
      TextView isbnLabel = ViewBindings.findChildViewById(rootView, id);
      if (isbnLabel == null) {
        break missingId;
      }

      id = R.id.isbn_section;
      LinearLayout isbnSection = ViewBindings.findChildViewById(rootView, id);
      if (isbnSection == null) {
        break missingId;
      }

      id = R.id.narrators_field;
      TextView narratorsField = ViewBindings.findChildViewById(rootView, id);
      if (narratorsField == null) {
        break missingId;
      }

      id = R.id.narrators_label;
      TextView narratorsLabel = ViewBindings.findChildViewById(rootView, id);
      if (narratorsLabel == null) {
        break missingId;
      }

      id = R.id.narrators_section;
      LinearLayout narratorsSection = ViewBindings.findChildViewById(rootView, id);
      if (narratorsSection == null) {
        break missingId;
      }

      id = R.id.number_of_pages_field;
      TextView numberOfPagesField = ViewBindings.findChildViewById(rootView, id);
      if (numberOfPagesField == null) {
        break missingId;
      }

      id = R.id.number_of_pages_label;
      TextView numberOfPagesLabel = ViewBindings.findChildViewById(rootView, id);
      if (numberOfPagesLabel == null) {
        break missingId;
      }

      id = R.id.number_of_pages_section;
      LinearLayout numberOfPagesSection = ViewBindings.findChildViewById(rootView, id);
      if (numberOfPagesSection == null) {
        break missingId;
      }

      id = R.id.open_book_button;
      Button openBookButton = ViewBindings.findChildViewById(rootView, id);
      if (openBookButton == null) {
        break missingId;
      }

      id = R.id.qr_code_img_button;
      ImageButton qrCodeImgButton = ViewBindings.findChildViewById(rootView, id);
      if (qrCodeImgButton == null) {
        break missingId;
      }

      id = R.id.reading_age_field;
      TextView readingAgeField = ViewBindings.findChildViewById(rootView, id);
      if (readingAgeField == null) {
        break missingId;
      }

      id = R.id.reading_age_label;
      TextView readingAgeLabel = ViewBindings.findChildViewById(rootView, id);
      if (readingAgeLabel == null) {
        break missingId;
      }

      id = R.id.reading_age_section;
      LinearLayout readingAgeSection = ViewBindings.findChildViewById(rootView, id);
      if (readingAgeSection == null) {
        break missingId;
      }

      id = R.id.series_name_field;
      TextView seriesNameField = ViewBindings.findChildViewById(rootView, id);
      if (seriesNameField == null) {
        break missingId;
      }

      id = R.id.series_name_label;
      TextView seriesNameLabel = ViewBindings.findChildViewById(rootView, id);
      if (seriesNameLabel == null) {
        break missingId;
      }

      id = R.id.series_name_section;
      LinearLayout seriesNameSection = ViewBindings.findChildViewById(rootView, id);
      if (seriesNameSection == null) {
        break missingId;
      }

      id = R.id.series_part_field;
      TextView seriesPartField = ViewBindings.findChildViewById(rootView, id);
      if (seriesPartField == null) {
        break missingId;
      }

      id = R.id.series_part_label;
      TextView seriesPartLabel = ViewBindings.findChildViewById(rootView, id);
      if (seriesPartLabel == null) {
        break missingId;
      }

      id = R.id.series_part_section;
      LinearLayout seriesPartSection = ViewBindings.findChildViewById(rootView, id);
      if (seriesPartSection == null) {
        break missingId;
      }

      id = R.id.share_book_button;
      ImageButton shareBookButton = ViewBindings.findChildViewById(rootView, id);
      if (shareBookButton == null) {
        break missingId;
      }

      // The second MoreLessTextView lookup; the same class requirement as audioLanguagesField
      // applies to this ID.
      id = R.id.short_description_field;
      MoreLessTextView shortDescriptionField = ViewBindings.findChildViewById(rootView, id);
      if (shortDescriptionField == null) {
        break missingId;
      }

      id = R.id.text_highlighting_field;
      TextView textHighlightingField = ViewBindings.findChildViewById(rootView, id);
      if (textHighlightingField == null) {
        break missingId;
      }

      id = R.id.text_highlighting_label;
      TextView textHighlightingLabel = ViewBindings.findChildViewById(rootView, id);
      if (textHighlightingLabel == null) {
        break missingId;
      }

      id = R.id.text_highlighting_section;
      LinearLayout textHighlightingSection = ViewBindings.findChildViewById(rootView, id);
      if (textHighlightingSection == null) {
        break missingId;
      }

      id = R.id.text_languages_field;
      TextView textLanguagesField = ViewBindings.findChildViewById(rootView, id);
      if (textLanguagesField == null) {
        break missingId;
      }

      id = R.id.text_languages_label;
      TextView textLanguagesLabel = ViewBindings.findChildViewById(rootView, id);
      if (textLanguagesLabel == null) {
        break missingId;
      }

      id = R.id.text_languages_section;
      LinearLayout textLanguagesSection = ViewBindings.findChildViewById(rootView, id);
      if (textLanguagesSection == null) {
        break missingId;
      }

      id = R.id.title_label;
      TextView titleLabel = ViewBindings.findChildViewById(rootView, id);
      if (titleLabel == null) {
        break missingId;
      }

      id = R.id.video_languages_field;
      TextView videoLanguagesField = ViewBindings.findChildViewById(rootView, id);
      if (videoLanguagesField == null) {
        break missingId;
      }

      id = R.id.video_languages_label;
      TextView videoLanguagesLabel = ViewBindings.findChildViewById(rootView, id);
      if (videoLanguagesLabel == null) {
        break missingId;
      }

      // This is the final check. Reaching the line after it means every required view was found,
      // so each constructor argument below is non-null.
      id = R.id.video_languages_section;
      LinearLayout videoLanguagesSection = ViewBindings.findChildViewById(rootView, id);
      if (videoLanguagesSection == null) {
        break missingId;
      }

      // The cast to ConstraintLayout happens only after all lookups succeed. A root of the wrong
      // type, with every ID present, throws a ClassCastException here rather than a missing-ID
      // error. The argument list mirrors the constructor's parameter order.
      return new BookinfoHeaderBinding((ConstraintLayout) rootView, addToBookshelfButton,
          addToFavoritesButton, assignmentButton, audioLanguagesField, audioLanguagesLabel,
          audioLanguagesSection, authorPublisherLabel, backButton, bookButtonFrame,
          bookCoverImageView, bookCoverOpenButton, bookDownloadedImageview,
          bookExercisesImageview, bookInfoSectionFrame, bookLanguagesSectionFrame,
          bookMetaSectionFrame, bookNoaudioImageview, bookTalkButton, bookTalkButtonNewTextview,
          bookTalkFrame, categoriesField, childmodeButton, downloadButton, durationField,
          durationLabel, durationSection, illustratorsField, illustratorsLabel,
          illustratorsSection, isbnField, isbnLabel, isbnSection, narratorsField, narratorsLabel,
          narratorsSection, numberOfPagesField, numberOfPagesLabel, numberOfPagesSection,
          openBookButton, qrCodeImgButton, readingAgeField, readingAgeLabel, readingAgeSection,
          seriesNameField, seriesNameLabel, seriesNameSection, seriesPartField, seriesPartLabel,
          seriesPartSection, shareBookButton, shortDescriptionField, textHighlightingField,
          textHighlightingLabel, textHighlightingSection, textLanguagesField, textLanguagesLabel,
          textLanguagesSection, titleLabel, videoLanguagesField, videoLanguagesLabel,
          videoLanguagesSection);
    }
    // Reached only through a break, when id holds the first ID whose lookup returned null.
    // getResourceName turns it into the package:type/entry form, so for example a missing back
    // button would be reported with an entry of back_button.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view is reported as a NullPointerException naming the resource, rather than as a
    // binding with a null field. Callers that want to survive an incomplete layout must catch this
    // exception from bind or inflate.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
