/*
 * Robolectric tests of a category's book shelf against the stub server that ServerTest runs. They
 * cover how books and their download marks are drawn, the fallback to the cached shelf, a shelf
 * closed before its answer, search filtering, the downloaded tab, and downloading, opening and
 * deleting a book. Each shelf is built through shelf with a Category extra, and waitFor waits for
 * network results. Book files are placed at the same external-storage path that openBook uses.
 */
package com.obtato.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.google.gson.Gson;
import com.obtato.library.model.Category;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.QueueDispatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BookShelfTest extends ServerTest {

    static ContentActivity openShelf(String title, int categoryId) {
        return shelf(title, categoryId).setup().get();
    }

    /**
     * Category has no setters, so Gson fills it; the empty link marks a book category, and id 3
     * makes ContentActivity fetch server_root + play/3, which the stub server answers from
     * stubs/server/play/3.
     */
    static ActivityController<ContentActivity> shelf(String title, int categoryId) {
        Category category = new Gson().fromJson("{\"id\": " + categoryId + ", \"link\": \"\"}", Category.class);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContentActivity.class)
                .putExtra("cat", category).putExtra("title", title);
        // Returned unstarted so a test can drive the lifecycle itself.
        return Robolectric.buildActivity(ContentActivity.class, intent);
    }

    @Test
    public void shelfShowsBooksWithTheirMarks() throws Exception {
        final ContentActivity activity = openShelf("Science", 3);
        waitFor(() -> book(activity, "Plants") != null);
        // The bar is hidden once the shelf reports its books drawn.
        assertEquals(View.GONE, activity.findViewById(R.id.loading_bar).getVisibility());
        assertEquals(R.drawable.ic_file_download_orange_500_24dp, mark(activity, "Stars"));
        assertEquals(R.drawable.ic_file_download_orange_500_24dp, mark(activity, "Plants"));
    }

    @Test
    public void noNetworkShowsCachedShelf() throws Exception {
        // The first fetch fills the cache; then a 500 from the server, and finally no network plus
        // a stopped server, must still show the cached books.
        final ContentActivity online = openShelf("History", 2);
        waitFor(() -> book(online, "Angkor") != null);
        answerAll(500);
        final ContentActivity failing = openShelf("History", 2);
        waitFor(() -> book(failing, "The River Towns") != null);
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, ActivityUtils.isNetworkAvailable returns false.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        server.shutdown();
        final ContentActivity offline = openShelf("History", 2);
        waitFor(() -> book(offline, "The River Towns") != null);
    }

    @Test
    public void shelfLeftBeforeItsBooksArrive() throws Exception {
        // An empty QueueDispatcher holds the shelf's request unanswered until after the activity
        // is destroyed.
        server.setDispatcher(new QueueDispatcher());
        shelf("History", 2).setup().pause().stop().destroy();
        // The late answer is released only now; sleeping lets it reach the app and idle runs
        // whatever it posts to the main thread, so the test fails only if handling it after
        // destroy throws.
        server.enqueue(new MockResponse().setBody("{\"data\": []}"));
        server.takeRequest();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void searchFieldFiltersShelf() throws Exception {
        final ContentActivity activity = openShelf("History", 2);
        waitFor(() -> book(activity, "Angkor") != null);
        // Old keeps Old Kingdoms and drops Angkor and The River Towns.
        type(activity, "Old");
        waitFor(() -> book(activity, "Angkor") == null);
        assertNotNull(book(activity, "Old Kingdoms"));
        assertNull(book(activity, "The River Towns"));
    }

    @Test
    public void tapDownloadsBookThenOpensIt() throws Exception {
        // An empty file at the book's path: openBook treats zero length as not downloaded, so the
        // first tap must download over it.
        final File file = bookFile("stars.pdf");
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        final ContentActivity activity = openShelf("Science", 3);
        waitFor(() -> book(activity, "Stars") != null);
        assertEquals(R.drawable.ic_file_download_orange_500_24dp, mark(activity, "Stars"));
        book(activity, "Stars").performClick();
        waitFor(() -> mark(activity, "Stars") == R.drawable.downloaded);
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/books/stars.pdf").toPath()), Files.readAllBytes(file.toPath()));
        // The download itself starts no viewer; only the second tap, with the file now filled,
        // opens it.
        assertNull(shadowOf(activity).getNextStartedActivity());
        book(activity, "Stars").performClick();
        assertOpened(activity, file);
    }

    @Test
    public void failedDownloadShowsToast() throws Exception {
        final ContentActivity activity = openShelf("Science", 3);
        waitFor(() -> book(activity, "Stars") != null);
        // The shelf is already drawn, so the single queued 404 answers the download request.
        server.setDispatcher(new QueueDispatcher());
        server.enqueue(new MockResponse().setResponseCode(404));
        book(activity, "Stars").performClick();
        waitFor(() -> "No Connection found...".equals(ShadowToast.getTextOfLatestToast()));
        // openBook deletes the file after the failed status, and the mark keeps the download icon.
        assertFalse(bookFile("stars.pdf").exists());
        assertEquals(R.drawable.ic_file_download_orange_500_24dp, mark(activity, "Stars"));
    }

    @Test
    public void longPressDeletesDownloadedBookOnYes() throws Exception {
        // Written before the shelf opens, so the shelf draws the downloaded mark.
        File file = downloaded("plants.pdf");
        final ContentActivity activity = openShelf("Science", 3);
        waitFor(() -> book(activity, "Plants") != null);
        assertEquals(R.drawable.downloaded, mark(activity, "Plants"));
        assertDeletedOnYes(activity, "Plants", file);
    }

    @Test
    public void downloadedTabShowsDownloadedBooks() throws Exception {
        // The History shelf is fetched first; of its books only Old Kingdoms has a file, and the
        // tab must list that one alone.
        final ContentActivity shelf = openShelf("History", 2);
        waitFor(() -> book(shelf, "Angkor") != null);
        File file = downloaded("old-kingdoms.pdf");
        TabActivity activity = Robolectric.setupActivity(TabActivity.class);
        activity.getSupportActionBar().selectTab(activity.getSupportActionBar().getTabAt(1));
        // Runs the fragment transaction that the tab selection committed.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(book(activity, "Old Kingdoms"));
        assertNull(book(activity, "Angkor"));
        assertEquals(View.GONE, activity.findViewById(R.id.loading_bar).getVisibility());
        book(activity, "Old Kingdoms").performClick();
        assertOpened(activity, file);
        // Detaching and attaching rebuilds the fragment's view; a single title view afterwards
        // shows the books are not added twice.
        Fragment downloads = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        activity.getSupportFragmentManager().beginTransaction().detach(downloads).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(downloads).commitNow();
        ArrayList<View> titles = new ArrayList<>();
        activity.findViewById(R.id.container).findViewsWithText(titles, "Old Kingdoms", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, titles.size());
        assertDeletedOnYes(activity, "Old Kingdoms", file);
    }

    private static File bookFile(String name) {
        return new File(Environment.getExternalStorageDirectory(),
                RuntimeEnvironment.getApplication().getString(R.string.app_name) + "/" + name);
    }

    private static File downloaded(String name) throws IOException {
        File file = bookFile(name);
        file.getParentFile().mkdirs();
        // Any non-empty content makes openBook treat the file as downloaded.
        Files.write(file.toPath(), "%PDF".getBytes());
        return file;
    }

    private static void assertOpened(Activity activity, File file) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.fromFile(file), intent.getData());
        assertEquals("application/pdf", intent.getType());
    }

    /**
     * A long press asks; No keeps the file and its mark, Yes deletes the file and clears the mark.
     */
    private static void assertDeletedOnYes(Activity activity, String name, File file) {
        // No comes first so the file is still there for the Yes round; reversed, the No check
        // would meet a deleted file.
        for (int button : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            assertTrue(book(activity, name).performLongClick());
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
            // Lets the dialog's click handling and the title update run before the checks.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(button == DialogInterface.BUTTON_NEGATIVE, file.exists());
            // 0 means no mark at all, not the download icon.
            assertEquals(button == DialogInterface.BUTTON_NEGATIVE ? R.drawable.downloaded : 0, mark(activity, name));
        }
    }
}
