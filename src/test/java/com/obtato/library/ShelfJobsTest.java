package com.obtato.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import com.google.gson.Gson;
import com.obtato.library.model.Category;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class ShelfJobsTest extends ServerTest {

    static ContentActivity openShelf(String title, int categoryId) {
        Category category = new Gson().fromJson("{\"id\": " + categoryId + ", \"link\": \"\"}", Category.class);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContentActivity.class)
                .putExtra("cat", category).putExtra("title", title);
        return Robolectric.buildActivity(ContentActivity.class, intent).setup().get();
    }

    @Test
    public void shelfShowsBooksWithTheirMarks() throws Exception {
        final ContentActivity activity = openShelf("Science", 3);
        waitFor(() -> book(activity, "Plants") != null);
        assertEquals(View.GONE, activity.findViewById(R.id.loading_bar).getVisibility());
        assertEquals(R.drawable.ic_file_download_orange_500_24dp, mark(activity, "Stars"));
        assertEquals(R.drawable.ic_file_download_orange_500_24dp, mark(activity, "Plants"));
    }

    @Test
    public void noNetworkShowsCachedShelf() throws Exception {
        final ContentActivity online = openShelf("History", 2);
        waitFor(() -> book(online, "Angkor") != null);
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(null);
        server.shutdown();
        final ContentActivity offline = openShelf("History", 2);
        waitFor(() -> book(offline, "The River Towns") != null);
    }

    @Test
    public void searchFieldFiltersShelf() throws Exception {
        final ContentActivity activity = openShelf("History", 2);
        waitFor(() -> book(activity, "Angkor") != null);
        type(activity, "Old");
        waitFor(() -> book(activity, "Angkor") == null);
        assertNotNull(book(activity, "Old Kingdoms"));
        assertNull(book(activity, "The River Towns"));
    }
}
