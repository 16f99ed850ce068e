/*
 * Shows a scrolling list that mixes collection headers and cards, binding each row's text, its
 * picture and the extra fields a layout defines for that card. The list is replaced through
 * updateList or changed one row at a time through addItem and removeItem, and getItemViewType
 * picks the holder kind from the item's class. While binding, pictures come from the memory cache,
 * then local storage, then a background download. Card fields are built as small inflated views,
 * and tables are built as grids of cells. Taps travel from the holders to whichever adapter-level
 * listeners are set, and a background location task re-inserts its row so that it binds again once
 * the location is stored.
 */
package com.cyravex.aisle.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyravex.aisle.R;
import com.cyravex.aisle.backend.JSON;
import com.cyravex.aisle.backend.Utils;
import com.cyravex.aisle.helpers.CardHelper;
import com.cyravex.aisle.helpers.CollectionHelper;
import com.cyravex.aisle.helpers.ImageHelper;
import com.cyravex.aisle.helpers.Layout;
import com.cyravex.aisle.helpers.LocationHelper;
import com.cyravex.aisle.models.BaseItem;
import com.cyravex.aisle.models.CardItem;
import com.cyravex.aisle.models.CollectionHeaderItem;
import com.cyravex.aisle.models.CollectionItem;
import com.cyravex.aisle.models.LayoutField;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The list is shared by binding, the click callbacks and the background tasks. The tasks only
 * touch it in onPostExecute, which AsyncTask runs on the main thread, the same thread that binds
 * rows.
 */
public class CardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * These are the two view types returned by getItemViewType and matched in onCreateViewHolder.
     * Any other value would leave the holder null.
     */
    private static final int TYPE_COLLECTION_HEADER = 0;
    private static final int TYPE_CARD = 1;
    /**
     * The constructor replaces this empty list with a mutable ArrayList, so addItem and removeItem
     * work before updateList is ever called.
     */
    private List<BaseItem> data = Collections.emptyList();
    private CardClickListener cardClickListener;
    private CardHeartClickListener cardHeartClickListener;
    private CardImageClickListener cardImageClickListener;
    private ImageClickListener imageClickListener;
    private CollectionHelper collectionHelper;
    private LocationHelper locationHelper;
    private ImageHelper imageHelper;
    private CardHelper cardHelper;
    private Context context;
    /**
     * Gives each card its ordered field definitions. A null result means the card shows no extra
     * fields.
     */
    private Layout layout;

    public CardAdapter(Context context, Layout layout) {
        this.collectionHelper = new CollectionHelper(context);
        this.locationHelper = new LocationHelper(context);
        this.imageHelper = new ImageHelper(context);
        this.cardHelper = new CardHelper(context);
        this.context = context;
        this.data = new ArrayList<BaseItem>();
        this.layout = layout;
    }

    /**
     * Stores the caller's list itself, not a copy, so later addItem and removeItem calls change
     * that same list. The list must be mutable for those calls to work.
     */
    public void updateList(List<BaseItem> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    /**
     * The position must lie between 0 and the list size, otherwise the list throws. Only the
     * inserted row is announced, and that row is bound again.
     */
    public void addItem(int position, BaseItem item) {
        this.data.add(position, item);
        notifyItemInserted(position);
    }

    /**
     * The list shifts later items down by one, matching the single removal that is announced.
     */
    public void removeItem(int position) {
        this.data.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public int getItemViewType(int position) {
        // Every item that is not a header is later cast to CardItem, so the list must hold only
        // these two kinds.
        return this.data.get(position) instanceof CollectionHeaderItem ? TYPE_COLLECTION_HEADER : TYPE_CARD;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // This stays null only for a view type that neither case handles.
        RecyclerView.ViewHolder viewHolder = null;
        switch (viewType) {
            case TYPE_COLLECTION_HEADER:
                View viewCollectionHeaderItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_collection_header, parent, false);
                // The adapter-level listener is read when the tap happens, not when the holder is
                // built. A listener set after holders exist therefore still receives taps, and a
                // null one makes taps do nothing.
                viewHolder = new ViewHolderCollectionHeader(viewCollectionHeaderItem, new ViewHolderCollectionHeader.ImageViewClickListener() {
                    @Override
                    public void onClick(View v, int pos) {
                        if (imageClickListener != null) {
                            imageClickListener.onImageClick(v, pos);
                        }
                    }
                });
                break;
            case TYPE_CARD:
                View viewCardItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_card, parent, false);
                // Three separate callbacks let the whole card, its heart icon and its picture
                // report taps independently. Each forwards to its adapter listener only when one
                // is set.
                viewHolder = new ViewHolderCard(
                        viewCardItem,
                        new ViewHolderCard.CardItemClickListener() {
                            @Override
                            public void onClick(View v, int pos) {
                                if (cardClickListener != null) {
                                    cardClickListener.onCardClick(v, pos);
                                }
                            }
                        },
                        new ViewHolderCard.CardItemHeartClickListener() {
                            @Override
                            public void onHeartClick(View v, int pos) {
                                if (cardHeartClickListener != null) {
                                    cardHeartClickListener.onHeartClick(v, pos);
                                }
                            }
                        },
                        new ViewHolderCard.CardItemImageClickListener() {
                            @Override
                            public void onImageClick(View v, int pos) {
                                if (cardImageClickListener != null) {
                                    cardImageClickListener.onImageClick(v, pos);
                                }
                            }
                        }
                );
                break;
        }
        return viewHolder;
    }

    /**
     * Sets the data in each field into their respective elements in the view. Handles
     * downloading of images to local storage.
     *
     * @param superHolder View holder that contains reference to the item's elements
     * @param position    Position of the item correspondent to this view
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder superHolder, final int position) {
        if (getItemViewType(position) == TYPE_COLLECTION_HEADER) {
            // Only the image and the description of the header's collection are used here.
            final CollectionItem item = ((CollectionHeaderItem) this.data.get(position)).getCollectionItem();
            final ViewHolderCollectionHeader holder = (ViewHolderCollectionHeader) superHolder;

            holder.mDescription.setText(item.getDescription());

            boolean isImageSet;

            Bitmap imageBitmap = null;

            // A picture is read from storage only when it is already stored. A null bitmap after
            // this means it is not stored yet or could not be read.
            if (item.getImage() != null && collectionHelper.isImageExists(item.getImage())) {
                imageBitmap = collectionHelper.loadImage(item.getImage(), CollectionHelper.IMAGE_LARGE);
            }

            // A null or empty image name hides the picture view entirely. Any other name shows it,
            // either straight away or after a download.
            if (item.getImage() == null || item.getImage().length() == 0) {
                isImageSet = false;
            } else {
                isImageSet = true;
            }

            if (!isImageSet) {
                holder.mImage.setVisibility(View.GONE);
            } else {
                holder.mImage.setVisibility(View.VISIBLE);

                if (imageBitmap == null) {
                    // If image is not yet downloaded or could not be loaded
                    new CollectionImageTask(holder.mImage).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item.getImage());
                } else {
                    // Find picture in cache
                    Bitmap bitmap;
                    // The bitmap read above only chooses this branch. The view takes the cached
                    // copy if there is one, otherwise a fresh load from storage that is then
                    // cached under the image name.
                    if ((bitmap = imageHelper.getBitmapFromMemCache(item.getImage())) != null) {
                        holder.mImage.setImageBitmap(bitmap);
                    } else {
                        bitmap = collectionHelper.loadImage(item.getImage(), CollectionHelper.IMAGE_LARGE);
                        imageHelper.addBitmapToMemoryCache(item.getImage(), bitmap);
                        holder.mImage.setImageBitmap(bitmap);
                    }
                }
            }
        } else {
            // Card rows start from a letter placeholder and swap in a picture once one is
            // available.
            final CardItem item = (CardItem) this.data.get(position);
            final ViewHolderCard holder = (ViewHolderCard) superHolder;

            holder.mTitle.setText(item.getTitle());
            // The heart count and the filled or empty icon both come straight from the item, so
            // the caller must update the item and rebind it to show a change.
            holder.mHeartCount.setText(String.valueOf(item.getHeartCount()));
            holder.mHeartIcon.setImageResource(item.isHearted() ? R.drawable.ic_heart : R.drawable.ic_heart_empty);

            // Create the initial letter of the card and set it accordingly
            char firstLetter = Character.toUpperCase(item.getTitle().charAt(0));
            // The title must have at least one character, because charAt(0) throws on an empty
            // string. A recycled view gets this placeholder before any picture lookup, so it never
            // keeps the previous card's picture.
            holder.mImage.setImageBitmap(Utils.createColoredBitmap(firstLetter));
            holder.mLetter.setText(String.valueOf(firstLetter));
            // No earlier card's download may set its picture here now
            holder.mImage.setTag(null);

            // Without an image name the card keeps the letter placeholder.
            String imageName = item.getImage();

            if (imageName != null && imageName.length() > 0) {
                // A stored picture replaces the placeholder straight away, taken from memory when
                // it is cached, and the letter is cleared.
                if (cardHelper.isImageExists(imageName)) {
                    // If image has been downloaded
                    Bitmap bitmap;
                    if ((bitmap = imageHelper.getBitmapFromMemCache(imageName)) != null) {
                        // Picture found in cache
                        holder.mImage.setImageBitmap(bitmap);
                    } else {
                        // Load picture from local storage and store in cache
                        bitmap = cardHelper.loadImage(imageName, CardHelper.IMAGE_LARGE);
                        // Later binds of the same name then skip reading storage.
                        imageHelper.addBitmapToMemoryCache(imageName, bitmap);
                        holder.mImage.setImageBitmap(bitmap);
                    }
                    // Remove any letters
                    holder.mLetter.setText("");
                } else {
                    // If image is not yet downloaded
                    new CardImageTask(holder.mImage, holder.mLetter)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageName);
                }
            }

            // Clear all other fields
            holder.mLayout.removeAllViews();

            // Create the fields of the layout; a card that doesn't match the layout shows none
            LayoutField[] fields = layout.get(item);

            // A null field array becomes an empty one, so the loop simply adds nothing.
            for (LayoutField field : fields == null ? new LayoutField[0] : fields) {
                String fieldData;
                try {
                    // Each field value is JSON whose "data" entry holds what is shown. A missing,
                    // empty or unparseable entry skips the field without stopping the other
                    // fields.
                    fieldData = JSON.getValue(field.getValue(), "data");
                    if (fieldData == null || fieldData.length() == 0) {
                        continue;
                    }
                } catch (Exception e) {
                    // Skip invalid field
                    continue;
                }

                switch (field.getType()) {
                    case "text":
                        createSimple(R.layout.field_text, holder.mLayout, field.getDisplayName(), fieldData);
                        break;
                    case "currency":
                        createSimple(R.layout.field_currency, holder.mLayout, field.getDisplayName(), fieldData);
                        break;
                    case "location":
                        createLocation(holder.mLayout, position, field.getDisplayName(), fieldData);
                        break;
                    case "link":
                        createLink(holder.mLayout, field.getDisplayName(), fieldData);
                        break;
                    case "datetime":
                        createSimple(R.layout.field_datetime, holder.mLayout, field.getDisplayName(), Utils.formatDateTime(fieldData, true, true));
                        break;
                    case "date":
                        createSimple(R.layout.field_datetime, holder.mLayout, field.getDisplayName(), Utils.formatDateTime(fieldData, true, false));
                        break;
                    case "time":
                        createSimple(R.layout.field_datetime, holder.mLayout, field.getDisplayName(), Utils.formatDateTime(fieldData, false, true));
                        break;
                    case "table":
                        Log.d("aisle.adapter.card", "Card Title: " + item.getTitle() + " Column Types: " + field.getColumns() + " Table Data: " + fieldData);
                        // The whole holder is passed because the table adds its own grid to the
                        // card. The column count and the column definitions come from the field
                        // itself.
                        createTable(holder, position, field.getCols(), field.getColumns(), fieldData);
                        break;
                }
            }
        }
    }

    /**
     * Create a field for location, clickable once the location is stored locally
     *
     * @param view        Layout the field is added to: the card's, or a table's grid
     * @param position    Position of the item in the adapter
     * @param displayName Display name of the field
     * @param data        Location data ID
     */
    private void createLocation(ViewGroup view, int position, String displayName, String data) {
        // A stored location shows its name and opens a map on tap. Otherwise a placeholder is
        // shown while the location is stored in the background.
        if (locationHelper.exists(data)) {
            // Local storage contains data
            final String[] location = locationHelper.extractFromDb(data);
            // Index 1 of the stored record is displayed, and indexes 2 and 3 are parsed as the two
            // coordinates.
            createActionable(R.layout.field_location, view, displayName, location[1], new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // English formatting keeps a dot as the decimal separator, so the comma
                        // only separates the coordinates: 48.85 and 2.35 give
                        // "geo:48.850000,2.350000". A value that cannot be parsed throws and shows
                        // the toast.
                        String geoPosition = String.format(Locale.ENGLISH, "geo:%f,%f", Double.parseDouble(location[2]), Double.parseDouble(location[3]));
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(geoPosition));
                        context.startActivity(i);
                    } catch (Exception e) {
                        // Invalid coordinates or no app to show them
                        Toast.makeText(context, "Non-existent place", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            // The task is given the row's index as it is at bind time. When the store succeeds,
            // that row is re-inserted and bound again, which then takes the branch above. If the
            // store fails, the task returns no position and the row is left with the "..."
            // placeholder.
            createSimple(R.layout.field_location, view, displayName, "...");
            new LocationTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data, String.valueOf(position));
        }
    }

    /**
     * Create a clickable field for links
     *
     * @param view        Layout the field is added to: the card's, or a table's grid
     * @param displayName Display name of the field
     * @param data        URL data
     */
    private void createLink(ViewGroup view, String displayName, final String data) {
        // The text shown is the raw value, while the value opened on tap gets a scheme added when
        // it lacks one.
        createActionable(R.layout.field_link, view, displayName, data, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String url = data;
                    if (!url.startsWith("https://") && !url.startsWith("http://")) {
                        url = "http://" + url;
                    }
                    Intent openUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    context.startActivity(openUrlIntent);
                } catch (Exception e) {
                    Toast.makeText(context, "Invalid URL", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Create and display a field for table
     *
     * @param holder         View holder of the field
     * @param position       Position of the item in the adapter
     * @param columnCount    Number of columns in the table
     * @param columnDefs     JSON string representation of the column types
     * @param data           Table data in JSON
     */
    private void createTable(ViewHolderCard holder, int position, int columnCount, String columnDefs, String data) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // The grid is inflated without being attached. It is added to the card at the end even if
        // parsing stops partway, so any cells already created still show.
        GridLayout grid = (GridLayout) inflater.inflate(R.layout.field_table, holder.mLayout, false);
        int currentColumn = 0;

        try {
            // Cells fill the grid row by row in the order they are added. The header names form
            // the first row only when the number of column definitions equals this count, for
            // example 3 definitions in a 3-column grid.
            grid.setColumnCount(columnCount);
            String[] rows = JSON.getValues(data);
            String[] cols = JSON.getValues(columnDefs);

            // Inflate column display names
            for (currentColumn = 0; currentColumn < cols.length; currentColumn++) {
                // Header cells pass an empty display name, so their label is hidden and only the
                // column's display name shows.
                createSimple(R.layout.field_table_cell_bold, grid, "", JSON.getValue(cols[currentColumn], "display_name"));
            }

            // Inflate content
            for (String row : rows) {
                String[] cells = JSON.getValues(row);

                for (currentColumn = 0; currentColumn < cells.length; currentColumn++) {
                    // Each cell takes its type from the column definition at the same index. A row
                    // with more cells than definitions throws, and the catch below ends the whole
                    // table there.
                    switch (JSON.getValue(cols[currentColumn], "type")) {
                        case "text":
                            // Plain text uses the narrow cell layout only in 3-column tables and
                            // the wide one otherwise. The other value types use the bold cell.
                            createSimple(columnCount == 3 ? R.layout.field_table_cell_simple : R.layout.field_table_cell_wide, grid, "", cells[currentColumn]);
                            break;
                        case "currency":
                            createSimple(R.layout.field_table_cell_bold, grid, "", cells[currentColumn]);
                            break;
                        case "location":
                            // A location cell uses the card's position, so storing it makes the
                            // whole card bind again.
                            createLocation(grid, position, "", cells[currentColumn]);
                            break;
                        case "link":
                            createLink(grid, "", cells[currentColumn]);
                            break;
                        case "datetime":
                            createSimple(R.layout.field_table_cell_bold, grid, "", Utils.formatDateTime(cells[currentColumn], true, true));
                            break;
                        case "date":
                            createSimple(R.layout.field_table_cell_bold, grid, "", Utils.formatDateTime(cells[currentColumn], true, false));
                            break;
                        case "time":
                            createSimple(R.layout.field_table_cell_bold, grid, "", Utils.formatDateTime(cells[currentColumn], false, true));
                            break;
                    }
                }
            }
        } catch (Exception e) {
            // Any parsing error stops the remaining cells but still lets the grid be added below.
            Log.e("aisle.adapter.card", "Error while inflating table: JSON error");
        }

        holder.mLayout.addView(grid);
    }

    /**
     * Inflates a non-clickable field and adds to a layout.
     *
     * @param layoutId    Layout resource of the field
     * @param view        Layout component (LinearLayout, GridLayout)
     * @param displayName Display name of the field
     * @param data        Value of the field
     */
    private void createSimple(final int layoutId, final ViewGroup view, String displayName, String data) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // The field layout must have a LinearLayout root that contains the two text views looked
        // up next.
        LinearLayout v = (LinearLayout) inflater.inflate(layoutId, view, false);

        TextView tvDisplayName = (TextView) v.findViewById(R.id.field_display_name);
        TextView tvData = (TextView) v.findViewById(R.id.field_data);

        // The pattern matches a backslash followed by a slash, so a JSON-escaped "a\/b" is shown
        // as "a/b".
        tvDisplayName.setText(displayName == null ? "" : displayName.replaceAll("\\\\/", "/"));
        // The value must not be null, since replaceAll is called on it directly.
        tvData.setText(data.replaceAll("\\\\/", "/"));
        // An empty or null name hides the label. Table cells rely on this to show only their
        // value.
        tvDisplayName.setVisibility((displayName == null || displayName.length() == 0) ? View.GONE : View.VISIBLE);

        view.addView(v);
    }

    /**
     * Inflates a clickable, underlined field and adds to a layout.
     *
     * @param layoutId    Layout resource of the field
     * @param view        Layout component (LinearLayout, GridLayout)
     * @param displayName Display name of the field
     * @param data        String to display on screen
     * @param listener    Click listener of the field's value
     */
    private void createActionable(int layoutId, final ViewGroup view, String displayName, String data, View.OnClickListener listener) {
        LayoutInflater inflater = LayoutInflater.from(context);
        LinearLayout v = (LinearLayout) inflater.inflate(layoutId, view, false);

        TextView tvDisplayName = (TextView) v.findViewById(R.id.field_display_name);
        TextView tvData = (TextView) v.findViewById(R.id.field_data);

        tvDisplayName.setText(displayName == null ? "" : displayName.replaceAll("\\\\/", "/"));
        tvData.setText(data.replaceAll("\\\\/", "/"));
        tvDisplayName.setVisibility((displayName == null || displayName.length() == 0) ? View.GONE : View.VISIBLE);
        // OR-ing in the flag adds the underline and keeps the text's other paint flags.
        tvData.setPaintFlags(tvData.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // Only the value text reacts to taps, not the label or the rest of the row.
        tvData.setOnClickListener(listener);

        view.addView(v);
    }

    @Override
    public int getItemCount() {
        return this.data.size();
    }

    /**
     * Passing null stops forwarding taps. The holders check for null at each tap.
     */
    public void setCardClickListener(CardClickListener listener) {
        this.cardClickListener = listener;
    }

    public void setCardHeartClickListener(CardHeartClickListener listener) {
        this.cardHeartClickListener = listener;
    }

    public void setCardImageClickListener(CardImageClickListener listener) {
        this.cardImageClickListener = listener;
    }

    /**
     * This receives taps on the collection header's picture, while the card image listener
     * receives taps on card pictures.
     */
    public void setImageClickListener(ImageClickListener listener) {
        this.imageClickListener = listener;
    }

    /**
     * Click listener interfaces for the items
     */
    public interface CardClickListener {
        /**
         * The position is the holder's position when the tap happens.
         */
        void onCardClick(View view, int position);
    }

    public interface CardHeartClickListener {
        void onHeartClick(View view, int position);
    }

    public interface CardImageClickListener {
        void onImageClick(View view, int position);
    }

    public interface ImageClickListener {
        void onImageClick(View view, int position);
    }

    /**
     * View holder for a card
     */
    public static class ViewHolderCard extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * The adapter fills these views directly during binding.
         */
        public TextView mTitle;
        public TextView mHeartCount;
        public TextView mLetter;

        public ImageView mImage;
        public ImageView mHeartIcon;

        public LinearLayout mLayout;

        private CardItemClickListener mListener;
        private CardItemHeartClickListener mHeartListener;
        private CardItemImageClickListener mImageListener;

        public ViewHolderCard(View v, CardItemClickListener listener, CardItemHeartClickListener heartListener, CardItemImageClickListener imageListener) {
            super(v);
            mTitle = (TextView) v.findViewById(R.id.li_card_title);
            mHeartCount = (TextView) v.findViewById(R.id.li_card_heart_count);
            mLetter = (TextView) v.findViewById(R.id.li_card_image_letter);

            mImage = (ImageView) v.findViewById(R.id.li_card_image);
            mHeartIcon = (ImageView) v.findViewById(R.id.li_card_heart_icon);

            mLayout = (LinearLayout) v.findViewById(R.id.li_card_layout);

            mListener = listener;
            mHeartListener = heartListener;
            mImageListener = imageListener;

            // The heart icon and the picture get their own listeners below, so a tap on either
            // goes to its own callback instead of this whole-item callback.
            v.setOnClickListener(this);

            mHeartIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mHeartListener != null) {
                        // The position is read at tap time rather than captured at bind time, so
                        // it follows any later inserts or removals.
                        mHeartListener.onHeartClick(v, getPosition());
                    }
                }
            });

            mImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mImageListener != null) {
                        mImageListener.onImageClick(v, getPosition());
                    }
                }
            });
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                mListener.onClick(v, getPosition());
            }
        }

        /**
         * Only the adapter's anonymous classes implement these interfaces, and they forward to the
         * public listener interfaces.
         */
        private interface CardItemClickListener {
            void onClick(View v, int position);
        }

        private interface CardItemHeartClickListener {
            void onHeartClick(View v, int position);
        }

        private interface CardItemImageClickListener {
            void onImageClick(View v, int position);
        }
    }

    /**
     * View holder for the collection header
     */
    public static class ViewHolderCollectionHeader extends RecyclerView.ViewHolder {
        public TextView mDescription;
        public ImageView mImage;

        /**
         * Set once in the constructor and read at each tap.
         */
        private ImageViewClickListener imageViewClickListener;

        public ViewHolderCollectionHeader(View v, ImageViewClickListener listener) {
            super(v);
            mDescription = (TextView) v.findViewById(R.id.li_collection_header_description);
            mImage = (ImageView) v.findViewById(R.id.li_collection_header_image);
            imageViewClickListener = listener;

            // Handle image view's click
            mImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (imageViewClickListener != null) {
                        // Like the card holder, this reports the position current at tap time.
                        imageViewClickListener.onClick(v, getPosition());
                    }
                }
            });
        }

        private interface ImageViewClickListener {
            void onClick(View v, int position);
        }
    }

    /**
     * Task to store the location details locally and refresh the item.
     */
    private class LocationTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            // This stays null when storing fails, which the post step treats as "do not refresh".
            String positionInAdapter = null;
            try {
                // The first parameter is the location identifier and the second is the row index,
                // written as a string.
                locationHelper.extractToDb(params[0]);
                positionInAdapter = params[1];
            } catch (Exception e) {
            }

            return positionInAdapter;
        }

        @Override
        protected void onPostExecute(String res) {
            try {
                // A null result makes parseInt throw, and the catch skips the refresh. A failed
                // store therefore does not rebind the row and start yet another task.
                int pos = Integer.parseInt(res);
                // Removing the same item and inserting it again at the same index makes the list
                // bind that row again, and the location is now found in storage.
                CardItem tempCard = (CardItem) data.get(pos);
                removeItem(pos);
                addItem(pos, tempCard);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Task to download the collection image and set the image.
     */
    private class CollectionImageTask extends AsyncTask<String, Void, Bitmap> {
        /**
         * The weak reference does not keep the picture view alive while the download runs.
         */
        private WeakReference<ImageView> imageWeakReference;

        private CollectionImageTask(ImageView imageView) {
            this.imageWeakReference = new WeakReference<>(imageView);
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap bitmap = null;
            try {
                // The picture is downloaded to storage first and then read from there. Any failure
                // returns null.
                collectionHelper.downloadImage(params[0]);
                bitmap = collectionHelper.loadImage(params[0], CollectionHelper.IMAGE_LARGE);
            } catch (Exception e) {
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap res) {
            try {
                // A failed download passes null, which clears the picture. If the view has already
                // been collected, the null dereference is caught and nothing happens.
                imageWeakReference.get().setImageBitmap(res);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Task to download the card image and set the image.
     */
    private class CardImageTask extends AsyncTask<String, Void, Bitmap> {
        /**
         * Both views are held weakly, so a finished task never keeps a discarded row alive.
         */
        private WeakReference<ImageView> imageWeakReference;
        private WeakReference<TextView> textWeakReference;

        private CardImageTask(ImageView imageView, TextView textView) {
            this.imageWeakReference = new WeakReference<>(imageView);
            this.textWeakReference = new WeakReference<>(textView);
            // The view is tagged with its newest task, so an older one that ends later leaves it
            imageView.setTag(this);
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap bitmap = null;
            try {
                // The picture is saved to local storage first, so later binds find it there and
                // skip downloading. Any failure returns null.
                cardHelper.downloadImage(params[0]);
                bitmap = cardHelper.loadImage(params[0], CardHelper.IMAGE_LARGE);
            } catch (Exception e) {
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            try {
                // If the image view is gone, the exception skips clearing the letter as well. A
                // failed download, or a view bound to another card since, keeps what it shows.
                if (result == null || imageWeakReference.get().getTag() != this)
                    return;
                // Only a bitmap for the view's newest task reaches this point, so the letter
                // placeholder is cleared together with the picture being set.
                imageWeakReference.get().setImageBitmap(result);
                textWeakReference.get().setText("");
            } catch (Exception e) {
            }
        }
    }
}
