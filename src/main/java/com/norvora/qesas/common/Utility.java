/*
 * Static helpers for an Android app: converting between dp and pixels, choosing a power-of-two
 * sample size, decoding a downscaled bitmap from a file in app-private storage, checking
 * connectivity and the reachability of a fixed host, and measuring the gap between two dates. The
 * methods are independent, except that DecodeBitmapSampleSize passes the bounds it reads into the
 * first calculateInSampleSize overload. Nothing is kept between calls.
 */
package com.norvora.qesas.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.norvora.qesas.R;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Utility {
    /**
     * Multiplies by the screen density and adds 0.5 before the int cast truncates, so positive
     * results round to nearest; 10 dp at density 2.625 gives 26.25 + 0.5 = 26.75, which is cast to
     * 26.
     */
    public static int getPixelValue(int dp, Context context)
    {
        Resources resources = context.getResources();
        float scale = resources.getDisplayMetrics().density;
        return (int)(dp * scale + 0.5f);
    }

    /**
     * Scales by the physical horizontal dpi over the 160 dpi baseline rather than by the logical
     * density, so results can differ from getPixelValue; with an xdpi of 320, 10 dp becomes 20 px.
     */
    public static int dpToPx(int dp, Context c) {
        Resources resources = c.getResources();
        return Math.round(dp * (resources.getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Inverse of dpToPx using the same xdpi ratio; it is an instance method, so it needs a Utility
     * object.
     */
    public int pxToDp(int px, Context c) {
        Resources resources = c.getResources();
        return Math.round(px / (resources.getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Expects options already filled by a bounds-only decode. A 2560x1440 source with a 400x300
     * request gives halves of 1280x720; the loop reaches 2, then 4 (640>400 and 360>300), and
     * stops when 320 fails, so it returns 4. Returns 1 when the image already fits.
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // Half of the raw height and width
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            //Calculate the largest inSampleSize value that is a power of 2 and keeps both halves larger than the requested size
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    // Same as above, for a fixed 2560x1440 source image
    public static int calculateInSampleSize(int reqWidth, int reqHeight) {
        int height = 1440;
        int width = 2560;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // Half of the raw height and width
            int halfHeight = height / 2;
            int halfWidth = width / 2;

            //Calculate the largest inSampleSize value that is a power of 2 and keeps both halves larger than the requested size
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * _url is a file name opened with openFileInput in the app's private files directory. The
     * first decode fills only outWidth and outHeight, and the second decodes pixels at the chosen
     * sample size. Returns null if the file is missing, on an I/O error, or if the data cannot be
     * decoded.
     */
    public static Bitmap DecodeBitmapSampleSize(Context context, String _url, int reqWidth, int reqHeight) {
        Bitmap bitmap = null;
        try{
            FileInputStream _stream =  context.openFileInput(_url);
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(_stream, null, options);
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            // the bounds pass consumed the stream, so close it and open it again
            _stream.close();
            _stream = context.openFileInput(_url);
            bitmap = BitmapFactory.decodeStream(_stream, null, options);
            _stream.close();
        }
        catch (FileNotFoundException e){
            //local copy for the image not found
            e.printStackTrace();
        }
        catch (IOException e){
            e.printStackTrace();
        }
        return bitmap;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network counts as unavailable, the same as a network that is not connected.
        return (activeNetworkInfo != null && activeNetworkInfo.isConnected());
    }

    /**
     * Blocks for up to 2000 ms on the probe and returns nothing to the caller. A toast appears
     * when the host is unreachable, cannot be resolved or the probe fails; on success nothing
     * happens.
     */
    public static void isHostReachable(Context context) {
        try {
            if (!InetAddress.getByName("stories.example").isReachable(2000)) {
                Toast.makeText(context, R.string.unable_to_connect, Toast.LENGTH_LONG).show();
            }
        } catch (UnknownHostException e) {
            Toast.makeText(context, R.string.unable_to_connect, Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            Toast.makeText(context, R.string.unable_to_connect, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Both strings must be yyyy-MM-dd, and -1 means a parse failure. Whole days are divided by 365
     * and truncated, so leap days are ignored: 2020-01-01 to 2021-01-01 is 366 days and gives 1,
     * while 2019-01-01 to 2019-12-31 is 364 days and gives 0.
     */
    public static long getDateDifferenceInYears(String date1, String date2){
        long dateDiff = -1;
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            Date d1 = simpleDateFormat.parse(date1);
            Date d2 = simpleDateFormat.parse(date2);

            //in milliseconds
            long diff = Math.abs(d2.getTime() - d1.getTime());

            //convert to years
            dateDiff = diff / (24 * 60 * 60 * 1000) / 365;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dateDiff;
    }

    /**
     * Argument order does not matter and fractions are kept, so two dates 90 seconds apart give
     * 1.5.
     */
    public static float getDateDifferenceInMinutes(Date d1, Date d2){
        float dateDiff = -1;
        //in milliseconds
        long diff = Math.abs(d2.getTime() - d1.getTime());
        //convert to minutes
        dateDiff = diff/(float)(60 * 1000);
        return dateDiff;
    }
}
