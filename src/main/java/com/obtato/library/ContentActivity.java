package com.obtato.library;

import android.os.Bundle;
import android.view.View;

import com.obtato.library.fragment.ContentFragment;
import com.obtato.library.model.Book;
import com.obtato.library.model.Category;

/**
 * The book shelf of the category in the "cat" extra, titled with the "title" extra. The loading
 * bar shows until the books are drawn.
 */
public class ContentActivity extends BaseActivity implements ContentFragment.OnFragmentInteractionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("title"));
        // The bar is shown on every create, including recreation, until onDrawBookCompleted hides
        // it.
        setLoadingBarVisibility(true);
        if (savedInstanceState == null) {
            // The "cat" extra is required. Without it, getId throws.
            Category category = (Category) getIntent().getSerializableExtra("cat");
            // server_root must end with a slash, so id 3 gives server_root + "play/3".
            String url = getString(R.string.server_root) + "play/" + category.getId();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_frame, ContentFragment.newInstance(url))
                    .commit();
        }
    }

    @Override
    public void onFragmentInteraction(Book book, View view) {
        openBook(book, view);
    }

    @Override
    public void onDrawBookCompleted() {
        setLoadingBarVisibility(false);
    }
}
