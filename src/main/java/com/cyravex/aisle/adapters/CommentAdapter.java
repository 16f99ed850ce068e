/*
 * Shows a list of comments in a RecyclerView, filling each row with its text, date, heart count,
 * heart state, and the creator's name and avatar. The avatar comes from ProfileHelper. A stored
 * image is loaded while the row is bound; otherwise a CommentProfileImageTask downloads it off the
 * UI thread and sets it only if the row's ImageView still carries that task as its tag. Long
 * presses and heart taps travel from the holder's own listeners, through callbacks built in
 * onCreateViewHolder, to whatever listeners the host set on the adapter, with the holder's
 * position at the time of the event.
 */
package com.cyravex.aisle.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyravex.aisle.R;
import com.cyravex.aisle.backend.Utils;
import com.cyravex.aisle.helpers.ImageHelper;
import com.cyravex.aisle.helpers.ProfileHelper;
import com.cyravex.aisle.models.CommentItem;
import com.cyravex.aisle.models.ProfileItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.ViewHolderComment> {

    /**
     * Replaced in the constructor by an empty ArrayList and later by whatever list updateList
     * receives; addItem and removeItem edit that list in place.
     */
    private List<CommentItem> data = Collections.emptyList();

    private ProfileHelper profileHelper;

    public CommentAdapter(Context context) {
        this.data = new ArrayList<>();
        this.profileHelper = new ProfileHelper(context);
    }

    /**
     * Stores the caller's list itself, not a copy, so later addItem and removeItem calls change
     * that list, and it must support add and remove; every visible row is then rebound.
     */
    public void updateList(List<CommentItem> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    /**
     * position may range from 0 to the current size, and the list throws otherwise. Notifying just
     * this position lets RecyclerView move the following rows down one instead of rebinding all of
     * them.
     */
    public void addItem(int position, CommentItem commentItem) {
        data.add(position, commentItem);
        notifyItemInserted(position);
    }

    /**
     * position must name an existing item; the rows after it move up by one.
     */
    public void removeItem(int position) {
        data.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public ViewHolderComment onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listitem_comment, parent, false);

        // Both callbacks read the adapter's listener fields when the event happens, not when the
        // holder is built. A listener set after rows exist therefore still gets events, and while
        // a listener is null its events are dropped.
        ViewHolderComment holder = new ViewHolderComment(v, new ViewHolderComment.CommentItemLongClickListener() {
            @Override
            public void onLongClick(View v, int position) {
                if (commentLongClickListener != null) {
                    commentLongClickListener.onCommentLongClick(v, position);
                }
            }
        }, new ViewHolderComment.CommentItemHeartClickListener() {
            @Override
            public void onHeartClick(View v, int position) {
                if (commentHeartClickListener != null) {
                    commentHeartClickListener.onHeartClick(v, position);
                }
            }
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolderComment holder, int position) {
        CommentItem current = data.get(position);

        holder.mContent.setText(current.getContent());
        holder.mDate.setText(Utils.formatDate(current.getCreatedAt()));
        holder.mHeartCount.setText(String.valueOf(current.getHeartCount()));

        // Only the first profile found is used. If the lookup gives null or an empty list, the
        // row shows no name and the default profile image. No earlier row's download may set an
        // image here now.
        holder.mProfileImage.setTag(null);
        ArrayList<ProfileItem> creatorProfiles = profileHelper.load(current.getCreatorId());
        if (creatorProfiles != null && creatorProfiles.size() > 0) {
            ProfileItem creatorProfile = creatorProfiles.get(0);

            holder.mCreator.setText(Utils.formatName(creatorProfile.getName()));

            // check if profile image already exists and download if not
            if (creatorProfile.getImage() != null && creatorProfile.getImage().length() > 0) {
                if (profileHelper.isProfileImageExists(creatorProfile.getImage())) {
                    // A stored image is read and passed through ImageHelper.circular on the UI
                    // thread while binding; this adapter keeps no memory cache.
                    holder.mProfileImage.setImageBitmap(ImageHelper.circular(profileHelper.loadProfileImage(creatorProfile.getImage())));
                }
                else {
                    // THREAD_POOL_EXECUTOR lets several rows download at once rather than queue on
                    // AsyncTask's serial default. The task tags the view after the setTag(null)
                    // above, so only this download may fill it; until then the view keeps its
                    // current bitmap.
                    new CommentProfileImageTask(holder.mProfileImage).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, creatorProfile.getImage());
                }
            }
            else {
                holder.mProfileImage.setImageResource(R.drawable.circle_profile);
            }
        } else {
            holder.mCreator.setText("");
            holder.mProfileImage.setImageResource(R.drawable.circle_profile);
        }

        // Set on every bind so a reused row never keeps the previous comment's heart state.
        int heartImageId = current.isHearted() ? R.drawable.ic_heart : R.drawable.ic_heart_empty;
        holder.mHeartIcon.setImageResource(heartImageId);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Looks up the row's views once per holder and wires its clicks once; the adapter writes the
     * public view fields directly on each bind.
     */
    public static class ViewHolderComment extends RecyclerView.ViewHolder  {

        private CommentItemLongClickListener mListener;
        private CommentItemHeartClickListener mHeartListener;

        public TextView mCreator;
        public TextView mContent;
        public TextView mDate;
        public TextView mHeartCount;
        public ImageView mProfileImage;
        public ImageView mHeartIcon;

        public ViewHolderComment(View itemView, CommentItemLongClickListener listener, CommentItemHeartClickListener heartListener) {
            super(itemView);

            mListener = listener;
            mHeartListener = heartListener;

            mCreator = (TextView) itemView.findViewById(R.id.li_comment_creator);
            mContent = (TextView) itemView.findViewById(R.id.li_comment_content);
            mDate = (TextView) itemView.findViewById(R.id.li_comment_date);
            mHeartCount = (TextView) itemView.findViewById(R.id.li_comment_heart_count);
            mProfileImage = (ImageView) itemView.findViewById(R.id.li_comment_profile_image);
            mHeartIcon = (ImageView) itemView.findViewById(R.id.li_comment_heart_icon);

            mHeartIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mHeartListener != null) {
                        // The position is read when the tap happens rather than stored at bind
                        // time, so it follows the holder after items are inserted or removed.
                        mHeartListener.onHeartClick(v, getPosition());
                    }
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (mListener != null) {
                        mListener.onLongClick(v, getPosition());
                    }
                    // Returning true consumes the long press even when no listener is set, so no
                    // ordinary click follows it.
                    return true;
                }
            });
        }

        /**
         * Private to the holder, yet onCreateViewHolder can implement it because Java's private
         * access covers the whole top-level class.
         */
        private interface CommentItemLongClickListener {
            void onLongClick(View v, int position);
        }

        private interface CommentItemHeartClickListener {
            void onHeartClick(View v, int position);
        }

    }

    /**
     * An inner class so it can use the adapter's profileHelper; it reaches the view only through a
     * weak reference, so a pending download does not keep the view alive.
     */
    private class CommentProfileImageTask extends AsyncTask<String, Void, Bitmap> {

        private WeakReference<ImageView> profileImageWeakReference;

        private CommentProfileImageTask(ImageView profileImage) {
            profileImageWeakReference = new WeakReference<>(profileImage);
            // The view is tagged with its newest task, so an older one that ends later leaves it
            profileImage.setTag(this);
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            Bitmap bitmap = null;
            try {
                // The image is downloaded to storage and then read back from there; an exception
                // in either step leaves the result null.
                profileHelper.downloadProfileImage(urls[0]);
                bitmap = profileHelper.loadProfileImage(urls[0]);
            }
            catch (Exception e) {}
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // A collected view makes get() return null. This and any other exception here are
            // swallowed, so the image stays as it was; so does a view bound to another comment.
            try {
                if (profileImageWeakReference.get().getTag() == this)
                    profileImageWeakReference.get().setImageBitmap(ImageHelper.circular(result));
            }
            catch (Exception e) {}
        }

    }

    /**
     * Null until the host sets it; long presses before that are dropped.
     */
    private CommentLongClickListener commentLongClickListener;

    public void setCommentLongClickListener(CommentLongClickListener commentLongClickListener) {
        this.commentLongClickListener = commentLongClickListener;
    }

    public interface CommentLongClickListener {
        void onCommentLongClick(View v, int position);
    }

    private CommentHeartClickListener commentHeartClickListener;

    public void setCommentHeartClickListener(CommentHeartClickListener commentHeartClickListener) {
        this.commentHeartClickListener = commentHeartClickListener;
    }

    public interface CommentHeartClickListener {
        void onHeartClick(View v, int position);
    }

}
