/*
 * Binds a list of UserProfile objects to a RecyclerView and can append one extra
 * create-new-profile item after the real profiles. The item count, the binding and the tap handler
 * all detect the extra item the same way: addCreateNewProfile is true and the position is at or
 * past mProfileList's size. A tap looks up the view's layout position, resolves it to a real
 * profile or a synthetic profile with id 0, passes that to the registered OnClickListener, and
 * then bounces the image. The owning activity replaces mProfileList and toggles
 * addCreateNewProfile directly, and then calls notifyDataSetChanged itself.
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
import se.calbedex.polyglutt.models.UserProfile;
import se.calbedex.polyglutt.utils.ILTAnimations;
import se.calbedex.polyglutt.utils.Theme;

public class ProfileSelectAdapter extends RecyclerView.Adapter<ProfileSelectAdapter.ViewHolder> {
    private RecyclerView mRecyclerView;
    private Context mContext;
    /**
     * Receives either a real profile or the synthetic id-0 profile for the create entry.
     */
    abstract static class OnClickListener {
        abstract public void onClick(final UserProfile aUserProfile);
    }
    private OnClickListener mUserProfileOnClickListener;

    private final View.OnClickListener viewOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mUserProfileOnClickListener == null) {
                return;
            }

            if (mRecyclerView == null) {
                return;
            }

            if (mProfileList == null) {
                return;
            }

            // Taps are ignored while the view has no layout position, which getChildLayoutPosition
            // reports as NO_POSITION.
            int itemPosition = mRecyclerView.getChildLayoutPosition(view);
            if (itemPosition == RecyclerView.NO_POSITION) {
                return;
            }

            UserProfile profile = null;

            if (addCreateNewProfile && isLastPosition(itemPosition)) {
                profile = new UserProfile();
                profile.profileId = 0;
                // This name is never shown; the visible label for the entry is set from a string
                // resource in onBindViewHolder.
                profile.name = "NOTUSED";
                profile.imageName = "_add";
            } else {
                profile = mProfileList.get(itemPosition);
            }

            mUserProfileOnClickListener.onClick(profile);
            ImageView userProfileImage = view.findViewById(R.id.profile_image);
            if (userProfileImage != null) {
                ILTAnimations.scaleBounceAnimateView(userProfileImage);
            }
        }
    };

    public ProfileSelectAdapter(Context context, RecyclerView recyclerView, List<UserProfile> profileList) {
        mRecyclerView = recyclerView;
        mContext = context;
        mProfileList = profileList;
    }

    public void setOnClickListener(OnClickListener userProfileOnClickListener) {
        mUserProfileOnClickListener = userProfileOnClickListener;
    }

    public List<UserProfile> mProfileList;

    @Override
    public int getItemCount() {
        // For example, 3 profiles with the create entry give 4 items, and position 3 is the create
        // entry. A null list gives 0.
        if (mProfileList != null) {
            if (addCreateNewProfile) {
                return mProfileList.size() + 1;
            }
            return mProfileList.size();
        }
        return 0;
    }

    /**
     * Returns true when there is no list, so every position counts as the create entry.
     */
    private boolean isLastPosition(int aPosition) {
        if (mProfileList == null) {
            return true;
        }
        return aPosition >= mProfileList.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        UserProfile profile;
        if (addCreateNewProfile && isLastPosition(position)) {
            profile = new UserProfile();
            profile.profileId = 0;
            profile.name = mContext.getResources().getString(R.string.new_profile_default_name);
            profile.imageName = "_add";
        } else {
            profile = mProfileList.get(position);
        }
        int profileImageResourceId = profile.getResourceIdWithContext(mContext);
        // A resource id of 0 means no drawable was found, so the theme's profile icon attribute is
        // used instead.
        if (profileImageResourceId == 0) {
            profileImageResourceId = Theme.getDrawable(mContext, R.attr.drawable_icon_profile10);
        }

        holder.mImageView.setImageResource(profileImageResourceId);
        holder.mTextView.setText(profile.name);
    }

    public boolean addCreateNewProfile = true;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
                inflate(R.layout.view_userprofile, parent, false);
        // One shared listener serves all item views and works out each tapped item's position
        // itself.
        v.setOnClickListener(viewOnClickListener);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        public View mRootView;
        public TextView mTextView;
        public ImageView mImageView;

        public ViewHolder(View itemView) {
            super(itemView);
            mRootView = itemView;

            mImageView = mRootView.findViewById(R.id.profile_image);
            mTextView = mRootView.findViewById(R.id.profile_name);
        }
    }
}
