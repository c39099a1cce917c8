/*
 * Feeds a RecyclerView with a list of services, showing each service's icon and pretty name in one
 * row, and turns a tap on a row back into the service at that position. One shared
 * View.OnClickListener is attached to every row as it is inflated. On a tap it asks the
 * RecyclerView for the row's layout position, looks the service up in the current list and passes
 * it to the caller's listener. Replacing the list through setServicesList rebinds every row.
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
import se.calbedex.polyglutt.services.ILTService;
import se.calbedex.polyglutt.utils.ILTAnimations;

public class ServiceSelectAdapter extends RecyclerView.Adapter<ServiceSelectAdapter.ViewHolder> {
    private final RecyclerView recyclerView;
    /**
     * Can be null. getItemCount reports 0 in that case and the click handler ignores taps. Assign
     * it through setServicesList so the rows are redrawn.
     */
    public List<ILTService> servicesList;
    private final Context context;

    /**
     * The callback gets the service model rather than the tapped view, so callers never deal with
     * positions.
     */
    abstract static class OnClickListener {
        public abstract void onClick(ILTService service);
    }
    private OnClickListener serviceOnClickListener;

    /**
     * Looks up the icon and name views once per row, so binding only sets their content.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        public View rootView;
        public ImageView imageView;
        public TextView textView;

        public ViewHolder(View rootView) {
            super(rootView);
            this.rootView = rootView;
            this.imageView = (ImageView) rootView.findViewById(R.id.service_image);
            this.textView = (TextView) rootView.findViewById(R.id.service_name);
        }
    }

    /**
     * The RecyclerView reference is kept only to map a tapped row view back to its position. The
     * list may be null.
     */
    public ServiceSelectAdapter(Context context, RecyclerView recyclerView, List<ILTService> servicesList) {
        super();

        this.recyclerView = recyclerView;
        this.context = context;
        this.servicesList = servicesList;
    }

    public void setServicesList(List<ILTService> servicesList) {
        this.servicesList = servicesList;
        // The new list may differ in size and content, so every row is rebound rather than
        // reporting a narrower change.
        notifyDataSetChanged();
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        this.serviceOnClickListener = onClickListener;
    }

    @Override
    public int getItemCount() {
        if (this.servicesList != null)
            return this.servicesList.size();
        return 0;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        // Position lies in 0..getItemCount()-1, so the list is non-null whenever rows exist.
        ILTService iltService = this.servicesList.get(position);

        int serviceImageResourceId = iltService.getIconResourceId();
        viewHolder.imageView.setImageResource(serviceImageResourceId);

        viewHolder.textView.setText(iltService.getPrettyName());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View viewItem = inflater.inflate(R.layout.view_service, parent, false);

        // Every row shares the same listener, which finds the row's position at tap time instead
        // of capturing it at creation.
        viewItem.setOnClickListener(this.viewOnClickListener);
        ViewHolder viewHolder = new ViewHolder(viewItem);

        return viewHolder;
    }

    private final View.OnClickListener viewOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            View childView = view;

            // ignore click if listener is not set
            if (serviceOnClickListener != null && recyclerView != null && servicesList != null) {
                // This returns NO_POSITION when the view is not currently laid out as a child.
                // That tap is dropped so the list is never indexed with -1.
                int adapterPosition = recyclerView.getChildLayoutPosition(childView);
                if (adapterPosition == RecyclerView.NO_POSITION) return;
                ILTService service = servicesList.get(adapterPosition);
                serviceOnClickListener.onClick(service);

                // The bounce animation runs only if the tapped row contains a view with this id.
                // It runs after the caller's listener has been notified.
                ImageView profileImage = (ImageView) childView.findViewById(R.id.profile_image);
                if (profileImage != null)
                    ILTAnimations.scaleBounceAnimateView(profileImage);
            }
        }
    };
}
