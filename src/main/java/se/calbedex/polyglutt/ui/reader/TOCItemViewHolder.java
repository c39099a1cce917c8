/*
 * Holds a TOC row's root view and its title text view, looked up once so that binding only sets
 * the text.
 */
package se.calbedex.polyglutt.ui.reader;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import se.calbedex.polyglutt.R;

public class TOCItemViewHolder extends RecyclerView.ViewHolder {
    public View itemView;
    public TextView tocTextview;
    public TOCItemViewHolder(View view) {
        super(view);
        itemView = view;
        tocTextview = (TextView) view.findViewById(R.id.tocitem_textview);
    }
}
