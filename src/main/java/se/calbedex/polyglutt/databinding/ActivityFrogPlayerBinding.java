/*
 * Binds the activity_frog_player layout into nine view fields: eight are found as children by id,
 * and one, activityFrogPlayerRoot, is the root view itself. inflate builds the tree and delegates
 * to bind. bind constructs an instance only after every child lookup has succeeded, and otherwise
 * throws with the first missing id.
 */
package se.calbedex.polyglutt.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.progressindicator.CircularProgressIndicator;

import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.ui.reader.FrogWebView;

public final class ActivityFrogPlayerBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final Button activityFrogPlayerAudioButton;

    /**
     * Declared as FrogWebView; a plain WebView under this id would fail the assignment in bind
     * with ClassCastException.
     */
    @NonNull
    public final FrogWebView activityFrogPlayerBookview;

    @NonNull
    public final Button activityFrogPlayerCloseButton;

    @NonNull
    public final ConstraintLayout activityFrogPlayerMenuFrame;

    @NonNull
    public final Button activityFrogPlayerNextButton;

    @NonNull
    public final Button activityFrogPlayerPrevButton;

    @NonNull
    public final CircularProgressIndicator activityFrogPlayerProgressBar;

    /**
     * Refers to the same object as rootView, so getRoot() and this field are interchangeable.
     */
    @NonNull
    public final ConstraintLayout activityFrogPlayerRoot;

    @NonNull
    public final TextView pleaseDoNotCloseWhileDownloading;

    private ActivityFrogPlayerBinding(@NonNull ConstraintLayout rootView,
            @NonNull Button activityFrogPlayerAudioButton,
            @NonNull FrogWebView activityFrogPlayerBookview,
            @NonNull Button activityFrogPlayerCloseButton,
            @NonNull ConstraintLayout activityFrogPlayerMenuFrame,
            @NonNull Button activityFrogPlayerNextButton, @NonNull Button activityFrogPlayerPrevButton,
            @NonNull CircularProgressIndicator activityFrogPlayerProgressBar,
            @NonNull ConstraintLayout activityFrogPlayerRoot,
            @NonNull TextView pleaseDoNotCloseWhileDownloading) {
        this.rootView = rootView;
        this.activityFrogPlayerAudioButton = activityFrogPlayerAudioButton;
        this.activityFrogPlayerBookview = activityFrogPlayerBookview;
        this.activityFrogPlayerCloseButton = activityFrogPlayerCloseButton;
        this.activityFrogPlayerMenuFrame = activityFrogPlayerMenuFrame;
        this.activityFrogPlayerNextButton = activityFrogPlayerNextButton;
        this.activityFrogPlayerPrevButton = activityFrogPlayerPrevButton;
        this.activityFrogPlayerProgressBar = activityFrogPlayerProgressBar;
        this.activityFrogPlayerRoot = activityFrogPlayerRoot;
        this.pleaseDoNotCloseWhileDownloading = pleaseDoNotCloseWhileDownloading;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates detached, with no parent to supply layout params for the root.
     */
    @NonNull
    public static ActivityFrogPlayerBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityFrogPlayerBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent while attachToRoot is false lets the inflater apply the root's layout_
        // attributes as params for parent without adding the view; attaching is handled separately
        // below.
        View root = inflater.inflate(R.layout.activity_frog_player, parent, false);
        // Requires a non-null parent when true; a null one fails on addView.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Checks the eight child ids in declaration order and builds the binding only when all are
     * present; the first id that resolves to null is the one reported.
     */
    @NonNull
    public static ActivityFrogPlayerBinding bind(@NonNull View rootView) {
        // Each lookup records its id so that a missing view can be reported by name.
        int id;
        // A break jumps past the return to the error path, leaving id at the failing lookup.
        missingId: {
            id = R.id.activity_frog_player_audio_button;
            Button activityFrogPlayerAudioButton = ViewBindings.findChildViewById(rootView, id);
            if (activityFrogPlayerAudioButton == null) {
                break missingId;
            }

            id = R.id.activity_frog_player_bookview;
            FrogWebView activityFrogPlayerBookview = ViewBindings.findChildViewById(rootView, id);
            if (activityFrogPlayerBookview == null) {
                break missingId;
            }

            id = R.id.activity_frog_player_close_button;
            Button activityFrogPlayerCloseButton = ViewBindings.findChildViewById(rootView, id);
            if (activityFrogPlayerCloseButton == null) {
                break missingId;
            }

            id = R.id.activity_frog_player_menu_frame;
            ConstraintLayout activityFrogPlayerMenuFrame = ViewBindings.findChildViewById(rootView, id);
            if (activityFrogPlayerMenuFrame == null) {
                break missingId;
            }

            id = R.id.activity_frog_player_next_button;
            Button activityFrogPlayerNextButton = ViewBindings.findChildViewById(rootView, id);
            if (activityFrogPlayerNextButton == null) {
                break missingId;
            }

            id = R.id.activity_frog_player_prev_button;
            Button activityFrogPlayerPrevButton = ViewBindings.findChildViewById(rootView, id);
            if (activityFrogPlayerPrevButton == null) {
                break missingId;
            }

            id = R.id.activity_frog_player_progressBar;
            CircularProgressIndicator activityFrogPlayerProgressBar = ViewBindings.findChildViewById(rootView, id);
            if (activityFrogPlayerProgressBar == null) {
                break missingId;
            }

            // Not looked up: findChildViewById searches only below rootView, so the root is cast
            // directly and this field ends up the same object as rootView. The cast throws
            // ClassCastException if the root is not a ConstraintLayout.
            ConstraintLayout activityFrogPlayerRoot = (ConstraintLayout) rootView;

            // This is the last lookup. If only this view is absent, the message carries a name of
            // the form package:id/please_do_not_close_while_downloading.
            id = R.id.please_do_not_close_while_downloading;
            TextView pleaseDoNotCloseWhileDownloading = ViewBindings.findChildViewById(rootView, id);
            if (pleaseDoNotCloseWhileDownloading == null) {
                break missingId;
            }

            // rootView is passed twice, as the root and as activityFrogPlayerRoot; the second cast
            // repeats the one above and cannot fail once that one passed.
            return new ActivityFrogPlayerBinding((ConstraintLayout) rootView,
                    activityFrogPlayerAudioButton, activityFrogPlayerBookview,
                    activityFrogPlayerCloseButton, activityFrogPlayerMenuFrame,
                    activityFrogPlayerNextButton, activityFrogPlayerPrevButton,
                    activityFrogPlayerProgressBar, activityFrogPlayerRoot,
                    pleaseDoNotCloseWhileDownloading);
        }
        // Reached only via break. The exception type is NullPointerException, so callers handling
        // a missing view must catch that type.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
