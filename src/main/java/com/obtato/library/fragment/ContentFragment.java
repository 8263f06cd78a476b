/*
 * Draws a book shelf: books sit in rows of equal cells, each row backed by a shelf drawable, and
 * empty rows plus two footer images fill the rest of the screen. Book data comes from a Retrofit
 * request for the play url. With no network, or when the request fails, it comes from a cached
 * JSON array, which is wrapped under "data" so readJSON parses both sources the same way. Each
 * cell shows a cover, the title and an icon telling whether the book's file is already on external
 * storage. Taps go to the host through OnFragmentInteractionListener, and a long press offers to
 * delete the saved file. bookList keeps the last parsed books, so a recreated view redraws them
 * without fetching, and search redraws a filtered copy.
 */
package com.obtato.library.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.obtato.library.ActivityUtils;
import com.obtato.library.JsonUtils;
import com.obtato.library.R;
import com.obtato.library.model.Book;
import com.obtato.library.rest.GitHubService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ContentFragment extends Fragment {

    /**
     * Key under which newInstance stores the url in the arguments; onCreate reads it back.
     */
    private static final String BASE_PLAY = "play_list";
    private String mPlayUrl;
    private OnFragmentInteractionListener mListener;

    /**
     * The vertical container that receives every shelf row and footer.
     */
    LinearLayout bookself;

    /**
     * Held by the fragment, so it outlasts view recreation; search filters into a copy and leaves
     * this list whole.
     */
    private ArrayList<Book> bookList = new ArrayList<>();

    public ContentFragment() {
        // Required empty public constructor

    }

    public static ContentFragment newInstance(String url) {
        ContentFragment fragment = new ContentFragment();
        Bundle args = new Bundle();
        args.putString(BASE_PLAY, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mPlayUrl = getArguments().getString(BASE_PLAY);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fragment1, container, false);
        bookself = view.findViewById(R.id.container);
        // Empty rows are drawn first so the shelf shows while data loads, and drawAllBooks removes
        // them later. For example, a 1920 px screen at 3 px per dp gives 540 px rows; 1920 / 540 =
        // 3, plus one for the remainder, makes 4 rows.
        int deviceHeight = ActivityUtils.getScreenHeight(getActivity());
        int rowHeight = ActivityUtils.dpToPixels(getContext(), 180);
        int numberOfRows = deviceHeight / rowHeight;
        for (int i = 0; i < numberOfRows + 1; i++) {
            LinearLayout linearLayout = new LinearLayout(getActivity());
            linearLayout.setMinimumHeight(rowHeight);
            linearLayout.setBackgroundResource(R.drawable.bookself_row);
            bookself.addView(linearLayout);
        }
        // There are three cases. With network and no books yet, it fetches. With books already
        // held, it redraws them even when offline. With neither, it reads the cached array and
        // wraps it under "data" for readJSON.
        if (ActivityUtils.isNetworkAvailable(getActivity()) && bookList.isEmpty()) {
            loadPlayList();
        } else if (!bookList.isEmpty()) {
            drawAllBooks(bookList);
        } else {
            String jsonString = JsonUtils.readFromFile(getActivity());
            if (jsonString != null && !jsonString.equals("")) {
                JsonArray bookArray = new Gson().fromJson(jsonString, JsonArray.class);
                JsonObject wrapper = new JsonObject();
                wrapper.add("data", bookArray);
                readJSON(wrapper);
            } else {
                Toast.makeText(getActivity(), "No Connection", Toast.LENGTH_SHORT).show();
            }
        }
        // Ads are set up with the app id resource and a test device, and the banner in the layout
        // requests an ad each time the view is created.
        MobileAds.initialize(getContext(), getActivity().getString(R.string.app_id));
        AdView mAdView = view.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .build();
        mAdView.loadAd(adRequest);
        return view;
    }

    private void loadPlayList() {
        // mPlayUrl must contain "play/". The part before it is the base url and the part after it
        // is the endpoint path, so a url without the marker throws.
        String baseUrl = mPlayUrl.split("play/")[0];
        String endUrl = mPlayUrl.split("play/")[1];
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        GitHubService service = retrofit.create(GitHubService.class);
        service.listPlay(endUrl).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                // A non-success status becomes an HttpException passed to onFailure, so HTTP
                // errors and network errors share the cache fallback.
                if (!response.isSuccessful()) {
                    onFailure(call, new HttpException(response));
                } else if (getActivity() != null) {
                    // A fragment left before the reply came has no activity to cache or draw with.
                    JsonObject jsonObject = response.body();
                    // Only the data array is cached, since both readers parse the file as a bare
                    // array.
                    JsonUtils.writeToFile(jsonObject.get("data").toString(), getActivity());
                    readJSON(jsonObject);
                }
            }

            @Override
            public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "No Connection found...", Toast.LENGTH_SHORT).show();
                } else {
                    return;
                }
                // The cache is wrapped as in onCreateView; an empty cache draws nothing new, and
                // the placeholder rows stay.
                String jsonString = JsonUtils.readFromFile(getActivity());
                if (jsonString != null && !jsonString.equals("")) {
                    JsonArray bookArray = new Gson().fromJson(jsonString, JsonArray.class);
                    JsonObject wrapper = new JsonObject();
                    wrapper.add("data", bookArray);
                    readJSON(wrapper);
                }

            }
        });
    }

    /**
     * Every item must have c_id, title, cover and source, or get() returns null and the getAs call
     * throws. The books replace those held before, so a second reply is not shown twice.
     */
    private void readJSON(JsonObject jsonObject) {
        JsonArray data = jsonObject.get("data").getAsJsonArray();
        bookList.clear();
        for (int i = 0; i < data.size(); i++) {
            JsonObject item = data.get(i).getAsJsonObject();
            Book book = new Book();
            book.setCategory(item.get("c_id").getAsInt());
            book.setName(item.get("title").getAsString());
            book.setIcon(item.get("cover").getAsString());
            book.setFileUrl(item.get("source").getAsString());
            bookList.add(book);
        }
        drawAllBooks(bookList);
    }

    /**
     * Deletes the file at the given absolute path. Only a successful delete clears the title's
     * downloaded icon, so after a failed delete the icon still shows.
     */
    private void removeFile(String url, TextView bookName) {
        File file = new File(url);
        if (file.delete()) {
            bookName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }

    private void drawAllBooks(List<Book> bookList) {
        // Views are cleared before the activity check, so a call made while detached leaves the
        // shelf empty rather than half-drawn.
        bookself.removeAllViews();
        if (getActivity() == null) {
            return;
        }
        int imageMargin = ActivityUtils.dpToPixels(getActivity(), 18);
        // The host is told at the start of every draw, including each search redraw, before any
        // row is built.
        if (mListener != null) {
            mListener.onDrawBookCompleted();
        }

        // Sizes in dp: 140 per column slot, 200 per row, and 120 by 175 for a book.
        int columnSize = ActivityUtils.dpToPixels(getActivity(), 140);
        int rowHeight = ActivityUtils.dpToPixels(getActivity(), 200);
        int bookWidth = ActivityUtils.dpToPixels(getActivity(), 120);
        int bookHeight = ActivityUtils.dpToPixels(getActivity(), 175);
        // All cells share this one params object with weight 1, so inside a row they divide its
        // width equally.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, rowHeight, 1.0f);
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(bookWidth, bookHeight);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        int deviceWidth = ActivityUtils.getScreenWidth(getActivity());
        // The column count is how many 140 dp slots fit the width. A screen narrower than one slot
        // gives 0, which is raised to 2 so the division below is never by zero.
        int maxColumn = deviceWidth / columnSize;

        if (maxColumn == 0) {
            maxColumn = 2;
        }

        // Leftover width per column becomes the row's side padding. For example, 1080 px at 3 px
        // per dp gives 420 px slots and 2 columns, so 1080 / 2 − 420 = 120 px on each side.
        int paddingSize = (deviceWidth / maxColumn) - columnSize;
        int rowAll = 0;

        // The outer loop steps one row at a time through the list. rowAll sums the height of the
        // rows holding books, for the filler count later.
        for (int i = 0; i < bookList.size(); i += maxColumn) {

            LinearLayout linearLayout = new LinearLayout(getActivity());
            LinearLayout.LayoutParams infLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight);
            linearLayout.setLayoutParams(infLayoutParams);
            linearLayout.setPadding(paddingSize, 0, paddingSize, 0);
            linearLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
            linearLayout.setBackgroundResource(R.drawable.bookself_row);
            bookself.addView(linearLayout);
            rowAll += rowHeight;
            // Each row always gets exactly `maxColumn` cells. Cells past the end of the list are
            // added with the title hidden, so the last row stays aligned.
            for (int j = i; j < (i + maxColumn); j++) {
                View view = View.inflate(getActivity(), R.layout.book_item, null);
                view.setLayoutParams(params);
                ImageView imageView = view.findViewById(R.id.imageView);
                imageView.setPadding(imageMargin, imageMargin, imageMargin, imageMargin / 2);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                if (j < bookList.size()) {
                    final Book book = bookList.get(j);
                    JsonUtils.loadImageFromUrl(getActivity(), imageView, book.getIcon());
                    linearLayout.addView(view);
                    view.setTag(book.getName());
                    final TextView bookName = view.findViewById(R.id.book_title);
                    // A book counts as downloaded when a non-empty file, named from its url,
                    // exists in the app-named folder on external storage. The title then gets the
                    // downloaded icon; otherwise it gets the download icon.
                    String fileName = ActivityUtils.getPdfName(book.getFileUrl());
                    bookName.setText(book.getName());
                    final File file = new File(Environment.getExternalStorageDirectory() + "/"
                            + getString(R.string.app_name) + "/" + fileName);
                    if (file.exists() && file.length() > 0) {
                        bookName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.downloaded, 0);
                    } else {
                        bookName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_file_download_orange_500_24dp, 0);
                    }
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onBookClicked(book, view);
                        }
                    });
                    view.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            // Without a saved file, the long press returns false and the event is
                            // left unconsumed. With a file, a confirmation dialog shows the book
                            // name highlighted through HTML.
                            if (!file.exists()) {
                                return false;
                            }
                            String name = "តើអ្នកចង់លុប <font color=\"#FF8C00\">" + book.getName() + "</font> ចេញពីទូរស័ព្ទរបស់អ្នកមែនទេ?";
                            new AlertDialog.Builder(bookself.getContext(), R.style.AppCompatAlertDialogStyle)
                                    .setMessage(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(name, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(name))
                                    .setPositiveButton(bookself.getContext().getString(R.string.yes), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            removeFile(file.getAbsolutePath(), bookName);
                                        }
                                    })
                                    .setNegativeButton(bookself.getContext().getString(R.string.no), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .show();
                            return true;
                        }
                    });
                } else {
                    view.setLayoutParams(params);
                    view.findViewById(R.id.book_title).setVisibility(View.GONE);
                    linearLayout.addView(view);
                }
            }
        }

        // Empty rows fill the screen below the books. For example, a 1920 px screen with 600 px
        // rows and 3 book rows (1800 px) gives (1920 − 1800) / 600 + 1 = 1. When the books
        // overflow the screen by a full row or more, the result is zero or below and no filler is
        // added.
        int numberOfRows = (ActivityUtils.getScreenHeight(getActivity()) - rowAll) / rowHeight + 1;
        for (int i = 0; i < numberOfRows; i++) {
            LinearLayout linearLayout = new LinearLayout(getActivity());
            LinearLayout.LayoutParams infLayoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, rowHeight);
            linearLayout.setLayoutParams(infLayoutParams);
            linearLayout.setPadding(paddingSize, 0, paddingSize, 0);
            linearLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
            linearLayout.setBackgroundResource(R.drawable.bookself_row);
            bookself.addView(linearLayout);
        }

        // Two footer images close off the bottom of the shelf.
        for (int i = 0; i < 2; i++) {
            ImageView imageView = new ImageView(getActivity());
            LinearLayout.LayoutParams infLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            imageView.setLayoutParams(infLayoutParams);
            imageView.setImageResource(R.drawable.bookself_footer);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            bookself.addView(imageView);
        }
    }

    /**
     * Passes the tapped book and its cell view to the host, and does nothing once onDetach has
     * cleared the listener.
     */
    public void onBookClicked(Book book, View view) {
        if (mListener != null) {
            mListener.onFragmentInteraction(book, view);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the interface; any other host fails at attach time with
        // a RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnBookInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Names are matched as case-sensitive substrings, and an empty query matches every book. Only
     * the drawing changes, so later searches still see every book.
     */
    public void onSearchTextChange(String query) {
        List<Book> books = new ArrayList<>();
        for (Book tmpBook : bookList) {
            String name = tmpBook.getName();
            if (name.contains(query)) {
                books.add(tmpBook);
            }
        }
        drawAllBooks(books);
    }

    /**
     * onFragmentInteraction reports a tapped book with its cell view; onDrawBookCompleted is
     * called as each drawAllBooks run starts.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Book book, View view);

        void onDrawBookCompleted();
    }
}
