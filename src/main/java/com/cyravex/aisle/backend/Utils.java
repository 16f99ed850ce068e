/*
 * Static helpers for UI and cache code. They locate, size and delete the external cache directory,
 * turn the service's UTC timestamps into relative or localized text, shorten names, build small
 * label views, convert dp to pixels and map an initial letter to a color. No state is kept apart
 * from the color table and the time-unit constants; each method takes everything it needs as
 * arguments.
 */
package com.cyravex.aisle.backend;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyravex.aisle.R;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class Utils {

    /**
     * Holds 26 entries, so index start - 'A' covers 'A' through 'Z'. Any other character,
     * lowercase included, falls back to the fixed default in createColoredBitmap and getColor.
     */
    private final static String[] COLORS = {
            "#EF5350", "#F06292", "#BA68C8", "#9575CD", "#7986CB", "#42A5F5", "#29B6F6",
            "#26C6DA", "#4DB6AC", "#66BB6A", "#9CCC65", "#D4E157", "#FFEE58", "#FFCA28",
            "#FFA726", "#FF8A65", "#A1887F", "#BDBDBD", "#90A4AE", "#00E676", "#B388FF",
            "#FFD740", "#FF6E40", "#1DE9B6", "#82B1FF", "#FF8A80"};

    public static boolean isExternalStorageRemovable() {
        // Before Gingerbread this platform call does not exist, so storage is then treated as
        // removable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
            return Environment.isExternalStorageRemovable();
        return true;
    }


    /**
     * On Froyo and later the platform supplies the path. Otherwise it is rebuilt by hand, e.g. for
     * package com.cyravex.aisle: <external root>/Android/data/com.cyravex.aisle/cache/.
     */
    public static File getExternalCacheDir(Context context) {
        if (hasExternalCacheDir())
            return context.getExternalCacheDir();
        final String cacheDir = "/Android/data/" + context.getPackageName() + "/cache/";
        return new File(Environment.getExternalStorageDirectory().getPath() + cacheDir);
    }

    public static boolean hasExternalCacheDir() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    }

    /**
     * Recurses into subdirectories and sums file lengths; a plain file returns its own length. For
     * example, a folder with files of 100 and 250 bytes and a subfolder holding one 50-byte file
     * gives 400.
     */
    public static long getFolderSize(File dir) {
        long size = 0;
        if (dir.isDirectory()) {
            for (File file : dir.listFiles()) {
                size += getFolderSize(file);
            }
        } else
            size = dir.length();
        return size;
    }

    public static void deleteCache(File dir) {
        // Children are deleted first because File.delete removes a directory only when it is
        // empty, so the directory itself goes last.
        if (dir.isDirectory())
            for (File file : dir.listFiles())
                deleteCache(file);
        dir.delete();
    }

    @SuppressLint("SimpleDateFormat")
    public static String formatDate(String postedAt) {
        String formatted = "";
        try {
            // The literal "Posting..." is returned unchanged instead of being parsed.
            if (!postedAt.equals("Posting...")) {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                // The quoted 'Z' is only matched as text, so the zone must be set here for the
                // input to be read as UTC.
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date postedDate = format.parse(postedAt);

                Calendar now = Calendar.getInstance();
                long difference = now.getTimeInMillis() - postedDate.getTime();
                // Sorts the elapsed time into buckets by integer division with the constants
                // below. For example, 90 minutes gives "1h ago" and 45 days gives "1 month ago",
                // since a month counts as 30 days and a year as 365. A time in the future gives a
                // negative difference and so "Just now".
                if (difference < MINUTES)
                    formatted = "Just now";
                else if (difference < HOURS)
                    formatted = difference / MINUTES + "m ago";
                else if (difference < DAYS)
                    formatted = difference / HOURS + "h ago";
                else if (difference < MONTHS)
                    formatted = difference / DAYS + "d ago";
                else if (difference < YEARS)
                    formatted = (difference / MONTHS) + " month" + ((difference / MONTHS) == 1 ? "" : "s") + " ago";
                else
                    formatted = difference / YEARS + "y ago";
            } else
                formatted = postedAt;
        } catch (Exception ex) {
            // A parse failure, or a null input failing at equals, leaves the result as the empty
            // string.
            android.util.Log.e("aisle.util.dates", "Error while formatting date: " + ex.getMessage());
        }
        return formatted;
    }

    @SuppressLint("SimpleDateFormat")
    public static String formatDateTime(String data, boolean date, boolean time) {
        String formattedResult = "";

        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            // The quoted 'Z' is ignored, so the input is read in this zone: the service's times
            // are UTC. Output uses the device's default zone and locale.
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date d = format.parse(data);
            DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
            String dateString = df.format(d);
            DateFormat tf = DateFormat.getTimeInstance(DateFormat.MEDIUM);
            // Removes every ":00" from the localized time, so "10:30:00 AM" becomes "10:30 AM".
            String timeString = tf.format(d).replaceAll(":00", "");
            // Both flags true gives "date, time" and date alone gives the date. When date is false
            // the time alone is returned, whatever the time flag is.
            formattedResult = date && time ? dateString + ", " + timeString : !date ? timeString : dateString;
        } catch (Exception exe) {
            android.util.Log.e("aisle.util.dates", "Error while formatting date: " + exe.getMessage());
        }

        return formattedResult;
    }

    public static String formatName(String name) {
        if (name == null)
            return "";
        String first = "", second = "";
        // Keeps the first space-separated word plus the initial of the second, so "Jane Doe Smith"
        // becomes "Jane D.". A missing or blank second part returns the first word alone; "Jane
        // Doe" with two spaces splits into an empty second part and gives "Jane".
        String[] parts = name.split(" ");
        first = parts[0];
        if (parts.length == 1 || parts[1].trim().length() == 0)
            return first;
        second = parts[1];
        return first + " " + second.charAt(0) + ".";
    }

    public static TextView createLabelView(Context context, String labelText, int background) {
        TextView label = new TextView(context);
        label.setText(labelText);
        label.setBackground(context.getResources().getDrawable(background));
        label.setTextColor(context.getResources().getColor(R.color.gray_9));
        label.setTextSize(12);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // A right margin of 6 dp separates consecutive labels laid out in a row.
        params.setMargins(0, 0, dpToPx(context, 6), 0);
        label.setLayoutParams(params);
        return label;
    }

    public static TextView createExcessCountView(Context context, int count) {
        // Produces text such as "+3" on the yellow rounded background.
        return createLabelView(context, "+" + String.valueOf(count), R.drawable.roundrect_yellow);
    }

    public static int dpToPx(Context context, int dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to the nearest pixel. At density 1.5, 6 dp is 9.0 +
        // 0.5, which gives 9, and 3 dp is 4.5 + 0.5, which gives 5.
        return (int) (dp * scale + 0.5);
    }

    /**
     * Millisecond units for formatDate. They are static finals, so they are set when the class
     * loads even though they are declared after their use.
     */
    private static final long SECONDS = 1000, MINUTES = 60 * SECONDS, HOURS = 60 * MINUTES, DAYS = 24
            * HOURS, MONTHS = 30 * DAYS, YEARS = 365 * DAYS;

    public static Bitmap createColoredBitmap(char start) {
        // Builds a 100×100 ARGB bitmap filled with the letter's color from COLORS.
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        String color = "#aaaaaa";
        if (start >= 'A' && start <= 'Z')
            color = COLORS[start - 'A'];
        bitmap.eraseColor(Color.parseColor(color));
        return bitmap;
    }

    public static int getColor(char start) {
        String color = "#aaaaaa";
        if (start >= 'A' && start <= 'Z')
            color = COLORS[start - 'A'];
        return Color.parseColor(color);
    }

}
