/*
 * Extends TextView to cut its text to showLines lines ending with a clickable "Show more" label,
 * and to expand to the full text followed by a "Show less" label on its own line. Collapsing waits
 * for a global layout pass, because it needs the layout's line ends to know where to cut.
 * originalText holds the full text that is restored on expand. isCollapsed records the current
 * state, which setShowLines reapplies. Labels and colors are read when the spans are built, so set
 * them before setShowLines.
 */
package se.calbedex.polyglutt.utils;

import android.content.Context;
import android.graphics.Color;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

public class MoreLessTextView extends TextView{

    private static final String TAG = "MoreLessTextView";
    private String originalText;
    private boolean originalTextSet = false;
    /**
     * setShowLines clamps values below 1 to 1.
     */
    private int showLines = 1;
    private String showMoreText = "Show more";
    private String showLessText = "Show less";
    /**
     * Extra characters removed beyond the label length. Example: with 2 lines ending at 40 and 82
     * and the 9-character "Show more", 82 - (9 + 5) = 68 characters are kept, then three spaces
     * and the label are added, giving 80 characters.
     */
    private final int BUFFER_SPACES = 5;

    private int showMoreTextColor = Color.BLUE;
    private int showLessTextColor = Color.BLUE;
    /**
     * Starts true, so the first setShowLines call collapses the text.
     */
    private boolean isCollapsed = true;

    public MoreLessTextView(Context context) {
        super(context);
    }


    public MoreLessTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Captures inflated text. A collapse pass overwrites it with the text present at that
        // layout, unless that is a text this view built itself.
        originalText = getText().toString();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        return super.onSaveInstanceState();
    }

    @Override
    public void onRestoreInstanceState(Parcelable parcel) {
        super.onRestoreInstanceState(parcel);
    }

    public void setShowMoreText(String show_more) {
        showMoreText = show_more;
    }

    public void setShowLessText(String show_less) {
        showLessText = show_less;
    }

    public void setShowMoreColor(int color){
        showMoreTextColor = color;
    }

    public void setShowLessTextColor(int color){
        showLessTextColor = color;
    }

    /**
     * Clamps the line count, then either schedules a collapse or rebuilds the expanded text.
     */
    public void setShowLines(int lines) {
        if(lines < 1) lines = 1;
        showLines = lines;
        setMaxLines(lines);

        if(isCollapsed) {
            insertShowMoreClickableText();
        } else {
            // When expanded, there is no line limit, so the full text is shown again with the
            // "Show less" label appended.
            setMaxLines(Integer.MAX_VALUE);
            setText(originalText);
            insertShowLessClickableText();
        }

    }

    private void insertShowMoreClickableText() {

        // Runs after the next layout, when getLayout and getLineCount match the current text. It
        // removes itself on both exits, so each call runs once.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                final String text = getText().toString();

                //Making sure to avoid original text being overwritten by a text built here, which
                //ends with a link; any other text was set since and is the new full text
                if(!originalTextSet || !(text.endsWith(showMoreText) || text.endsWith(showLessText))) {
                    originalText = text;
                    originalTextSet = true;
                }

                //Check if the lines are already less or equal to the lines set
                if(showLines >= getLineCount()){
                    // The text already fits in showLines lines, so it stays unchanged and no link
                    // is added.
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    return;
                }

                StringBuilder stringBuilder = new StringBuilder();

                //stores the length of text till lines specified, plus endlines.; e.g: len1(line1) + endl + len1+2(line2) + endl ....
                int lines_characters_len = 0;

                for(int i = 0; i < showLines; i++) {
                    // getLineEnd gives the offset just after line i, so each pass appends exactly
                    // one laid-out line.
                    final int thisLineEnd = getLayout().getLineEnd(i);
                    //Based on the showLines, for loop appends all characters to the StringBuilder
                    stringBuilder.append(text.substring(lines_characters_len, thisLineEnd));
                    lines_characters_len = thisLineEnd;
                }

                //Take out the length of showMoreText and BUFFER_SPACES to make room for the link
                final String finalText = stringBuilder.substring(0,
                        Math.max(0, stringBuilder.length() - (showMoreText.length() + BUFFER_SPACES))) + "   " + showMoreText;
                // Math.max keeps the cut from going negative. For example, 10 characters with the
                // 9-character label gives 10 - 14, which becomes 0, leaving only "   Show more".
                isCollapsed = true;
                setText(finalText);
                // The plain text is set first; addShowMoreTextSpannableString reads it back and
                // sets it again with spans.
                addShowMoreTextSpannableString();
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Both spans cover the last showMoreText.length() characters, which are the label just
     * appended.
     */
    private void addShowMoreTextSpannableString() {
        final String text = getText().toString();

        SpannableString ss = new SpannableString(text);

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Expands the text: removes the line limit, restores the full text and then
                // appends the "Show less" link.
                setMaxLines(Integer.MAX_VALUE);
                setText(originalText);
                isCollapsed = false;
                insertShowLessClickableText();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }
        };

        ss.setSpan(clickableSpan, text.length() - showMoreText.length(), text.length(), 0);
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(showMoreTextColor);
        ss.setSpan(foregroundColorSpan, text.length() - showMoreText.length(), text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // LinkMovementMethod is what lets a ClickableSpan receive taps.
        setMovementMethod(LinkMovementMethod.getInstance());
        setText(ss, BufferType.SPANNABLE);
    }

    private void insertShowLessClickableText() {
        // getText() is the full restored text at this point, so the label goes on a new line after
        // it.
        String finalText = getText() + "\n" + showLessText;

        SpannableString ss = new SpannableString(finalText);

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // The collapse runs on the next layout. The text there ends with showLessText, so
                // originalText is kept rather than replaced by the label text.
                setMaxLines(showLines);
                insertShowMoreClickableText();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }
        };

        ss.setSpan(clickableSpan, finalText.length() - showLessText.length(), finalText.length(), 0);
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(showLessTextColor);
        ss.setSpan(foregroundColorSpan, finalText.length() - showLessText.length(), finalText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        setMovementMethod(LinkMovementMethod.getInstance());
        setText(ss, BufferType.SPANNABLE);

    }
    /**
     * A simple shorthand method for debugging out 'this':
     * CLASSNAME: log_message
     *
     * @param log_message Debugging Log message.
     **/

    private void debug_log(String log_message) {
        // The log tag is the runtime class's simple name, not TAG.
        Log.d(this.getClass().getSimpleName(), log_message);
    }
}
