package com.obtato.library;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.View;

import com.obtato.library.fragment.BookListFragment;
import com.obtato.library.fragment.OfflineBookFragment;
import com.obtato.library.model.Book;

/**
 * The launcher: a tab with the root category list and a tab with the downloaded books. The
 * loading bar shows on the downloaded tab until its shelf is drawn.
 */
public class TabActivity extends BaseActivity implements ActionBar.TabListener,
        OfflineBookFragment.OnBookInteractionListener {

    /**
     * Kept, so that coming back to its tab shows the categories already fetched.
     */
    private BookListFragment bookListFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This fragment is created once per activity and reused by onTabSelected, so switching
        // back does not fetch again. Category 0 is the root list.
        bookListFragment = BookListFragment.newInstance(getString(R.string.server_root) + "category/0");
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        actionBar.addTab(actionBar.newTab().setText(R.string.tab_categories).setTabListener(this));
        // Adding the first tab selects it, so onTabSelected(position 0) already runs during
        // onCreate.
        actionBar.addTab(actionBar.newTab().setText(R.string.tab_downloaded).setTabListener(this));
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        if (tab.getPosition() == 0) {
            // The categories tab does not use this bar.
            setLoadingBarVisibility(false);
            ft.replace(R.id.content_frame, bookListFragment);
        } else {
            // The bar stays shown until the downloaded shelf has been drawn.
            setLoadingBarVisibility(true);
            // A new fragment on every selection makes the downloaded files get read afresh.
            ft.replace(R.id.content_frame, OfflineBookFragment.newInstance());
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onBookInteraction(Book book, View parentView) {
        openBook(book, parentView);
    }
}
