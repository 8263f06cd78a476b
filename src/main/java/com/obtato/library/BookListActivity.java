package com.obtato.library;

import android.os.Bundle;

import com.obtato.library.fragment.BookListFragment;

/**
 * A category list below the root: the categories at the "url" extra, titled with the "title" extra.
 */
public class BookListActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("title"));
        // After recreation the fragment manager restores the fragment itself, and adding another
        // would stack a second list.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_frame, BookListFragment.newInstance(getIntent().getStringExtra("url")))
                    .commit();
        }
    }
}
