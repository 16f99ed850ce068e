/*
 * Feeds a RecyclerView with a mixed list in which each TagHeaderItem renders as an expandable tag
 * card and every other item renders as a collection row. getItemViewType picks the kind,
 * onCreateViewHolder inflates the matching layout and wires holder-level click callbacks to the
 * adapter's public listeners, and onBindViewHolder fills the holder from the item at that
 * position. Images are taken from the shared memory cache, then from local storage through the
 * helper classes, and otherwise fetched by AsyncTasks on the thread pool executor that write into
 * a weakly referenced view. The item list is shared state: updateList, addItem and removeItem
 * change it and then notify the RecyclerView of that exact change.
 */
package com.cyravex.aisle.adapters;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyravex.aisle.R;
import com.cyravex.aisle.backend.Utils;
import com.cyravex.aisle.helpers.CollectionHelper;
import com.cyravex.aisle.helpers.ImageHelper;
import com.cyravex.aisle.helpers.ProfileHelper;
import com.cyravex.aisle.helpers.TagHelper;
import com.cyravex.aisle.models.BaseItem;
import com.cyravex.aisle.models.CollectionItem;
import com.cyravex.aisle.models.ProfileItem;
import com.cyravex.aisle.models.TagHeaderItem;
import com.cyravex.aisle.models.TagItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Any item that is not a TagHeaderItem is cast to CollectionItem when bound, so the list may hold
 * only those two kinds of BaseItem.
 */
public class CollectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder; a new
     * kind of row needs a code here, a case there and a branch in onBindViewHolder.
     */
    private final static int TYPE_TAG_HEADER = 0;
    private final static int TYPE_COLLECTION = 1;
    /**
     * Starts as the immutable empty list and is replaced in the constructor by an ArrayList, so
     * addItem and removeItem work before updateList is ever called; after updateList they act on
     * the caller's list, which must then support add and remove.
     */
    private List<BaseItem> data = Collections.emptyList();
    private Context context;
    private HeartClickListener heartClickListener;
    private ShareClickListener shareClickListener;
    private FollowClickListener followClickListener;
    private CollectionClickListener collectionClickListener;
    private ImageClickListener imageClickListener;
    /**
     * Helpers are built once from the constructor's context; the collection, profile and tag
     * helpers check, load and download stored images, while imageHelper holds the memory cache
     * that both row kinds share, keyed by image name.
     */
    private CollectionHelper collectionHelper;
    private ProfileHelper profileHelper;
    private ImageHelper imageHelper;
    private TagHelper tagHelper;

    public CollectionAdapter(Context c) {
        this.collectionHelper = new CollectionHelper(c);
        this.profileHelper = new ProfileHelper(c);
        this.imageHelper = new ImageHelper(c);
        this.context = c;
        this.tagHelper = new TagHelper(c);
        data = new ArrayList<>();
    }

    /**
     * Keeps the caller's list object rather than copying it and rebinds every visible row, because
     * notifyDataSetChanged gives the RecyclerView no detail about what changed.
     */
    public void updateList(List<BaseItem> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    /**
     * index must lie between 0 and the current size; the insert shifts later items up by one, e.g.
     * with three items addItem(1, x) moves the old items 1 and 2 to positions 2 and 3, and
     * notifyItemInserted lets the RecyclerView animate just that row.
     */
    public void addItem(int index, BaseItem baseItem) {
        data.add(index, baseItem);
        notifyItemInserted(index);
    }

    @Override
    public int getItemViewType(int position) {
        // The kind is decided by the runtime class alone, so onBindViewHolder's instanceof test
        // always agrees with the holder type created here for the same item.
        if (data.get(position) instanceof TagHeaderItem) {
            return TYPE_TAG_HEADER;
        } else {
            return TYPE_COLLECTION;
        }
    }

    /**
     * index must be a current position; later items shift down by one and notifyItemRemoved
     * animates only the removed row.
     */
    public void removeItem(int index) {
        data.remove(index);
        notifyItemRemoved(index);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Remains null only for a view type other than the two codes, which getItemViewType never
        // returns.
        RecyclerView.ViewHolder vh = null;
        View v = null;
        switch (viewType) {
            case TYPE_TAG_HEADER:
                v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.listitem_tag_header, viewGroup, false);
                // Each callback reads the adapter's listener field at click time, so a listener
                // set after the holders were created still takes effect, and a listener that is
                // null turns the click into a no-op.
                vh = new ViewHolderTagHeader(v, new ViewHolderTagHeader.HeartButtonClickListener() {
                    @Override
                    public void onClick(View view, int position) {
                        if (heartClickListener != null) {
                            heartClickListener.onHeartClick(view, position);
                        }
                    }
                }, new ViewHolderTagHeader.ShareButtonClickListener() {
                    @Override
                    public void onClick(View view, int position) {
                        if (shareClickListener != null) {
                            shareClickListener.onShareClick(view, position);
                        }
                    }
                }, new ViewHolderTagHeader.FollowButtonClickListener() {
                    @Override
                    public void onClick(View view, int position) {
                        if (followClickListener != null) {
                            followClickListener.onFollowClick(view, position);
                        }
                    }
                }, new ViewHolderTagHeader.ImageViewClickListener() {
                    @Override
                    public void onClick(View view, int position) {
                        if (imageClickListener != null) {
                            imageClickListener.onImageClick(view, position);
                        }
                    }
                });
                break;
            case TYPE_COLLECTION:
                v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.listitem_collection, viewGroup, false);
                // Same bridging as the header: the whole collection row reports clicks to
                // collectionClickListener if one is set at that moment.
                vh = new ViewHolderCollection(v, new ViewHolderCollection.CollectionItemClickListener() {
                    @Override
                    public void onClick(View view, int position) {
                        if (collectionClickListener != null) {
                            collectionClickListener.onCollectionClick(view, position);
                        }
                    }
                });
                break;
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Both branches cast the holder by the item's class, relying on getItemViewType having
        // produced the matching holder for this position.
        if (data.get(position) instanceof TagHeaderItem) {
            TagItem item = ((TagHeaderItem) data.get(position)).getTagItem();
            ViewHolderTagHeader holder = (ViewHolderTagHeader) viewHolder;

            //setting values for heart count TextView and creating correct text for follower count TextView
            holder.mOpenLayoutHeight = Utils.dpToPx(context, 104);
            holder.mDescription.setText(item.getDescription());
            holder.mHeartCount.setText(String.valueOf(item.getHeartCount()));
            // Pluralises the label by the exact count: 1 gives "1 Follower", while 0 or 2 give "0
            // Followers" and "2 Followers".
            holder.mFollowerCount.setText(String.valueOf(item.getFollowerCount()) + " Follower" + ((item.getFollowerCount() == 1) ? "" : "s"));

            // setting heart icon. if user has hearted it, filled, otherwise empty
            holder.btnHeart.setImageResource(item.isHearted() ? R.drawable.ic_heart : R.drawable.ic_heart_empty);
            // Copies the item's state into the holder so the heart button's own click handler can
            // flip the icon locally; every bind resets it from the item.
            holder.mHearted = item.isHearted();

            // check if the tag is author's. if true, we hide follow button
            holder.mFollowLayout.setVisibility(((TagHeaderItem) data.get(position)).isSelf() ? RelativeLayout.GONE : RelativeLayout.VISIBLE);

            // changing follow button status
            holder.btnFollow.setText(context.getResources().getString(item.isFollowing() ? R.string.button_following : R.string.button_follow));
            holder.btnFollow.setTextColor(context.getResources().getColor(item.isFollowing() ? R.color.gray_9 : R.color.aisle_green));
            holder.btnFollow.setBackground(context.getResources().getDrawable(item.isFollowing() ? R.color.transparent : R.drawable.roundrect_white));


            // load tag's large image if it already exists locally
            Bitmap bImg = null;
            // bImg only decides below between the download task and the cache-or-storage path; the
            // bitmap it holds is not itself put on the view.
            if (item.getImage() != null && tagHelper.isImageExists(item.getImage())) {
                bImg = tagHelper.loadImage(item.getImage(), TagHelper.IMAGE_LARGE);
            }

            // check if image url is empty
            boolean imageEmpty = item.getImage() == null || item.getImage().length() == 0;
            if (imageEmpty) {
                holder.mImage.setVisibility(View.GONE);
            } else {
                holder.mImage.setVisibility(View.VISIBLE);
                if (bImg == null) {
                    // No local copy yet, so the large image is downloaded and loaded off the main
                    // thread; the thread pool executor lets several rows fetch in parallel.
                    new TagImageTask(holder.mImage).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item.getImage());
                } else {
                    // The cache is keyed by the image name; on a miss the large image is loaded
                    // from storage and cached under that name for the next bind.
                    Bitmap bm = imageHelper.getBitmapFromMemCache(item.getImage());
                    if (bm != null) {
                        holder.mImage.setImageBitmap(bm);
                    } else {
                        bm = tagHelper.loadImage(item.getImage(), TagHelper.IMAGE_LARGE);
                        imageHelper.addBitmapToMemoryCache(item.getImage(), bm);
                        holder.mImage.setImageBitmap(bm);
                    }
                }
            }

            //setting qr code image
            if (tagHelper.isQrExists(item.getId())) {
                Bitmap bm = tagHelper.loadQr(item.getId());
                holder.mQrImage.setImageBitmap(bm);
            } else {
                new TagQrImageTask(holder.mQrImage).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item.getId());
            }

            // setting creator info from profile data
            ArrayList<ProfileItem> prfs = profileHelper.load(item.getAccountId());
            if (prfs != null && prfs.size() > 0) {
                ProfileItem prof = prfs.get(0);


                // A profile without an image name gets the default circle drawable; one whose file
                // is stored locally is served from the cache, which holds the already circular
                // bitmap.
                if (prof.getImage() != null && prof.getImage().length() > 0) {
                    if (profileHelper.isProfileImageExists(prof.getImage())) {
                        Bitmap bm = imageHelper.getBitmapFromMemCache(prof.getImage());
                        if (bm != null) {
                            holder.mCreatorImage.setImageBitmap(bm);
                        } else {
                            Bitmap circularBitmap = ImageHelper.circular(profileHelper.loadProfileImage(prof.getImage()));
                            imageHelper.addBitmapToMemoryCache(prof.getImage(), circularBitmap);
                            holder.mCreatorImage.setImageBitmap(circularBitmap);
                        }
                    } else {
                        // The profile picture is not stored yet, so a task downloads it and sets a
                        // circular version when done.
                        new TagCreatorImageTask(holder.mCreatorImage).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, prof.getImage());
                    }
                } else {
                    holder.mCreatorImage.setImageResource(R.drawable.circle_profile);
                }
                holder.mCreator.setText("Created by " + prof.getName());
            }
        } else {
            // The first character of the title, uppercased, picks the letter and the coloured
            // placeholder, e.g. "books" gives 'B'; an empty title would make charAt(0) throw.
            CollectionItem item = (CollectionItem) data.get(position);
            ViewHolderCollection holder = (ViewHolderCollection) viewHolder;
            holder.mTitle.setText(item.getTitle());
            holder.mDescription.setText(item.getDescription());
            char c = Character.toUpperCase(item.getTitle().charAt(0));
            holder.mImage.setImageBitmap(ImageHelper.circular(Utils.createColoredBitmap(c)));
            holder.mLetter.setText(String.valueOf(c));
            // No earlier row's download may set its picture here now
            holder.mImage.setTag(null);

            // checking if url is empty
            boolean imageEmpty = item.getImage() == null || item.getImage().length() == 0;

            // if url is not empty and the image is stored locally, use the memory cache or load it from storage,
            // otherwise download the photo
            // if it is empty, we keep the colored letter image and darken the title text
            if (imageEmpty) {
                holder.mTitle.setTextColor(Color.parseColor("#555555"));
            } else {
                // The layout's title colour, which a row without a photo may have changed
                holder.mTitle.setTextColor(Color.parseColor("#212121"));
                // The photo is looked up by its name in local storage; only when it is absent does
                // a download task start.
                if (collectionHelper.isImageExists(item.getImage())) {

                    Bitmap bm = imageHelper.getBitmapFromMemCache(item.getImage());
                    if (bm != null) {
                        // A cached bitmap is passed through circular again before being shown.
                        holder.mImage.setImageBitmap(ImageHelper.circular(bm));
                    } else {
                        Bitmap circularBitmap = ImageHelper.circular(collectionHelper.loadImage(item.getImage(), CollectionHelper.IMAGE_SMALL));
                        imageHelper.addBitmapToMemoryCache(item.getImage(), circularBitmap);
                        holder.mImage.setImageBitmap(circularBitmap);
                    }
                    // The placeholder letter is cleared once a photo covers the coloured circle.
                    holder.mLetter.setText("");
                } else {
                    // The task tags the image view with itself in its constructor, replacing the
                    // null tag set above, so only this newest task may write its result into the
                    // row.
                    new CollectionImageTask(holder.mImage, holder.mLetter).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item.getImage());
                }
            }
        }
    }


    @Override
    public int getItemCount() {
        // One row per list item, with no extra header or footer rows.
        return data.size();
    }

    /**
     * Holds the tag card's views and its expand or collapse state; that state belongs to the
     * holder, so it stays with the holder when the holder is bound to another position.
     */
    public static class ViewHolderTagHeader extends RecyclerView.ViewHolder {

        /**
         * Extra height in pixels added to the card while expanded; onBindViewHolder sets it to 104
         * dp converted with Utils.dpToPx, and it is zero before the first bind.
         */
        public int mOpenLayoutHeight = 0;
        public boolean mHearted;
        /**
         * Zero means the card's collapsed height has not been recorded yet; toggleExpansion
         * records it on the first toggle and reuses it afterwards.
         */
        private int mOriginalHeight = 0;
        private boolean mIsViewExpanded = false;
        private TextView mDescription;
        private TextView mCreator;
        private TextView mHeartCount;
        private TextView mFollowerCount;
        private ImageView mImage;
        private ImageView mQrImage;
        private ImageView mCreatorImage;
        private ImageButton btnHeart;
        private ImageButton btnShare;
        private Button btnFollow;
        private Button btnDetails;
        private RelativeLayout mExpandLayout;
        private FrameLayout mFollowLayout;
        private HeartButtonClickListener heartButtonClickListener;
        private ShareButtonClickListener shareButtonClickListener;
        private FollowButtonClickListener followButtonClickListener;
        private ImageViewClickListener imageViewClickListener;

        /**
         * Stores the four callbacks and hooks each clickable view; each click forwards the
         * holder's position as read at click time.
         */
        public ViewHolderTagHeader(View v,
                                   HeartButtonClickListener heartButtonClickListener,
                                   ShareButtonClickListener shareButtonClickListener,
                                   FollowButtonClickListener followButtonClickListener,
                                   ImageViewClickListener imageViewClickListener) {
            super(v);
            mDescription = (TextView) v.findViewById(R.id.li_tag_header_description);
            mCreator = (TextView) v.findViewById(R.id.li_tag_header_creator);
            mHeartCount = (TextView) v.findViewById(R.id.li_tag_header_heart_count);
            mFollowerCount = (TextView) v.findViewById(R.id.li_tag_header_followers);
            mImage = (ImageView) v.findViewById(R.id.li_tag_header_image);
            mQrImage = (ImageView) v.findViewById(R.id.li_tag_header_qr);
            mCreatorImage = (ImageView) v.findViewById(R.id.li_tag_header_creator_image);
            btnHeart = (ImageButton) v.findViewById(R.id.li_tag_header_heart_icon);
            btnShare = (ImageButton) v.findViewById(R.id.li_tag_header_btn_share);
            btnFollow = (Button) v.findViewById(R.id.li_tag_header_btn_follow);
            btnDetails = (Button) v.findViewById(R.id.li_tag_header_btn_more);
            mExpandLayout = (RelativeLayout) v.findViewById(R.id.li_tag_header_expand_layout);
            mFollowLayout = (FrameLayout) v.findViewById(R.id.li_tag_header_btn_follow_container);
            this.heartButtonClickListener = heartButtonClickListener;
            this.shareButtonClickListener = shareButtonClickListener;
            this.followButtonClickListener = followButtonClickListener;
            this.imageViewClickListener = imageViewClickListener;
            mImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ViewHolderTagHeader.this.imageViewClickListener != null) {
                        ViewHolderTagHeader.this.imageViewClickListener.onClick(v, ViewHolderTagHeader.this.getPosition());
                    }
                }
            });
            // Notifies the listener first and then flips the icon and mHearted at once without
            // waiting for any result, e.g. with mHearted true the icon becomes the empty heart and
            // mHearted becomes false.
            btnHeart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ViewHolderTagHeader.this.heartButtonClickListener != null) {
                        ViewHolderTagHeader.this.heartButtonClickListener.onClick(v, ViewHolderTagHeader.this.getPosition());
                    }
                    btnHeart.setImageResource(ViewHolderTagHeader.this.mHearted ? R.drawable.ic_heart_empty : R.drawable.ic_heart);
                    mHearted = !mHearted;
                }
            });
            btnShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ViewHolderTagHeader.this.shareButtonClickListener != null) {
                        ViewHolderTagHeader.this.shareButtonClickListener.onClick(v, ViewHolderTagHeader.this.getPosition());
                    }
                }
            });
            btnFollow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ViewHolderTagHeader.this.followButtonClickListener != null) {
                        ViewHolderTagHeader.this.followButtonClickListener.onClick(v, ViewHolderTagHeader.this.getPosition());
                    }
                }
            });
            // Passes the constructor's v, the whole item view, rather than the clicked button, so
            // the row itself changes height.
            btnDetails.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ViewHolderTagHeader.this.toggleExpansion(v);
                }
            });
        }

        /**
         * Animates the item view's height between its recorded height and that height plus
         * mOpenLayoutHeight; e.g. with a 300 px card and an open height of 312 px, expanding runs
         * 300 to 612 and collapsing runs 612 back to 300.
         */
        private void toggleExpansion(final View v) {
            ValueAnimator animator;
            // The height is read at the first toggle rather than in the constructor because the
            // view has been laid out by then; any later toggle keeps this first measurement.
            if (this.mOriginalHeight == 0) {
                this.mOriginalHeight = v.getHeight();
            }

            if (!this.mIsViewExpanded) {
                mIsViewExpanded = true;

                // The extra section is shown as expansion starts and hidden as collapse starts,
                // before the height animation runs.
                if (this.mExpandLayout != null)
                    this.mExpandLayout.setVisibility(View.VISIBLE);

                int expandHeight = this.mOriginalHeight + mOpenLayoutHeight;
                animator = ValueAnimator.ofInt(this.mOriginalHeight, expandHeight);
            } else {
                mIsViewExpanded = false;

                if (this.mExpandLayout != null)
                    this.mExpandLayout.setVisibility(View.GONE);

                int expandHeight = this.mOriginalHeight + mOpenLayoutHeight;
                animator = ValueAnimator.ofInt(expandHeight, this.mOriginalHeight);
            }
            // 250 ms long; the overshoot interpolator carries the height a little past its target
            // before it settles.
            animator.setDuration(250);

            animator.setInterpolator(new OvershootInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Each frame writes the animated value into the layout params and requests a
                    // new layout so the change becomes visible.
                    v.getLayoutParams().height = (Integer) animation.getAnimatedValue();
                    v.requestLayout();
                }
            });

            animator.start();
        }

        /**
         * Holder-level callbacks; the adapter supplies anonymous implementations that pass the
         * view and position on to its public listeners.
         */
        private interface FollowButtonClickListener {
            void onClick(View v, int pos);
        }

        private interface ShareButtonClickListener {
            void onClick(View v, int pos);
        }

        private interface HeartButtonClickListener {
            void onClick(View v, int pos);
        }

        private interface ImageViewClickListener {
            void onClick(View v, int pos);
        }
    }

    /**
     * The whole row is clickable; the holder is its own click listener and forwards to the
     * callback supplied by the adapter.
     */
    public static class ViewHolderCollection extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView mTitle;
        public TextView mDescription;
        public TextView mLetter;
        public ImageView mImage;
        private CollectionItemClickListener mListener;

        public ViewHolderCollection(View v, CollectionItemClickListener listener) {
            super(v);
            mTitle = (TextView) v.findViewById(R.id.li_collections_title);
            mDescription = (TextView) v.findViewById(R.id.li_collections_description);
            mLetter = (TextView) v.findViewById(R.id.li_collections_image_letter);
            mImage = (ImageView) v.findViewById(R.id.li_collections_image);
            mListener = listener;
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                // The position is read when the click happens, so it reflects inserts or removals
                // made since the row was bound.
                mListener.onClick(v, getPosition());
            }
        }

        private interface CollectionItemClickListener {
            void onClick(View v, int pos);
        }

    }

    /**
     * Listeners may be set or replaced at any time, since the click bridges read the fields on
     * each click; passing null silences that kind of click.
     */
    public void setCollectionClickListener(CollectionClickListener collectionClickListener) {
        this.collectionClickListener = collectionClickListener;
    }

    public void setHeartClickListener(HeartClickListener heartClickListener) {
        this.heartClickListener = heartClickListener;
    }

    public void setShareClickListener(ShareClickListener shareClickListener) {
        this.shareClickListener = shareClickListener;
    }

    public void setFollowClickListener(FollowClickListener followClickListener) {
        this.followClickListener = followClickListener;
    }

    public void setImageClickListener(ImageClickListener imageClickListener) {
        this.imageClickListener = imageClickListener;
    }

    /**
     * Public callbacks for the hosting screen; pos is the holder's position in the data list at
     * the time of the click.
     */
    public interface CollectionClickListener {
        void onCollectionClick(View v, int pos);
    }

    public interface HeartClickListener {
        void onHeartClick(View v, int pos);
    }

    public interface ShareClickListener {
        void onShareClick(View v, int pos);
    }

    public interface FollowClickListener {
        void onFollowClick(View v, int pos);
    }

    public interface ImageClickListener {
        void onImageClick(View v, int pos);
    }

    /**
     * Downloads a collection photo, loads its small version off the main thread and shows it in
     * circular form, clearing the placeholder letter.
     */
    private class CollectionImageTask extends AsyncTask<String, Void, Bitmap> {

        private WeakReference<ImageView> imageWeakReference;
        private WeakReference<TextView> textViewWeakReference;

        private CollectionImageTask(ImageView imageView, TextView textView) {
            imageWeakReference = new WeakReference<ImageView>(imageView);
            textViewWeakReference = new WeakReference<TextView>(textView);
            // The view is tagged with its newest task, so an older one that ends later leaves it
            imageView.setTag(this);
        }

        @Override
        protected Bitmap doInBackground(String... filename) {
            Bitmap bm = null;
            // Any exception from download or load is swallowed and leaves bm null, which then goes
            // to onPostExecute.
            try {
                collectionHelper.downloadImage(filename[0]);
                bm = collectionHelper.loadImage(filename[0], CollectionHelper.IMAGE_SMALL);
            } catch (Exception e) {

            }
            return bm;
        }

        @Override
        protected void onPostExecute(Bitmap res) {
            // Exceptions are ignored, including the case where a weakly held view has been
            // collected and get() returns null.
            try {
                // A view bound to another collection since keeps what it shows
                if (imageWeakReference.get().getTag() != this)
                    return;
                // The photo replaces the coloured placeholder, so the letter drawn over it is
                // cleared.
                imageWeakReference.get().setImageBitmap(ImageHelper.circular(res));
                textViewWeakReference.get().setText("");
            } catch (Exception ex) {

            }
        }
    }

    /**
     * Downloads and loads a tag's large image off the main thread and sets it on the view as is,
     * without circular cropping.
     */
    private class TagImageTask extends AsyncTask<String, Void, Bitmap> {

        private WeakReference<ImageView> imageWeakReference;

        private TagImageTask(ImageView imageView) {
            imageWeakReference = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected Bitmap doInBackground(String... filename) {
            Bitmap bm = null;
            // A failed download or load leaves bm null; the exception is dropped.
            try {
                tagHelper.downloadImage(filename[0]);
                bm = tagHelper.loadImage(filename[0], TagHelper.IMAGE_LARGE);
            } catch (Exception e) {

            }
            return bm;
        }

        @Override
        protected void onPostExecute(Bitmap res) {
            // Errors on the main thread, such as a collected view, are ignored.
            try {
                imageWeakReference.get().setImageBitmap(res);
            } catch (Exception ex) {

            }
        }
    }

    /**
     * Downloads and loads a profile picture and shows it in circular form; the result is not put
     * in the memory cache, so a later bind loads it from storage.
     */
    private class TagCreatorImageTask extends AsyncTask<String, Void, Bitmap> {

        private WeakReference<ImageView> imageWeakReference;

        private TagCreatorImageTask(ImageView imageView) {
            imageWeakReference = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected Bitmap doInBackground(String... filename) {
            Bitmap bm = null;
            try {
                profileHelper.downloadProfileImage(filename[0]);
                bm = profileHelper.loadProfileImage(filename[0]);
            } catch (Exception e) {

            }
            return bm;
        }

        @Override
        protected void onPostExecute(Bitmap res) {
            try {
                imageWeakReference.get().setImageBitmap(ImageHelper.circular(res));
            } catch (Exception ex) {

            }
        }
    }

    /**
     * Fetches a tag's QR image by tag id; onPreExecute first paints a flat colour so the view
     * shows a placeholder during the download.
     */
    private class TagQrImageTask extends AsyncTask<String, Void, Bitmap> {

        private WeakReference<ImageView> imageWeakReference;

        private TagQrImageTask(ImageView imageView) {
            imageWeakReference = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected void onPreExecute() {
            if(imageWeakReference != null) {
                imageWeakReference.get().setImageDrawable(new ColorDrawable(Color.parseColor("#eaeaea")));
            }
        }

        @Override
        protected Bitmap doInBackground(String... filename) {
            Bitmap bm = null;
            try {
                // The QR is stored under the tag id and then read back from storage.
                tagHelper.downloadQr(filename[0]);
                bm = tagHelper.loadQr(filename[0]);
            } catch (Exception e) {

            }
            return bm;
        }

        @Override
        protected void onPostExecute(Bitmap res) {
            // Errors while setting the result, such as a collected view, are ignored.
            try {
                imageWeakReference.get().setImageBitmap(res);
            } catch (Exception ex) {

            }
        }
    }
}
