/*
 * Holds one language cell's views and the per-cell state that the adapter sets: the bound language
 * code and whether the cell is selected or locked as preselected. One image view serves as both
 * checkbox and speaker toggle. Each mark method sets it to the resource that Theme.getDrawable
 * returns for a theme attribute. The adapter above calls only the checkbox variants.
 */
package se.calbedex.polyglutt.ui.bookshelf;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.utils.Theme;

public class LanguageSelectorViewHolder  extends RecyclerView.ViewHolder {

    /**
     * Written by the adapter on each bind and tap; a preselected cell ignores taps.
     */
    public boolean selected;
    public boolean preselected;
    public String languageCode;

    private ImageView audioToggleImageView;
    public TextView languageTitleLabel;
    public TextView languageShortLabel;

    public LanguageSelectorViewHolder(@NonNull View itemView) {
        super(itemView);

        // A lookup yields null if the layout lacks that id, and the setters below then do nothing.
        audioToggleImageView = itemView.findViewById(R.id.audio_toggle_imageview);
        languageTitleLabel = itemView.findViewById(R.id.language_title_label);
        languageShortLabel = itemView.findViewById(R.id.language_short_label);
    }

    public void showAudioToggle() {
        if (audioToggleImageView==null) {
            return;
        }
        audioToggleImageView.setVisibility(View.VISIBLE);
    }

    public void hideAudioToggle() {
        if (audioToggleImageView==null) {
            return;
        }
        audioToggleImageView.setVisibility(View.GONE);
    }

    /**
     * Shared null guard, so every mark method does nothing when there is no icon view.
     */
    private void setImageResourceToAudioToggleImageView(int imageResourceId) {
        if (audioToggleImageView==null) {
            return;
        }
        audioToggleImageView.setImageResource(imageResourceId);
    }

    /**
     * Shows the same audio-on icon as markAsSelectedSpeaker.
     */
    public void markAsPreselectedSpeaker() {
        setImageResourceToAudioToggleImageView(Theme.getDrawable(itemView.getContext(), R.attr.drawable_icon_audio_on));
    }
    public void markAsSelectedSpeaker() {
        setImageResourceToAudioToggleImageView(Theme.getDrawable(itemView.getContext(), R.attr.drawable_icon_audio_on));
    }
    public void markAsDeselectedSpeaker() {
        setImageResourceToAudioToggleImageView(Theme.getDrawable(itemView.getContext(), R.attr.drawable_icon_audio_off));
    }
    public void markAsPreselectedCheckbox() {
        setImageResourceToAudioToggleImageView(Theme.getDrawable(itemView.getContext(), R.attr.drawable_icon_checkbox_checked_locked));
    }
    public void markAsSelectedCheckbox() {
        setImageResourceToAudioToggleImageView(Theme.getDrawable(itemView.getContext(), R.attr.drawable_icon_checkbox_checked));
    }
    public void markAsDeSelectedCheckbox() {
        setImageResourceToAudioToggleImageView(Theme.getDrawable(itemView.getContext(), R.attr.drawable_icon_checkbox_empty));
    }

    public void setTitleLabelText(String text) {
        if (languageTitleLabel==null) {
            return;
        }
        languageTitleLabel.setText(text);
    }

    public void setLanguageShortLabelText(String text) {
        if (languageShortLabel==null) {
            return;
        }
        languageShortLabel.setText(text);
    }
}
