/*
 * Shows notifications in a RecyclerView, each row with a formatted date, display text rendered
 * from HTML, up to three user avatars and a "+N" count for further users. The extras user_1,
 * user_2 and user_3 pick the layout: user_1 alone fills the single avatar view, while with user_2
 * present user_1 moves to the first view of the three-view group. setImage takes each account's
 * first profile and fills the view from the memory cache, from storage, or through a
 * ProfileImageTask that downloads off the UI thread and writes back only while the view is still
 * tagged with that task. Row taps go through the holder to the adapter's NotificationClickListener
 * with the position at tap time.
 */
package com.cyravex.aisle.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyravex.aisle.R;
import com.cyravex.aisle.backend.Utils;
import com.cyravex.aisle.helpers.ImageHelper;
import com.cyravex.aisle.helpers.NotificationHelper;
import com.cyravex.aisle.helpers.ProfileHelper;
import com.cyravex.aisle.models.NotificationItem;
import com.cyravex.aisle.models.ProfileItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder> {

    private List<NotificationItem> data = Collections.emptyList();

    /**
     * Holds the in-memory bitmap cache that setImage reads and fills, keyed by profile image name;
     * values stored by this adapter have already been through ImageHelper.circular.
     */
    private ImageHelper imageHelper;
    private ProfileHelper profileHelper;
    private NotificationHelper notificationHelper;

    public NotificationAdapter(Context context) {
        this.data = new ArrayList<>();
        this.imageHelper = new ImageHelper(context);
        this.profileHelper = new ProfileHelper(context);
        this.notificationHelper = new NotificationHelper(context);
    }

    /**
     * Keeps the caller's list itself, so it must allow the add and remove that addItem and
     * removeItem perform; all visible rows are rebound.
     */
    public void updateList(List<NotificationItem> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public void addItem(int position, NotificationItem notification) {
        data.add(position, notification);
        notifyItemInserted(position);
    }

    public void removeItem(int position) {
        data.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public NotificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listitem_notification, parent, false);
        // The callback reads notificationClickListener at tap time, so a listener set after rows
        // exist still works; while it is null, taps are dropped.
        NotificationViewHolder holder = new NotificationViewHolder(v, new NotificationViewHolder.NotificationItemClickListener() {
            @Override
            public void onClick(View v, int position) {
                if (notificationClickListener != null) {
                    notificationClickListener.onNotificationClick(v, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(final NotificationViewHolder holder, final int position) {
        NotificationItem current = data.get(position);

        holder.mDate.setText(Utils.formatDate(current.getTriggeredAt()));
        // The display text is parsed as HTML, so markup in it is shown as styled text rather than
        // literally.
        holder.mContent.setText(Html.fromHtml(current.getDisplayText()));

        String user1 = current.getExtra("user_1");
        String user2 = current.getExtra("user_2");
        String user3 = current.getExtra("user_3");
        String userExcessCount = current.getExtra("user_excess_count");
        // The count shows only when the extra exists and is not "0"; for example "4" shows as
        // "+4". The text is still set for "0", while the view stays hidden.
        holder.mExcessCount.setVisibility(userExcessCount == null || userExcessCount.equals("0") ? View.GONE : View.VISIBLE);
        if (userExcessCount != null) {
            holder.mExcessCount.setText("+" + userExcessCount);
        }

        // getType is read only when user_1 exists, and it must then be non-null. For add_card and
        // add_collection, neither lead view is shown.
        if (user1 == null || current.getType().equals("add_card") || current.getType().equals("add_collection")) {
            holder.mUser1.setVisibility(View.GONE);
            holder.mUserSingle.setVisibility(View.GONE);
        }
        else {
            // if no user2 is specified, then it is a single user image instead of triangle layout
            holder.mUser1.setVisibility(user2 == null ? View.GONE : View.VISIBLE);
            holder.mUserSingle.setVisibility(user2 == null ? View.VISIBLE : View.GONE);
        }

        if (user1 != null) {
            // user_1 goes to the group's first view when that view is shown, otherwise to the
            // single view.
            setImage(holder.mUser1.getVisibility() == View.GONE ? holder.mUserSingle : holder.mUser1, user1);
        }

        // user_2 and user_3 are shown whenever present, whatever the notification type. Each bind
        // sets every avatar's visibility again, undoing any hiding setImage did for an earlier
        // row.
        holder.mUser2.setVisibility(user2 == null ? View.GONE : View.VISIBLE);
        if (user2 != null) {
            setImage(holder.mUser2, user2);
        }

        holder.mUser3.setVisibility(user3 == null ? View.GONE : View.VISIBLE);
        if (user3 != null) {
            setImage(holder.mUser3, user3);
        }
    }

    /**
     * Fills one avatar from the account's first profile. An empty profile image hides the view; an
     * empty profile list leaves its bitmap and visibility as they were.
     */
    private void setImage(ImageView userImage, String accountId) {
        // No earlier row's download may set an image here now
        userImage.setTag(null);
        ArrayList<ProfileItem> profiles = profileHelper.load(accountId);
        if (profiles.size() > 0) {
            String profileImage = profiles.get(0).getImage();
            if (profileImage == null || profileImage.length() == 0) {
                userImage.setVisibility(View.GONE);
            }
            else {
                // check if profile image already exists and download if not
                if (profileHelper.isProfileImageExists(profileImage)) {
                    // A hit skips both the file read and circular. On a miss, the circular bitmap
                    // is cached under the image name, so when two notifications show the same
                    // account, the first bind reads the file and the second takes it from the
                    // cache.
                    Bitmap bitmap = imageHelper.getBitmapFromMemCache(profileImage);
                    if (bitmap != null) {
                        userImage.setImageBitmap(bitmap);
                    }
                    else {
                        bitmap = ImageHelper.circular(profileHelper.loadProfileImage(profileImage));
                        imageHelper.addBitmapToMemoryCache(profileImage, bitmap);
                        userImage.setImageBitmap(bitmap);
                    }
                }
                else {
                    // Downloaded images are not put into the memory cache; the next bind finds the
                    // stored file and caches it then.
                    new ProfileImageTask(userImage).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, profileImage);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Registers itself as the row's click listener, so a tap anywhere on the row reaches onClick.
     */
    public static class NotificationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener  {

        private NotificationItemClickListener mListener;

        private TextView mDate;
        private TextView mContent;
        private TextView mExcessCount;

        private ImageView mUser1;
        private ImageView mUser2;
        private ImageView mUser3;
        private ImageView mUserSingle;

        public NotificationViewHolder(View itemView, NotificationItemClickListener listener) {
            super(itemView);

            mListener = listener;

            mDate = (TextView) itemView.findViewById(R.id.li_notification_date);
            mContent = (TextView) itemView.findViewById(R.id.li_notification_content);
            mExcessCount = (TextView) itemView.findViewById(R.id.li_notification_excess_count);

            mUser1 = (ImageView) itemView.findViewById(R.id.li_notification_image_1);
            mUser2 = (ImageView) itemView.findViewById(R.id.li_notification_image_2);
            mUser3 = (ImageView) itemView.findViewById(R.id.li_notification_image_3);
            mUserSingle = (ImageView) itemView.findViewById(R.id.li_notification_image_single);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                // getPosition is read at tap time, so the position follows the holder after
                // inserts and removes.
                mListener.onClick(v, getPosition());
            }
        }

        private interface NotificationItemClickListener {
            void onClick(View v, int position);
        }

    }

    /**
     * An inner class so it can use the adapter's profileHelper; the view is held weakly, so a
     * pending download does not keep it alive.
     */
    private class ProfileImageTask extends AsyncTask<String, Void, Bitmap> {

        private WeakReference<ImageView> imageWeakReference;

        private ProfileImageTask(ImageView userImage) {
            imageWeakReference = new WeakReference<>(userImage);
            // The view is tagged with its newest task, so an older one that ends later leaves it
            userImage.setTag(this);
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            Bitmap bitmap = null;
            try {
                // The image is saved to storage first and then read back; any exception leaves the
                // result null.
                profileHelper.downloadProfileImage(urls[0]);
                bitmap = profileHelper.loadProfileImage(urls[0]);
            }
            catch (Exception e) {}
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            try {
                // A view bound to another notification since keeps what it shows
                if (imageWeakReference.get().getTag() == this)
                    imageWeakReference.get().setImageBitmap(ImageHelper.circular(result));
            }
            catch (Exception e) {}
        }
    }

    /**
     * Null until set; taps before then are dropped.
     */
    private NotificationClickListener notificationClickListener;

    public void setNotificationClickListener(NotificationClickListener notificationClickListener) {
        this.notificationClickListener = notificationClickListener;
    }

    public interface NotificationClickListener {
        void onNotificationClick(View v, int position);
    }

}
