package se.calbedex.polyglutt.ui.bookshelf;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.slider.RangeSlider;

import java.util.List;

import se.calbedex.polyglutt.ILTApplication;
import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.services.ILTAPI;

/**
 * A Fragment for setting age filter values.
 * Note: any instanced of this Fragment should use show(...).
 * that way Android will manage it both when it comes to positioning of the fragment and making sure
 * its lifetime is correctly managed.
 */
public class AgeFilterSettingsFragment extends DialogFragment {
    /** Tag identifying this fragment */
    public static String TAG = "AgeFilterSettingsFragment";

    private Callback callback;
    private TextView agevaluesTextView;
    private RangeSlider rangeSlider;

    /**
     * Default callback that does nothing; override savePressed to react after the values are
     * stored and before the dialog is dismissed.
     */
    public static class Callback {
        public void savePressed(AgeFilterSettingsFragment fragment) {
            return;
        }
    }

    /**
     * Sets the Callback object for this fragment.
     * @param callback The Callback object for this fragment.
     */
    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Returns true if the callback has been set.
     * @return true if the callback has been set.
     */
    protected boolean callbackSet() {
        // False until setCallback has been given a non-null object.
        boolean success = false;
        if (this.callback != null)
            success = true;
        return success;
    }

    /**
     * Default/standard Fragment function called by Android when instantiating the fragment.
     * @param savedInstanceState Saved state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Use the full screen dialog style that we prefer.
        int style = DialogFragment.STYLE_NORMAL;
        // Applied before the dialog is created; onStart also stretches its window to fill the
        // screen.
        int theme = R.style.FullScreenDialogStyle;
        setStyle(style, theme);
    }

    /**
     * Default/standard Fragment function called by Android to perform View creation and setup.
     * @param inflater The LayoutInflater object that can be used to inflate view in this fragment.
     * @param container The parent view that this fragment's UI should be attached to.
     * @param savedInstanceState Saved state.
     * @return The View object.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_agefilter_settings, container, false);

        // Prepare the rangeslider and set min/max.
        this.rangeSlider = (RangeSlider) view.findViewById(R.id.range_slider);

        // The slider range runs from the system minimum to the profile maximum, not the profile's
        // current lower and upper values.
        int lowestAllowedValue = ILTApplication.getSystemAgeFilterMinSetting();
        int highestAllowedValue = ILTApplication.getProfileAgeFilterMaxSetting();
        this.rangeSlider.setValueFrom(lowestAllowedValue);
        this.rangeSlider.setValueTo(highestAllowedValue);

        int a = ILTApplication.getProfileAgeFilterLowerSetting();
        int b = ILTApplication.getProfileAgeFilterUpperSetting();

        // Clamp the stored profile values to the allowed range, keeping the upper value
        // at least as large as the lower value.
        int min = lowestAllowedValue;
        // If the allowed bounds are inverted, the smaller one becomes the floor, so clamping still
        // ends at or below highestAllowedValue.
        min = Math.min(min,highestAllowedValue);

        int lowerlimit = a;
        // Example with allowed 3..12: stored 0 and 15 become 3 and 12; stored 10 and 5 become 10
        // and 10.
        lowerlimit = Math.max(lowerlimit, min);
        lowerlimit = Math.min(lowerlimit,highestAllowedValue);

        int upperlimit = b;
        upperlimit = Math.max(upperlimit, min);
        upperlimit = Math.min(upperlimit,highestAllowedValue);

        // Keeps lower <= upper before the two values are handed to the slider.
        upperlimit = Math.max(upperlimit,lowerlimit);

        // Exactly two values give the slider two thumbs; the label update and save both read the
        // values only when there are two.
        this.rangeSlider.setValues((float) lowerlimit, (float) upperlimit);


        // Only logs each value change; the label is not updated while dragging.
        this.rangeSlider.addOnChangeListener(new RangeSlider.OnChangeListener() {
            @Override
            public void onValueChange(@NonNull RangeSlider slider, float value, boolean fromUser) {
                String s = Float.toString(value);
                debug_log(s);
            }
        });

        // The label is hidden during a drag and rewritten from the slider only when the touch
        // ends.
        this.rangeSlider.addOnSliderTouchListener(new RangeSlider.OnSliderTouchListener() {
            @Override
            public void onStartTrackingTouch(RangeSlider slider) {
                hideAgevaluesTextView();
            }

            @Override
            public void onStopTrackingTouch(RangeSlider slider) {
                updateAgevaluesTextViewText();
                showAgevaluesTextView();
            }
        });



        this.agevaluesTextView = (TextView) view.findViewById(R.id.agevalues_textview);

        // Fetch the save button from the layout.
        Button saveButton = (Button) view.findViewById(R.id.ok_button);
        // Add a listener to the "Save" button
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveButtonPressed();
            }
        });

        // The first label shows the clamped values, not the raw stored profile values.
        this.updateAgevaluesTextViewText();

        // return the view so it can be shown.
        return view;
    }

    private void setVisibilityOfAgevaluesTextView(boolean visible) {
        if (this.agevaluesTextView != null)
            this.agevaluesTextView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    private void showAgevaluesTextView() {
        setVisibilityOfAgevaluesTextView(true);
    }

    private void hideAgevaluesTextView() {
        setVisibilityOfAgevaluesTextView(false);
    }

    private void setAgevaluesTextViewText(String string) {
        if (this.agevaluesTextView != null)
            this.agevaluesTextView.setText(string);
    }

    private void updateAgevaluesTextViewText() {
        List<Float> values = this.rangeSlider.getValues();
        if (values.size() == 2) {
            int loweryear = values.get(0).intValue();
            int upperyear = values.get(1).intValue();
            // Each replaceFirst fills the next "%d" in order, lower first. intValue truncates, so
            // 4.9 is shown as 4.
            String valuesString = getString(R.string.label_age_filter_ages)
                    .replaceFirst("%d", Integer.toString(loweryear))
                    .replaceFirst("%d", Integer.toString(upperyear));
            setAgevaluesTextViewText(valuesString);
        }
    }

    /**
     * The callback and dismiss run even when nothing was stored because the slider did not hold
     * two values.
     */
    private void saveButtonPressed() {
        // First check for double clicks.
        if (ILTApplication.shouldPreventDoubleClick())
            return;

        // Read the values from the slider and store them (if ok).
        List<Float> values = this.rangeSlider.getValues();
        if (values.size() == 2) {
            int loweryear = values.get(0).intValue();
            int upperyear = values.get(1).intValue();
            // The settings are stored first, because ILTAPI rebuilds its age filters from them and
            // then the available book list from those filters.
            ILTApplication.validateAndStoreProfileAgeFilterSettings(loweryear, upperyear);

            // And notify ILTAPI so it can create a new filter
            ILTAPI.getInstance().updateAgeFiltersFromSettings();
            // ..and so it can update what books are available for display
            ILTAPI.getInstance().updateAvailableBooksList();

            // And if we have a BookShelfActivity as our parent activity - notify so things can change in the UI.
            FragmentActivity activity = getActivity();
            // Only a BookShelfActivity host gets its filter button and list refreshed here; other
            // hosts must use the callback.
            if (activity instanceof BookShelfActivity) {
                BookShelfActivity bookShelfActivity = (BookShelfActivity) activity;
                // Update the text and image of the age filter button.
                bookShelfActivity.updateAgesFilterIconAndText();
                // Refresh the listing of books (delayed).
                bookShelfActivity.delayedRefreshSelectedView();
            }
        }

        // Call any registered callback and then dismiss the dialog.
        if (callbackSet())
            this.callback.savePressed(this);
        this.dismiss();
    }


    /**
     * Default/standard Fragment function called by Android when the fragment is displayed.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Makes the Dialog full screen
        if (getDialog() != null) {
            Window window = getDialog().getWindow();
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT);

            // To make the background less transparent but still show the fact that it is a popup -
            // the dimAmount can be set to a value between 0 and 1 ("how much light is removed")
            WindowManager.LayoutParams windowParams = window.getAttributes();
            // Dims what lies behind the dialog by 35%, so it still reads as a popup.
            windowParams.dimAmount = (float) 0.35;
            window.setAttributes(windowParams);
        }
    }

    private void debug_log(String debug_message) {
        Log.d(this.getClass().getSimpleName(), debug_message);
    }
}
