/*
 * Shows the categories behind a url as a three-column image grid. It fetches them as a JSON array
 * with Retrofit and caches the raw array, so a failed request can fall back to the last saved
 * copy. A tap first shows the host activity's interstitial ad when one is loaded; the tapped
 * category is kept in currentCatClick so the ad's close callback can open the next screen for it.
 * That screen is another list of this kind when the category has a link, and the content screen
 * otherwise. Search builds a fresh adapter over a filtered copy and leaves categoryList intact.
 */
package com.obtato.library.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.obtato.library.BaseActivity;
import com.obtato.library.BookListActivity;
import com.obtato.library.ContentActivity;
import com.obtato.library.JsonUtils;
import com.obtato.library.R;
import com.obtato.library.adapter.CategoryAdapter;
import com.obtato.library.adapter.ImageGridCategoryAdapter;
import com.obtato.library.model.Category;
import com.obtato.library.rest.GitHubService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class BookListFragment extends Fragment {

    /**
     * Read from the arguments in onCreateView, and it must contain "category/" for
     * loadDataRetrofit to split it.
     */
    private String url;

    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private ImageGridCategoryAdapter gridAdapter;
    private CategoryAdapter listAdapter;
    private InterstitialAd ads;
    /**
     * Set on every tap before the ad is shown, because onAdClosed receives no category of its own.
     */
    private Category currentCatClick;

    CategoryAdapter.OnItemClickListener listener = new CategoryAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(Category category) {
            currentCatClick = category;
            if (getActivity() != null) {
                // When no ad is ready the page opens at once; when one is shown, navigation waits
                // for onAdClosed.
                if (ads != null && ads.isLoaded()) {
                    ads.show();
                } else {
                    Log.d("TAG", "The interstitial wasn't loaded yet.");
                    startNewPage(category);
                }
            }
        }
    };

    private AdListener adListener = new AdListener() {

        @Override
        public void onAdClosed() {
            Log.d("adListener", "onAdClosed");
            startNewPage(currentCatClick);
        }
    };

    /**
     * Held by the fragment rather than the view, so it outlasts view recreation and onCreateView
     * skips the reload while it still has items.
     */
    private List<Category> categoryList = new ArrayList<>();

    public BookListFragment() {
    }

    public static BookListFragment newInstance(String url) {
        Bundle args = new Bundle();
        args.putString("url", url);
        BookListFragment fragment = new BookListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void startNewPage(Category category) {
        // An empty link opens the content screen with the whole Category as an extra; a non-empty
        // link opens another category list at that url.
        if (!category.getLink().isEmpty()) {
            Intent intent = new Intent(getActivity(), BookListActivity.class);
            intent.putExtra("url", category.getLink());
            intent.putExtra("title", category.getTitle());
            startActivity(intent);
        } else {
            Intent intent = new Intent(getActivity(), ContentActivity.class);
            intent.putExtra("cat", category);
            intent.putExtra("title", category.getTitle());
            startActivity(intent);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() != null) {
            url = getArguments().getString("url");
        }
        if (getActivity() != null) {
            // The host activity must be a BaseActivity. The fragment sets the shared
            // interstitial's listener so that a closed ad routes back to this fragment's pending
            // click.
            ads = ((BaseActivity) getActivity()).getmInterstitialAd();
            ads.setAdListener(adListener);
        }
        View view = inflater.inflate(R.layout.fragment_book_list, container, false);
        progressBar = view.findViewById(R.id.loading);
        recyclerView = view.findViewById(R.id.recycler_view);

        GridLayoutManager grid = new GridLayoutManager(container.getContext(), 3);
        recyclerView.setLayoutManager(grid);
        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(itemAnimator);
        gridAdapter = new ImageGridCategoryAdapter(categoryList, listener, getActivity());
        recyclerView.setAdapter(gridAdapter);

        // An empty list triggers a fetch; when the view is recreated with items still held, the
        // grid is simply rebuilt over them.
        if (categoryList.isEmpty()) {
            loadDataRetrofit(url);
        }
        return view;
    }

    private void loadDataRetrofit(String url) {
        if (getActivity() == null)
            return;
        // The url is split at "category/": for example "x/api/category/7" gives base "x/api/" and
        // path "7". The slash before the marker stays on the base, which Retrofit requires to end
        // in "/". A url without the marker throws at the second split.
        String baseUrl = url.split("category/")[0];
        String endUrl = url.split("category/")[1];
        progressBar.setVisibility(View.VISIBLE);
        // Items already held are dropped before the request; the adapter is told only once a reply
        // or the cache fallback arrives.
        categoryList.clear();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        GitHubService service = retrofit.create(GitHubService.class);
        service.listCategories(endUrl).enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(@NonNull Call<JsonArray> call, @NonNull Response<JsonArray> response) {
                // An unsuccessful HTTP status is turned into an HttpException and handed to
                // onFailure, so it takes the same cache path as a network error.
                if (response.isSuccessful()) {
                    JsonArray maincat = response.body();
                    if (getActivity() != null && maincat != null) {
                        progressBar.setVisibility(View.GONE);
                        // cache the category array so it can be read back when offline
                        JsonUtils.writeCategoryToFile(maincat.toString(), getActivity());
                        // A request started again while this one was pending gives its reply too.
                        categoryList.clear();
                        for (int i = 0; i < maincat.size(); i++) {
                            JsonElement cat = maincat.get(i);
                            Category category = new Gson().fromJson(cat.toString(), Category.class);
                            categoryList.add(category);
                        }
                        // gridAdapter is the adapter set in onCreateView, and it reads
                        // categoryList directly, so notifying it shows the new items.
                        if (gridAdapter != null) {
                            gridAdapter.notifyDataSetChanged();
                        } else if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }

                    }
                } else {
                    onFailure(call, new HttpException(response));
                }
            }

            @Override
            public void onFailure(@NonNull Call<JsonArray> call, @NonNull Throwable t) {
                // As in onResponse, a detached fragment has no activity to read the cache with.
                if (getActivity() != null) {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(getActivity(), "No Connection found...", Toast.LENGTH_SHORT).show();
                } else {
                    return;
                }
                // The cache holds the last array written by onResponse. An empty or missing cache
                // leaves the list empty, yet the adapter is still notified below.
                String categoryJSStr = JsonUtils.readCategoryFromFile(getActivity());
                if (categoryJSStr != null && !categoryJSStr.equals("")) {
                    try {
                        // A cache that is not valid JSON is logged and leaves the list unchanged;
                        // an element that is not an object is logged and skipped while the rest
                        // still load.
                        JSONArray rootObj = new JSONArray(categoryJSStr);
                        categoryList.clear();
                        for (int i = 0; i < rootObj.length(); i++) {
                            try {
                                JSONObject rec = rootObj.getJSONObject(i);
                                Category category = new Gson().fromJson(rec.toString(), Category.class);
                                categoryList.add(category);
                            } catch (JSONException e) {
                                Log.e(e.getClass().getName(), e.getMessage());
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e(e.getClass().getName(), e.getMessage());
                    }
                }
                if (gridAdapter != null) {
                    gridAdapter.notifyDataSetChanged();
                } else if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Titles are matched as case-sensitive substrings, and an empty query matches every category.
     * Because categoryList is never filtered in place, clearing the search shows everything again.
     */
    public void onSearchTextChange(String query) {
        List<Category> categories = new ArrayList<>();
        for (Category tmpcat : categoryList) {
            String txt = tmpcat.getTitle();
            if (txt.contains(query)) {
                categories.add(tmpcat);
            }
        }
        if (gridAdapter != null) {
            // A new adapter over the filtered copy replaces the old one in the view, and
            // setAdapter makes the RecyclerView redraw from it.
            gridAdapter = new ImageGridCategoryAdapter(categories, listener, getActivity());
            gridAdapter.notifyDataSetChanged();
            recyclerView.setAdapter(gridAdapter);
        } else if (listAdapter != null) {
            listAdapter = new CategoryAdapter(categories, listener);
            listAdapter.notifyDataSetChanged();
            recyclerView.setAdapter(listAdapter);
        }
    }
}
