/*
 * Shows a full-screen arithmetic question that guards leaving child mode. Two random numbers from
 * 11 to 19 are added, and the typed sum is checked when the unlock button or a keyboard submit
 * action fires. When a callback is set, a correct answer clears the child-mode settings and
 * reports true, and a wrong or unreadable answer reports false. The close button also reports
 * false. Every path dismisses the dialog, and the caller's Callback decides what the result means.
 */
package se.calbedex.polyglutt.ui.childmode;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.Random;

import se.calbedex.polyglutt.ILTApplication;
import se.calbedex.polyglutt.R;

public class UnlockBoxFragment extends DialogFragment {
    public static String TAG = "UnlockBoxFragment";

    /**
     * Always between 22 and 38; compared with the parsed answer in checkAnswerAndDismiss.
     */
    private int correctAnswer;
    private TextView messageLabel;
    private EditText answerEditText;
    private Callback callback;

    /**
     * A class with a no-op method rather than an interface, so a caller overrides only
     * unlockPressed.
     */
    public static class Callback {
        public void unlockPressed(UnlockBoxFragment dialog, boolean isUnlocked) {
            // noop
        }
    }

    public void setCallback(Callback c) {this.callback = c;}
    protected boolean callbackSet() { return (this.callback != null); }

    private void setupQuestionLabel() {
        //Create question and correct answer.
        int first_operator = new Random().nextInt(9) + 11;//11...19
        // nextInt(9) yields 0 to 8, so each operand is 11 to 19; for example 14 and 17 make
        // correctAnswer 31.
        int second_operator = new Random().nextInt(9) + 11;//11...19
        correctAnswer = first_operator + second_operator;
        // Locale.ENGLISH keeps the two numbers in ASCII digits whatever the device locale; only
        // the prefix text comes from localized resources.
        String message = String.format(Locale.ENGLISH, "%s %d + %d?", getString(R.string.partial_what_is), first_operator, second_operator);
        messageLabel.setText(message);
    }

    private void checkAnswerAndDismiss() {
        String answer = this.answerEditText.getText().toString();
        if (answer == null) { answer = "";}
        answer = answer.trim();
        int value = 0;
        try {
            // Parses from the start of the text with the device locale's number format, so in an
            // English locale "31" and "31abc" both give 31 and "31.9" gives 31 after intValue.
            // Empty or non-numeric input throws and leaves value at 0, which can never match an
            // answer of at least 22.
            value = NumberFormat.getInstance().parse(answer).intValue();
        } catch (Exception e) {
            debug_log(e.getMessage());
        }
        // Without a callback the answer is not checked and settings are left alone, but the dialog
        // is still dismissed below.
        if (callbackSet()) {
            boolean isUnlocked = (value == correctAnswer);
            if (isUnlocked) {
                // Settings are cleared before the callback runs, so the clearing is done before
                // the caller acts on the result, such as finishing its activity.
                ILTApplication.clearChildModeSettings(getActivity());
            }
            callback.unlockPressed(this, isUnlocked);
        }
        dismiss();
    }

    private void closeButtonPressed() {
        if (callbackSet()) {
            callback.unlockPressed(this, false);
        }
        dismiss();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate so the full-screen style applies when the dialog is built.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.FullScreenDialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout to use as dialog or embedded fragment
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_unlock_box, container, false);

        this.messageLabel = (TextView)view.findViewById(R.id.messageLabel);
        this.answerEditText = (EditText)view.findViewById(R.id.answer_edittext);
        this.answerEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any of these four IME actions, or a hardware Enter key-down, submits the answer;
                // the key-up of Enter returns false, so one press submits only once.
                if (actionId == EditorInfo.IME_ACTION_GO ||
                    actionId == EditorInfo.IME_ACTION_SEARCH ||
                    actionId == EditorInfo.IME_ACTION_SEND ||
                    actionId == EditorInfo.IME_ACTION_DONE
                ) {
                    checkAnswerAndDismiss();
                    return true;
                } else if (event != null) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                            checkAnswerAndDismiss();
                            return true;
                        }
                    }
                }
                return false;
            }
        });

        // Runs after messageLabel is looked up because it writes the question into it; each new
        // view gets a freshly drawn question and answer.
        setupQuestionLabel();

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A double click is ignored so a quick second tap cannot check and dismiss twice.
                if (ILTApplication.shouldPreventDoubleClick()) {
                    return;
                }
                checkAnswerAndDismiss();
            }
        };
        Button button = view.findViewById(R.id.unlock_button);
        button.setOnClickListener(listener);

        listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ILTApplication.shouldPreventDoubleClick()) {
                    return;
                }
                closeButtonPressed();
            }
        };
        ImageButton imageButton = view.findViewById(R.id.close_button);
        imageButton.setOnClickListener(listener);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog is null when the fragment is not shown as a dialog, and then there is no
        // window to size.
        if (this.getDialog() == null) {
            return;
        }
        Window window = this.getDialog().getWindow();
        // Done in onStart, once the dialog window exists: the window fills the screen and what
        // lies behind it is dimmed by 0.35.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        WindowManager.LayoutParams windowParams = window.getAttributes();
        windowParams.dimAmount = 0.35f;
        window.setAttributes(windowParams);
    }

    protected void debug_log(String s) {
        Log.d(this.getClass().getSimpleName(), s);
    }
}
