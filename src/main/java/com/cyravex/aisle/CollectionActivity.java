/*
 * Shows one collection, passed in the launching intent, as a scrollable card list that may start
 * with a header item built from the collection itself. onCreate first tints the action bar and
 * status bar from the title's first letter. When the collection's large image is already stored, a
 * color picked from that image later replaces the tint. Cards carried by the intent appear at
 * once, then DownloadCardsTask fetches them again and reloads, with loadCards rebuilding the
 * shared cardItems list each time. Heart taps update a card in place and sync it through
 * CardHeartTask, and image taps open a stored image in an external viewer.
 */
package com.cyravex.aisle;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.cyravex.aisle.adapters.CardAdapter;
import com.cyravex.aisle.backend.Extras;
import com.cyravex.aisle.backend.Utils;
import com.cyravex.aisle.helpers.CardHelper;
import com.cyravex.aisle.helpers.CollectionHelper;
import com.cyravex.aisle.helpers.Layout;
import com.cyravex.aisle.models.BaseItem;
import com.cyravex.aisle.models.CardItem;
import com.cyravex.aisle.models.CollectionHeaderItem;
import com.cyravex.aisle.models.CollectionItem;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

public class CollectionActivity extends ActionBarActivity {

    private CardAdapter cardAdapter;
    /**
     * Backing list handed to the adapter, and click positions index it directly. When a header is
     * shown it sits at index 0 and shifts every card down by one.
     */
    private ArrayList<BaseItem> cardItems;
    private CollectionItem collection;
    private MixpanelAPI mixpanelAPI;
    private CollectionHelper collectionHelper;
    private CardHelper cardHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collection);

        // Without a collection there is nothing to show, so the activity closes before any helper
        // or view setup.
        collection = getIntent().getParcelableExtra(Extras.EXTRA_COLLECTION);

        if (collection == null) {
            finish();
            return;
        }

        mixpanelAPI = MixpanelAPI.getInstance(getApplicationContext(), Extras.MIXPANEL_TOKEN);
        collectionHelper = new CollectionHelper(getApplicationContext());
        cardHelper = new CardHelper(getApplicationContext());

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(collection.getTitle());

        // Set default color to the title's letter color
        char firstChar = Character.toUpperCase(collection.getTitle().charAt(0));

        final boolean isImageSet = collection.getImage() != null && collection.getImage().length() > 0;
        // Utils.getColor turns the uppercased first letter into a color. The title must have at
        // least one character, or charAt(0) throws.
        int color = Utils.getColor(firstChar);

        Drawable actionBarBackgroundDrawable = new ColorDrawable(color);
        // Alpha 255 makes the bar fully opaque.
        actionBarBackgroundDrawable.setAlpha(255);
        actionBar.setBackgroundDrawable(actionBarBackgroundDrawable);
        setLollipopStatusBar(color);

        // Palette should only be set if the image is loaded
        if (isImageSet && collectionHelper.isImageExists(collection.getImage(), CollectionHelper.IMAGE_LARGE)) {
            // Palette extraction runs off the main thread, and the listener then overrides the
            // letter color. If the image has no vibrant swatch, the aisle_green resource color is
            // used instead.
            Palette.generateAsync(collectionHelper.loadImage(collection.getImage(), CollectionHelper.IMAGE_LARGE),
                    new Palette.PaletteAsyncListener() {
                        @Override
                        public void onGenerated(Palette palette) {
                            int color = palette.getVibrantColor(getResources().getColor(R.color.aisle_green));
                            Drawable actionBarBackgroundDrawable = new ColorDrawable(color);
                            actionBarBackgroundDrawable.setAlpha(255);
                            actionBar.setBackgroundDrawable(actionBarBackgroundDrawable);
                            setLollipopStatusBar(color);
                        }
                    });
        }

        RecyclerView cardList = (RecyclerView)findViewById(R.id.activity_collection_card_list);
        cardList.setHasFixedSize(false);
        cardList.setOverScrollMode(View.OVER_SCROLL_NEVER);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        cardList.setLayoutManager(mLayoutManager);

        Layout layout = new Layout();
        // The collection's layout value is loaded into a Layout object, which the adapter receives
        // at construction.
        layout.inflate(collection.getLayout());

        cardItems = new ArrayList<BaseItem>();
        cardAdapter = new CardAdapter(this, layout);
        cardList.setAdapter(cardAdapter);

        // Card taps are accepted but do nothing.
        cardAdapter.setCardClickListener(new CardAdapter.CardClickListener() {
            @Override
            public void onCardClick(View view, int position) {

            }
        });

        cardAdapter.setCardHeartClickListener(new CardAdapter.CardHeartClickListener() {
            @Override
            public void onHeartClick(View view, int position) {
                // Positions at or beyond the current list size are ignored.
                if (position < cardItems.size()) {
                    toggleHeart((CardItem)cardItems.get(position), position);
                }
            }
        });

        cardAdapter.setCardImageClickListener(new CardAdapter.CardImageClickListener() {
            @Override
            public void onImageClick(View view, int position) {
                if (position < cardItems.size()) {
                    openCardImage((CardItem) cardItems.get(position));
                }
            }
        });

        cardAdapter.setImageClickListener(new CardAdapter.ImageClickListener() {
            @Override
            public void onImageClick(View v, int position) {
                openCollectionImage();
            }
        });

        // Cards already in the intent are shown immediately. The task then downloads by tag id and
        // collection id, and its result triggers a second loadCards.
        loadCards();
        new DownloadCardsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                collection.getTagId(), collection.getId());
    }

    /**
     * On Lollipop and later, tints the status bar a darker shade of the given color. On older
     * versions it does nothing.
     */
    private void setLollipopStatusBar(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            float[] hsv = new float[3];
            Color.colorToHSV(color, hsv);
            // Scales the HSV value (brightness) by 0.8 and keeps hue and saturation. For example,
            // a value of 1.0 becomes 0.8 and a value of 0.5 becomes 0.4.
            hsv[2] *= 0.8f;
            int colorDark = Color.HSVToColor(hsv);
            window.setStatusBarColor(colorDark);
        }
    }

    /**
     * Sends one Mixpanel event named "Cards" with a single property. Any exception while building
     * or sending it is swallowed, so it does not reach the caller.
     */
    private void reportEvent(String key, Object value) {
        try {
            JSONObject props = new JSONObject();
            props.put(key, value);
            mixpanelAPI.track("Cards", props);
        } catch (Exception e) {}
    }

    /**
     * Rebuilds cardItems from the collection's current cards and pushes the list to the adapter.
     * If the collection holds no card array, both the list and the adapter are left as they were.
     */
    private void loadCards() {
        CardItem[] cards = collection.getCards();
        if (cards != null) {

            // Only add a header to the list if the collection has an image or description
            boolean showHeader = ((collection.getImage() != null && collection.getImage().length() != 0) ||
                    (collection.getDescription() != null && collection.getDescription().length() != 0));

            cardItems.clear();
            if (showHeader) {
                cardItems.add(new CollectionHeaderItem(collection));
            }

            // With a header shown and three cards, the list becomes the header at 0 and the cards
            // at 1 to 3.
            Collections.addAll(cardItems, cards);
            cardAdapter.updateList(cardItems);
        }
    }

    /**
     * Flips the heart locally first, then syncs it in the background. For example, an un-hearted
     * card with 5 hearts becomes hearted with 6, and toggling again returns it to 5.
     */
    private void toggleHeart(CardItem cardItem, int position) {
        boolean newHeartState = !cardItem.isHearted();
        reportEvent("Card Action", newHeartState ? "Hearted" : "Un-hearted");
        cardItem.setHearted(newHeartState);
        cardItem.setHeartCount(cardItem.getHeartCount() + (cardItem.isHearted() ? 1 : -1));
        // The card is removed and re-inserted at the same position, so the adapter receives the
        // updated item.
        cardAdapter.removeItem(position);
        cardAdapter.addItem(position, cardItem);

        // The task reads the card after it was changed above, so it sends the new state and count.
        new CardHeartTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cardItem);
    }

    private void openCollectionImage() {
        final boolean isImageSet = collection.getImage() != null && collection.getImage().length() > 0;

        if (isImageSet && collectionHelper.isImageExists(collection.getImage(),
                CollectionHelper.IMAGE_LARGE)) {
            String filePath = collectionHelper.getImagePath(collection.getImage(),
                    CollectionHelper.IMAGE_LARGE);
            Intent i = new Intent();
            i.setAction(Intent.ACTION_VIEW);
            i.setDataAndType(Uri.parse("file://" + filePath), "image/*");
            startActivity(i);
        } else if (isImageSet) {
            Toast.makeText(getApplicationContext(), getString(R.string.image_loader_downloading), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.image_loader_no_image), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Makes the same three-way choice as openCollectionImage, using the card's image and
     * CardHelper instead.
     */
    private void openCardImage(CardItem cardItem) {
        final boolean isImageSet = cardItem.getImage() != null && cardItem.getImage().length() > 0;

        if (isImageSet && cardHelper.isImageExists(cardItem.getImage(),
                CardHelper.IMAGE_LARGE)) {
            String filePath = cardHelper.getImagePath(cardItem.getImage(),
                    CardHelper.IMAGE_LARGE);
            Intent i = new Intent();
            i.setAction(Intent.ACTION_VIEW);
            i.setDataAndType(Uri.parse("file://" + filePath), "image/*");
            startActivity(i);
        } else if (isImageSet) {
            Toast.makeText(getApplicationContext(), getString(R.string.image_loader_downloading), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.image_loader_no_image), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Takes the tag id as ids[0] and the collection id as ids[1]. It downloads first, then reads
     * back the cards for that collection id through cardHelper.load.
     */
    private class DownloadCardsTask extends AsyncTask<String, Void, CardItem[]> {

        @Override
        protected CardItem[] doInBackground(String... ids) {
            CardItem[] cards = null;

            try {
                cardHelper.download(ids[0], ids[1]);
                ArrayList<CardItem> items = cardHelper.load(ids[1]);
                cards = new CardItem[items.size()];
                items.toArray(cards);
            } catch (Exception e) {
                cards = null;
            }

            return cards;
        }

        @Override
        protected void onPostExecute(CardItem[] result) {
            try {
                if (result != null && collection != null) {
                    collection.setCards(result);
                }

                loadCards();
            } catch (Exception e) {

            }
        }

    }

    /**
     * Sends a card's new heart state in two calls. updateStats goes first, with the heart count,
     * heart flag and comment count. toggleHeart follows, with the tag id, the card's collection id
     * and the card id. Failures are only logged.
     */
    private class CardHeartTask extends AsyncTask<CardItem, Void, Void> {

        @Override
        protected Void doInBackground(CardItem... cards) {
            try {
                cardHelper.updateStats(cards[0].getId(), cards[0].getHeartCount(),
                        cards[0].isHearted(), cards[0].getCommentCount());
                cardHelper.toggleHeart(collection.getTagId(), cards[0].getCollectionId(),
                        cards[0].getId(), cards[0].isHearted());
            } catch (Exception e) {
                Log.e("aisle.activity.clc", "Error occured while setting: " + e.getMessage());
            }

            return null;
        }

    }

}
