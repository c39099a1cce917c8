/*
 * Binds the views of the fragment_book_info_old layout to typed, non-null fields so callers reach
 * them without repeated lookups. Either inflate overload inflates the layout detached, optionally
 * adds it to a parent, and hands the root to bind, which also works on a root the caller inflated
 * elsewhere. bind looks up each of the 39 child views by resource id in a fixed order, stops at
 * the first one it cannot find, and throws with that id's resource name. Only when every lookup
 * succeeds does it call the private constructor, and the resulting object holds the root plus the
 * 39 references without ever reassigning them.
 */
package se.calbedex.polyglutt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import se.calbedex.polyglutt.R;

/**
 * Implements ViewBinding so generic code can accept any binding and reach its root through
 * getRoot. The constructor is private, so instances come only from bind, and each one has passed
 * all 39 lookups.
 */
public final class FragmentBookInfoOldBinding implements ViewBinding {
  /**
   * Root of the inflated layout, typed ConstraintLayout because bind casts the view it receives;
   * it stays private and is exposed only through getRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Each public view field is final and marked non-null; bind refuses to build an instance if any
   * of them is absent from the hierarchy, so callers need no null checks on these fields.
   */
  @NonNull
  public final Button addToBookshelfButton;

  @NonNull
  public final Button addToFavoritesButton;

  @NonNull
  public final Button additionalBookContentButton;

  @NonNull
  public final TextView audioLanguagesField;

  @NonNull
  public final LinearLayout audioLanguagesSection;

  @NonNull
  public final TextView authorPublisherLabel;

  @NonNull
  public final ImageView bookCoverImageView;

  @NonNull
  public final Button bookCoverOpenButton;

  @NonNull
  public final ProgressBar bookCoverProgressbar;

  @NonNull
  public final ScrollView bookDetailsScrollview;

  @NonNull
  public final ImageView bookDownloadedImageview;

  @NonNull
  public final ImageView bookExercisesImageview;

  /**
   * A ConstraintLayout found below the root by id like the other children, distinct from the root
   * layout itself.
   */
  @NonNull
  public final ConstraintLayout bookInfoBoxLayout;

  @NonNull
  public final ImageView bookNoaudioImageview;

  @NonNull
  public final TextView categoriesField;

  @NonNull
  public final ImageButton closeButton;

  @NonNull
  public final Button downloadButton;

  @NonNull
  public final TextView durationField;

  @NonNull
  public final LinearLayout durationSection;

  @NonNull
  public final TextView illustratorsField;

  @NonNull
  public final LinearLayout illustratorsSection;

  @NonNull
  public final TextView isbnField;

  @NonNull
  public final LinearLayout isbnSection;

  @NonNull
  public final TextView narratorsField;

  @NonNull
  public final LinearLayout narratorsSection;

  @NonNull
  public final TextView numberOfPagesField;

  @NonNull
  public final LinearLayout numberOfPagesSection;

  @NonNull
  public final Button openBookButton;

  @NonNull
  public final Button openChildModeButton;

  @NonNull
  public final ImageButton qrCodeImgButton;

  @NonNull
  public final Button shareBookButton;

  @NonNull
  public final ImageView shareBookIcon;

  @NonNull
  public final TextView shortDescriptionField;

  @NonNull
  public final TextView textLanguagesField;

  @NonNull
  public final LinearLayout textLanguagesSection;

  @NonNull
  public final ImageView textviewFadeBackground;

  @NonNull
  public final TextView titleLabel;

  @NonNull
  public final TextView translatorsField;

  @NonNull
  public final LinearLayout translatorsSection;

  /**
   * Takes the root and the 39 child views in the same order as the field declarations. bind passes
   * them by position, so reordering parameters here without matching the call in bind would
   * silently swap views of the same type, such as two Buttons.
   */
  private FragmentBookInfoOldBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button addToBookshelfButton, @NonNull Button addToFavoritesButton,
      @NonNull Button additionalBookContentButton, @NonNull TextView audioLanguagesField,
      @NonNull LinearLayout audioLanguagesSection, @NonNull TextView authorPublisherLabel,
      @NonNull ImageView bookCoverImageView, @NonNull Button bookCoverOpenButton,
      @NonNull ProgressBar bookCoverProgressbar, @NonNull ScrollView bookDetailsScrollview,
      @NonNull ImageView bookDownloadedImageview, @NonNull ImageView bookExercisesImageview,
      @NonNull ConstraintLayout bookInfoBoxLayout, @NonNull ImageView bookNoaudioImageview,
      @NonNull TextView categoriesField, @NonNull ImageButton closeButton,
      @NonNull Button downloadButton, @NonNull TextView durationField,
      @NonNull LinearLayout durationSection, @NonNull TextView illustratorsField,
      @NonNull LinearLayout illustratorsSection, @NonNull TextView isbnField,
      @NonNull LinearLayout isbnSection, @NonNull TextView narratorsField,
      @NonNull LinearLayout narratorsSection, @NonNull TextView numberOfPagesField,
      @NonNull LinearLayout numberOfPagesSection, @NonNull Button openBookButton,
      @NonNull Button openChildModeButton, @NonNull ImageButton qrCodeImgButton,
      @NonNull Button shareBookButton, @NonNull ImageView shareBookIcon,
      @NonNull TextView shortDescriptionField, @NonNull TextView textLanguagesField,
      @NonNull LinearLayout textLanguagesSection, @NonNull ImageView textviewFadeBackground,
      @NonNull TextView titleLabel, @NonNull TextView translatorsField,
      @NonNull LinearLayout translatorsSection) {
    // Plain assignments with no checks; bind has already rejected any missing view before this
    // constructor can run.
    this.rootView = rootView;
    this.addToBookshelfButton = addToBookshelfButton;
    this.addToFavoritesButton = addToFavoritesButton;
    this.additionalBookContentButton = additionalBookContentButton;
    this.audioLanguagesField = audioLanguagesField;
    this.audioLanguagesSection = audioLanguagesSection;
    this.authorPublisherLabel = authorPublisherLabel;
    this.bookCoverImageView = bookCoverImageView;
    this.bookCoverOpenButton = bookCoverOpenButton;
    this.bookCoverProgressbar = bookCoverProgressbar;
    this.bookDetailsScrollview = bookDetailsScrollview;
    this.bookDownloadedImageview = bookDownloadedImageview;
    this.bookExercisesImageview = bookExercisesImageview;
    this.bookInfoBoxLayout = bookInfoBoxLayout;
    this.bookNoaudioImageview = bookNoaudioImageview;
    this.categoriesField = categoriesField;
    this.closeButton = closeButton;
    this.downloadButton = downloadButton;
    this.durationField = durationField;
    this.durationSection = durationSection;
    this.illustratorsField = illustratorsField;
    this.illustratorsSection = illustratorsSection;
    this.isbnField = isbnField;
    this.isbnSection = isbnSection;
    this.narratorsField = narratorsField;
    this.narratorsSection = narratorsSection;
    this.numberOfPagesField = numberOfPagesField;
    this.numberOfPagesSection = numberOfPagesSection;
    this.openBookButton = openBookButton;
    this.openChildModeButton = openChildModeButton;
    this.qrCodeImgButton = qrCodeImgButton;
    this.shareBookButton = shareBookButton;
    this.shareBookIcon = shareBookIcon;
    this.shortDescriptionField = shortDescriptionField;
    this.textLanguagesField = textLanguagesField;
    this.textLanguagesSection = textLanguagesSection;
    this.textviewFadeBackground = textviewFadeBackground;
    this.titleLabel = titleLabel;
    this.translatorsField = translatorsField;
    this.translatorsSection = translatorsSection;
  }

  /**
   * Returns the same root instance on every call; this is the view to hand back as the fragment's
   * content.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * For use when no parent is known: passes a null parent and false, so the root gets no layout
   * params from a parent and is not attached anywhere.
   */
  @NonNull
  public static FragmentBookInfoOldBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true the parent must be non-null, because the root is added with
   * parent.addView. When it is false, a given parent only supplies layout params during inflation.
   */
  @NonNull
  public static FragmentBookInfoOldBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach set to false even when attaching is requested, so LayoutInflater
    // returns the layout's own root rather than the parent. bind needs that root to search its
    // children and to cast it to ConstraintLayout.
    View root = inflater.inflate(R.layout.fragment_book_info_old, parent, false);
    // Attaching is done by hand after inflation, which keeps the value passed to bind the layout
    // root in both cases.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Builds the binding from an already inflated root. It succeeds only if every one of the 39 ids
   * resolves under the root and the root is a ConstraintLayout. Otherwise it throws
   * NullPointerException naming the first missing id, or ClassCastException from the final cast.
   */
  @NonNull
  public static FragmentBookInfoOldBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The labeled block lets every failed lookup jump to one shared error path with a single
    // break. The local id is assigned before each lookup, so after a break it still holds the id
    // that failed.
    missingId: {
      // Lookups run in alphabetical order of field name, and that order decides which id is
      // reported. If both close_button and title_label are absent, the exception names
      // close_button, because it is checked first and the method stops there.
      id = R.id.add_to_bookshelf_button;
      // findChildViewById searches the descendants of rootView by id and returns null when
      // rootView is not a ViewGroup or no descendant matches. The result is assigned to the
      // declared type unchecked, so a view of another class under this id fails here with
      // ClassCastException.
      Button addToBookshelfButton = ViewBindings.findChildViewById(rootView, id);
      if (addToBookshelfButton == null) {
        // Skips all remaining lookups, so no partly built binding is ever created.
        break missingId;
      }

      id = R.id.add_to_favorites_button;
      Button addToFavoritesButton = ViewBindings.findChildViewById(rootView, id);
      if (addToFavoritesButton == null) {
        break missingId;
      }

      id = R.id.additional_book_content_button;
      Button additionalBookContentButton = ViewBindings.findChildViewById(rootView, id);
      if (additionalBookContentButton == null) {
        break missingId;
      }

      id = R.id.audio_languages_field;
      TextView audioLanguagesField = ViewBindings.findChildViewById(rootView, id);
      if (audioLanguagesField == null) {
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

      id = R.id.book_cover_progressbar;
      ProgressBar bookCoverProgressbar = ViewBindings.findChildViewById(rootView, id);
      if (bookCoverProgressbar == null) {
        break missingId;
      }

      id = R.id.book_details_scrollview;
      ScrollView bookDetailsScrollview = ViewBindings.findChildViewById(rootView, id);
      if (bookDetailsScrollview == null) {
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

      id = R.id.book_info_box_layout;
      ConstraintLayout bookInfoBoxLayout = ViewBindings.findChildViewById(rootView, id);
      if (bookInfoBoxLayout == null) {
        break missingId;
      }

      id = R.id.book_noaudio_imageview;
      ImageView bookNoaudioImageview = ViewBindings.findChildViewById(rootView, id);
      if (bookNoaudioImageview == null) {
        break missingId;
      }

      id = R.id.categories_field;
      TextView categoriesField = ViewBindings.findChildViewById(rootView, id);
      if (categoriesField == null) {
        break missingId;
      }

      id = R.id.close_button;
      ImageButton closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.download_button;
      Button downloadButton = ViewBindings.findChildViewById(rootView, id);
      if (downloadButton == null) {
        break missingId;
      }

      id = R.id.duration_field;
      TextView durationField = ViewBindings.findChildViewById(rootView, id);
      if (durationField == null) {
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

      id = R.id.open_child_mode_button;
      Button openChildModeButton = ViewBindings.findChildViewById(rootView, id);
      if (openChildModeButton == null) {
        break missingId;
      }

      id = R.id.qr_code_img_button;
      ImageButton qrCodeImgButton = ViewBindings.findChildViewById(rootView, id);
      if (qrCodeImgButton == null) {
        break missingId;
      }

      id = R.id.share_book_button;
      Button shareBookButton = ViewBindings.findChildViewById(rootView, id);
      if (shareBookButton == null) {
        break missingId;
      }

      id = R.id.share_book_icon;
      ImageView shareBookIcon = ViewBindings.findChildViewById(rootView, id);
      if (shareBookIcon == null) {
        break missingId;
      }

      id = R.id.short_description_field;
      TextView shortDescriptionField = ViewBindings.findChildViewById(rootView, id);
      if (shortDescriptionField == null) {
        break missingId;
      }

      id = R.id.text_languages_field;
      TextView textLanguagesField = ViewBindings.findChildViewById(rootView, id);
      if (textLanguagesField == null) {
        break missingId;
      }

      id = R.id.text_languages_section;
      LinearLayout textLanguagesSection = ViewBindings.findChildViewById(rootView, id);
      if (textLanguagesSection == null) {
        break missingId;
      }

      id = R.id.textview_fade_background;
      ImageView textviewFadeBackground = ViewBindings.findChildViewById(rootView, id);
      if (textviewFadeBackground == null) {
        break missingId;
      }

      id = R.id.title_label;
      TextView titleLabel = ViewBindings.findChildViewById(rootView, id);
      if (titleLabel == null) {
        break missingId;
      }

      id = R.id.translators_field;
      TextView translatorsField = ViewBindings.findChildViewById(rootView, id);
      if (translatorsField == null) {
        break missingId;
      }

      // This is the last lookup; reaching the next statement means all 39 views were found.
      id = R.id.translators_section;
      LinearLayout translatorsSection = ViewBindings.findChildViewById(rootView, id);
      if (translatorsSection == null) {
        break missingId;
      }

      // The cast of rootView happens only here, after every child is found, so a root of another
      // type is reported as ClassCastException rather than as a missing id.
      return new FragmentBookInfoOldBinding((ConstraintLayout) rootView, addToBookshelfButton,
          addToFavoritesButton, additionalBookContentButton, audioLanguagesField,
          audioLanguagesSection, authorPublisherLabel, bookCoverImageView, bookCoverOpenButton,
          bookCoverProgressbar, bookDetailsScrollview, bookDownloadedImageview,
          bookExercisesImageview, bookInfoBoxLayout, bookNoaudioImageview, categoriesField,
          closeButton, downloadButton, durationField, durationSection, illustratorsField,
          illustratorsSection, isbnField, isbnSection, narratorsField, narratorsSection,
          numberOfPagesField, numberOfPagesSection, openBookButton, openChildModeButton,
          qrCodeImgButton, shareBookButton, shareBookIcon, shortDescriptionField, textLanguagesField,
          textLanguagesSection, textviewFadeBackground, titleLabel, translatorsField,
          translatorsSection);
    }
    // Reached only through a break, with id holding the id of the failed lookup. getResourceName
    // turns it into the full package:type/entry form, so the message ends in something like
    // package:id/close_button. If the id is unknown to rootView's resources,
    // Resources.NotFoundException is thrown instead.
    String missingId = rootView.getResources().getResourceName(id);
    // The String variable can share the name missingId with the label because Java keeps labels in
    // a separate namespace. Callers handling a missing view must catch NullPointerException.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
