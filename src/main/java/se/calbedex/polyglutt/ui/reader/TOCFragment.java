/*
 * Shows a book's table of contents as a full-screen dialog list, highlights the entries whose
 * hrefs are in hrefsForSelectedItems and reports the chosen entry's spine index to a Callback.
 * epub3Content and hrefsForSelectedItems must be set before the view is created, because
 * onCreateView builds the list through updateTOCAdapter and, 500 ms later, scrolls to the first
 * highlighted entry. A row tap goes from its adapter position to a TOC entry and then to a spine
 * index through epub3Content. After 400 ms the callback receives that index and the dialog
 * dismisses itself. tocList is shared by the adapter and the lookup methods, and the adapter reads
 * hrefsForSelectedItems from the fragment on each bind.
 */
package se.calbedex.polyglutt.ui.reader;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Map;

import se.calbedex.polyglutt.ILTApplication;
import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.models.Epub3Content;
import se.calbedex.polyglutt.utils.Theme;

public class TOCFragment extends DialogFragment {
    public static String TAG = "TOCFragment";

    private View mainView;
    private ConstraintLayout tocFrame;
    protected RecyclerView tocRecyclerView;
    protected TOCAdapter tocAdapter;
    private Callback callback;
    /**
     * Read by updateTOCAdapter and spineIndexIfTOCArrayIndex; when it is null the list has zero
     * rows.
     */
    public Epub3Content epub3Content;
    /**
     * Hrefs of the entries to highlight, matched by exact string equality against each entry's
     * "href" value, both when binding rows and when scrolling.
     */
    public List<String> hrefsForSelectedItems;
    /**
     * Each entry is a map read through its "title" and "href" keys; null entries and missing keys
     * are skipped or shown as blank throughout.
     */
    private List<Map<String, String>> tocList;

    /**
     * A class with a no-op default rather than an interface, so a caller overrides only onClose,
     * which gets the spine index of the tapped entry.
     */
    public static class Callback {
        public void onClose(int selectedSpineIndex) {}
    }

    public void setCallback(Callback callback) { this.callback = callback; }
    protected boolean callbackSet() { return callback != null; }

    /**
     *  INTERFACE
     **/
    protected View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // When the app-wide check reports a double click the tap is ignored, so a quick second
            // tap cannot post a second callback and dismissal.
            if (ILTApplication.shouldPreventDoubleClick()) { return; }
            int viewID = view.getId();
            if (viewID ==  R.id.toc_cancel_area_button) {
                // CANCEL
                close();
            }
            else if (viewID == R.id.toc_item) {
                if (tocRecyclerView == null) { return; }
                if (getActivity() == null) { return; }
                // Rows get this listener in onCreateViewHolder, so the view is a child of
                // tocRecyclerView; NO_POSITION means it currently has no layout position.
                int index = tocRecyclerView.getChildLayoutPosition(view);
                if (index == RecyclerView.NO_POSITION) { return; }
                // The highlight is set at once and stays visible during the 400 ms delay before
                // the callback runs and the dialog closes.
                view.setBackgroundColor(Theme.getColor(getActivity(), R.attr.colorThemePrimaryLight));
                // Falls back to spine index 0 when the entry or its href cannot be resolved.
                int spine_index = spineIndexIfTOCArrayIndex(index);
                delayedCallbackOnUIThreadWithSelectedSpineIndex(spine_index, 400);
            }
            else {
                // BUTTONS
                debug_log("onClick:unhandled button " + Integer.toString(view.getId()));
            }
        }
    };

    /**
     *  CALLBACK
     **/
    private void postDelayedOnUiThread(Runnable mRunnable, long mDelay) {
        // A new main-looper Handler on each call lets this be called from any thread; a delay of 0
        // or less posts the runnable for the next loop pass.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        if (mDelay > 0) {
            mainHandler.postDelayed(mRunnable, mDelay);
        } else {
            mainHandler.post(mRunnable);
        }
    }

    private void postOnUiThread(Runnable mRunnable) {
        postDelayedOnUiThread(mRunnable, 0);
    }

    /**
     * With no callback set, a row tap only highlights the row and the dialog stays open, because
     * the row tap dismisses it only inside this runnable.
     */
    private void delayedCallbackOnUIThreadWithSelectedSpineIndex(int selectedSpineIndex, long milliseconds) {
        if (callback == null) { return; }
        postDelayedOnUiThread(new Runnable() { public void run() {
            // The callback runs before dismissal, while the fragment is still attached. The app
            // may have gone to the background during the delay, so the dismissal allows state loss.
            callback.onClose(selectedSpineIndex);
            dismissAllowingStateLoss();
        }}, milliseconds);
    }

    /**
     *  LIFE CYCLE
     **/
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // STYLE_NO_FRAME drops the default dialog frame, so the layout fills the window that
        // onStart sizes.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.FullScreenDialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle)
    {
        super.onCreateView(inflater, container, bundle);
        // START - show fullscreen
        mainView = inflater.inflate(R.layout.fragment_toc, container, false);
        // Hides the status and navigation bars while the dialog is shown; with the sticky
        // immersive flag a swipe shows them only briefly.
        mainView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        // START - Settings
        tocFrame = (ConstraintLayout) mainView.findViewById(R.id.toc_frame);
        tocRecyclerView = (RecyclerView)mainView.findViewById(R.id.toc_recyclerview);
        // Must come after mainView and tocFrame are found, since it walks their touchable
        // children.
        connectButtonsToListener();
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        tocRecyclerView.setLayoutManager(layoutManager);
        // Needs tocRecyclerView and its layout manager, so it comes after both are set.
        updateTOCAdapter();
        // scroll to the first selected item after a short delay
        postDelayedOnUiThread(new Runnable() {public void run() {
            scrollToFirstSelectedItem();
        }}, 500);

        return mainView;
    }

    public void scrollToFirstSelectedItem() {
        if (getActivity() == null) { return; }
        if (tocRecyclerView == null) { return; }
        if (hrefsForSelectedItems == null) { return; }
        if (tocList == null) { return; }
        // find first index
        int index = 0;
        for (int i = 0; i < tocList.size(); ++i) {
            Map<String, String> item = tocList.get(i);
            if (item == null) { continue; }
            String href = item.get("href");
            if (href != null) {
                if (hrefsForSelectedItems.contains(href)) {
                    index = i;
                    break;
                }
            }
        }
        // Index 0 means either no match or a match in the first row, and in both cases the top of
        // the list already shows that row, so nothing scrolls; e.g. selected hrefs matching rows 3
        // and 7 scroll row 3 to offset 0.
        if (index > 0) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) tocRecyclerView.getLayoutManager();
            if (layoutManager == null) { return; }
            layoutManager.scrollToPositionWithOffset(index, 0);
            tocRecyclerView.requestLayout();
        }
    }

    /**
     * Rebuilds the list from epub3Content on each call and replaces the adapter. tocRecyclerView
     * must already exist, so call it only once the view is created; with no epub3Content the
     * adapter gets null and shows zero rows.
     */
    public void updateTOCAdapter() {
        tocList = null;
        if (epub3Content != null) {
            tocList = epub3Content.tocList();
        }
        tocAdapter = new TOCAdapter(getActivity(), this, tocRecyclerView, tocList);
        tocRecyclerView.setAdapter(tocAdapter);
    }

    /**
     * Maps a list position to a spine index, returning 0 when epub3Content, tocList, the entry or
     * its href is missing or when the position is past the end of the list.
     */
    public int spineIndexIfTOCArrayIndex(int index) {
        // check epub3content and list
        if (epub3Content == null) { return 0; }
        if (tocList == null) { return 0; }
        if (tocList.size() <= index) { return 0; }
        // attempt to extract href and find spine index
        Map<String, String> item = tocList.get(index);
        if (item == null) { return 0; }
        String href = item.get("href");
        if (href == null) { return 0; }
        return epub3Content.spineIndexOfTOCHref(href);
    }

    /**
     *  RECYCLERVIEW ADAPTER
     **/
    static class TOCAdapter extends RecyclerView.Adapter<TOCItemViewHolder> {
        Context context;
        TOCFragment parentTOCFragment;
        RecyclerView recyclerView;
        List<Map<String, String>> tocList;

        public TOCAdapter(Context context, TOCFragment parentTOCFragment, RecyclerView recyclerView, List<Map<String, String>> tocList) {
            this.context = context;
            this.parentTOCFragment = parentTOCFragment;
            this.recyclerView = recyclerView;
            this.tocList = tocList;
        }

        @Override
        public int getItemCount() {
            if (tocList == null) { return 0; }
            return tocList.size();
        }

        /**
         * Reads the fragment's list at call time, so a change to hrefsForSelectedItems shows on
         * rows bound afterwards.
         */
        private boolean hrefShouldBeSelected(String href) {
            if (href == null) { return false; }
            if (parentTOCFragment == null) { return false; }
            if (parentTOCFragment.hrefsForSelectedItems == null) { return false; }
            return parentTOCFragment.hrefsForSelectedItems.contains(href);
        }

        @Override
        public void onBindViewHolder(TOCItemViewHolder holder, int index) {
            if (tocList == null) { return; }
            if (index >= tocList.size()) { return; }
            Map<String, String> item = tocList.get(index);
            if (item == null) { return; }

            String title = item.get("title");
            if (title == null) { title = ""; }

            // set whole block selected if href match
            String href = item.get("href");
            // Both branches set a color because row views are reused; without the white branch a
            // recycled row would keep an earlier highlight.
            if (hrefShouldBeSelected(href)) {
                holder.itemView.setBackgroundColor(Theme.getColor(context, R.attr.colorThemePrimaryLight));
            } else {
                holder.itemView.setBackgroundColor(Color.WHITE);
            }

            holder.tocTextview.setText(title);
        }

        @Override
        public TOCItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = mInflater.inflate(R.layout.tocitem, parent, false);
            // Row clicks go to the fragment's shared listener, which handles a row only if its id
            // is toc_item.
            view.setOnClickListener(parentTOCFragment.onClickListener);
            return new TOCItemViewHolder(view);
        }
    }

    /**
     * Only Button and ImageButton views among the touchables get the listener. tocFrame is also
     * scanned on its own, so a button inside it is assigned twice, which only sets the same
     * listener again.
     */
    private void connectButtonsToListener() {
        connectButtonsToListenerForView(mainView);
        connectButtonsToListenerForView(tocFrame);
    }

    private void connectButtonsToListenerForView(View foundView) {
        if (foundView == null) { return; }
        for (View view : foundView.getTouchables()) {
            if (view instanceof Button) {
                Button button = (Button) view;
                button.setOnClickListener(onClickListener);
            }
            else if (view instanceof ImageButton) {
                ImageButton button = (ImageButton) view;
                button.setOnClickListener(onClickListener);
            }
        }
    }

    /**
     * Called straight from a tap while the fragment is active, unlike the delayed dismissal after
     * a row tap, which allows state loss.
     */
    private void close() {
        dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sizes the dialog window to the full screen with no dim behind it; this runs on every
        // start, after the dialog's window exists.
        if (getDialog() != null) {
            Window window = getDialog().getWindow();
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            WindowManager.LayoutParams params = window.getAttributes();
            params.dimAmount = 0;
            window.setAttributes(params);
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     *  HELPERS
     **/
    private void debug_log(String message) {Log.d(getClass().getSimpleName(), message);}
}
