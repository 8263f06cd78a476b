package com.obtato.library;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CategoryJobsTest extends ServerTest {

    @Test
    public void launcherShowsRootCategories() throws Exception {
        final TabActivity activity = Robolectric.setupActivity(TabActivity.class);
        waitFor(() -> gridTitles(activity).size() == 3);
        assertEquals(Arrays.asList("Novels", "History", "Science"), gridTitles(activity));
        assertEquals("/category/0", server.takeRequest().getPath());
    }

    static List<String> gridTitles(Activity activity) {
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.recycler_view);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            titles.add(((TextView) grid.getChildAt(i).findViewById(R.id.label)).getText().toString());
        }
        return titles;
    }
}
