/*
 * Holds the views of one row in a language filter list: a title label and a checkbox image. The
 * mark methods switch that image between checked, empty checkbox and empty radio box, using the
 * drawables that Theme.getDrawable resolves from the current theme. The holder stores languageCode
 * and selected but never reads them itself; the code that binds the row sets them and calls the
 * mark methods.
 */
package se.calbedex.polyglutt.ui.bookshelf;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.utils.Theme;

public class LanguagesFilterViewHolder extends RecyclerView.ViewHolder {
    public String languageCode;
    public boolean selected;
    public TextView languageTitleLabel;
    private ImageView checkboxImageView;

    public LanguagesFilterViewHolder(View itemView) {
        super(itemView);

        checkboxImageView = itemView.findViewById(R.id.checkbox_imageview);
        languageTitleLabel = itemView.findViewById(R.id.language_title_label);
    }

    /**
     * Every mark method goes through here, so a layout without the checkbox view leaves the row
     * unchanged instead of failing.
     */
    private void setImageResourceToAudioToggleImageView(int drawableResourceId) {
        if (checkboxImageView == null) return;

        checkboxImageView.setImageResource(drawableResourceId);
    }

    public void markAsSelectedCheckbox() {
        setImageResourceToAudioToggleImageView(Theme.getDrawable(itemView.getContext(),R.attr.drawable_icon_checkbox_checked));
    }

    public void markAsDeSelectedCheckbox() {
        setImageResourceToAudioToggleImageView(Theme.getDrawable(itemView.getContext(),R.attr.drawable_icon_checkbox_empty));
    }

    public void markAsDeSelectedRadiobox() {
        setImageResourceToAudioToggleImageView(Theme.getDrawable(itemView.getContext(),R.attr.drawable_icon_radiobox_empty));
    }

    public void setTitleLabelText(String labelText) {
        if (languageTitleLabel == null) return;

        languageTitleLabel.setText(labelText);
    }
}
