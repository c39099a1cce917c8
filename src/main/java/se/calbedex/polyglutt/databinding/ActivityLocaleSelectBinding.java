/*
 * Binds the activity_locale_select layout's three required children, a RecyclerView, an ImageView
 * and a TextView, together with its ConstraintLayout root. inflate creates the tree and hands it
 * to bind, which either returns a complete instance or throws naming the first missing id.
 */
package se.calbedex.polyglutt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import se.calbedex.polyglutt.R;

public final class ActivityLocaleSelectBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final RecyclerView localeRecyclerView;

    @NonNull
    public final ImageView logoImageview;

    @NonNull
    public final TextView selectLocaleTextview;

    private ActivityLocaleSelectBinding(@NonNull ConstraintLayout rootView,
            @NonNull RecyclerView localeRecyclerView, @NonNull ImageView logoImageview,
            @NonNull TextView selectLocaleTextview) {
        this.rootView = rootView;
        this.localeRecyclerView = localeRecyclerView;
        this.logoImageview = logoImageview;
        this.selectLocaleTextview = selectLocaleTextview;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * No parent: the root is inflated detached and its layout_ attributes are not applied.
     */
    @NonNull
    public static ActivityLocaleSelectBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityLocaleSelectBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // parent is given only for layout params; attachment follows explicitly when asked for.
        View root = inflater.inflate(R.layout.activity_locale_select, parent, false);
        // parent must be non-null here because addView is called on it.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Lookups run in the order locale_recycler_view, logo_imageview, select_locale_textview. A
     * view of another class under one of these ids throws ClassCastException at its assignment.
     */
    @NonNull
    public static ActivityLocaleSelectBinding bind(@NonNull View rootView) {
        // Each lookup records its id so that a missing view can be reported by name.
        int id;
        // On break, id holds the lookup that returned null, e.g. R.id.logo_imageview when only the
        // logo is absent.
        missingId: {
            id = R.id.locale_recycler_view;
            RecyclerView localeRecyclerView = ViewBindings.findChildViewById(rootView, id);
            if (localeRecyclerView == null) {
                break missingId;
            }

            id = R.id.logo_imageview;
            ImageView logoImageview = ViewBindings.findChildViewById(rootView, id);
            if (logoImageview == null) {
                break missingId;
            }

            id = R.id.select_locale_textview;
            TextView selectLocaleTextview = ViewBindings.findChildViewById(rootView, id);
            if (selectLocaleTextview == null) {
                break missingId;
            }

            // The root is cast rather than looked up, so it must be a ConstraintLayout.
            return new ActivityLocaleSelectBinding((ConstraintLayout) rootView, localeRecyclerView,
                    logoImageview, selectLocaleTextview);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
