/*
 * A reader control that inflates a layout holding a page seekbar, a floating page-number label,
 * page thumbnails, a popup menu with autoplay and text-highlighting toggles, a playback-speed
 * slider and bookmark icons laid along the bar. The seekbar runs at 100 raw steps per page
 * position, and getSeekbarProgress rounds the raw value back to a position. That position indexes
 * bookMarkDataList and, as a fraction of the max, sets the horizontal bias that places the label,
 * bookmark icons and previously-read triangle along the bar, mirrored for right-to-left books.
 * Both constructors call init, which assigns every view and the bookmark list that the other
 * methods use. Seekbar events are passed on to an outside listener, and bookmark changes are saved
 * through ILTApplication.storeBookmarks.
 */
package se.calbedex.polyglutt.ui.reader;

import android.content.Context;
import android.content.res.Resources;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.google.android.material.slider.LabelFormatter;
import com.google.android.material.slider.Slider;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

import se.calbedex.polyglutt.ILTApplication;
import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.models.BookmarkData;

public class ILTSeekbar extends ConstraintLayout {

	/**
	 * Public flags pushed into the switches, buttons and indicator icons by updateAutoPlaySetting
	 * and updateTextHighlightingSetting.
	 */
	public boolean autoPlayEnabled = false;
	public boolean textHighlightingEnabled = false;

	public ConstraintLayout rootLayoutContainer;
	private ConstraintLayout popupMenuContainer;
	private ConstraintLayout playbackSpeedSettingContainer;
	public ConstraintLayout previousReadContainer;
	private ImageView textHighlightingIndicatorIconImageView;
	private ImageView autoplayIndicatorIconImageView;
	private ImageView previouslyReadTriangleImageView;
	public Slider playbackSpeedSlider;
	public SeekBar seekBar;
	public TextView playbackSpeedLabel;
	public TextView pageNumberTextView;
	public Button playbackSpeedToggleButton;
	public Button popupMenuToggleButton;
	public Button autoPlayToggleButton;
	public Button textHighlightingToggleButton;
	public ImageView leftThumbnailImageView;
	public ImageView rightThumbnailImageView;
	public ImageView previousLeftThumbnailImageView;
	public ImageView previousRightThumbnailImageView;
	public SwitchCompat autoPlaySwitch;
	public SwitchCompat textHighlightingSwitch;
	public ProgressBar leftThumbnailProgressbar;
	public ProgressBar rightThumbnailProgressbar;
	public ProgressBar previousLeftThumbnailProgressbar;
	public ProgressBar previousRightThumbnailProgressbar;
	private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener;
	/**
	 * Shared by the touch listener and its CountDownTimer: cleared on a finger lift and set back
	 * to true 500 ms later, so down and move events during that gap are consumed.
	 */
	private boolean touchEnabled = true;
	/**
	 * When true, each bias fraction is mirrored as 1 - p and the two page numbers in the label
	 * swap places.
	 */
	private boolean bookIsRTL = false;
	/**
	 * Entry i belongs to seekbar position i. handleBookmarkMark and changeBookMark write back by
	 * position, so the list must already hold an entry at that index.
	 */
	private ArrayList<BookmarkData> bookMarkDataList;

	public ILTSeekbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();

	}

	public ILTSeekbar(Context context) {
		super(context);
		init();
	}

	public ImageView getPreviousLeftThumbnailImageView() { return previousLeftThumbnailImageView; }

	public ImageView getPreviousRightThumbnailImageView() { return previousRightThumbnailImageView; }

	/**
	 * Appends the entries, then adds icons for the marked ones. Each icon's position is its index
	 * in the passed list, and handleBookmarkMark writes the entry back at that same index of the
	 * stored list.
	 */
	public void addBookMarkDataToList(ArrayList<BookmarkData> bookMarkDataList) {
		this.bookMarkDataList.addAll(bookMarkDataList);
		markBookmarksInList(bookMarkDataList);
	}

	/**
	 * Only entries whose state is true get an icon here. Unmarked entries keep no image view until
	 * changeBookMark creates one on first toggle.
	 */
	public void markBookmarksInList(ArrayList<BookmarkData> bookMarkDataList) {
		for (int i = 0; i < bookMarkDataList.size(); i++) {
			BookmarkData bookmarkData = bookMarkDataList.get(i);
			if(bookmarkData.isState()) {
				ImageView bookmarkImageView = new ImageView(getContext());
				handleBookmarkMark(bookmarkImageView, i, bookmarkData);
			}
		}
	}

	/**
	 * Moves the previously-read triangle to a whole position. For example, position 5 with max 20
	 * gives bias 0.25, or 0.75 for a right-to-left book. Cloning the current constraints first
	 * means only the triangle's bias changes.
	 */
	public void updatePreviouslyReadPosition(int progress) {
		ConstraintSet set = new ConstraintSet();
		set.clone(rootLayoutContainer);
		float progressPercentForPosition = getSeekbarProgressInPercentForPosition(progress);
		if (bookIsRTL()) {
			progressPercentForPosition = 1 - progressPercentForPosition;
		}
		set.setHorizontalBias(previouslyReadTriangleImageView.getId(), progressPercentForPosition);
		set.applyTo(rootLayoutContainer);
	}

	/**
	 * Hides the icon and clears the state of every marked entry, then saves the whole list for
	 * bookID. A marked entry is expected to have an image view from handleBookmarkMark.
	 */
	public void removeAllBookmarks(int bookID) {
		for (int i = 0; i < bookMarkDataList.size(); i++) {
			BookmarkData bookmarkData = bookMarkDataList.get(i);
			if (bookmarkData.isState()) {
				bookmarkData.getImageView().setVisibility(View.GONE);
				bookmarkData.setState(false);
				bookMarkDataList.set(i, bookmarkData);
			}
		}
		ILTApplication.storeBookmarks(getContext(), bookID, bookMarkDataList);
	}

	/**
	 * Builds an 18 dp square bookmark icon, pins its top, start and end to the seekbar with a bias
	 * equal to the position's fraction, and stores the icon in the entry at index progress.
	 */
	private void handleBookmarkMark(ImageView bookmarkedImageView, int progress, BookmarkData bookmarkData) {

		bookmarkedImageView.setLayoutParams(new ConstraintLayout.LayoutParams((int) (18 * Resources.getSystem().getDisplayMetrics().density), (int) (18 * Resources.getSystem().getDisplayMetrics().density)));
		bookmarkedImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.icon_bookmark_white));
		bookmarkedImageView.setId(View.generateViewId());
		// Inserted at child index 0 so it draws under the later children. Added before the clone
		// so the new view's id is among those the set copies and applies.
		rootLayoutContainer.addView(bookmarkedImageView, 0);
		float progressPercentForPosition = getSeekbarProgressInPercentForPosition(progress);
		if (bookIsRTL()) {
			progressPercentForPosition = 1 - progressPercentForPosition;
		}

		ConstraintSet set = new ConstraintSet();
		set.clone(rootLayoutContainer);
		set.setHorizontalBias(bookmarkedImageView.getId(), progressPercentForPosition);
		set.connect(bookmarkedImageView.getId(), ConstraintSet.TOP, seekBar.getId(), ConstraintSet.TOP);
		set.connect(bookmarkedImageView.getId(), ConstraintSet.START, seekBar.getId(), ConstraintSet.START);
		set.connect(bookmarkedImageView.getId(), ConstraintSet.END, seekBar.getId(), ConstraintSet.END);
		set.setMargin(bookmarkedImageView.getId(), ConstraintSet.TOP, (int) (18 * Resources.getSystem().getDisplayMetrics().density));
		set.setMargin(bookmarkedImageView.getId(), ConstraintSet.START, (int) (10 * Resources.getSystem().getDisplayMetrics().density));
		set.setMargin(bookmarkedImageView.getId(), ConstraintSet.END, (int) (10 * Resources.getSystem().getDisplayMetrics().density));
		set.setElevation(bookmarkedImageView.getId(), 4);
		// 0 is View.VISIBLE, so the icon shows only while the entry is marked.
		set.setVisibility(bookmarkedImageView.getId(), bookmarkData.isState() ? 0 : View.GONE);
		set.applyTo(rootLayoutContainer);
		bookmarkData.setImageView(bookmarkedImageView);
		// Replaces the entry at index progress, which throws if the list is shorter than progress
		// + 1.
		this.bookMarkDataList.set(progress, bookmarkData);
	}

	/**
	 * Checks the bookmark at the rounded current position. Returns false when that position lies
	 * past the end of the list, including when the list is empty.
	 */
	public boolean isBookMarkMarked() {
		if(bookMarkDataList.size() > getSeekbarProgress()) {
			return bookMarkDataList.get(getSeekbarProgress()).isState();
		}
		return false;
	}

	/**
	 * Flips the mark at the current position. The first time an entry is toggled, it gets a new
	 * icon. Later toggles only change that icon's visibility through a constraint set. An
	 * out-of-range position changes and saves nothing.
	 */
	public void changeBookMark(int bookID) {
		int progress = getSeekbarProgress();
		if (progress < bookMarkDataList.size()) {
			BookmarkData bookmarkData = bookMarkDataList.get(progress);
			bookmarkData.setState(!bookmarkData.isState());

			// toggle placing icon view
			if (bookmarkData.getImageView() == null) {
				ImageView bookmarkImageView = new ImageView(getContext());
				handleBookmarkMark(bookmarkImageView, progress, bookmarkData);
			} else {
				ImageView imageView = bookmarkData.getImageView();
				ConstraintSet set = new ConstraintSet();
				set.clone(rootLayoutContainer);
				set.setVisibility(imageView.getId(), bookmarkData.isState() ? 0 : View.GONE);
				set.applyTo(rootLayoutContainer);
				bookmarkData.setImageView(imageView);
				bookMarkDataList.set(progress, bookmarkData);
			}
			ILTApplication.storeBookmarks(getContext(), bookID, bookMarkDataList);
		}
	}

	public void setPlaybackSpeedValue(float playbackSpeed) {
		playbackSpeedSlider.setValue(playbackSpeed);
	}

	/**
	 * Skips when the label view is absent. The pattern allows up to two decimals and adds a
	 * literal x suffix, so 1.5 shows "1.5x", 1.0 shows "1x" and 0.75 shows "0.75x".
	 */
	public void setPlaybackSpeedLabelText(float playbackSpeed) {
		if (playbackSpeedLabel == null) {
			return;
		}
		DecimalFormat numberFormat = new DecimalFormat("#.##x");
		playbackSpeedLabel.setText(numberFormat.format(playbackSpeed));
	}

	private void init() {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		inflater.inflate(R.layout.ilt_seekbar, this);

		rootLayoutContainer = findViewById(R.id.root_layout_container);
		pageNumberTextView = findViewById(R.id.page_number_textview);
		seekBar = findViewById(R.id.thumbnail_seekbar);
		autoPlayToggleButton = findViewById(R.id.auto_play_icon);
		textHighlightingToggleButton = findViewById(R.id.highlight_text_icon);

		popupMenuContainer = findViewById(R.id.popup_menu_container);
		ILTApplication.scaleViewToFitScreen(popupMenuContainer, 747, 451);
		playbackSpeedSettingContainer = findViewById(R.id.playback_speed_setting_container);
		ILTApplication.scaleViewToFitScreen(playbackSpeedSettingContainer, 747, 451);

		playbackSpeedToggleButton = findViewById(R.id.playback_speed_toggle_button);
		playbackSpeedLabel = findViewById(R.id.playback_speed_label);
		playbackSpeedSlider = findViewById(R.id.playback_speed_slider);
		// Formats the slider's value bubble to at most two decimals without the x suffix, so 1.25
		// shows "1.25".
		playbackSpeedSlider.setLabelFormatter(new LabelFormatter() {
			@Override
			public String getFormattedValue(float value) {
				DecimalFormat decimalFormat = new DecimalFormat("#.##");
				return decimalFormat.format(value);
			}
		});
		// Runs on every value change, from the user or from setPlaybackSpeedValue, so the label
		// always follows the slider.
		playbackSpeedSlider.addOnChangeListener(new Slider.OnChangeListener() {
			@Override
			public void onValueChange(Slider slider, float value, boolean fromUser) {
				setPlaybackSpeedLabelText(value);
			}
		});
		leftThumbnailImageView = findViewById(R.id.left_webview);
		rightThumbnailImageView = findViewById(R.id.right_webview);
		autoPlaySwitch = findViewById(R.id.auto_play_switch);
		textHighlightingSwitch = findViewById(R.id.highlight_text_switch);

		previousReadContainer = findViewById(R.id.previous_read_container);
		leftThumbnailProgressbar = findViewById(R.id.left_progressbar);
		rightThumbnailProgressbar = findViewById(R.id.right_progressbar);
		previousLeftThumbnailProgressbar = findViewById(R.id.previous_visited_left_progressbar);
		previousRightThumbnailProgressbar = findViewById(R.id.previous_visited_right_progressbar);

		popupMenuToggleButton = findViewById(R.id.popup_menu_toggle_button);
		textHighlightingIndicatorIconImageView = findViewById(R.id.text_highlighting_indicator_icon);
		autoplayIndicatorIconImageView = findViewById(R.id.autoplay_indicator_icon);
		previousLeftThumbnailImageView = findViewById(R.id.previous_visited_left_webview);
		previousRightThumbnailImageView = findViewById(R.id.previous_visited_right_webview);
		previouslyReadTriangleImageView = findViewById(R.id.previously_read_container_triangle);
		// Autoplay is read from the stored profile setting, but text highlighting always starts
		// off. The update calls below then copy both flags into the views found above.
		autoPlayEnabled = ILTApplication.getProfileAutoPlayEnabledSetting(getContext());
		textHighlightingEnabled = false;
		bookMarkDataList = new ArrayList<>();

		updateAutoPlaySetting();
		updateTextHighlightingSetting();

		// Returning true consumes the event before the seekbar sees it. When disabled, every event
		// is consumed. Otherwise down, move and up pass through while touch is armed, and any
		// other action is swallowed.
		seekBar.setOnTouchListener((v, event) -> {
			if (isEnabled()) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// After an up, a further press within 500 ms is consumed, so a quick second
					// gesture reaches the seekbar only once the timer has re-armed touch.
					if (touchEnabled) {
						touchEnabled = false;
						// Thumbnails are hidden as soon as the finger lifts.
						leftThumbnailImageView.setVisibility(View.GONE);
						rightThumbnailImageView.setVisibility(View.GONE);
						CountDownTimer countDownTimer = new CountDownTimer(500, 500) {
							@Override
							public void onTick(long l) {

							}

							@Override
							public void onFinish() {
								touchEnabled = true;
							}
						};
						countDownTimer.start();
						// False lets the seekbar handle this lift, so it ends tracking and
						// onStopTrackingTouch runs.
						return false;
					} else {
						return true;
					}
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					// A move while touch is armed passes through; during the 500 ms cooldown it is
					// consumed.
					return !touchEnabled;
				} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
					return !touchEnabled;
				}
			}

			return true;
		});

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The label shows page numbers for the rounded position: position 0 shows "1", a
				// position at or past the max shows the single page position * 2, and any other
				// position shows a pair. For example, position 3 shows "6 - 7", or "7 - 6" for a
				// right-to-left book, and position 10 with max 10 shows "20".
				int position = getSeekbarProgress();
				if (onSeekBarChangeListener != null) {
					// The outside listener is told before the label is updated and receives the
					// raw progress, not the rounded position.
					onSeekBarChangeListener.onProgressChanged(seekBar, progress, fromUser);
				}

				if (position == 0) {
					setThumbnailText("1");
				} else if (position >= getSeekbarMax()) {
					setThumbnailText(position * 2);
				} else {
					setThumbnailText(position * 2, (position * 2) + 1);
				}

				// Uses the raw fraction rather than the rounded position, so the label follows the
				// thumb smoothly during a drag.
				float progressPercent = getSeekbarProgressInPercent();
				if (bookIsRTL()) {
					progressPercent = 1 - progressPercent;
				}
				ConstraintSet set = new ConstraintSet();
				set.clone(rootLayoutContainer);
				set.setHorizontalBias(pageNumberTextView.getId(), progressPercent + 0.0f);
				set.applyTo(rootLayoutContainer);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				if (onSeekBarChangeListener != null) {
					onSeekBarChangeListener.onStartTrackingTouch(seekBar);
				}
				pageNumberTextView.setVisibility(View.VISIBLE);
				hidePopupMenu();
				hidePlaybackSpeedSettingContainer();
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Snaps the thumb to the nearest whole position before the outside listener is
				// told. For example, raw 349 rounds to position 3 and is set to 300, while raw 350
				// rounds to 4 and becomes 400. A changed value fires onProgressChanged again with
				// fromUser false.
				int position = getSeekbarProgress();
				setSeekbarProgress(position);
				if (onSeekBarChangeListener != null) {
					onSeekBarChangeListener.onStopTrackingTouch(seekBar);
				}
				pageNumberTextView.setVisibility(View.INVISIBLE);
				leftThumbnailImageView.setVisibility(View.GONE);
				rightThumbnailImageView.setVisibility(View.GONE);
				hideLeftThumbnailProgressBar();
				hideRightThumbThumbnailProgressBar();
			}
		});
	}

	public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
		this.onSeekBarChangeListener = listener;
	}

	public void setThumbnailText(String string) {
		pageNumberTextView.setText(string);
	}

	public void setThumbnailText(int page) {
		pageNumberTextView.setText(String.format(Locale.getDefault(), "%d", page));
	}

	/**
	 * In right-to-left order, the higher page number comes first.
	 */
	public void setThumbnailText(int leftPage, int rightPage) {
		pageNumberTextView.setText(String.format(Locale.getDefault(), "%d - %d", bookIsRTL() ? rightPage : leftPage, !bookIsRTL() ? rightPage : leftPage));
	}

	/**
	 * Toggles the popup: GONE becomes VISIBLE, and either VISIBLE or INVISIBLE becomes GONE.
	 */
	public void setPopupMenuContainerVisibilty() {
		if (popupMenuContainer.getVisibility() == View.GONE) {
			popupMenuContainer.setVisibility(View.VISIBLE);
		} else {
			popupMenuContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * Same toggle rule as the popup menu, applied to the playback-speed panel.
	 */
	public void setPlayBackSpeedSettingContainerVisibilty() {
		if (playbackSpeedSettingContainer.getVisibility() == View.GONE) {
			playbackSpeedSettingContainer.setVisibility(View.VISIBLE);
		} else {
			playbackSpeedSettingContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * Keeps the indicator icon, toggle button and switch in step with autoPlayEnabled.
	 * handleAutoPlayChanged reads the icon's selected state back as the current value.
	 */
	private void updateAutoPlaySetting() {
		autoplayIndicatorIconImageView.setSelected(autoPlayEnabled);
		autoPlayToggleButton.setSelected(autoPlayEnabled);
		autoPlaySwitch.setChecked(autoPlayEnabled);
		autoPlaySwitch.setText(autoPlayEnabled ? getContext().getString(R.string.label_autoplay_on) : getContext().getString(R.string.label_autoplay_off));
	}

	/**
	 * Same syncing for text highlighting; handleTextHighlightingChanged reads the indicator icon
	 * back as the current value.
	 */
	public void updateTextHighlightingSetting() {
		textHighlightingSwitch.setChecked(textHighlightingEnabled);
		textHighlightingToggleButton.setSelected(textHighlightingEnabled);
		textHighlightingIndicatorIconImageView.setSelected(textHighlightingEnabled);
		textHighlightingSwitch.setText(textHighlightingEnabled ? getContext().getString(R.string.label_sentence_highlighting_on) : getContext().getString(R.string.label_sentence_highlighting_off));
	}

	public boolean textHighlightingEnabled() {
		return textHighlightingEnabled;
	}

	public boolean popupMenuIsVisible() {
		return popupMenuContainer.getVisibility() == View.VISIBLE;
	}

	public void hidePopupMenu() {
		popupMenuContainer.setVisibility(View.GONE);
	}

	public boolean playbackSpeedSettingContainerIsVisible() {
		return playbackSpeedSettingContainer.getVisibility() == View.VISIBLE;
	}

	public void hidePlaybackSpeedSettingContainer() {
		playbackSpeedSettingContainer.setVisibility(View.GONE);
	}

	public boolean autoPlayEnabled() {
		return autoPlayEnabled;
	}

	public void hideLeftThumbnailProgressBar() {
		leftThumbnailProgressbar.setVisibility(View.GONE);
	}

	public void showLeftThumbnailProgressBar() {
		leftThumbnailProgressbar.setVisibility(View.VISIBLE);
	}

	public void hideRightThumbThumbnailProgressBar() {
		rightThumbnailProgressbar.setVisibility(View.GONE);
	}

	public void showRightThumbProgressBar() {
		rightThumbnailProgressbar.setVisibility(View.VISIBLE);
	}

	public void handleAutoPlayChanged() {
		// The new value is the inverse of the indicator icon's selected state, which
		// updateAutoPlaySetting keeps equal to the field. The value is stored in the profile
		// before the views are refreshed.
		autoPlayEnabled = !autoplayIndicatorIconImageView.isSelected();
		ILTApplication.storeProfileAutoPlayEnabledSetting(getContext(), autoPlayEnabled);
		updateAutoPlaySetting();
	}

	public void handleTextHighlightingChanged() {
		// Derived from the indicator icon in the same way as autoplay, then stored and pushed back
		// into the views.
		textHighlightingEnabled = !textHighlightingIndicatorIconImageView.isSelected();
		ILTApplication.storeProfileTextHiglightToggleEnabledSetting(textHighlightingEnabled);
		updateTextHighlightingSetting();
	}

	/**
	 * Shows the three text-highlighting controls together, and hideTextHighlightingSetting hides
	 * the same three.
	 */
	public void showTextHighlightingSetting() {
		textHighlightingIndicatorIconImageView.setVisibility(View.VISIBLE);
		textHighlightingSwitch.setVisibility(View.VISIBLE);
		textHighlightingToggleButton.setVisibility(View.VISIBLE);
	}

	public void hideTextHighlightingSetting() {
		textHighlightingIndicatorIconImageView.setVisibility(View.GONE);
		textHighlightingSwitch.setVisibility(View.GONE);
		textHighlightingToggleButton.setVisibility(View.GONE);
	}

	/**
	 * The triangle marker is hidden along with its container so that neither remains without the
	 * other.
	 */
	public void hidePreviousReadContainer() {
		previousReadContainer.setVisibility(View.GONE);
		previouslyReadTriangleImageView.setVisibility(View.GONE);
	}

	public void showPreviousReadContainer() {
		previousReadContainer.setVisibility(View.VISIBLE);
		previouslyReadTriangleImageView.setVisibility(View.VISIBLE);
	}

	/**
	 * Only true changes the seekbar's layout direction; false records the flag and leaves the
	 * seekbar's current direction as it is.
	 */
	public void setBookIsRTL(boolean bookIsRTL) {
		this.bookIsRTL = bookIsRTL;
		if (bookIsRTL) {
			ViewCompat.setLayoutDirection(seekBar, ViewCompat.LAYOUT_DIRECTION_RTL);
		}
	}

	public boolean bookIsRTL() {
		return this.bookIsRTL;
	}

	// The seekbar runs at 100 steps per position
	public void setSeekbarMax(int seekbarMax) {
		// For example, a max of 20 positions gives a raw max of 2000.
		seekBar.setMax(seekbarMax * 100);
	}

	public int getSeekbarMax() {
		// Integer division, so a raw max that is not a multiple of 100 rounds down.
		return seekBar.getMax() / 100;
	}

	public void setSeekbarProgress(int progress) {
		seekBar.setProgress(progress * 100);
	}

	// Rounds to the nearest position
	public int getSeekbarProgress() {
		// For example, raw 249 gives (249 + 50) / 100 = 2, and raw 250 gives 3.
		return (seekBar.getProgress() + 50) / 100;
	}

	/**
	 * Raw fraction of the whole bar, such as 750 of 2000 giving 0.375. It is used for smooth
	 * placement of the page label.
	 */
	public float getSeekbarProgressInPercent() {
		float progressPercent = ((float) seekBar.getProgress()) / seekBar.getMax();
		return progressPercent;
	}

	/**
	 * Fraction for a whole position, as used by bookmark icons and the triangle. For example,
	 * position 5 with max 20 gives 0.25.
	 */
	public float getSeekbarProgressInPercentForPosition(int position) {
		float progressPercent = ((float) position) / getSeekbarMax();
		return progressPercent;
	}

}
