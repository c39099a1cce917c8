/*
 * Binds the activity_profile_select layout: nine required children found by id under a
 * ConstraintLayout root. inflate produces the view tree and delegates to bind. bind resolves the
 * children one by one and calls the private constructor only if none is missing, so callers can
 * use every field without null checks. A failed lookup ends in a NullPointerException naming the
 * first id that was not found.
 */
package se.calbedex.polyglutt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import se.calbedex.polyglutt.R;

public final class ActivityProfileSelectBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    /**
     * This is the first lookup in bind, so a layout missing every child reports help_button.
     */
    @NonNull
    public final Button helpButton;

    @NonNull
    public final ImageView logoImageview;

    @NonNull
    public final Button logoutButton;

    @NonNull
    public final TextView pleaseWaitLoadingTextview;

    @NonNull
    public final RecyclerView profileRecyclerView;

    /**
     * Typed as LinearLayout, not Button, so the layout must declare a LinearLayout under
     * select_subscription_button; the two fields after it are bound separately by their own ids.
     */
    @NonNull
    public final LinearLayout selectSubscriptionButton;

    @NonNull
    public final ImageView selectSubscriptionButtonImage;

    @NonNull
    public final TextView selectSubscriptionButtonText;

    @NonNull
    public final TextView whoIsReadingTextview;

    private ActivityProfileSelectBinding(@NonNull ConstraintLayout rootView,
            @NonNull Button helpButton, @NonNull ImageView logoImageview,
            @NonNull Button logoutButton, @NonNull TextView pleaseWaitLoadingTextview,
            @NonNull RecyclerView profileRecyclerView,
            @NonNull LinearLayout selectSubscriptionButton,
            @NonNull ImageView selectSubscriptionButtonImage,
            @NonNull TextView selectSubscriptionButtonText, @NonNull TextView whoIsReadingTextview) {
        this.rootView = rootView;
        this.helpButton = helpButton;
        this.logoImageview = logoImageview;
        this.logoutButton = logoutButton;
        this.pleaseWaitLoadingTextview = pleaseWaitLoadingTextview;
        this.profileRecyclerView = profileRecyclerView;
        this.selectSubscriptionButton = selectSubscriptionButton;
        this.selectSubscriptionButtonImage = selectSubscriptionButtonImage;
        this.selectSubscriptionButtonText = selectSubscriptionButtonText;
        this.whoIsReadingTextview = whoIsReadingTextview;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent; the root is left detached and its layout_ attributes are ignored.
     */
    @NonNull
    public static ActivityProfileSelectBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityProfileSelectBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Giving parent with attachToRoot false lets the inflater build layout params for that
        // parent without adding the root; adding happens in the next step when requested.
        View root = inflater.inflate(R.layout.activity_profile_select, parent, false);
        // A null parent with attachToParent true fails at addView.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Nine lookups run in declaration order, and the search covers only views below rootView. A
     * view of an unexpected class under a matched id throws ClassCastException on assignment
     * instead of taking the missing-id path.
     */
    @NonNull
    public static ActivityProfileSelectBinding bind(@NonNull View rootView) {
        // Each lookup records its id so that a missing view can be reported by name.
        int id;
        // Each break leaves the block with id set to the failed lookup. With both logout_button
        // and who_is_reading_textview absent, the message names logout_button, which is checked
        // earlier.
        missingId: {
            id = R.id.help_button;
            Button helpButton = ViewBindings.findChildViewById(rootView, id);
            if (helpButton == null) {
                break missingId;
            }

            id = R.id.logo_imageview;
            ImageView logoImageview = ViewBindings.findChildViewById(rootView, id);
            if (logoImageview == null) {
                break missingId;
            }

            id = R.id.logout_button;
            Button logoutButton = ViewBindings.findChildViewById(rootView, id);
            if (logoutButton == null) {
                break missingId;
            }

            id = R.id.please_wait_loading_textview;
            TextView pleaseWaitLoadingTextview = ViewBindings.findChildViewById(rootView, id);
            if (pleaseWaitLoadingTextview == null) {
                break missingId;
            }

            id = R.id.profile_recycler_view;
            RecyclerView profileRecyclerView = ViewBindings.findChildViewById(rootView, id);
            if (profileRecyclerView == null) {
                break missingId;
            }

            id = R.id.select_subscription_button;
            LinearLayout selectSubscriptionButton = ViewBindings.findChildViewById(rootView, id);
            if (selectSubscriptionButton == null) {
                break missingId;
            }

            id = R.id.select_subscription_button_image;
            ImageView selectSubscriptionButtonImage = ViewBindings.findChildViewById(rootView, id);
            if (selectSubscriptionButtonImage == null) {
                break missingId;
            }

            id = R.id.select_subscription_button_text;
            TextView selectSubscriptionButtonText = ViewBindings.findChildViewById(rootView, id);
            if (selectSubscriptionButtonText == null) {
                break missingId;
            }

            id = R.id.who_is_reading_textview;
            TextView whoIsReadingTextview = ViewBindings.findChildViewById(rootView, id);
            if (whoIsReadingTextview == null) {
                break missingId;
            }

            // The cast requires the layout root to be a ConstraintLayout; it runs only after all
            // nine children were found.
            return new ActivityProfileSelectBinding((ConstraintLayout) rootView, helpButton,
                    logoImageview, logoutButton, pleaseWaitLoadingTextview, profileRecyclerView,
                    selectSubscriptionButton, selectSubscriptionButtonImage,
                    selectSubscriptionButtonText, whoIsReadingTextview);
        }
        // getResourceName turns the int id into a name of the form package:id/help_button, for
        // example, which the message appends.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
