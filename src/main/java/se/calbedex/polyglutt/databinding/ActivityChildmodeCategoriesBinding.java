/*
 * Binds the activity_childmode_categories layout, which shares five view ids with
 * ActivityChildmodeBinding but has a FrameLayout, fragment_container, where that one has a
 * RecyclerView. inflate produces the tree and passes its root to bind. bind resolves six children
 * by id in a fixed order and only then calls the private constructor, so every field of an
 * instance is non-null.
 */
package se.calbedex.polyglutt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import se.calbedex.polyglutt.R;

public final class ActivityChildmodeCategoriesBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final Button childmodeOffButton;

    @NonNull
    public final FrameLayout fragmentContainer;

    @NonNull
    public final ImageView iltreaderLogoSmall;

    @NonNull
    public final Button profileButton;

    @NonNull
    public final ImageView profileImage;

    @NonNull
    public final Toolbar topbar;

    private ActivityChildmodeCategoriesBinding(@NonNull ConstraintLayout rootView,
            @NonNull Button childmodeOffButton, @NonNull FrameLayout fragmentContainer,
            @NonNull ImageView iltreaderLogoSmall, @NonNull Button profileButton,
            @NonNull ImageView profileImage, @NonNull Toolbar topbar) {
        this.rootView = rootView;
        this.childmodeOffButton = childmodeOffButton;
        this.fragmentContainer = fragmentContainer;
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
     * Parentless form: the root is created detached and without layout params derived from a
     * parent.
     */
    @NonNull
    public static ActivityChildmodeCategoriesBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityChildmodeCategoriesBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating against parent with attachToRoot false gives the root layout params suited to
        // parent without adding it; the add, if wanted, happens in the next step.
        View root = inflater.inflate(R.layout.activity_childmode_categories, parent, false);
        // parent is annotated nullable but must be non-null whenever attachToParent is true, or
        // addView fails.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Searches below rootView, not rootView itself, so the root's own id is never needed. A child
     * of the wrong class triggers ClassCastException at its assignment rather than the null path.
     */
    @NonNull
    public static ActivityChildmodeCategoriesBinding bind(@NonNull View rootView) {
        // Each lookup records its id so that a missing view can be reported by name.
        int id;
        // A break skips the constructor call and lands on the error path with id holding the id
        // just tried. If, say, both fragment_container and topbar are absent, only
        // fragment_container is reported, since it is checked first.
        missingId: {
            id = R.id.childmode_off_button;
            Button childmodeOffButton = ViewBindings.findChildViewById(rootView, id);
            if (childmodeOffButton == null) {
                break missingId;
            }

            id = R.id.fragment_container;
            FrameLayout fragmentContainer = ViewBindings.findChildViewById(rootView, id);
            if (fragmentContainer == null) {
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

            // Requires the root to be a ConstraintLayout; the cast fails otherwise.
            return new ActivityChildmodeCategoriesBinding((ConstraintLayout) rootView,
                    childmodeOffButton, fragmentContainer, iltreaderLogoSmall, profileButton,
                    profileImage, topbar);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
