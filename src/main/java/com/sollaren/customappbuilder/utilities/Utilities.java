package com.sollaren.customappbuilder.utilities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.sollaren.customappbuilder.analytics.Analytics;
import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.data.IDataAccess;
import com.sollaren.customappbuilder.data.encryption.EncryptDecrypt;
import com.sollaren.customappbuilder.data.encryption.EncryptDecryptFactory;
import com.sollaren.customappbuilder.main.MainApp;
import com.sollaren.customappbuilder.ui.component.TypefaceSpan;
import com.sollaren.customappbuilder.ui.drawable.RadialGradient;
import com.sollaren.federal.R;
import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.nio.channels.FileChannel;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class that contains methods used by multiple classes.
 */
public class Utilities {
    public static final String ENCRYPTION_PREFIX = "encrypted_";
    public static final String THUMBNAIL_PREFIX = "thumb_";
    public static final String FORM_PREVIEW_FILE_EXTENSION = ".html";
    public static final String FORM_AUDIO_EXTENSION = ".m4a";
    private static final String FORM_IMAGE_EXTENSION = ".jpg";
    /**
     * Longer side of a thumbnail, in dp.
     */
    private static final int THUMBNAIL_SIZE_DP = 100;
    public static final String USER_DATA_PATH = "/userdata/";
    /**
     * In degrees; used by isZeroLatLon.
     */
    private static final double ZERO_TOLERANCE = 0.001;
    /**
     * Next id handed out by generateViewId below API 17, always within 1 to 0x00FFFFFF.
     */
    private static final AtomicInteger generatedId = new AtomicInteger(1);
    /**
     * THEME_LIGHT and THEME_DARK are chosen in setTheme; THEME_DARK goes with white accent text.
     */
    public static final int THEME_LIGHT = 1;
    private static final int THEME_DARK = 0;
    private static final String EMAIL_REGEX_PATTERN = "(?i)^[-a-z0-9~!$%^&*_=+}{\\'?]+(\\.[-a-z0-9~!$%^&*_=+}{\\'?]+)*@([a-z0-9_][-a-z0-9_]*(\\.[-a-z0-9_]+)*\\.([a-zA-Z0-9]{1,25}))$";
    private static final Logger Log = LoggerFactory.getLogger(Utilities.class);

    static final String BUILD_TAG = "BUILD_TAG";
    static final String BUILD_VARIANT = "BUILD_VARIANT";
    static final String GIT_COMMIT = "GIT_COMMIT";
    static final String GIT_BRANCH = "GIT_BRANCH";

    /**
     * Longest side in pixels for saved images. The backup size is used after an OutOfMemoryError.
     */
    private static final int DEFAULT_IMAGE_SIZE = 2048;
    private static final int DEFAULT_BACKUP_IMAGE_SIZE = 1024;

    /**
     * Total attempts, including the first, in saveEncryptedBmpWithRetries.
     */
    private static int BMP_SAVE_MAX_ATTEMPTS = 3;

    /**
     * Initial great-circle bearing from point 1 to point 2, in degrees from -180 to 180, clockwise
     * from north.
     */
    private static double bearing(double lat1, double lng1, double lat2, double lng2) {
        double degrees_to_radians = Math.PI / 180.0;

        double phi1 = degrees_to_radians * lat1;
        double phi2 = degrees_to_radians * lat2;

        double lam1 = degrees_to_radians * lng1;
        double lam2 = degrees_to_radians * lng2;

        return Math.atan2(Math.sin(lam2 - lam1) * Math.cos(phi2),
                Math.cos(phi1) * Math.sin(phi2) - Math.sin(phi1)
                        * Math.cos(phi2) * Math.cos(lam2 - lam1)
        ) * 180 / Math.PI;
    }

    /**
     * Replaces the alpha of the input hex color with C8
     * @param color Hex color string
     * @return Parsed color with C8 alpha
     */
    public static int adjustAccentColor(String color) {
        // Expects "#AARRGGBB", where indexes 1 and 2 are the alpha digits. Example: "#FF336699"
        // becomes "#C8336699", about 78% opacity. With "#RRGGBB" the red digits would be replaced
        // instead.
        StringBuilder newColor = new StringBuilder(color);
        newColor.setCharAt(1, 'C');
        newColor.setCharAt(2, '8');
        return Color.parseColor(newColor.toString());
    }

    /**
     * performs equality test on contents of two lists for which equals
     * method has been overridden
     * @param a
     * @param b
     * @return equality result
     */
    public static boolean areListsEqual(List a, List b) {
        // Two nulls are equal, and a null never equals a non-null. The size check returns false
        // before equals is called.
        if ((a != null && b != null && a.size() == b.size()) ||
            (a == null && b == null)) {
            if (a != null && b != null) {
                return a.equals(b);
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * performs equality test on contents of two maps for which equals
     * method has been overridden
     * @param mapOne
     * @param mapTwo
     * @return equality result
     */
    public static boolean areMapsEqual(Map mapOne, Map mapTwo) {
        // Same null and size rules as areListsEqual.
        if ((mapOne != null && mapTwo != null && mapOne.size() == mapTwo.size()) ||
                (mapOne == null && mapTwo == null)) {
            if (mapOne != null && mapTwo != null) {
                return mapOne.equals(mapTwo);
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Check equality of two objects for which equals method has been overridden
     * @param a - object one
     * @param b - object two
     * @return equality result
     */
    public static boolean areObjectsEqual(Object a, Object b) {
        // Two nulls are equal; otherwise a's equals decides.
        return (a != null && b != null && a.equals(b)) ||
                (a == null && b == null);
    }

    /**
     * Converts bundle extras to a string
     * @param bundle
     * @return Bundle data as a string
     */
    public static String bundle2string(Bundle bundle) {
        String string = "";
        // Verify the bundle
        if (bundle == null) {
            return string;
        }

        // Get bundle contents
        Set<String> keys = bundle.keySet();
        Iterator<String> it = keys.iterator();

        // Create resulting string
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(string);
        // Produces "key: value " pairs in keySet order, each followed by a space. An empty bundle
        // gives "".
        while (it.hasNext()) {
            String key = it.next();
            stringBuilder.append(key);
            stringBuilder.append(": ");
            stringBuilder.append(bundle.get(key));
            stringBuilder.append(" ");
        }
        return stringBuilder.toString();
    }


    /**
     * Calculates a GPS distance between two coordinates
     * @param lat1
     * @param lng1
     * @param lat2
     * @param lng2
     * @return distance (miles)
     */
    public static double calcDistance(double lat1, double lng1, double lat2, double lng2) {
        double earthRadius = 3958.76; // Earth's radius in Miles
        double phi1 = lat1 * 0.017453292519943295;
        double phi2 = lat2 * 0.017453292519943295;
        double dLng = lng2 * 0.017453292519943295 - lng1 * 0.017453292519943295;
        // Spherical law of cosines. 0.017453292519943295 is PI/180, and the radius puts the result
        // in miles.
        return Math.acos(Math.max(-1.0, Math.min(1.0, Math.sin(phi1) * Math.sin(phi2)
                + Math.cos(phi1) * Math.cos(phi2) * Math.cos(dLng)))) * earthRadius;
    }

    /**
     * Calculates heading between two points given their latitudes and longitudes.
     * @param firstLat Latitude of the first point
     * @param firstLon Longitude of the first point
     * @param secondLat Latitude of the second point
     * @param secondLon Longitude of the second point
     * @return Degrees of heading.
     */
    public static double calcHeading(double firstLat, double firstLon, double secondLat, double secondLon) {
        // Shifts the bearing into 0 to 360: -90 becomes 270 and 45 stays 45.
        return (bearing(firstLat, firstLon, secondLat, secondLon) + 360) % 360;
    }

    /**
     * Check if external storage is available for read/write
     * @return True if external storage is available
     */
    public static boolean checkExternalStorageAvailability() {
        boolean mExternalStorageAvailable;
        boolean mExternalStorageWriteable;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        } else {
            // Something else is wrong. It may be one of many other states,
            // but all we need to know is we can neither read nor write
            mExternalStorageAvailable = mExternalStorageWriteable = false;
        }

        // Read-only media counts as unavailable, because both flags must be true.
        return mExternalStorageAvailable && mExternalStorageWriteable;
    }

    /**
     * Only an existing file of zero length is logged as an error and reported to Analytics. Every
     * other case is logged at debug, and nothing is thrown.
     */
    public static void checkZeroSizeImage(String calledFrom, String fileName) {
        if(!TextUtils.isEmpty(fileName)) {
            File imageFile = new File(fileName);
            if (imageFile.exists()) {
                if (imageFile.isFile()) {
                    long size = imageFile.length();
                    String errorMsg = String.format(Locale.US, "%s(): File:%s Size:%d",
                            calledFrom, imageFile.getName(), size);
                    if(size == 0) {
                        Log.error(errorMsg);
                        Map<String, String> info = new HashMap<>();
                        info.put("errorMsg", errorMsg);
                        Analytics.INSTANCE.zeroSizeBinaryFileIssue(info);
                    } else {
                        Log.debug(errorMsg);
                    }
                } else {
                    Log.debug("{}(): {} is not actually a file", calledFrom, fileName);
                }
            } else {
                Log.debug("{}(): {} does not exist", calledFrom, fileName);
            }
        } else {
            Log.debug("{}(): fileName is null or empty", calledFrom);
        }
    }

    /**
     * Closes the soft keyboard
     * @param context
     * @param windowToken
     */
    public static void closeSoftInput(Context context, IBinder windowToken) {
        InputMethodManager imm = (InputMethodManager)
                context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(windowToken, 0);
    }

    /**
     * Compress a byte array with gzip.
     * @param input byte[] to compress.
     * @return Compressed byte array.
     * @throws IOException Compression failed.
     */
    public static byte[] compress(byte[] input) throws IOException {
        // The buffer starts at the input length and grows if the gzip output is larger.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(input.length);
        GZIPOutputStream gzip = new GZIPOutputStream(bos);
        gzip.write(input);
        // close() writes the gzip trailer, so it must run before toByteArray().
        gzip.close();
        byte[] compressed = bos.toByteArray();
        bos.close();
        return compressed;
    }

    /**
     * This method converts dp unit to equivalent pixels, depending on device density.
     *
     * @param dp      A value in dp (density independent pixels) unit. Which we need to convertDpToPixels into pixels
     * @param context Context to get resources and device specific display metrics
     * @return A float value to represent pixels equivalent to dp depending on device density
     */
    public static int convertDpToPixels(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // densityDpi/160 is the scale factor. 10.5 dp at 480 dpi is 31.5 px, truncated to 31.
        float px = dp * (metrics.densityDpi / 160f);
        return (int)px;
    }

    /**
     * This method converts device specific pixels to density independent pixels.
     *
     * @param px      A value in px (pixels) unit. Which we need to convertPixelsToDp into dp
     * @param context Context to get resources and device specific display metrics
     * @return A float value to represent dp equivalent to px value
     */
    public static int convertPixelsToDp(float px, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // The inverse of convertDpToPixels. 100 px at 480 dpi gives 33 after truncation.
        float dp = px / (metrics.densityDpi / 160f);
        return (int)dp;
    }

    /**
     * Converts from seconds to a time string formatted h:mm:ss or h:mm
     *
     * @param seconds
     * @param includeSeconds
     * @return converted time string
     */
    public static String convertSecondsToHMmSs(long seconds, boolean includeSeconds) {
        // Hours wrap at 24. Example: 90061 seconds is 25h 1m 1s and formats as 1:01:01.
        long second = seconds % 60;
        long minute = (seconds / 60) % 60;
        long hour = (seconds / (60 * 60)) % 24;
        if(includeSeconds) {
            return String.format(Locale.US, "%d:%02d:%02d", hour, minute, second);
        } else {
            return String.format(Locale.US, "%d:%02d", hour, minute);
        }
    }

    /**
     * Copies the contents of the source file into the destination file. The
     * destination file is created if it doesn't exist, otherwise overwritten
     *
     * @param src Source file to copy
     * @param dst Destination file
     * @throws IOException
     */
    public static void copyFile(File src, File dst) throws IOException {
        FileChannel inChannel = new FileInputStream(src).getChannel();
        FileChannel outChannel = null;
        try {
            outChannel = new FileOutputStream(dst).getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } finally {
            if (inChannel != null) inChannel.close();
            if (outChannel != null) outChannel.close();
        }
    }

    /**
     * RGB_565 uses 2 bytes per pixel and has no alpha. generate is passed on as
     * overrideImageFilename.
     */
    public static void createAndSaveThumbnail(byte[] image, File destFile, EncryptDecrypt encryptDecrypt, boolean generate) throws IOException, GeneralSecurityException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length, options);
        createAndSaveThumbnail(bitmap, destFile, encryptDecrypt, generate);
    }

    /**
     * Rebuilds a missing thumbnail from its full image by reversing the naming:
     * encrypted_thumb_123.jpg is looked up as encrypted_123.jpg. Does nothing if the thumbnail
     * exists, the full image is missing, or the image doesn't decode.
     */
    private static void createThumbnailIfNotExist(String fileName, EncryptDecrypt encryptDecrypt) throws IOException, GeneralSecurityException {
        File file = new File(fileName);
        if (!file.exists()) {
            String calcImageName = file.getName().replace(Utilities.ENCRYPTION_PREFIX + Utilities.THUMBNAIL_PREFIX, Utilities.ENCRYPTION_PREFIX);
            File fileToConvert = new File(file.getParent(), calcImageName);
            if (fileToConvert.exists()) {
                Bitmap bitmap = Utilities.getImageBitmap(fileToConvert.getAbsolutePath(), encryptDecrypt);
                if(bitmap != null) {
                    createAndSaveThumbnail(bitmap, file, encryptDecrypt, false);
                }
            }
        }
    }

    /**
     * Creates a down sampled image from an image file
     *
     * @param f Image file
     * @return Bitmap created from file, null on exception
     */
    public static Bitmap decodeFile(File f) {
        FileInputStream fis = null;
        try {
            // Decode the image from the stream.
            fis = new FileInputStream(f);
            return BitmapFactory.decodeStream(fis, null, null);
        } catch (FileNotFoundException e) {
            Log.error("decodeFile(): ", e);
        } finally {
            try {
                if (fis != null)
                    fis.close();
            } catch (IOException e) {
                Log.error("decodeFile(): ", e);
            }
        }
        return null;
    }

    /**
     * Uncompress a byte array with gzip.
     * @param input byte[] to decompress.
     * @return Decompressed byte array.
     * @throws IOException Decompression failed.
     */
    public static byte[] decompress(byte[] input) throws IOException {

        // The input must be a complete gzip stream.
        ByteArrayInputStream bis = new ByteArrayInputStream(input);
        GZIPInputStream gis = new GZIPInputStream(bis, 32);

        byte[] buf = new byte[32];
        int len;

        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        while ((len = gis.read(buf)) != -1) {
            bos.write(buf, 0, len);
        }

        gis.close();
        bis.close();
        byte[] decompressed = bos.toByteArray();
        bos.close();

        return decompressed;
    }

    /**
     * Deletes a file
     *
     * @param context
     * @param fileName Name of the file with full directory path to be deleted
     */
    public static boolean deleteFile(Context context, String fileName) {
        File file = new File(fileName);
        if (file.exists()) {
            file.delete();
        } else {
            return false;
        }
        return true;
    }

    /**
     * Deletes a folder and all files within it
     *
     * @param context
     * @param folderName Name of the folder to delete (e.g. Attachments)
     */
    public static boolean deleteFolder(Context context, String folderName) {
        // getFormFolderPath also creates the user folder if it is missing.
        String filePath = getFormFolderPath(context, folderName);
        File destFile = new File(filePath);
        if (destFile.exists()) {
            // Only direct children are deleted. A subdirectory with contents stays, and then the
            // folder itself can't be deleted and false is returned.
            File[] files = destFile.listFiles();

            if(files != null) {
                for (int i = 0; i < files.length; i++) {
                    files[i].delete();
                }
            }
            return destFile.delete();
        }
        return false;
    }

    /**
     * Draws overlay text into an image at the bottom right and returns the new image.
     */
    private static Bitmap drawImageOverlayText(Bitmap image, String text) {
        Bitmap result = image;
        // Drawing needs a mutable bitmap. The copy is a new object, and the returned bitmap is
        // that copy, not image.
        if(!result.isMutable()) {
            Log.debug("drawImageOverlayText(): Image is not mutable - making mutable copy");
            result = result.copy(result.getConfig(), true);
        }
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextAlign(Paint.Align.RIGHT);
        Rect textRect = new Rect();
        paint.getTextBounds(text, 0, text.length(), textRect);
        // With RIGHT alignment, xPos is the right edge of the text. yPos is the baseline, 20 px
        // above the bottom.
        int xPos = result.getWidth() - 20;
        int yPos = result.getHeight() - 20;
        // Text size is a fifteenth of the longer side: 2048 px gives 136.
        paint.setTextSize(Math.max(result.getWidth(), result.getHeight()) / 15);
        paint.setColor(Color.WHITE);
        // The black shadow keeps the white text readable on light images.
        paint.setShadowLayer(20.0f, 0.0f, 0.0f, Color.BLACK);
        canvas.drawText(text, xPos, yPos, paint);
        return result;
    }

    /**
     * Enceodes a string to UTF-8
     * @param str
     * @return UTF-8 encoded String
     */
    public static String encodeUtf8(String str) {
        try {
            byte[] utf8Bytes = str.getBytes("UTF-8");
            return new String(utf8Bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return str;
        }
    }

    /**
     * Generate a unique value to be used as a view id
     *
     * @return Unique view id
     */
    @SuppressLint("NewApi")
    public static int generateViewId() {
        // Below API 17 a compare-and-set loop hands out ids from 1 to 0x00FFFFFF. It returns the
        // value before the increment, and a lost race retries with the fresh value.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            for (;;) {
                final int result = generatedId.get();
                // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
                int newValue = result + 1;
                if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
                if (generatedId.compareAndSet(result, newValue)) {
                    return result;
                }
            }
        } else {
            return View.generateViewId();
        }
    }

    /**
     * Returns the app action bar height dynamically as the value can differ
     * between resolutions.
     *
     * @param context
     * @return Action bar height in pixels
     */
    public static int getActionBarHeightPx(Context context) {
        int[] attrs = {android.R.attr.actionBarSize};
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs);
        // Returns 0 when the theme has no actionBarSize. The TypedArray must be recycled after
        // use.
        int actionBarHeight = a.getDimensionPixelSize(0, 0);
        a.recycle();

        return actionBarHeight;
    }

    /**
     * Gets a drawable using it's string name
     *
     * @param name
     * @param cls
     * @return Drawable resource id
     */
    public static int getAndroidDrawable(String name, Class<?> cls) {
        try {
            // Looks up a static int field by name on a resource class such as R.drawable. For a
            // static field the argument to getInt is ignored. Returns -1 when no such field
            // exists.
            Field idField = cls.getDeclaredField(name);
            return idField.getInt(idField);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public static String getAppVersion(Context context) {
        // Returned when the package info can't be found.
        String version = "0.0.0";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return version;
    }

    /**
     * Gets the path of an audio file
     * @param context
     * @param customerId
     * @param fileName
     * @param createDirectories
     * @param encrypted
     * @return Path of the audio file
     */
    public static String getAudioPath(Context context, String customerId, String fileName, boolean createDirectories, boolean encrypted) {
        String prefix = encrypted ? Utilities.ENCRYPTION_PREFIX : "";
        return getBinaryPath(context, customerId, prefix, fileName, Utilities.FORM_AUDIO_EXTENSION, createDirectories);
    }

    /**
     * Returns the current battery level
     * @param context
     * @return Battery level 0-100, plus 100 while charging
     */
    public static int getBatteryLevel(Context context) {
        // A null receiver reads the last sticky battery broadcast without registering anything.
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        int ret = 0;

        if (batteryIntent != null) {
            int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            int plugged = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            // && binds tighter than ||, so CHARGING counts on its own and FULL counts only while
            // plugged in.
            final boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL && plugged != 0;

            int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);

            ret = level * 100 / scale;
            if (isCharging) {
                ret += 100;
            }
        }

        return ret;
    }

    /**
     * Returns the file path to a custom binary file with a given file name and extension
     * @param context
     * @param customerId
     * @param prefix
     * @param fileName
     * @param fileExtension
     * @param createDirectories If true the directories that don't exist will be created
     * @return Path to a binary file
     */
    public static String getBinaryPath(Context context, String customerId, String prefix, String fileName, String fileExtension, boolean createDirectories) {
        File file = new File(getFormFolderPath(context, customerId));
        // Example: prefix "encrypted_", name "123" and extension ".jpg" give encrypted_123.jpg in
        // the customerId folder.
        String filePath = String.format(Locale.US, "%s%s%s", prefix, fileName, fileExtension);

        // Directories are created only on request. Without it, the returned path can point into a
        // folder that doesn't exist.
        if (!file.exists() && createDirectories) {
            file.mkdirs();
        }

        return new File(file, filePath).getPath();
    }

    /**
     * Returns bitmap from vector drawable resource
     * @param context
     * @param drawableRes Application vector drawable
     * @param paintWhiteBackground Should paint white background
     * @return
     */
    public static Bitmap getBitmapFromVectorDrawable(Context context, int drawableRes, boolean paintWhiteBackground) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes);
        if (Build.VERSION.SDK_INT < 21) {
            // Below API 21 the drawable is wrapped, and mutate() gives it its own state apart from
            // other users of the resource.
            drawable = DrawableCompat.wrap(drawable).mutate();
        }
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888 );
        Canvas canvas = new Canvas(bitmap);
        if(paintWhiteBackground) canvas.drawColor(Color.WHITE);
        // The bounds equal the intrinsic size, so the drawable fills the bitmap.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Darkens the input color by a specific percentage
     * @param bg Color to darken
     * @param percentage Amount to darken
     * @return Darkened color
     */
    public static int getDarkenColor(int bg, double percentage){
        // percentage is a fraction of the full 0 to 255 range: 0.2 subtracts 51 from each channel,
        // clamped at 0. Alpha is kept.
        int r = (int) Math.max(0, Color.red(bg) - 255 * percentage);
        int g = (int) Math.max(0, Color.green(bg) - 255 * percentage);
        int b = (int) Math.max(0, Color.blue(bg) - 255 * percentage);

        return Color.argb(Color.alpha(bg), r, g, b);
    }

    /**
     * Returns the public pictures directory on feature phones, the app files directory otherwise
     * @param context
     * @return the directory path, or an empty string if it doesn't exist
     */
    public static String getDirectoryFolderPath(Context context) {
        if(Utilities.isFeaturePhone()){
            final File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            if(path.exists()) {
                return path.getPath();
            }
        }else{
            final File path = context.getFilesDir();
            if(path.exists())
                return path.getPath();
        }
        return "";
    }

    /**
     * Returns the path to the folder on the phone with a forced path from server
     * @param context
     * @param pathFromServer
     * @return the path to the form's folder on the phone
     */
    public static String getFormFolderPath(Context context, String pathFromServer) {
        // getUserFolderPath creates the user folder, but the pathFromServer subfolder is not
        // created here.
        String mainFolderPath = Utilities.getUserFolderPath(context);
        File destFile = new File(mainFolderPath + "/" + pathFromServer);

        return destFile.getPath();
    }

    /**
     * Returns the form html path, creates the directory to house the form html files if it doesn't exist
     * @param context
     * @return form html path
     */
    public static File getFormHtmlPath(Context context) {
        // Create the form html files directory if it doesn't exist
        File directory = new File(context.getFilesDir() + "/html_forms");
        if (!directory.exists()) {
            directory.mkdirs();
        }

        return directory;

    }

    /**
     * Returns gradient background for Login screen.
     * @param mainAct Activity
     * @return Login background drawable resource
     */
    public static Drawable getGradientBackgroundDrawable(Activity mainAct) {
        Resources res = mainAct.getResources();

        int colorStart = res.getColor(R.color.background_login_landing_light);
        int colorEnd = res.getColor(R.color.background_login_landing_dark);

        Drawable background;

        if(BuildConfigUtils.isEncoreBased()) {
            GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{colorStart, colorEnd});
            gradient.setCornerRadius(0f);
            background = gradient;
        } else {
            background = new RadialGradient(colorStart, colorEnd, 780.0f);
        }

        return background;
    }

    /**
     * Gets an image bitmap from a file, optionally creates a thumbnail if it doesn't exit
     * @param file path of the bitmap file
     * @param createThumb boolean to create a thumbnail or not
     * @return Bitmap of the image decoded from the file
     */
    public static Bitmap getImageBitmap(String file, boolean createThumb){
        // Any security or IO error returns null, including an error while building the thumbnail,
        // in which case the image is not decoded.
        Bitmap result = null;
        try {
            EncryptDecrypt encryptDecrypt = EncryptDecryptFactory.create();
            if (createThumb) {
                createThumbnailIfNotExist(file, encryptDecrypt);
            }

            result = getImageBitmap(file, encryptDecrypt);
        } catch (GeneralSecurityException | IOException e) {
            Log.error("Error in getImageBitmap(): ", e);
        }
        return result;
    }

    /**
     * Gets an InputStream for a given image that can be used to read in a bitmap.
     * @param context
     * @param srcFile File object to obtain InputStream from.
     * @return InputStream from the passed in source.
     * @throws FileNotFoundException Either an invalid file path or Uri was given.
     */
    private static InputStream getImageInputStream(Context context,
                                                   File srcFile,
                                                   Uri srcUri) throws FileNotFoundException {
        File resolvedSrcFile = srcFile;
        // A content Uri is opened through the resolver, and a file Uri replaces srcFile. Any other
        // scheme falls back to srcFile. Returns null, not an exception, when the resolved file
        // doesn't exist.
        if (srcUri != null) {
            String scheme = srcUri.getScheme();
            if (scheme.equals("file")) {
                resolvedSrcFile = new File(srcUri.getPath());
            } else if (scheme.equals("content")) {
                return context.getContentResolver().openInputStream(srcUri);
            }
        }
        InputStream inputStream = null;
        if (resolvedSrcFile != null && resolvedSrcFile.exists()) {
            inputStream = new FileInputStream(resolvedSrcFile);
        }
        return inputStream;
    }

    /**
     * Gets the path of an image file
     * @param context
     * @param customerId
     * @param fileName
     * @param createDirectories
     * @param encrypted
     * @return Path of the image file
     */
    public static String getImagePath(Context context, String customerId, String fileName, boolean createDirectories, boolean encrypted) {
        String prefix = encrypted ? Utilities.ENCRYPTION_PREFIX : "";
        return getBinaryPath(context, customerId, prefix, fileName, Utilities.FORM_IMAGE_EXTENSION, createDirectories);
    }

    /**
     * Gets the bitmap of the launcher resource, nice for subtle branding with an image in the header
     * @param context
     * @return Launcher image as Bitmap
     */
    public static Bitmap getLauncherIconBitmap(Context context) {
        return BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
    }

    /**
     * Lightens the input color by a specific percentage
     * @param bg Color to modify
     * @param percentage How much lighter to make the input color
     * @return Lightened color
     */
    public static int getLightenColor(int bg, double percentage){
        // percentage is a fraction of 255: 0.2 adds 51 to each channel, clamped at 255. Alpha is
        // kept.
        int r = (int) Math.min(255, Color.red(bg) + 255 * percentage);
        int g = (int) Math.min(255, Color.green(bg) + 255 * percentage);
        int b = (int) Math.min(255, Color.blue(bg) + 255 * percentage);

        return Color.argb(Color.alpha(bg), r, g, b);
    }

    /**
     * Gets the application's manifest meta-data
     * @param context
     * @return Application metadata
     */
    public static final Bundle getManifesetMetadata(final Context context) throws PackageManager.NameNotFoundException{
        final PackageManager pm = context.getPackageManager();
        final ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        // metaData is null when the manifest declares no meta-data.
        return ai.metaData;
    }

    /**
     * Getter for Play Services library version number
     * @param context Application context
     * @return Library version number
     */
    public static String getPlayServicesLibraryVersion(final Context context) {
        String version;
        try {
            version = String.valueOf(context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA).metaData.getInt("com.google.android.gms.version"));
        } catch (PackageManager.NameNotFoundException e) {
            // The exception text is returned in place of a version number.
            version = e.toString();
        }
        return version;
    }

    /**
     * Getter for Play Services application version number
     * @param context Application context
     * @return Application version number
     */
    public static String getPlayServicesVersion(final Context context) {
        String playServicesPackage = "com.google.android.gms";
        String version;
        try {
            version =  context.getPackageManager().getPackageInfo(playServicesPackage, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The exception text is returned in place of a version name, for example when Play
            // Services isn't installed.
            version = e.toString();
        }
        return version;
    }

    /**
     * This method returns height of the screen depending on the density
     *
     * @param context context of the application
     * @return screen height
     */
    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * evaluate screen size of device
     * @param context
     * @return screen size
     */
    public static int getScreenLayoutSize(Context context) {
        // The mask keeps only the size bits, which form one of the SCREENLAYOUT_SIZE_ constants.
        return context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

    }

    /**
     * This method returns width of the screen depending on the density
     *
     * @param context context of the application
     * @return screen width
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static String getSha1Hex(String clearString)
    {
        try {
            // Null or empty input returns null, with no hash computed.
            if(!TextUtils.isEmpty(clearString)) {
                MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
                messageDigest.update(clearString.getBytes("UTF-8"));
                byte[] bytes = messageDigest.digest();
                StringBuilder buffer = new StringBuilder();
                for (byte b : bytes) {
                    // Adding 0x100 and dropping the first digit keeps leading zeros: 0x0a becomes
                    // "10a", then "0a". The result is 40 lowercase hex characters.
                    buffer.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
                }
                return buffer.toString();
            }
        }
        catch (NoSuchAlgorithmException | UnsupportedEncodingException ignored) {
            Log.error("getSha1Hex(): ", ignored);
        }
        return null;
    }

    /**
     * This method returns current Smallest Width of device depending on the density
     *
     * @param context context of the application
     * @return smallest width
     */
    public static final float getSmallestWidthDp(Context context) {
        int sw = getSmallestWidthPixel(context);
        float density = context.getResources().getDisplayMetrics().density;
        // The minimum of width and height doesn't depend on orientation. Example: 1080 px at
        // density 3.0 gives 360 dp.
        float dp = sw / density;
        return dp;
    }

    /**
     * This method returns current Smallest Width of device
     *
     * @param context context of the application
     * @return smallest width
     */
    public static final int getSmallestWidthPixel(Context context) {
        int width = getScreenWidth(context);
        int height = getScreenHeight(context);
        return Math.min(width, height);
    }

    public static int getStatusBarHeight(Context context) {
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // Returns 0 when the platform dimen isn't found.
        if (resourceId > 0)
            result = context.getResources().getDimensionPixelSize(resourceId);
        return result;
    }

    /**
     * Puts THUMBNAIL_PREFIX after the optional encryption prefix, giving
     * encrypted_thumb_<name>.jpg, the name createThumbnailIfNotExist expects.
     */
    public static String getThumbnailPath(Context context, String customerId, String fileName, boolean createDirectories, boolean encrypted) {
        return getImagePath(context, customerId, Utilities.THUMBNAIL_PREFIX + fileName, createDirectories, encrypted);
    }

    /**
     * This method generates a unique user id
     *
     * @return userId guid
     */
    synchronized public static UUID getUniqueId(Context context) {
        // Each call returns a new random UUID. Nothing is stored, and context is not used.
        UUID uuid = UUID.randomUUID();

        return uuid;
    }

    /**
     * This method gets the user's folder path
     *
     * @return user folder path for storing documents, images, etc.
     */
    public static String getUserFolderPath(Context context) {
        // Builds <directory>/userdata/<userId> and creates it if missing.
        File file = new File(Utilities.getDirectoryFolderPath(context), Utilities.USER_DATA_PATH +
                DataAccess.getInstance().getUserId());
        if (!file.exists()) {
            file.mkdirs();
        }
        return file.getPath();
    }

    /**
     * This method hides keyboard
     *
     * @param context Current context
     * @param view    View to unregister
     */
    public static void hideKeyboard(Context context, View view) {
        if (context != null && view != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            // The root view's token works for any view in the window. HIDE_NOT_ALWAYS leaves a
            // keyboard that was shown with SHOW_FORCED.
            imm.hideSoftInputFromWindow(view.getRootView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Determines if a color is considered dark or not
     * @param color Color to check
     * @return True if the input color is considered dark
     */
    public static boolean isDarkColor(int color) {
        float[] hsv = new float[3];
        Color.RGBToHSV(Color.red(color), Color.green(color), Color.blue(color), hsv);
        // Saturated or darker colors count as dark. Mid gray 0x808080 has saturation 0 and value
        // 0.5, so it is dark. White has value 1.0 and saturation 0, so it is not.
        return hsv[1] > 0.35 || hsv[2] < 0.7;
    }

    /**
     * validate if string matches email regex
     * @param email
     * @return validation result
     */
    public static boolean isEmailValid(String email) {
        // (?i) makes the match case-insensitive. The last domain label must be 1 to 25 letters or
        // digits.
        Pattern pattern = Pattern.compile(EMAIL_REGEX_PATTERN);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    /**
     * this method returns true if Kyocera E4710/E4750 or Sonim XP5700/XP5800
     * @return true if Kyocera E4710/E4750 or Sonim XP5700/XP5800
     */
    public static boolean isFeaturePhone() {
        return isaSonim() || isaKyocera();
    }

    /**
     *  Return trune when String is null or empty
     * @param
     * @return boolean value
     */
    public static boolean isNullOrEmpty(String value) {
        return value == null || value.length() == 0;
    }

    /**
     * This method returns true if Robolectric unit test is running
     *
     * @return true when running under Robolectric
     */
    public static boolean isRoboUnitTest() {
        return "robolectric".equals(Build.FINGERPRINT);
    }

    /**
     * This method returns true if Tablet
     *
     * @return true when Tablet
     */
    public static boolean isTablet() {
        // True for xlarge layouts, or for any device whose smallest width is strictly between 500
        // and 720 dp.
        return (MainApp.getAppContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==
                Configuration.SCREENLAYOUT_SIZE_XLARGE || isTabletSeven();
    }

    public static boolean isTabletSeven() {
        // A 600 dp device qualifies. A device of 720 dp or more doesn't, unless its layout is
        // xlarge.
        return Utilities.getSmallestWidthDp(MainApp.getAppContext()) > 500 && Utilities.getSmallestWidthDp(MainApp.getAppContext()) < 720;
    }

    /**
     * Verifies if notification Toast is shown or not
     * @param toast Current toast
     * @return Result of verification
     */
    public static boolean isToastShown(Toast toast) {
        boolean isToastShown = false;
        if (toast != null) {
            // A toast with no view returns false.
            View view = toast.getView();
            if (view != null) {
                isToastShown = view.isShown();
            }
        }

        return isToastShown;
    }

    /**
     * Return true if the devices has touch capabilities
     * @param context
     * @return true if device has touch capabilities
     */
    public static boolean isTouchAvailable(Context context){

       // The listed Sonim models report no touch, whatever the system feature says.
       if(isaSonim())
           return false;
        // Check to see if the application is running on a platform that supports a touch screen
        if(context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * This method checks if the latitude and longitude are zero or close enough to zero.
     *
     * @param lat latitude to be checked
     * @param lng longitude to be checked
     * @return whether the latitude and longitude are zero. True if it is, otherwise false
     */
    public static boolean isZeroLatLon(double lat, double lng) {
        // Both values must be within 0.001 degrees of zero, about 111 m of latitude. A point on
        // the equator alone doesn't match.
        return Math.abs(lat) < ZERO_TOLERANCE && Math.abs(lng) < ZERO_TOLERANCE;
    }

    /**
     * this method returns true if HTC
     * @return boolean
     */
    public static boolean isaHTC(Context context) {
        // Look for a system feature from HTC
        FeatureInfo[] list = context.getPackageManager().getSystemAvailableFeatures();

        if(list != null) {
            for (FeatureInfo feature : list) {
                if (feature.name != null && feature.name.contains("com.htc")) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * This method returns true if Kyocera
     *
     * @return true when Kyocera
     */
    public static final boolean isaKyocera()
    {
        // The brand is upper-cased before comparing, but the model strings must match exactly,
        // including case.
        return (Build.BRAND.toUpperCase().equals("KYOCERA") && (Build.MODEL.equals("KYOCERA-E4710") || Build.MODEL.equals("E4750")));
    }

    /**
     * This method returns true if Sonim
     *
     * @return true if Sonim
     */
    public static final boolean isaSonim()
    {
        return (Build.BRAND.toUpperCase().equals("SONIM") && (Build.MODEL.equals("XP5700") || Build.MODEL.equals("XP5800")));
    }

    /**
     * This method returns true if TEN4
     * @return true when TEN4
     */
    public static final boolean isaTen4() {
        // Every device matching this also matches isaKyocera.
        return (Build.BRAND.toUpperCase().equals("KYOCERA") && (Build.MODEL.equals("E4750")));
    }

    /**
     * Launches the phone's home screen
     *
     * @param activity
     */
    public static void launchHome(Activity activity) {
        Intent homeScreen = new Intent(Intent.ACTION_MAIN);
        homeScreen.addCategory(Intent.CATEGORY_HOME);
        activity.startActivity(homeScreen);
    }

    /**
     * Add URL to search string and return line
     * @param str String to check for urls
     * @return html string with links
     */
    public static String linkifyString(String str){

        // Search for any URLs in the line
        Pattern pattern = Patterns.WEB_URL;
        Matcher matcher = pattern.matcher(str);

        StringBuilder string = null;

        // Process any URLs in the line
        int startOld = 0;
        String match;
        // With no URL, the input string itself is returned.
        if(matcher.find()) {
            do {
                if(string == null){
                    string = new StringBuilder(str.length());
                }

                int startNew = matcher.start();
                int endNew = matcher.end();

                match = str.substring(startNew, endNew);

                // We will need to add "http" if the link doesn't have it
                String appendHttp = "http://";
                if(match.startsWith("http://") || match.startsWith("https://")){
                    appendHttp = "";
                }
                // Append the text between the previous URL and this one
                string.append(str.substring(startOld, startNew));
                string.append( String.format( "<a href=\"%s%s\">%s</a>", appendHttp, match, match));
                startOld = endNew;

            } while (matcher.find());
        } else {
            // No matches found.
            return str;
        }

        // Appends any text that follows the last URL.
        int endPos = str.length();
        if(startOld < endPos){
            string.append(str.substring(startOld, endPos));
        }

        return string.toString();
    }

    /**
     * To read a file as a byte array
     * @param fileName full path to the file to read
     * @return File contents as byte[]
     * @throws IOException
     */
    public static byte[] readFileAsByteArray(String fileName) throws IOException {
        File file = new File(fileName);
        if(file.exists()) {
            FileInputStream fileInputStream = new FileInputStream(file);
            try {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int n = 0;
                while (-1 != (n = fileInputStream.read(buffer))) {
                    output.write(buffer, 0, n);
                }

                return output.toByteArray();

            } finally {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    Log.error("readFileAsByteArray(): ", e);
                }
            }
        }

        // A missing file returns null, while a read error throws.
        return null;
    }

    /**
     * To read a file as a string
     * @param fileName full path to the file to read
     * @param decrypt Indicates if we should decrypt the contents
     * @return File contents as string
     */
    public static String readFileAsString(String fileName, boolean decrypt){
        InputStream fileInputStream = null;
        try {
            File file = new File(fileName);
            if (file.exists()) {
                if (decrypt) {
                    EncryptDecrypt encryptDecrypt = EncryptDecryptFactory.create();
                    FileInputStream source = new FileInputStream(fileName);
                    try {
                        fileInputStream = encryptDecrypt.getCipherInputStream(source);
                    } catch (GeneralSecurityException | IOException e) {
                        source.close();
                        throw e;
                    }
                }
                else {
                    fileInputStream = new FileInputStream(fileName);
                }

                try {
                    byte[] data = new byte[(int) (file.length() * 1.1)];

                    int total = 0;
                    int n;
                    while (total < data.length && (n = fileInputStream.read(data, total, data.length - total)) != -1) {
                        total += n;
                    }
                    // trim() also strips the zero bytes left in the unused part of the larger
                    // buffer, along with real leading and trailing whitespace.
                    return new String(data).trim();
                } finally {
                    fileInputStream.close();
                }
            } else {
                // Thrown so the catch below handles it. A missing file, like any read or cipher
                // error, returns null.
                throw new FileNotFoundException(fileName + " not found");
            }
        } catch (GeneralSecurityException|IOException e) {
            Log.error("readFileAsString(): ", e);
        }
        return null;
    }

    /**
     * Reads a string asset
     *
     * @param fileName
     * @param assetManager
     * @return
     * @throws IOException
     */
    public static String readStringAsset(String fileName, AssetManager assetManager) throws IOException {
        InputStream is = assetManager.open(fileName);
        int size = is.available();

        // Read the entire asset into a local byte buffer
        byte[] buffer = new byte[size];
        is.read(buffer);
        is.close();

        // Convert the buffer into a string
        String text = new String(buffer);
        return text;
    }

    public static Bitmap rotate_once(Context mainAct, int image, float rot) {
        Bitmap bitmap = BitmapFactory.decodeResource(mainAct.getResources(), image);
        Matrix m = new Matrix();
        m.postRotate(rot);
        return Bitmap.createBitmap(bitmap,
                0,
                0,
                bitmap.getWidth(),
                bitmap.getHeight(),
                m,
                true);
    }

    /**
     * This method allows us to round to an appropriate decimal place
     *
     * @param d
     * @param decimalPrecision
     * @return the rounded value
     */
    public static double round(double d, int decimalPrecision) {
        final int decimal = decimalPrecision;
        return Math.round(d * decimal) / (double) decimal;
    }

    /**
     * Writes the bitmap as JPEG at quality 50 through the cipher, then decrypts the whole file
     * back to prove it is readable. It makes up to BMP_SAVE_MAX_ATTEMPTS tries. A failed try
     * deletes the partial file, and the exception from the last try is rethrown.
     */
    public static void saveEncryptedBmpWithRetries(Bitmap signature, String fileName, EncryptDecrypt encryptDecrypt) throws IOException, GeneralSecurityException {
        int attemptSaveNumber = 1;
        while(true) {
            try {
                Log.debug("saveEncryptedBmpWithRetries(): Attempt {} to save {}", attemptSaveNumber, fileName);
                // Encode and save it to disk
                // Encrypt the signature
                try(FileOutputStream out = new FileOutputStream(fileName); CipherOutputStream cipherOut = encryptDecrypt.getCipherOutputStream(out)) {
                    signature.compress(Bitmap.CompressFormat.JPEG, 50, cipherOut);
                    cipherOut.flush();
                }
                // Verify we can read the file - throws IOException or GeneralSecurityException if not
                Log.debug("saveEncryptedBmpWithRetries(): Verifying {}", fileName);
                // The output stream is closed by this point, so the cipher's final block is
                // already on disk. Reading to the end also decrypts that final block.
                int totalNumReadForFile = 0;
                try(FileInputStream in = new FileInputStream(fileName); CipherInputStream cipherIn = encryptDecrypt.getCipherInputStream(in)) {
                    int numberOfBytesRead = 0;
                    byte[] buffer = new byte[32768];
                    while ((numberOfBytesRead = cipherIn.read(buffer)) != -1) {
                        totalNumReadForFile += numberOfBytesRead;
                    }
                }
                // A file that decrypts to zero bytes counts as a failed attempt, the same as an
                // exception.
                if (totalNumReadForFile != 0) {
                    Log.debug("saveEncryptedBmpWithRetries(): Saved successfully {}", fileName);
                    break;
                } else {
                    throw new IOException("File size is zero");
                }
            } catch (IllegalArgumentException | IOException | GeneralSecurityException e) {
                Log.error("saveEncryptedBmpWithRetries(): Error={}", e.getMessage());
                File file = new File(fileName);
                if (file.exists()) {
                    file.delete();
                }
                // attemptSaveNumber counts from 1, so with 3 attempts the third failure is thrown
                // and no file is left behind.
                if (attemptSaveNumber >= BMP_SAVE_MAX_ATTEMPTS) {
                    throw e;
                }
            }
            attemptSaveNumber++;
        }
    }

    /**
     * Stores the signature under a new entity id: the image as encrypted_<id>.jpg and the
     * thumbnail as encrypted_thumb_<id>.jpg in the customerId folder. The id string is returned as
     * the key for both.
     */
    public static String saveSignature(Context mainAct, Bitmap signature, String customerId)
            throws IOException, GeneralSecurityException
    {
        long propertyId = DataAccess.getInstance().getNewEntityId();
        String key = String.valueOf(propertyId);

        String signatureFile = Utilities.getImagePath(mainAct, customerId, key, true, true);
        EncryptDecrypt encryptDecrypt = EncryptDecryptFactory.create();
        saveEncryptedBmpWithRetries(signature, signatureFile, encryptDecrypt);
        checkZeroSizeImage("Utilities.saveSignature", signatureFile);

        // Save the thumbnail
        createAndSaveThumbnail(signature, new File(Utilities.getThumbnailPath(mainAct, customerId, key, true, true)), encryptDecrypt, false);

        return key;
    }

    /**
     * Scales an image to a given height preserving height/width ratio
     *
     * @param bm        Bitmap to scale
     * @param newHeight Desired height in pixels
     * @return The same bitmap scaled to the desired height
     */
    public static Bitmap scaleImageHeight(Bitmap bm, int newHeight) {
        int height = bm.getHeight();
        int width = bm.getWidth();

        float scale = (float) newHeight / height;
        // Returns bm itself when the scale is 1, otherwise a new bitmap. Width keeps the ratio:
        // 300x100 scaled to height 50 gives 150x50.
        if(scale == 1) return bm;

        Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        matrix.postScale(scale, scale);

        // "RECREATE" THE NEW BITMAP
        Bitmap resizedBitmap = Bitmap.createBitmap(
                bm, 0, 0, width, height, matrix, true);
        return resizedBitmap;
    }

    /**
     * Scales logo bitmap so we can set it on the action bar
     * @param context
     * @param bitmap
     * @return
     */
    public static Bitmap scaleLogoForActionBar(Context context, Bitmap bitmap) {

        return scaleImageHeight(bitmap, Utilities.getActionBarHeightPx(context));
    }

    /**
     * This method sets total right and left margin as percentage of screen width.
     *
     * @param layoutParams LayoutParams in which margin is to be set
     * @param context      context of the application
     * @param percentage   percentage value to set margins
     * @return set margin layout params
     */
    public static final ViewGroup.MarginLayoutParams setLeftRightMarginAsPerc(ViewGroup.MarginLayoutParams layoutParams, Context context, float percentage) {
        // percentage is a fraction: 0.05 on a 1080 px screen gives 54 px on each side.
        layoutParams.leftMargin = Math.round(Utilities.getScreenWidth(context) * percentage);
        layoutParams.rightMargin = Math.round(Utilities.getScreenWidth(context) * percentage);

        return layoutParams;
    }

    /**
     * Setter for ActionBar appearance
     * @param activity Current Android Activity
     */
    public static void setTheme(AppCompatActivity activity) {
        IDataAccess dataAccess = DataAccess.getInstance();
        int accentFontColor = Color.parseColor(dataAccess.getAccentTextColor());
        int accentColor =  Color.parseColor(dataAccess.getAccentColor());
        // Color ints are signed and Color.WHITE is -1. Only opaque white, or a color whose alpha
        // is below 0x80 (a non-negative int), selects THEME_DARK.
        int appTheme = (accentFontColor >= Color.WHITE) ? THEME_DARK : THEME_LIGHT;

        switch(appTheme) {
            case THEME_LIGHT:
                //Because we have the Action bar replacement, we can use a single theme for light or dark accent color
                activity.setTheme(R.style.CustomAppBuilderThemeLight);
                break;

            case THEME_DARK:
            default:
                activity.setTheme(R.style.CustomAppBuilderThemeDark);
                break;
        }

        //To support Action Bar elevation (shadow), we will use a Toolbar instead of the replacement
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);

        if(toolbar != null) {
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            actionBar.show();

            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            toolbar.setBackgroundDrawable(new ColorDrawable(accentColor));
            toolbar.setTitleTextColor(accentFontColor);
        }
    }

    /**
     * Setter for ActionBar title text
     *
     * @param activity
     * @param title Text to appear in the ActionBar
     *
     */
    public static void setTitle(AppCompatActivity activity, String title) {
        if(activity != null) {
            ActionBar actionBar = activity.getSupportActionBar();

            if (actionBar != null) {
                Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
                if(toolbar != null) {
                    // Nothing changes for an empty title. The centered toolbar_title view is
                    // hidden so it doesn't show alongside the ActionBar title.
                    if (!TextUtils.isEmpty(title)) {
                        SpannableString spanString = new SpannableString(title);
                        spanString.setSpan(new TypefaceSpan(activity, "Roboto-Light.ttf"), 0, spanString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        actionBar.setTitle(spanString);
                        toolbar.setTitleMarginStart(convertDpToPixels(0f, activity));
                        actionBar.setDisplayShowTitleEnabled(true);
                        actionBar.setDisplayHomeAsUpEnabled(true);

                        ((TextView) activity.findViewById(R.id.toolbar_title)).setVisibility(View.GONE);
                    }
            }
        }
    }
    }
    /**
     * Setter for ActionBar title text and image.
     * @param activity - Current activity
     * @param title Text to appear in the ActionBar
     * @param logo Logo bitmap
     */
    public static void setTitleBitmap(AppCompatActivity activity, String title, Bitmap logo) {
        if(activity != null) {
            ActionBar actionBar = activity.getSupportActionBar();

            if (actionBar != null) {
                Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
                if(toolbar != null) {
                    if (!TextUtils.isEmpty(title)) {
                        SpannableString spanString = new SpannableString(title);
                        spanString.setSpan(new TypefaceSpan(activity, "Roboto-Bold.ttf"), 0, spanString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        actionBar.setTitle(spanString);
                        // Keep some margin on left side to avoid logo and text being too close
                        toolbar.setTitleMarginStart(convertDpToPixels(20f, activity));
                        actionBar.setDisplayShowTitleEnabled(true);
                    }

                    if (logo != null) {
                        actionBar.setDisplayShowHomeEnabled(true);

                        //Set the appropriate logo flags based on whether we have a logo or title (or both)
                        actionBar.setDisplayUseLogoEnabled(true);

                        //There is no Action Bar bitmap setter method, thus we will grab
                        // the bitmap then pull the home logo view directly from the view
                        // to manipulate it
                        BitmapDrawable logoDrawable = new BitmapDrawable(logo);
                        actionBar.setLogo(logoDrawable);
                        AppCompatImageView imageView;

                        // This loops through the children until we find the ImageView that we want to manipulate.
                        for (int i = 0; i < toolbar.getChildCount(); i++) {
                            View view = toolbar.getChildAt(i);
                            // Matches only the exact class AppCompatImageView holding the same
                            // drawable instance just set. If none matches, the logo keeps its
                            // default size.
                            if (view != null && view.getClass() == AppCompatImageView.class) {
                                imageView = (AppCompatImageView) view;
                                if (imageView.getDrawable() == logoDrawable) {
                                    TypedArray styledAttrs = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
                                    int actionBarHeight = (int) styledAttrs.getDimension(0, 0);
                                    styledAttrs.recycle();

                                    // The logo is 80% of the action bar height: 168 px gives 134.
                                    imageView.getLayoutParams().height = (int) ((float)actionBarHeight * .8);
                                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                    imageView.setAdjustViewBounds(true);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * TextView replacement for ActionBar title text
     *
     * @param activity
     * @param title Text to center
     *
     */
    public static void setTitleCentered(AppCompatActivity activity, String title){

        if(activity == null) return;

        ActionBar actionBar = activity.getSupportActionBar();

        if (actionBar == null) return;

        Toolbar toolbar = (Toolbar)activity.findViewById(R.id.toolbar);

        if(toolbar == null) return;

        if (!TextUtils.isEmpty(title)) {

            // A non-empty title needs toolbar_title in the layout. The ActionBar's own title is
            // turned off so the two don't overlap.
            final TextView replacement = (TextView)activity.findViewById(R.id.toolbar_title);
            replacement.setText(title);
            replacement.setVisibility(View.VISIBLE);
            actionBar.setDisplayShowTitleEnabled(false);

            actionBar.setDisplayHomeAsUpEnabled(true);

        }
    }

    /**
     * Shows a Toast message
     * @param context Context of the application
     * @param message Message to be displayed
     * @return toast displayed
     */
    public static Toast showMessage(Context context, String message){
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
        toast.show();
        return toast;
    }

    /**
     * Converts SVG to Bitmap
     * @param context
     * @param filename filename in assets
     * @param width
     * @param height
     * @return Converted bitmap
     */
    public static Bitmap svgToBitmap(Context context, String filename, int width, int height) {
        SVG svg = null;
        Bitmap bitmap = null;

        try {
            // The document size is set to the bitmap size so the SVG fills it. A parse or IO error
            // returns null.
            svg = SVG.getFromAsset(context.getAssets(), filename);
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            svg.setDocumentWidth(width);
            svg.setDocumentHeight(height);
            Canvas canvas = new Canvas(bitmap);
            svg.renderToCanvas(canvas);
        } catch (SVGParseException | IOException e) {
            e.printStackTrace();
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * Moves and scales down an image from a source file to a destination file
     *
     * @param context
     * @param srcFile File object to use for source.
     * @param srcUri Uri to use if the source file is not available.
     * @param destFile Destination for image
     * @param overlayText String of text to draw on the image.
     * @param deleteSource Delete the temp file after transfer (if file not Uri and deleteSource == true)
     * @throws IOException Invalid file
     */
    public static void transferImage(Context context,
                                     File srcFile, Uri srcUri,
                                     File destFile,
                                     String overlayText,
                                     boolean deleteSource)
                throws IOException, GeneralSecurityException {
        // Retries once, at DEFAULT_BACKUP_IMAGE_SIZE, and only for OutOfMemoryError. IOException
        // and GeneralSecurityException go straight to the caller, and a second OutOfMemoryError is
        // rethrown.
        boolean retryWithLowerResolution = false;
        try {
            transferImage(context,
                    srcFile, srcUri,
                    destFile,
                    DEFAULT_IMAGE_SIZE,
                    overlayText,
                    deleteSource);
        } catch (OutOfMemoryError e) {
            Log.error("transferImage(): OOM Error with size {} - trying lower resolution: ", DEFAULT_IMAGE_SIZE, e);
            retryWithLowerResolution = true;
        }
        if (retryWithLowerResolution) {
            try {
                // Requests a collection so memory held by the failed attempt can be reclaimed
                // before decoding again.
                System.gc();
                transferImage(context,
                        srcFile, srcUri,
                        destFile,
                        DEFAULT_BACKUP_IMAGE_SIZE,
                        overlayText,
                        deleteSource);
            } catch (OutOfMemoryError e) {
                Log.error("transferImage(): OOM Error with size {} - giving up: ", DEFAULT_BACKUP_IMAGE_SIZE, e);
                throw e;
            }
        }
    }

    /**
     * Moves and scales down an image from a source file to a destination file
     *
     * @param context
     * @param srcFile File object to use for source.
     * @param srcUri Uri to use if the source file is not available.
     * @param destFile Destination for image
     * @param size Max width/height to down sample the image to before compression
     * @param overlayText String of text to draw on the image.
     * @param deleteSource Delete the temp file after transfer (if file not Uri and deleteSource == true)
     * @throws IOException Invalid file
     */
    public static void transferImage(Context context,
                                     File srcFile, Uri srcUri,
                                     File destFile,
                                     int size,
                                     String overlayText,
                                     boolean deleteSource)
                throws IOException, GeneralSecurityException {

        Log.debug("transferImage(): Starting transfer - srcFile:{} srcUri:{} destFile:{} imageSize:{} overlayText:{} deleteSourceFile:{}",
                srcFile != null ? srcFile.toString() : "",
                srcUri != null ? srcUri.toString() : "",
                destFile.toString(),
                size,
                overlayText,
                deleteSource);

        // At least one source is required. A Uri with a file or content scheme takes precedence
        // over srcFile, and any other scheme falls back to srcFile.
        if (null == srcFile && null == srcUri) {
            throw new IllegalArgumentException("sourceFile and sourceUri args are both null");
        }

        // This only logs or reports an empty source file. It never stops the transfer.
        if(srcFile != null) {
            checkZeroSizeImage("Utilities.transferImage", srcFile.getAbsolutePath());
        }

        // Get EXIF data
        InputStream inputStream = getImageInputStream(context, srcFile, srcUri);
        if (null == inputStream) {
            throw new IOException("inputStream is null when reading EXIF data");
        }
        // The source is opened three times, for EXIF, bounds and pixels, because each pass uses up
        // its stream. A null stream means the resolved file is missing.
        ExifInterface exif;
        try {
            exif = new ExifInterface(inputStream);
        } finally {
            inputStream.close();
            inputStream = null;
        }

        Bitmap bitmapOriginal = null;
        Bitmap bitmapFinal = null;

        try {
            // Get image dimensions
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inJustDecodeBounds = true;
            inputStream = getImageInputStream(context, srcFile, srcUri);
            if (null == inputStream) {
                throw new IOException("inputStream is null when reading image dimensions");
            }
            try {
                BitmapFactory.decodeStream(inputStream, null, options);
            } finally {
                inputStream.close();
                inputStream = null;
            }

            // Find the correct scale value. It should be the power of 2.
            int height = options.outHeight;
            int width = options.outWidth;

            Log.debug("transferImage(): Raw image w={} h={}", width, height);

            int inSampleSize = 1;
            int sampleSize = 2;
            // Halves the bounds until both fit within size, doubling inSampleSize each time.
            // Example with size 2048: 5000x3000 reaches 2500x1500 at 2, then 1250x750 at 4.
            while (height > size || width > size) {
                inSampleSize *= 2;
                height /= sampleSize;
                width /= sampleSize;
            }

            // Step back one power of 2 when the sampled size is below the limit
            if (inSampleSize > 1) {
                if(height < size && width < size) {
                    inSampleSize /= 2;
                }
            }

            options.inSampleSize = inSampleSize;
            // For getting the WSIWIG image
            options.inJustDecodeBounds = false;

            // To determine the output image, allow the bitmap to be mutable if there is overlay text.
            if (!TextUtils.isEmpty(overlayText)) {
                // A mutable decode lets drawImageOverlayText draw straight onto this bitmap when
                // it reaches the overlay unscaled and unrotated, with no copy.
                options.inMutable = true;
            }

            // Load and down sample the image from the stream
            inputStream = getImageInputStream(context, srcFile, srcUri);
            if (null == inputStream) {
                throw new IOException("inputStream is null when reading image");
            }
            try {
                bitmapOriginal = BitmapFactory.decodeStream(inputStream, null, options);
            } finally {
                inputStream.close();
                inputStream = null;
            }
            if (null == bitmapOriginal) {
                throw new IOException("Unable to decode image stream");
            }
            height = bitmapOriginal.getHeight();
            width = bitmapOriginal.getWidth();
            Log.debug("transferImage(): Sampled image w={} h={} size={}", width, height, bitmapOriginal.getRowBytes() * bitmapOriginal.getHeight());

            // Fits the longer side to size. For 2500x1500 and size 2048 the scale is 0.819, giving
            // 2048x1229. A value of 1 or more means the decoded image already fits.
            float scale;
            if(height > width) {
                scale = (float) size / height;
            } else {
                scale = (float)size / width;
            }

            // Rotate the bitmap based on the EXIF data
            int orientation  = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int rotation = 0;

            // Orientations other than the four listed, such as the mirrored ones, leave rotation
            // at 0.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = 270;
                    break;
                case ExifInterface.ORIENTATION_NORMAL:
                    rotation = 0;
                    break;
            }

            if (scale >= 1.0f && rotation == 0) {
                // Neither scale or rotation is necessary. But we still need to save out an image.
                Log.debug("transferImage(): Image scale factor >= 1 and orientation = 0 - skipping final image scale and rotation");
                bitmapFinal = bitmapOriginal;
            } else {
                // Apply the scaling and/or rotation
                Matrix matrix = new Matrix();
                // The scale is never raised above 1, so a small image is only rotated.
                if (scale >= 1.0f) {
                    // Don't allow scaling up
                    Log.debug("transferImage(): Image scale factor >= 1 - skipping final image scale");
                } else {
                    matrix.postScale(scale, scale);
                }

                // Try to rotate the image if necessary
                if (rotation == 0) {
                    Log.debug("transferImage(): Image orientation = 0 - skipping image rotation");
                } else {
                    // A rotation of 90 or 270 swaps the width and height of the resulting bitmap.
                    matrix.postRotate(rotation);
                }

                // "RECREATE" THE NEW BITMAP
                bitmapFinal = Bitmap.createBitmap(bitmapOriginal, 0, 0, width, height, matrix, true);
            }
            Log.debug("transferImage(): Final image w={} h={} size={}", bitmapFinal.getWidth(), bitmapFinal.getHeight(), bitmapFinal.getRowBytes() * bitmapFinal.getHeight());

            // The overlay is drawn after scaling and rotation, so the text is upright and sized to
            // the final image.
            if (!TextUtils.isEmpty(overlayText)) {
                bitmapFinal = drawImageOverlayText(bitmapFinal, overlayText);
            }

            // Save the photo to app storage
            EncryptDecrypt encryptDecrypt = EncryptDecryptFactory.create();
            // The thumbnail is built from the same in-memory bitmap, only after the full image has
            // been saved and read back.
            saveEncryptedBmpWithRetries(bitmapFinal, destFile.getAbsolutePath(), encryptDecrypt);
            checkZeroSizeImage("Utilities.transferImage", destFile.getAbsolutePath());

            // Save the thumbnail
            Utilities.createAndSaveThumbnail(bitmapFinal, destFile, encryptDecrypt, true);

        } finally {
            // bitmapFinal may be the same object as bitmapOriginal. The isRecycled check stops the
            // second block from recycling it again. Both bitmaps are released even when saving
            // throws.
            if (bitmapOriginal != null && !bitmapOriginal.isRecycled()) {
                bitmapOriginal.recycle();
                bitmapOriginal = null;
            }
            if (bitmapFinal != null && !bitmapFinal.isRecycled()) {
                bitmapFinal.recycle();
                bitmapFinal = null;
            }
        }
        // This is reached only after a successful save, so a failed attempt leaves the source in
        // place for the lower-resolution retry.
        if (deleteSource && srcFile != null) {
            try {
                srcFile.delete();
            } catch (IllegalArgumentException | SecurityException ignored) {
                Log.error("transferImage(): ", ignored);
            }
        }
        Log.debug("transferImage(): Transfer finished");
    }

    /**
     * This method validates the intent action and returns true/false
     *
     * @param intent Intent to validate
     * @param action Action of intent
     * @return true/false depending if validation is good or not
     */
    public static boolean validateIntentAction(final Intent intent, final String action, final String[] actions) {
        boolean isIntentDataValid = false;

        if (intent != null) {
            final String intentAction = intent.getAction();

            if (intentAction != null) {
                // A non-null action is the only check made. actions is used only when action is
                // null.
                if (action != null) {
                    if (intentAction.equals(action)) {
                        isIntentDataValid = true;
                    }
                } else if (actions != null) {
                    for (String acceptableAction : actions) {
                        if (intentAction.equals(acceptableAction)) {
                            isIntentDataValid = true;
                            break;
                        }
                    }
                }
            }
        }

        return isIntentDataValid;
    }

    /**
     * To write a string to file
     * @param fileName The file we will write to
     * @param content The string that will be written to the file
     * @param encrypt Indicates if we should encrypt the contents
     */
    public static void writeFileAsString(String fileName, String content, boolean encrypt) {

        try {
            File file = new File(fileName);
            File folder = new File(file.getParent());
            if (!folder.exists()) {
                folder.mkdirs();
            }
            BufferedWriter bWrter = null;
            // Errors are only logged, and the method returns normally. Text is written in the
            // platform default charset.
            if (encrypt) {
                EncryptDecrypt encryptDecrypt = EncryptDecryptFactory.create();
                FileOutputStream out = new FileOutputStream(fileName);
                try {
                    bWrter = new BufferedWriter(new OutputStreamWriter(encryptDecrypt.getCipherOutputStream(out)));
                } catch (GeneralSecurityException | IOException e) {
                    out.close();
                    throw e;
                }
            } else {
                bWrter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName)));
            }
            try {
                bWrter.write(content);
            } finally {
                bWrter.close();
            }
        } catch (GeneralSecurityException | IOException fe) {
            Log.error("writeFileAsString(): ", fe);
        }
    }

    public static void zipFile(String folderPath, String zipFileName) throws IOException {
        File folder = new File(folderPath);
        if(!folder.exists()) {
            throw new FileNotFoundException(folderPath + " does not exist");
        }

        FileOutputStream fileOutputStream = new FileOutputStream(zipFileName);
        final BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
        ZipOutputStream zipOutputStream = new ZipOutputStream(bufferedOutputStream);

        try {
            byte[] bytesForBuffer = new byte[1024 * 2];

            FileInputStream fileInputStream = new FileInputStream(folder);
            BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream, bytesForBuffer.length);
            try {
                int byteToRead;

                String fileNameForZip = folder.getName();

                ZipEntry zipEntry = new ZipEntry(fileNameForZip);
                zipOutputStream.putNextEntry(zipEntry);

                while ((byteToRead = bufferedInputStream.read(bytesForBuffer, 0, bytesForBuffer.length)) != -1) {
                    zipOutputStream.write(bytesForBuffer, 0, byteToRead);
                }
            } finally {
                bufferedInputStream.close();
            }
        } finally {
            zipOutputStream.close();
        }
    }

    public static void zipFolder(String folderPath, String zipFileName, String excludeFileExtension) throws IOException {

        File folder = new File(folderPath);
        if(!folder.exists()) {
            throw new FileNotFoundException(folderPath + " does not exist");
        }
        if(!folder.isDirectory()) {
            throw new FileNotFoundException(folderPath + " is not a directory");
        }

        File[] files = folder.listFiles();
        // An empty folder throws instead of producing an empty zip.
        if(files == null || files.length == 0) {
            throw new FileNotFoundException("No files found");
        }

        FileOutputStream fileOutputStream = new FileOutputStream(zipFileName);
        final BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
        ZipOutputStream zipOutputStream = new ZipOutputStream(bufferedOutputStream);

        try {
            byte[] bytesForBuffer = new byte[1024 * 2];

            // Entries are named by bare file name, so the archive is flat. excludeFileExtension is
            // matched as a suffix of the path, so ".tmp" skips a.tmp.
            for (File file : files) {
                String fileName = file.getPath();
                if(!Utilities.isNullOrEmpty(excludeFileExtension)) {
                    if (fileName.endsWith(excludeFileExtension)) {
                        continue;
                    }
                }

                FileInputStream fileInputStream = new FileInputStream(fileName);
                BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream, bytesForBuffer.length);
                try {
                    int byteToRead;

                    String fileNameForZip = file.getName();

                    ZipEntry zipEntry = new ZipEntry(fileNameForZip);
                    zipOutputStream.putNextEntry(zipEntry);

                    while ((byteToRead = bufferedInputStream.read(bytesForBuffer, 0, bytesForBuffer.length)) != -1) {
                        zipOutputStream.write(bytesForBuffer, 0, byteToRead);
                    }
                } finally {
                    bufferedInputStream.close();
                }
            }
        } finally {
            zipOutputStream.close();
        }
    }

    /**
     * Gets an image bitmap from a file and encrypt decrypt class
     * @param file path of the bitmap file
     * @param encryptDecrypt Encryption and decryption class
     * @return Bitmap of the image decoded from the file
     * @throws IOException File not available or readable
     */
    private static Bitmap getImageBitmap(String file, EncryptDecrypt encryptDecrypt) throws IOException, GeneralSecurityException {
        Bitmap timageThumb;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        // The file is always read through the cipher, so it must have been written encrypted.
        // BitmapFactory returns null for data it can't decode.
        try(FileInputStream in = new FileInputStream(file); CipherInputStream cipherIn = encryptDecrypt.getCipherInputStream(in)) {
            timageThumb = BitmapFactory.decodeStream(cipherIn, null, options);
        }
        return timageThumb;
    }

    /**
     * Scales the longer side to THUMBNAIL_SIZE_DP in pixels and saves the result encrypted. With
     * overrideImageFilename, every "encrypted_" in the name becomes "encrypted_thumb_", so
     * encrypted_123.jpg maps to encrypted_thumb_123.jpg. Otherwise imageFile is itself the
     * thumbnail path. The scale isn't capped at 1, so smaller images are enlarged.
     */
    public static void createAndSaveThumbnail(Bitmap imageBitmap, File imageFile, EncryptDecrypt encryptDecrypt, boolean overrideImageFilename)
            throws IOException, GeneralSecurityException {
        File thumbnailFile = imageFile;
        if(overrideImageFilename) {
            String thumbnailFileName = thumbnailFile.getName().replace(Utilities.ENCRYPTION_PREFIX, Utilities.ENCRYPTION_PREFIX + Utilities.THUMBNAIL_PREFIX);
            thumbnailFile = new File(thumbnailFile.getParent(), thumbnailFileName);
        }
        int height = imageBitmap.getHeight();
        int width = imageBitmap.getWidth();

        // At 480 dpi, 100 dp is 300 px, so a 2048x1536 image becomes 300x225.
        int smallestWidthSizePx = Utilities.convertDpToPixels(THUMBNAIL_SIZE_DP, MainApp.getAppContext());
        float scale;
        if (height > width) {
            scale = (float) smallestWidthSizePx / height;
        } else {
            scale = (float) smallestWidthSizePx / width;
        }

        // Calculate new dimensions
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        Bitmap scaledBitmap = Bitmap.createBitmap(imageBitmap, 0, 0, width, height, matrix, true);

        // Save the thumbnail
        saveEncryptedBmpWithRetries(scaledBitmap, thumbnailFile.getAbsolutePath(), encryptDecrypt);
    }


    /**
     * Returns whether or not to use mock UI testing data inside layouts
     * @return always false
     */
    public static boolean isUiTestingEnabled() {
        return false;
    }

    /**
     * obtain conversion from meters per second to miles per hour
     * @param meterPeterSecond
     * @return conversion result
     */
    public static double metersPerSecToMPH(double meterPeterSecond) {
        // 10 m/s gives 22.37 mph.
        return meterPeterSecond * 2.23694;
    }

    /**
     * obtain conversion from meter to feet
     * @param meter
     * @return conversion result
     */
    public static double metersToFeet(double meter){
        // 100 m gives 328.08 ft.
        return  meter * 3.28084;
    }

}
