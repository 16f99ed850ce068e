package com.cyravex.aisle.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Environment;
import android.util.Base64;
import android.util.DisplayMetrics;

import com.cyravex.aisle.backend.ImageCache;
import com.cyravex.aisle.backend.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * ImageHelper
 * A Helper class for handling image caching, storing and retrieving
 */
public class ImageHelper {

    // maximum available memory in kilobytes
    final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
    // use 1/4th of the available memory for the cache
    final int cacheSize = maxMemory / 4;
    private ImageCache imageCache;

    private Context context;

    /**
     * Constructor
     * Instantiates the image cache
     * @param context
     */
    public ImageHelper(Context context) {
        this.context = context;
        // cacheSize is a quarter of the heap limit in kilobytes; for example, a 256 MB limit gives
        // 262144 / 4 = 65536.
        this.imageCache = new ImageCache(cacheSize);
    }

    /**
     * Adds a bitmap to the memory cache
     * @param data - the data to be used as the bitmap key
     * @param bitmap - the bitmap to cache
     */
    public void addBitmapToMemoryCache(String data, Bitmap bitmap) {
        // A null key or null bitmap is ignored.
        if (data != null && bitmap != null) {
            // An existing entry is kept, so a newer bitmap under the same key is dropped.
            if (getBitmapFromMemCache(data) == null) {
                imageCache.put(data, bitmap);
            }
        }
    }

    /**
     * Retrieves a bitmap from the memory cache
     * @param data - the data used as the bitmap key
     * @return Bitmap - the retrieved bitmap
     */
    public Bitmap getBitmapFromMemCache(String data) {
        Bitmap bitmap = null;
        try {
            // Any exception from the cache is treated as a miss.
            bitmap = imageCache.get(data);
        } catch (Exception ex) { /* Nothing */ }

        return bitmap;
    }

    /**
     * Gets the image's path on storage
     * @param cat - the category the stored images belong to
     * @param imageKey - the key to read with
     */
    public String path(String cat, String imageKey) {
        // The file name is always the key plus ".png", whatever format write used.
        return getDiskPersistDir(this.context, cat) + File.separator + imageKey + ".png";
    }

    /**
     * Checks if the image exists on storage
     * @param cat - the image's category
     * @param imageKey - the key to check with
     */
    public boolean exists(String cat, String imageKey) {
        File imageFile = new File(getDiskPersistDir(this.context, cat) + File.separator + imageKey + ".png");
        return imageFile.exists();
    }

    /**
     * Reads and retrieves the specified image from storage
     * @param cat - the image's category
     * @param imageKey - the key to read with
     * @return Bitmap - the retrieved image
     * @throws IOException
     */
    public Bitmap read(String cat, String imageKey) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // decodeFile returns null when the file is missing or cannot be decoded. ARGB_8888 asks
        // for 4 bytes per pixel.
        return BitmapFactory.decodeFile(getDiskPersistDir(this.context, cat) + File.separator + imageKey + ".png", options);
    }

    /**
     * Writes the image to disk
     * @param data - the image to write
     * @param cat - the image category
     * @param imageKey - the key to write with
     * @throws IOException
     */
    public void write(String cat, String data, String imageKey) throws IOException {
        // PNG is lossless, so the quality of 90 has no effect on the output.
        this.write(cat, data, imageKey, Bitmap.CompressFormat.PNG, 90);
    }

    /**
     * Writes the image to disk
     * (An overload with more specs)
     * @param data - the image to write
     * @param cat - the image category
     * @param imageKey - the key to write with
     * @param compressFormat - the image compression format
     * @param quality - the image quality
     * @throws IOException
     */
    public void write(String cat, String data, String imageKey, Bitmap.CompressFormat compressFormat, int quality) throws IOException {
        // data must be Base64 text; Base64.decode throws IllegalArgumentException on bad input.
        byte[] decodedString = Base64.decode(data, Base64.DEFAULT);
        Bitmap image = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        if (image == null)
            throw new IOException("The data is not an image");
        File storageDir = new File(getDiskPersistDir(this.context, cat));
        if (!storageDir.exists())
            storageDir.mkdirs();
        // Always named with ".png", even for another compressFormat, so read, exists and delete
        // find it by the same name.
        File imageFile = new File(storageDir.getPath() + File.separator + imageKey + ".png");
        // FileOutputStream truncates any earlier file with this key.
        FileOutputStream fos = new FileOutputStream(imageFile);
        image.compress(compressFormat, quality, fos);
        fos.close();
    }

    /**
     * Deletes the specified image from disk
     * @param cat - the image's category
     * @param imageKey - the key to delete with
     * @throws IOException
     */
    public void delete(String cat, String imageKey) throws IOException {
        File storageDir = new File(getDiskPersistDir(this.context, cat));
        // A missing directory or file is a no-op.
        if (storageDir.exists()) {
            File imageFile = new File(storageDir.getPath() + File.separator + imageKey + ".png");
            if (imageFile.exists()) {
                imageFile.delete();
            }
        }
    }

    /**
     * Converts the bitmap into a circular bitmap
     * @param bitmap - the bitmap to be converted
     * @return Bitmap - the circularized bitmap
     */
    public static Bitmap circular(Bitmap bitmap) {
        Bitmap circularBitmap = null;
        try {
            // The output keeps the input size. Pixels outside the circle stay transparent. The
            // circle is centred and its radius is half the shorter side, using integer division:
            // 200x100 gives centre (100, 50) and radius 50.
            circularBitmap = Bitmap.createBitmap(
                bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

            BitmapShader shader = new BitmapShader(
                bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setShader(shader);

            Canvas c = new Canvas(circularBitmap);
            c.drawCircle(
                circularBitmap.getWidth()/2,
                circularBitmap.getHeight()/2,
                Math.min(circularBitmap.getWidth(), circularBitmap.getHeight()) / 2,
                paint);
        } catch (Exception ex) { /* Nothing */ }
        // null when bitmap is null or drawing throws.
        return circularBitmap;
    }

    /**
     * Converts a Dp integer to Px (based on the screen density)
     * @param dp - the dp to convert
     */
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = this.context.getResources().getDisplayMetrics();
        // Adding 0.5 before the cast rounds to the nearest pixel: 3 dp at density 1.5 is 4.5,
        // giving 5, where truncation would give 4.
        return (int) ((dp * displayMetrics.density) + 0.5);
    }

    /**
     * Retrieves the path of the images directory in this application's cache storage
     * @param context - a context used to get the directory from
     * @param uniqueName - the subdirectory name inside the cache directory
     * @return String - the path
     */
    public String getDiskPersistDir(Context context, String uniqueName) {
        String cachePath;
        // Uses the external cache when storage is mounted or not removable, and the internal cache
        // otherwise. uniqueName becomes a subdirectory.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Utils.isExternalStorageRemovable()) {
            cachePath = Utils.getExternalCacheDir(context).getPath();
        } else {
            cachePath = context.getCacheDir().getPath();
        }
        return cachePath + File.separator + uniqueName;
    }
}
