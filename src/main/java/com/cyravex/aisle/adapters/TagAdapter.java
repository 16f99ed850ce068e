/*
 * Shows tags in a RecyclerView with title, description, the creator's avatar, a tag image, and up
 * to two labels plus a count of the rest. The tag image starts as a bitmap from
 * Utils.createColoredBitmap for the title's first letter, with that letter in mLetter. It is then
 * replaced by the stored small image, taken from the memory cache when present, or by a
 * TagImageTask download. The creator avatar starts as the default drawable and is replaced by a
 * stored or downloaded profile image. Both download tasks tag their ImageView with themselves and
 * write back only while that tag still holds, so a reused row does not take an older row's
 * picture.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyravex.aisle.R;
import com.cyravex.aisle.backend.Utils;
import com.cyravex.aisle.helpers.ImageHelper;
import com.cyravex.aisle.helpers.ProfileHelper;
import com.cyravex.aisle.helpers.TagHelper;
import com.cyravex.aisle.models.ProfileItem;
import com.cyravex.aisle.models.TagItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TagAdapter extends RecyclerView.Adapter<TagAdapter.TagViewHolder> {

    private List<TagItem> data = Collections.emptyList();

    /**
     * Kept for building the label and count views in onBindViewHolder.
     */
    private Context context;
    private ProfileHelper profileHelper;
    private ImageHelper imageHelper;
    private TagHelper tagHelper;

    public TagAdapter(Context context) {
        this.data = new ArrayList<>();
        this.profileHelper = new ProfileHelper(context);
        this.imageHelper = new ImageHelper(context);
        this.tagHelper = new TagHelper(context);
        this.context = context;
    }

    /**
     * Keeps the caller's list itself, so it must allow add and remove for addItem and removeItem;
     * all visible rows are rebound.
     */
    public void updateList(List<TagItem> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public void addItem(int position, TagItem tagItem) {
        data.add(position, tagItem);
        notifyItemInserted(position);
    }

    public void removeItem(int position) {
        data.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public TagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listitem_tag, parent, false);
        // The callback reads tagClickListener at tap time, so a listener set after rows exist
        // still works; while it is null, taps are dropped.
        TagViewHolder holder = new TagViewHolder(v, new TagViewHolder.TagItemClickListener() {
            @Override
            public void onClick(View v, int position) {
                if (tagClickListener != null) {
                    tagClickListener.onTagClick(v, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TagViewHolder holder, int position) {
        TagItem current = data.get(position);

        holder.mTitle.setText(current.getTitle());
        holder.mDescription.setText(current.getDescription());

        // The default avatar is set first, so a reused row never keeps the previous creator's,
        // and no earlier row's download may set one here now
        holder.mProfileImage.setImageResource(R.drawable.circle_profile);
        holder.mProfileImage.setTag(null);
        // Only the first profile is used; a null or empty result leaves the default avatar set
        // above.
        ArrayList<ProfileItem> creatorProfiles = profileHelper.load(current.getAccountId());
        if (creatorProfiles != null && creatorProfiles.size() > 0) {
            ProfileItem creatorProfile = creatorProfiles.get(0);

            // check if profile image already exists and download if not
            if (creatorProfile.getImage() != null && creatorProfile.getImage().length() > 0) {
                if (profileHelper.isProfileImageExists(creatorProfile.getImage())) {
                    // A stored avatar is read and passed through circular on the UI thread,
                    // without the memory cache used for the tag image below.
                    holder.mProfileImage.setImageBitmap(ImageHelper.circular(profileHelper.loadProfileImage(creatorProfile.getImage())));
                }
                else {
                    // Runs on THREAD_POOL_EXECUTOR so rows download in parallel; the default
                    // avatar stays until the task writes a result.
                    new TagProfileImageTask(holder.mProfileImage).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, creatorProfile.getImage());
                }
            }
        }

        // always set default image first
        final char firstLetter = Character.toUpperCase(current.getTitle().charAt(0));
        holder.mImage.setImageBitmap(ImageHelper.circular(Utils.createColoredBitmap(firstLetter)));
        holder.mLetter.setText(String.valueOf(firstLetter));
        // No earlier row's TagImageTask may replace the letter bitmap once this row is bound.
        holder.mImage.setTag(null);

        // update with stored image if exists, from memory cache when possible, otherwise download it
        if (current.getImage() != null && current.getImage().length() > 0) {
            if (tagHelper.isImageExists(current.getImage())) {
                // The bitmap is cached before circular is applied, so circular runs on every bind,
                // on a cache hit or a miss.
                Bitmap bitmap = imageHelper.getBitmapFromMemCache(current.getImage());
                if (bitmap != null) {
                    holder.mImage.setImageBitmap(ImageHelper.circular(bitmap));
                }
                else {
                    bitmap = tagHelper.loadImage(current.getImage(), TagHelper.IMAGE_SMALL);
                    imageHelper.addBitmapToMemoryCache(current.getImage(), bitmap);
                    holder.mImage.setImageBitmap(ImageHelper.circular(bitmap));
                }
                // The letter is cleared only when a real image replaces the letter bitmap.
                holder.mLetter.setText("");
            }
            else {
                // Until this finishes, the row keeps the letter bitmap and the letter. The
                // downloaded image is not cached, so the next bind reads the stored file and
                // caches it.
                new TagImageTask(holder.mImage, holder.mLetter).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, current.getImage());
            }
        }

        holder.mLabelContainer.removeAllViews();

        if (current.getLabels() != null && !current.getLabels().equals("[]")) {
            // getLabels is expected as a bracketed list of quoted items. Stripping the brackets
            // and splitting on commas turns ["red","blue","big"] into "red", "blue" and "big",
            // each still quoted.
            String[] labels = current.getLabels().substring(1, current.getLabels().length() - 1).split(",");

            // only show two labels per tag, plus a count of the rest
            if (labels.length > 0 && labels[0] != null && labels[0].length() > 1) {
                holder.mLabelContainer.addView(Utils.createLabelView(context, labels[0].substring(1, labels[0].length() - 1), R.drawable.roundrect_orange));
            }
            if (labels.length > 1 && labels[1] != null && labels[1].length() > 1) {
                holder.mLabelContainer.addView(Utils.createLabelView(context, labels[1].substring(1, labels[1].length() - 1), R.drawable.roundrect_orange));
            }
            // Five pieces, for example, show the first two labels and a count view of 3.
            if (labels.length > 2) {
                holder.mLabelContainer.addView(Utils.createExcessCountView(context, labels.length - 2));
            }
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public static class TagViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TagItemClickListener mListener;

        public TextView mTitle;
        public TextView mDescription;
        public TextView mLetter;
        public ImageView mImage;
        public ImageView mProfileImage;
        public LinearLayout mLabelContainer;

        public TagViewHolder(View itemView, TagItemClickListener listener) {
            super(itemView);

            mListener = listener;

            mTitle = (TextView) itemView.findViewById(R.id.li_tag_title);
            mDescription = (TextView) itemView.findViewById(R.id.li_tag_description);
            mLetter = (TextView) itemView.findViewById(R.id.li_tag_image_letter);
            mImage = (ImageView) itemView.findViewById(R.id.li_tag_image);
            mProfileImage = (ImageView) itemView.findViewById(R.id.li_tag_profile_image);
            mLabelContainer = (LinearLayout) itemView.findViewById(R.id.li_tag_label_container);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                // The position is read at tap time, so it follows the holder after inserts and
                // removes.
                mListener.onClick(v, getPosition());
            }
        }

        public interface TagItemClickListener {
            void onClick(View v, int position);
        }

    }

    /**
     * Holds the avatar view weakly, so a pending download does not keep it alive, and uses the
     * adapter's profileHelper to save and read the image.
     */
    private class TagProfileImageTask extends AsyncTask<String, Void, Bitmap> {

        private WeakReference<ImageView> profileImageWeakReference;

        private TagProfileImageTask(ImageView profileImage) {
            profileImageWeakReference = new WeakReference<>(profileImage);
            // The view is tagged with its newest task, so an older one that ends later leaves it
            profileImage.setTag(this);
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            Bitmap bitmap = null;
            try {
                // Saves the image to storage, then reads it back; any exception leaves the result
                // null.
                profileHelper.downloadProfileImage(urls[0]);
                bitmap = profileHelper.loadProfileImage(urls[0]);
            }
            catch (Exception e) {}
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            try {
                // A failed download, or a view bound to another tag since, keeps what it shows
                if (result != null && profileImageWeakReference.get().getTag() == this)
                    profileImageWeakReference.get().setImageBitmap(ImageHelper.circular(result));
            }
            catch (Exception e) {}
        }

    }

    /**
     * Only the image view carries the task tag; the letter view, also held weakly, is cleared only
     * by the task that still owns the image view.
     */
    private class TagImageTask extends AsyncTask<String, Void, Bitmap> {

        private WeakReference<ImageView> imageWeakReference;
        private WeakReference<TextView> textWeakReference;

        private TagImageTask(ImageView image, TextView letter) {
            imageWeakReference = new WeakReference<>(image);
            textWeakReference = new WeakReference<>(letter);
            // The view is tagged with its newest task, so an older one that ends later leaves it
            image.setTag(this);
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            Bitmap bitmap = null;
            try {
                // Downloads the tag image to storage, then reads back the IMAGE_SMALL variant that
                // binding also uses; any exception leaves the result null.
                tagHelper.downloadImage(urls[0]);
                bitmap = tagHelper.loadImage(urls[0], TagHelper.IMAGE_SMALL);
            }
            catch (Exception e) {}
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            try {
                // A view bound to another tag since keeps what it shows
                if (imageWeakReference.get().getTag() != this)
                    return;
                // The letter is cleared only after the image is set without an exception; any
                // exception is swallowed, leaving the letter in place.
                imageWeakReference.get().setImageBitmap(ImageHelper.circular(result));
                textWeakReference.get().setText("");
            }
            catch (Exception e) {}
        }

    }

    /**
     * Null until set; taps before then are dropped.
     */
    private TagClickListener tagClickListener;

    public void setTagClickListener(TagClickListener tagClickListener) {
        this.tagClickListener = tagClickListener;
    }

    public interface TagClickListener {
        void onTagClick(View v, int position);
    }

}
