/*
 * Gives the app's activities their shared layout and behaviour; TabActivity, BookListActivity and
 * ContentActivity extend it and call its onCreate before they add their fragment to content_frame.
 * Each change of the search text goes to whichever fragment holds content_frame at that moment.
 * openBook either hands an existing PDF to a viewer or fetches it with OkHttp on a network thread.
 * It then writes the PDF to external storage and goes back to the main thread for the toast or the
 * title mark.
 */
package com.obtato.library;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.obtato.library.fragment.BookListFragment;
import com.obtato.library.fragment.ContentFragment;
import com.obtato.library.model.Book;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.BufferedSink;
import okio.Okio;

/**
 * What every page of the app has: the interstitial that BookListFragment shows before it opens a
 * page, a loading bar above the fragment in content_frame, the action bar's search field, and the
 * opening or downloading of a tapped book.
 */
public class BaseActivity extends AppCompatActivity {

    private InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        // Loading starts as soon as a page is created, so an ad may be ready by the time a
        // category is tapped.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
    }

    public InterstitialAd getmInterstitialAd() {
        return mInterstitialAd;
    }

    /**
     * GONE rather than INVISIBLE, so the hidden bar frees its space; subclasses call this after
     * super.onCreate, once the layout holding loading_bar is set.
     */
    public void setLoadingBarVisibility(boolean visible) {
        findViewById(R.id.loading_bar).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // False leaves the submit to the SearchView's default handling; the filtering
                // already happened as the text was typed.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                onSearchTextChange(newText);
                return true;
            }
        });
        return true;
    }

    /**
     * Hands the search text to the shown fragment, if it is one that filters.
     */
    private void onSearchTextChange(String query) {
        // Looked up on each change, so after a tab switch the fragment now shown gets the text;
        // any other fragment type ignores it.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (fragment instanceof BookListFragment) {
            ((BookListFragment) fragment).onSearchTextChange(query);
        } else if (fragment instanceof ContentFragment) {
            ((ContentFragment) fragment).onSearchTextChange(query);
        }
    }

    /**
     * Opens a downloaded book in the phone's PDF viewer. A book not downloaded yet (no file, or an
     * empty one) is downloaded from its source off the main thread, and the title in the tapped
     * view then shows the downloaded mark.
     */
    public void openBook(Book book, View view) {
        // For a url ending in books/stars.pdf this is <external storage>/<app_name>/stars.pdf, the
        // same path the tests build with bookFile.
        final File file = new File(Environment.getExternalStorageDirectory() + "/"
                + getString(R.string.app_name) + "/" + ActivityUtils.getPdfName(book.getFileUrl()));
        // A zero-length file counts as not downloaded, so an empty leftover leads to a new
        // download rather than a viewer on an empty PDF.
        if (file.exists() && file.length() > 0) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file), "application/pdf");
            startActivity(intent);
            return;
        }
        final TextView bookName = view.findViewById(R.id.book_title);
        Request request = new Request.Builder().url(book.getFileUrl()).build();
        // enqueue runs the call and both callbacks on OkHttp's threads, which is why each view
        // change below goes through runOnUiThread.
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(BaseActivity.this, "No Connection found...", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (ResponseBody body = response.body()) {
                    // A non-2xx reply, such as a 404, becomes an IOException, so an error body is
                    // never saved as the book.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    file.getParentFile().mkdirs();
                    try (BufferedSink sink = Okio.buffer(Okio.sink(file))) {
                        sink.writeAll(body.source());
                    }
                } catch (IOException e) {
                    // Removes a partial or empty file so the next tap downloads again instead of
                    // opening it.
                    file.delete();
                    // Reuses onFailure, so a server error shows the same toast as a failed
                    // connection.
                    onFailure(call, e);
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only the right-hand slot holds the mark; the zeros leave the other sides
                        // empty.
                        bookName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.downloaded, 0);
                    }
                });
            }
        });
    }
}
