/*
 * Shows a list of Subscription items as RecyclerView rows, each built from the view_subscription
 * layout and filled with the subscription's image and text resources. Every row shares one click
 * listener, which finds the row's layout position in the RecyclerView, takes the subscription at
 * that index from the current list and passes it to the registered OnClickListener. It then plays
 * a bounce scale on the row image. A null list counts as zero items, and clicks do nothing until a
 * listener is set.
 */
package se.calbedex.polyglutt.ui.splash;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.models.Subscription;
import se.calbedex.polyglutt.utils.ILTAnimations;

public class SubscriptionSelectAdapter extends RecyclerView.Adapter<SubscriptionSelectAdapter.ViewHolder> {
    /**
     * Callback that receives the Subscription whose row was tapped.
     */
    static abstract class OnClickListener {
        public abstract void onClick(Subscription subscription);
    }

    /**
     * Null until setOnClickListener is called; while it is null, clicks are ignored.
     */
    private OnClickListener subscriptionOnClickListener;
    /**
     * Kept so that a clicked row view can be mapped back to its adapter position.
     */
    private RecyclerView recyclerView;
    private Context context;
    public List<Subscription> subscriptionsList;

    public SubscriptionSelectAdapter(Context context, RecyclerView recyclerView, List<Subscription> subscriptions) {
        this.recyclerView = recyclerView;
        this.context = context;
        this.subscriptionsList = subscriptions;
    }

    public void setSubscriptionList(List<Subscription> subscriptions) {
        this.subscriptionsList = subscriptions;
        // The whole list is replaced, so refresh every item
        notifyDataSetChanged();
    }

    public void setOnClickListener(OnClickListener listener) {
        this.subscriptionOnClickListener = listener;
    }

    @Override
    public int getItemCount() {
        if (this.subscriptionsList != null) {
            return this.subscriptionsList.size();
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The position indexes subscriptionsList directly, so that list must only change together
        // with a notify call.
        Subscription subscription = subscriptionsList.get(position);
        int sub_id = subscription.getImageResourceId();
        holder.imageView.setImageResource(sub_id);
        holder.textView.setText(subscription.getTextResourceId());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view is inflated with attachToRoot false because the RecyclerView attaches rows
        // itself.
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View subscriptionView = inflater.inflate(R.layout.view_subscription, parent, false);
        // The listener is attached once per created view, not per bind; the position is looked up
        // at click time, so recycled rows still report the right subscription.
        subscriptionView.setOnClickListener(viewOnClickListener);
        ViewHolder viewHolder = new ViewHolder(subscriptionView);
        return viewHolder;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        public View rootView;
        public ImageView imageView;
        public TextView textView;
        public ViewHolder(View itemView) {
            super(itemView);
            this.rootView = itemView;
            this.imageView = (ImageView) itemView.findViewById(R.id.subscription_image);
            this.textView = (TextView) itemView.findViewById(R.id.subscription_name);
        }
    }

    private final View.OnClickListener viewOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (subscriptionOnClickListener != null && recyclerView != null && subscriptionsList != null) {
                // NO_POSITION comes back for a view that is not currently laid out as a child, and
                // the next line drops such clicks.
                int itemPosition = recyclerView.getChildLayoutPosition(v);
                if (itemPosition == RecyclerView.NO_POSITION) return;
                Subscription subscription = subscriptionsList.get(itemPosition);
                // The callback runs before the animation starts.
                subscriptionOnClickListener.onClick(subscription);

                // The bounce is applied to the image inside the tapped row, not to the whole row.
                ImageView imageView = (ImageView)v.findViewById(R.id.subscription_image);
                if (imageView != null) {
                    ILTAnimations.scaleBounceAnimateView(imageView);
                }
            }
        }
    };
}
