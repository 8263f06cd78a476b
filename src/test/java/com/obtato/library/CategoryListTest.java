/*
 * Robolectric tests of the category grid in TabActivity and BookListActivity against the stub
 * server. They cover the root fetch, where a tapped category leads, the fallback to cached
 * categories, a launcher closed before its fetch ends, and search filtering. gridTitles reads the
 * label of each child the RecyclerView has laid out, in order.
 */
package com.obtato.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.mockwebserver.QueueDispatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CategoryListTest extends ServerTest {

    @Test
    public void launcherShowsRootCategories() throws Exception {
        final TabActivity activity = Robolectric.setupActivity(TabActivity.class);
        waitFor(() -> gridTitles(activity).size() == 3);
        assertEquals(Arrays.asList("Novels", "History", "Science"), gridTitles(activity));
        // takeRequest returns the first recorded request, the launcher's fetch of category/0 under
        // the server root.
        assertEquals("/category/0", server.takeRequest().getPath());
    }

    @Test
    public void categoryTapOpensCategoryListOrShelf() throws Exception {
        final TabActivity activity = Robolectric.setupActivity(TabActivity.class);
        waitFor(() -> gridTitles(activity).size() == 3);
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.recycler_view);
        // Novels has a link, so it opens another category list; History has none, so it opens a
        // shelf.
        grid.getChildAt(0).performClick();
        // No ad is loaded here, and the next activity is already started right after the click.
        assertFalse(activity.getmInterstitialAd().isLoaded());
        Intent novels = shadowOf(activity).getNextStartedActivity();
        assertEquals(BookListActivity.class.getName(), novels.getComponent().getClassName());
        grid.getChildAt(1).performClick();
        assertEquals(ContentActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The captured intent is reused, so its url and title extras drive the new list.
        final BookListActivity list = Robolectric.buildActivity(BookListActivity.class, novels).setup().get();
        assertEquals("Novels", list.getTitle().toString());
        waitFor(() -> gridTitles(list).size() == 2);
        assertEquals(Arrays.asList("Short Stories", "Poems"), gridTitles(list));
        ((RecyclerView) list.findViewById(R.id.recycler_view)).getChildAt(1).performClick();
        // Poems, the second child, leads to a shelf titled from this same intent.
        Intent poems = shadowOf(list).getNextStartedActivity();
        assertEquals(ContentActivity.class.getName(), poems.getComponent().getClassName());

        final ContentActivity shelf = Robolectric.buildActivity(ContentActivity.class, poems).setup().get();
        assertEquals("Poems", shelf.getTitle().toString());
        waitFor(() -> book(shelf, "Moon Songs") != null);
    }

    @Test
    public void failedFetchShowsCachedCategories() throws Exception {
        final TabActivity online = Robolectric.setupActivity(TabActivity.class);
        waitFor(() -> gridTitles(online).size() == 3);
        // With every reply a 500, the grid must come from the cached categories and the loading
        // view must be hidden.
        answerAll(500);
        final TabActivity failing = Robolectric.setupActivity(TabActivity.class);
        waitFor(() -> gridTitles(failing).size() == 3);
        assertEquals(View.GONE, failing.findViewById(R.id.loading).getVisibility());
        // A stopped server makes the connection itself fail, which shows the toast beside the
        // cached grid.
        server.shutdown();
        final TabActivity offline = Robolectric.setupActivity(TabActivity.class);
        waitFor(() -> gridTitles(offline).size() == 3);
        assertEquals("No Connection found...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void launcherLeftBeforeItsFetchFails() throws Exception {
        // The empty QueueDispatcher holds the root request; takeRequest waits until it has
        // arrived, and shutdown then ends the held call while the activity is already destroyed.
        server.setDispatcher(new QueueDispatcher());
        Robolectric.buildActivity(TabActivity.class).setup().pause().stop().destroy();
        server.takeRequest();
        server.shutdown();
        // The sleep lets the outcome reach the app and idle runs its main-thread work; the test
        // fails only if that throws.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void searchFieldFiltersGrid() throws Exception {
        final TabActivity activity = Robolectric.setupActivity(TabActivity.class);
        waitFor(() -> gridTitles(activity).size() == 3);
        type(activity, "Sci");
        waitFor(() -> gridTitles(activity).equals(Arrays.asList("Science")));
        type(activity, "zzz");
        waitFor(() -> gridTitles(activity).isEmpty());
        // An empty query brings all three categories back.
        type(activity, "");
        waitFor(() -> gridTitles(activity).size() == 3);
    }

    static List<String> gridTitles(Activity activity) {
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.recycler_view);
        List<String> titles = new ArrayList<>();
        // Only children laid out on screen are counted.
        for (int i = 0; i < grid.getChildCount(); i++) {
            titles.add(((TextView) grid.getChildAt(i).findViewById(R.id.label)).getText().toString());
        }
        return titles;
    }
}
