/*
 * Binds the activity_childmode layout into one object whose public fields hold six required views.
 * inflate builds the view tree and hands its root to bind. bind finds each view by id and passes
 * them to the private constructor, so an instance exists only when every view was found; otherwise
 * bind throws, naming the first missing id.
 */
package se.calbedex.polyglutt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import se.calbedex.polyglutt.R;

public final class ActivityChildmodeBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final RecyclerView bookresultRecyclerview;

    @NonNull
    public final Button childmodeOffButton;

    @NonNull
    public final ImageView iltreaderLogoSmall;

    @NonNull
    public final Button profileButton;

    @NonNull
    public final ImageView profileImage;

    @NonNull
    public final Toolbar topbar;

    private ActivityChildmodeBinding(@NonNull ConstraintLayout rootView,
            @NonNull RecyclerView bookresultRecyclerview, @NonNull Button childmodeOffButton,
            @NonNull ImageView iltreaderLogoSmall, @NonNull Button profileButton,
            @NonNull ImageView profileImage, @NonNull Toolbar topbar) {
        this.rootView = rootView;
        this.bookresultRecyclerview = bookresultRecyclerview;
        this.childmodeOffButton = childmodeOffButton;
        this.iltreaderLogoSmall = iltreaderLogoSmall;
        this.profileButton = profileButton;
        this.profileImage = profileImage;
        this.topbar = topbar;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent, so the layout_ attributes on the root are not turned into layout
     * params, and the root stays detached until the caller adds it.
     */
    @NonNull
    public static ActivityChildmodeBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityChildmodeBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is passed only so the inflater can create matching layout params for the
        // root; attaching is left false here and done by hand below.
        View root = inflater.inflate(R.layout.activity_childmode, parent, false);
        // If attachToParent is true, parent must not be null, since addView is called on it.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityChildmodeBinding bind(@NonNull View rootView) {
        // Each lookup records its id so that a missing view can be reported by name.
        int id;
        // Every break exits with id still naming the failed lookup. Success leaves only through
        // the return, so the code after the block runs only on failure.
        missingId: {
            id = R.id.bookresult_recyclerview;
            RecyclerView bookresultRecyclerview = ViewBindings.findChildViewById(rootView, id);
            if (bookresultRecyclerview == null) {
                break missingId;
            }

            id = R.id.childmode_off_button;
            Button childmodeOffButton = ViewBindings.findChildViewById(rootView, id);
            if (childmodeOffButton == null) {
                break missingId;
            }

            id = R.id.iltreader_logo_small;
            ImageView iltreaderLogoSmall = ViewBindings.findChildViewById(rootView, id);
            if (iltreaderLogoSmall == null) {
                break missingId;
            }

            id = R.id.profile_button;
            Button profileButton = ViewBindings.findChildViewById(rootView, id);
            if (profileButton == null) {
                break missingId;
            }

            id = R.id.profile_image;
            ImageView profileImage = ViewBindings.findChildViewById(rootView, id);
            if (profileImage == null) {
                break missingId;
            }

            id = R.id.topbar;
            Toolbar topbar = ViewBindings.findChildViewById(rootView, id);
            if (topbar == null) {
                break missingId;
            }

            // The root is cast, not looked up, so a layout whose root is not a ConstraintLayout
            // throws ClassCastException here after all six lookups succeed.
            return new ActivityChildmodeBinding((ConstraintLayout) rootView, bookresultRecyclerview,
                    childmodeOffButton, iltreaderLogoSmall, profileButton, profileImage, topbar);
        }
        // For example, with profile_button absent, id is R.id.profile_button and the message ends
        // in a name of the form package:id/profile_button.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
