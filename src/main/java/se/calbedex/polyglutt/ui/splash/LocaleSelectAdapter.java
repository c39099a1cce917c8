/*
 * Binds a list of LocaleInfo entries to rows that each show a language name. One shared click
 * listener serves every row. On a click, it asks the RecyclerView for the row's position, looks up
 * the matching entry, passes it to the registered OnClickListener, and then plays a bounce
 * animation on the row.
 */
package se.calbedex.polyglutt.ui.splash;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.models.LocaleInfo;
import se.calbedex.polyglutt.utils.ILTAnimations;

public class LocaleSelectAdapter extends RecyclerView.Adapter<LocaleSelectAdapter.ViewHolder>
{
    /**
     * The list is kept by the reference passed in, not copied, and it may be null.
     */
    public List<LocaleInfo> localeList;
    private OnClickListener localeOnClickListener;
    private final RecyclerView recyclerView;
    private final Context context;

    /**
     * Receives the LocaleInfo of the tapped row.
     */
    static abstract class OnClickListener
    {
        public abstract void onClick(LocaleInfo localeInfo);
    }

    public LocaleSelectAdapter(Context context, RecyclerView recyclerView, List<LocaleInfo> localeList)
    {
        super();
        this.recyclerView = recyclerView;
        this.context = context;
        this.localeList = localeList;
    }

    public void setOnClickListener(OnClickListener localeOnClickListener)
    {
        this.localeOnClickListener = localeOnClickListener;
    }

    @Override
    public int getItemCount()
    {
        // A null list shows zero rows.
        if (this.localeList == null)
        {
            return 0;
        }
        return this.localeList.size();
    }

    @Override
    public void onBindViewHolder(@NonNull final LocaleSelectAdapter.ViewHolder holder, int position)
    {
        // The position is always within 0 to getItemCount()-1, so the list has at least that many
        // entries.
        LocaleInfo localeInfo = this.localeList.get(position);
        holder.textView.setText(localeInfo.name);
    }

    @NonNull
    @Override
    public LocaleSelectAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.view_locale, parent, false);

        // One listener object serves all rows, and the tapped entry is resolved at click time from
        // the row's position rather than stored in the holder.
        view.setOnClickListener(viewOnClickListener);
        return new LocaleSelectAdapter.ViewHolder(view);
    }

    private final View.OnClickListener viewOnClickListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            // If the listener, the RecyclerView or the list is missing, the tap is ignored without
            // animating.
            if (localeOnClickListener == null)
            {
                return;
            }
            if (recyclerView == null)
            {
                return;
            }
            if (localeList == null)
            {
                return;
            }
            int position = recyclerView.getChildLayoutPosition(v);
            // NO_POSITION is returned for a view that has no current layout position, such as one
            // being removed.
            if (position == RecyclerView.NO_POSITION) return;
            LocaleInfo localeInfo = localeList.get(position);
            localeOnClickListener.onClick(localeInfo);
            // The bounce runs after the callback, which may already have started another activity.
            ILTAnimations.scaleBounceAnimateView(v);
            return;
        }
    };

    static class ViewHolder extends RecyclerView.ViewHolder
    {
        public TextView textView;

        public ViewHolder(View itemView)
        {
            super(itemView);
            // Each row's layout must contain a TextView with the id locale_name.
            textView = itemView.findViewById(R.id.locale_name);
        }
    }
}
