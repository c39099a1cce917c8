/*
 * Shows a full-screen dialog with a title, a message and one OK button. The caller sets the public
 * title and message fields before showing it, because onCreateView copies them into the labels
 * only once. Pressing OK dismisses the dialog and then calls the optional callback.
 */
package se.calbedex.polyglutt.ui.shared;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import se.calbedex.polyglutt.ILTApplication;
import se.calbedex.polyglutt.R;

/**
 * A message with a title and a single OK button. Set title and message before show().
 */
public class MessageBoxFragment extends DialogFragment
{
    public static String TAG = "MessageBoxFragment";

    /**
     * The default okPressed does nothing, so a subclass overrides it only when it must react to
     * OK.
     */
    public static class Callback
    {
        public void okPressed(MessageBoxFragment messageBoxFragment)
        {
            return;
        }
    }

    public String title;
    public String message;

    /**
     * Null unless setCallback was called; OK then only dismisses.
     */
    private Callback callback;
    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A tap that shouldPreventDoubleClick rejects is dropped whole, so it neither
            // dismisses nor calls back.
            if (ILTApplication.shouldPreventDoubleClick())
            {
                return;
            }
            if (v.getId() == R.id.ok_button)
            {
                // Dismissed first, so a callback that closes other dialogs or the activity
                // finds this one gone already.
                dismiss();
                if (callback != null)
                {
                    callback.okPressed(MessageBoxFragment.this);
                }
            }
            else
            {
                // Only ok_button is given this listener in onCreateView, so any other id is
                // unexpected and only logged.
                debug_log("onClick:unhandled button " + Integer.toString(v.getId()));
            }
        }
    };

    public void setCallback(Callback callback)
    {
        this.callback = callback;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // setStyle takes effect only before the dialog is created, which is why it runs in
        // onCreate.
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the DialogFragment adds the returned view to its dialog
        // itself.
        View view = inflater.inflate(R.layout.fragment_message_box, container, false);
        ((TextView) view.findViewById(R.id.titleLabel)).setText(title);
        ((TextView) view.findViewById(R.id.messageLabel)).setText(message);
        Button button = view.findViewById(R.id.ok_button);
        button.setOnClickListener(onClickListener);
        return view;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // getDialog is null when the fragment is not shown as a dialog, so there is no window to
        // size.
        if (getDialog() != null)
        {
            final Window window = getDialog().getWindow();
            // Without MATCH_PARENT the window would wrap its content instead of filling the
            // screen.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // adjust dim (semi transparent 'layer' over screen) to 35%
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.dimAmount = 0.35f;
            window.setAttributes(lp);
        }
    }

    static private void debug_log(String message)
    {
        Log.d(TAG, message);
    }
}
