package com.obtato.library;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Screen sizes, dp conversion, network state and the local name of a book's PDF.
 */
public class ActivityUtils {

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int dpToPixels(Context context, int dp) {
        // Rounds to the nearest pixel, so 16 dp at density 2.625 gives 42 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // There is no active network info when the device is offline, so the null check comes
        // first.
        return info != null && info.isConnected();
    }

    /**
     * The file name a book is saved under: the last path segment of its source url.
     */
    public static String getPdfName(String url) {
        // For a url with no slash, lastIndexOf gives -1 and the whole url is returned. For
        // example, ".../books/stars.pdf" gives "stars.pdf". A null url throws.
        return url.substring(url.lastIndexOf('/') + 1);
    }
}
