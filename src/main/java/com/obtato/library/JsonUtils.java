package com.obtato.library;

import android.content.Context;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.IOException;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

/**
 * Keeps the last fetched category array and book array as files in the app's private files
 * folder, for use offline, and loads cover images.
 */
public class JsonUtils {

    /**
     * The file names are fixed, so each write replaces the last one. Only the most recently
     * fetched category array and book array are kept, whichever list or shelf they came from.
     */
    private static final String CATEGORY_FILE = "category.json";
    private static final String BOOK_FILE = "book.json";

    public static void writeCategoryToFile(String json, Context context) {
        write(new File(context.getFilesDir(), CATEGORY_FILE), json);
    }

    public static String readCategoryFromFile(Context context) {
        return read(new File(context.getFilesDir(), CATEGORY_FILE));
    }

    public static void writeToFile(String json, Context context) {
        write(new File(context.getFilesDir(), BOOK_FILE), json);
    }

    public static String readFromFile(Context context) {
        return read(new File(context.getFilesDir(), BOOK_FILE));
    }

    /**
     * The image view's own drawable stays as the placeholder until the image arrives.
     */
    public static void loadImageFromUrl(Context context, ImageView imageView, String url) {
        // For a reused view this means its previous image stays until the new cover is loaded.
        Glide.with(context).load(url).placeholder(imageView.getDrawable()).into(imageView);
    }

    private static void write(File file, String json) {
        try (BufferedSink sink = Okio.buffer(Okio.sink(file))) {
            sink.writeUtf8(json);
        } catch (IOException e) {
            // Write failures are only logged, and callers get no signal.
            Log.e("JsonUtils", "cannot write " + file, e);
        }
    }

    /**
     * Returns an empty string when nothing was cached yet.
     */
    private static String read(File file) {
        try (BufferedSource source = Okio.buffer(Okio.source(file))) {
            return source.readUtf8();
        } catch (IOException e) {
            // A missing file and any read error both give "", so callers cannot tell them apart.
            return "";
        }
    }
}
