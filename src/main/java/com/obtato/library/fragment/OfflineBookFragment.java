/*
 * Shows a bookshelf of the books listed in the locally stored JSON whose PDF files are present and
 * non-empty on external storage. onCreateView first fills the shelf with empty placeholder rows
 * sized to the screen, then reads the JSON. readJSON rebuilds bookList from it, keeping only books
 * whose file exists, and calls drawAllBooks. drawAllBooks clears the placeholders and lays the
 * books out in rows of equal-width slots, padded with empty rows to the screen height and closed
 * with a footer. Taps go to the hosting activity through the listener set in onAttach, and a long
 * press offers to delete the book's file.
 */
package com.obtato.library.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtato.library.ActivityUtils;
import com.obtato.library.JsonUtils;
import com.obtato.library.R;
import com.obtato.library.TabActivity;
import com.obtato.library.model.Book;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment showing the books that are already downloaded.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnBookInteractionListener}
 * interface.
 */
public class OfflineBookFragment extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach, so onBookClicked drops any tap that arrives while
     * the fragment is detached.
     */
    private OnBookInteractionListener mListener;

    /**
     * Filled anew from the stored JSON in each onCreateView, so it holds only books whose file
     * existed at that time.
     */
    private ArrayList<Book>bookList = new ArrayList<Book>();
    /**
     * Vertical container for the shelf rows; drawAllBooks empties and refills it, so it must be
     * bound in onCreateView before readJSON runs.
     */
    LinearLayout bookself;
    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public OfflineBookFragment() {
    }

    /**
     * The factory takes no arguments and sets none.
     */
    public static OfflineBookFragment newInstance() {
        return new OfflineBookFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View itemView = inflater.inflate(R.layout.fragment_fragment1, container, false);
        bookself = itemView.findViewById(R.id.container);
        int screenHeight = ActivityUtils.getScreenHeight(getActivity());
        int rowHeight = ActivityUtils.dpToPixels(getContext(),180);
        // The extra row makes up for the integer division rounding down, so the placeholders
        // overrun the screen rather than fall short; a 1920 px screen with 540 px rows gives
        // 1920/540 = 3, plus 1 is 4 rows.
        int numberOfRow =  screenHeight/rowHeight + 1;
        for (int x = 0; x< numberOfRow; x++){
            LinearLayout row = new LinearLayout(getActivity());
            row.setMinimumHeight(rowHeight);
            row.setBackgroundResource(R.drawable.bookself_row);
            bookself.addView(row);
        }

        final String dataRead = JsonUtils.readFromFile(getActivity());

        // With no stored data or an empty string, the placeholder rows stay and drawAllBooks is
        // never called.
        if(dataRead!=null && !dataRead.equals("")){
            Log.d("dataRead" , dataRead);
            try {
                JSONArray jsonArray = new JSONArray(dataRead);
                readJSON(jsonArray);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return itemView;
    }

    /**
     * A missing key or wrong type in any object ends the whole loop in the catch, so drawAllBooks
     * is skipped and the books parsed up to that point stay in bookList without being drawn.
     */
    private void readJSON(JSONArray array){

        bookList.clear();
        try {
            for (int i =0; i< array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                Book book = new Book();
                book.setCategory(object.getInt("c_id"));
                book.setName(object.getString("title"));
                book.setIcon(object.getString("cover"));
                book.setFileUrl(object.getString("source"));
                if(isFileExist(book.getFileUrl())){ // get the book only if it's already downloaded
                    bookList.add(book);
                }


            }
            drawAllBooks();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks for the file name that getPdfName derives from the URL, inside a folder named after
     * the app on external storage; a file of zero bytes counts as absent.
     */
    private boolean isFileExist(String bookUrl){
        boolean exist = false;
        String fileName = ActivityUtils.getPdfName(bookUrl);
        File file = new File(Environment.getExternalStorageDirectory()+"/"+getString(R.string.app_name)+"/"+fileName);
        if(file.exists()){
            if(file.length() > 0){
                exist = true;
            }
        }
        return exist;
    }

    /**
     * The downloaded marker is removed from the title only when the delete succeeds; the book
     * stays on the shelf until the view is rebuilt.
     */
    private void removeFile(String filePath, TextView txt){
        File file = new File(filePath);
        if(file.delete()){
            txt.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

    }

    @SuppressWarnings("deprecation")
    private void drawAllBooks(){

        // Drops the placeholder rows from onCreateView before the real shelf is built.
        bookself.removeAllViews();

        ((TabActivity)getActivity()).setLoadingBarVisibility(false);
        int padding = ActivityUtils.dpToPixels(getActivity(),18);
        int columnSize = ActivityUtils.dpToPixels(getActivity(),140);
        int rowHeight = ActivityUtils.dpToPixels(getActivity(),200);
        int bookWidth = ActivityUtils.dpToPixels(getActivity(),120);
        int bookHeight = ActivityUtils.dpToPixels(getActivity(),175);
        // Weight 1 makes every slot in a row, filler slots included, take an equal share of the
        // row width.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,rowHeight,1);
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(bookWidth, bookHeight);
        imageParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        int screenWidth = ActivityUtils.getScreenWidth(getActivity());
        // A width of 1000 px with a 140 dp column at 350 px gives 2 books per row; the fallback of
        // 2 applies only when the screen is narrower than one column.
        int numberOfBook = screenWidth/columnSize;
        if(numberOfBook==0){
            numberOfBook = 2;
        }
        // Splits the width left over after the full columns into equal side padding on each row;
        // 1000 px with 2 columns of 350 px gives 1000/2 - 350 = 150 px on each side.
        int paddingSize = screenWidth/numberOfBook - columnSize ;
        int usedHeight = 0;
        // x advances by numberOfBook at the end of each pass, so each row takes the next batch of
        // books, and slots after the last book are filled with empty ones.
        for (int x = 0; x < bookList.size();){
            LinearLayout row = new LinearLayout(getActivity());
            row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowHeight));
            row.setPadding(paddingSize, 0, paddingSize, 0);
            row.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
            row.setBackgroundResource(R.drawable.bookself_row);
            bookself.addView(row);
            usedHeight+=rowHeight;
            for (int i = x; i<(x + numberOfBook); i++ ){
                View child = View.inflate(getActivity(), R.layout.book_item, null);
                child.setLayoutParams(params);
                ImageView imageView = child.findViewById(R.id.imageView);
                imageView.setPadding(padding, padding,padding, padding/2);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                // Slots past the end of bookList become blank fillers.
                if(i < bookList.size()){
                    final Book book = bookList.get(i);
                    JsonUtils.loadImageFromUrl(getActivity(), imageView, book.getIcon());
                    child.setTag(book.getName());
                    final TextView bookName = child.findViewById(R.id.book_title);
                    final String fileName = ActivityUtils.getPdfName(book.getFileUrl());
                    bookName.setText(book.getName());
                    final File file = new File(Environment.getExternalStorageDirectory()+"/"+getString(R.string.app_name)+"/"+fileName);
                    // The existence check is repeated at draw time, and a book whose file is gone
                    // by now is not added to the row.
                    if(isFileExist(book.getFileUrl())){
                        bookName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.downloaded, 0);
                        row.addView(child);
                    }

                    child.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            OfflineBookFragment.this.onBookClicked(book, v);
                        }
                    });
                    child.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            // Returning false when the file is already gone lets the press fall
                            // through without showing a dialog.
                            if(!isFileExist(book.getFileUrl())){
                                return false;
                            }
                            // The book name is wrapped in an orange font tag, which Html.fromHtml
                            // renders in the dialog.
                            final String msg = "តើអ្នកចង់លុប <font color=\"#FF8C00\">"+book.getName()+"</font> ចេញពីទូរស័ព្ទរបស់អ្នកមែនទេ?";
                            // On Android N and later fromHtml takes a mode argument; older
                            // releases use the deprecated one-argument form, which the method's
                            // SuppressWarnings covers.
                            new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)
                                    .setMessage(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                                            Html.fromHtml(msg, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(msg))
                                    .setPositiveButton(getActivity().getString(R.string.yes), new DialogInterface.OnClickListener(){
                                        public void onClick(DialogInterface dialog, int whichButton){
                                             removeFile(file.getAbsolutePath(), bookName);
                                        }
                                    }).setNegativeButton(getActivity().getString(R.string.no), new DialogInterface.OnClickListener() {
                                // The negative button does nothing beyond the dialog's default
                                // dismissal.
                                public void onClick(DialogInterface dialog, int whichButton){
                                }
                            }).show();

                            // Returning true consumes the long press, so the click listener does
                            // not also fire.
                            return true;
                        }
                    });
                }
                else{
                    // empty slot to fill the rest of the row
                    child.setLayoutParams(params);
                    // Hiding the title leaves only the image area as a spacer in the row.
                    child.findViewById(R.id.book_title).setVisibility(View.GONE);
                    row.addView(child);
                }
            }

            x+=numberOfBook;
        }

        // Counts only the whole rows that still fit below the drawn ones, and if the books already
        // fill the screen no extra row is added; a 1920 px screen with 600 px rows and one book
        // row gives (1920 - 600)/600 = 2 more rows.
        int remainingBookRow = (ActivityUtils.getScreenHeight(getActivity()) - usedHeight)/rowHeight;
        for (int r = 0; r<remainingBookRow;r++){
            LinearLayout row = new LinearLayout(getActivity());
            row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowHeight));
            row.setPadding(paddingSize, 0, paddingSize, 0);
            row.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
            row.setBackgroundResource(R.drawable.bookself_row);
            bookself.addView(row);
        }

        // Two footer images close the shelf below the last row.
        for (int z = 0; z< 2; z ++){
            ImageView footer = new ImageView(getActivity());
            footer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            footer.setImageResource(R.drawable.bookself_footer);
            footer.setScaleType(ImageView.ScaleType.FIT_XY);
            bookself.addView(footer);

        }
    }


    public void onBookClicked(Book book, View v) {
        if (mListener != null) {
            mListener.onBookInteraction(book, v);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener; any other host fails at attach time with
        // a RuntimeException.
        if (context instanceof OnBookInteractionListener) {
            mListener = (OnBookInteractionListener) context;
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
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnBookInteractionListener {
        /**
         * parentView is the view of the book slot that was tapped.
         */
        void onBookInteraction(Book book, View parentView);
    }
}
