package com.jalbeza.forum;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.tabs.TabLayout;
import com.jalbeza.bible.R;
import com.onegravity.rteditor.utils.CameraUtil;

/**
 * The forum: tabs of topic lists (0 latest, or the notes on a verse when the intent names one;
 * 1 this app; 2 following; 3 my posts), the account tab, and a search from the toolbar. The
 * intent's "tab_index" picks the first tab, and "bibleCode", "bookId", "chapterId" and "verseId"
 * name the verse that the lists read from it.
 */
public class ForumActivity extends ForumBaseActivity {
    private static final int TAB_ACCOUNT = 4;
    private static final int TAB_SEARCH = 5;
    private static final int[] TAB_TITLES = {R.string.forum_latest, R.string.forum_this_app,
            R.string.forum_following, R.string.forum_my_posts, R.string.account};

    private final Fragment[] tabFragments = new Fragment[TAB_TITLES.length];
    private ForumFragment searchFragment;
    private Fragment shownFragment;
    private TabLayout tabLayout;
    private CameraUtil cameraUtil;

    /**
     * The signed-in user's id, or 0 when nobody is signed in.
     */
    public static long getLoginUserId(Context context) {
        return context.getSharedPreferences("user", Context.MODE_PRIVATE).getLong("user_id", 0);
    }

    public CameraUtil getCameraUtil() {
        return cameraUtil;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // CameraUtil registers its result launchers, so it is made before the activity starts.
        cameraUtil = new CameraUtil(this);
        setContentView(R.layout.activity_forum);
        Toolbar toolbar = findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);

        tabLayout = findViewById(R.id.forum_tabs);
        for (int title : TAB_TITLES) {
            tabLayout.addTab(tabLayout.newTab().setText(title), false);
        }
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                showTab(tab.getPosition());
            }
        });
        tabLayout.selectTab(tabLayout.getTabAt(getIntent().getIntExtra("tab_index", 0)));
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from sign-in or another screen: the account tab shows the profile anew.
        if (shownFragment instanceof AccountFragment && getLoginUserId(this) > 0) {
            ((AccountFragment) shownFragment).refresh();
        }
    }

    /**
     * A tab's fragment is made on its first visit and kept, so its list and pages stay. Coming
     * back to the account tab reloads the profile, and a tap on the shown tab reloads its list.
     */
    private void showTab(int position) {
        Fragment fragment = tabFragments[position];
        boolean shown = fragment != null && fragment == shownFragment;
        if (fragment == null) {
            fragment = position == TAB_ACCOUNT ? new AccountFragment(this) : new ForumFragment(this, position);
            tabFragments[position] = fragment;
        }
        show(fragment);
        if (fragment instanceof AccountFragment) {
            ((AccountFragment) fragment).refresh();
        } else if (shown) {
            ((ForumFragment) fragment).refresh();
        }
    }

    private void show(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (shownFragment != null && shownFragment != fragment) {
            transaction.hide(shownFragment);
        }
        if (fragment.isAdded()) {
            transaction.show(fragment);
        } else {
            transaction.add(R.id.forum_container, fragment);
        }
        transaction.commitNow();
        shownFragment = fragment;
    }

    private void search(String keyword) {
        if (searchFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(searchFragment).commitNow();
            if (shownFragment == searchFragment) {
                shownFragment = null;
            }
        }
        searchFragment = new ForumFragment(this, TAB_SEARCH, keyword);
        show(searchFragment);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_forum_search, menu);
        MenuItem searchItem = menu.findItem(R.id.forum_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                search(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        // Closing the search goes back to the selected tab.
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                show(tabFragments[tabLayout.getSelectedTabPosition()]);
                return true;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }
}
