/*
 * Shows a full-screen confirmation dialog with a title, a message and OK and Cancel buttons, and
 * reports which button was tapped. The caller fills the public title and message fields, and may
 * set a Callback, before showing it. onCreateView copies those fields into the labels once, so
 * changing them after the view exists has no visible effect. onStart then stretches the window and
 * sets the dim. Both buttons share one listener, which drops rapid repeat taps, dismisses the
 * dialog and then calls the matching Callback method.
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
 * A confirmation with a title, a message, an OK and a Cancel button. Set title and message
 * before show().
 */
public class DialogBoxFragment extends DialogFragment
{
    /**
     * Also the log tag used by debug_log. Tests look the dialog up with findFragmentByTag under
     * this value. The field is static and not final, so reassigning it changes it for every
     * instance.
     */
    public static String TAG = "DialogBoxFragment";

    /**
     * Default no-op, so callers override only what they need.
     */
    public static class Callback
    {
        public void okPressed(DialogBoxFragment dialogBoxFragment)
        {
            return;
        }

        public void cancelPressed(DialogBoxFragment dialogBoxFragment)
        {
            return;
        }
    }

    public String title;
    public String message;

    /**
     * When null, a tap only dismisses the dialog.
     */
    private Callback callback;
    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Taps arriving too soon after a previous one are dropped.
            if (ILTApplication.shouldPreventDoubleClick())
            {
                return;
            }
            // Both buttons dismiss first, then tell the callback.
            if (v.getId() == R.id.ok_button)
            {
                dismiss();
                if (callback != null)
                {
                    callback.okPressed(DialogBoxFragment.this);
                }
            }
            else if (v.getId() == R.id.cancel_button)
            {
                dismiss();
                if (callback != null)
                {
                    callback.cancelPressed(DialogBoxFragment.this);
                }
            }
            else
            {
                // Only the OK and Cancel buttons get this listener in onCreateView, so any other
                // id is only logged and the dialog stays open.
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

        // DialogFragment reads its style when it builds the dialog, so setStyle has to run here in
        // onCreate, before onCreateDialog.
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the DialogFragment puts the returned view into the dialog
        // itself.
        View view = inflater.inflate(R.layout.fragment_dialog_box, container, false);
        ((TextView) view.findViewById(R.id.titleLabel)).setText(title);
        ((TextView) view.findViewById(R.id.messageLabel)).setText(message);
        Button okButton = view.findViewById(R.id.ok_button);
        okButton.setOnClickListener(onClickListener);
        Button cancelButton = view.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(onClickListener);
        return view;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // getDialog() returns null when the fragment is not shown as a dialog; in that case no
        // window is adjusted.
        if (getDialog() != null)
        {
            final Window window = getDialog().getWindow();
            // Stretch the dialog window to fill the screen.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // adjust dim (semi transparent 'layer' over screen) to 35%
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.dimAmount = 0.35f;
            // getAttributes returns the window's parameters, and the new dim takes effect only
            // once they are passed back through setAttributes.
            window.setAttributes(lp);
        }
    }

    static private void debug_log(String message)
    {
        Log.d(TAG, message);
    }
}
