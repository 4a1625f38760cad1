/*
 * Runs the main Bible reading screen. It sets up a toolbar and a navigation drawer that holds an
 * expandable book catalog, shows or hides banner ads based on saved purchase flags, and sends menu
 * choices to search, history, bookmarks, settings, purchase and store screens. The catalog is
 * built off the UI thread by buildCatalog, which first tries a reflective hook and otherwise falls
 * back to initCatalog, and is then handed to initCatalogUI on the main thread. Verse display and
 * chapter navigation go through VerseManager, which is also given to BroadcastManager at creation.
 * Settings screens launched for a result set needReloadCatalog, so the next drawer opening
 * rebuilds the catalog from the "BIBLE" preferences.
 */
package com.jalbeza.bible;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.jalbeza.audio.AudioLink;
import com.jalbeza.audio.AudioPlayer;
import com.jalbeza.audio.AudioUtil;
import com.jalbeza.audio.SpeakPlayService;
import com.jalbeza.dto.BookItem;
import com.jalbeza.forum.ForumActivity;
import com.jalbeza.setting.BibleConfig;
import com.jalbeza.setting.BilingualSettingActivity;
import com.jalbeza.setting.FontColorSettingActivity;
import com.jalbeza.setting.VoiceSettingActivity;
import com.jalbeza.user.SigninActivity;
import com.jalbeza.util.BackgroundRunner;
import com.jalbeza.util.Util;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The main reading activity; its static app field gives other code access to the most recently
 * created instance.
 */
public class MainNewActivity extends BaseActivity {
    /**
     * Assigned in onCreate and never reset in this class, so after onDestroy it still refers to
     * the last instance.
     */
    public static MainNewActivity app;
    /**
     * Created once in onCreate. The result callbacks and the bible-switch methods use it, so it
     * has to exist before any launched screen returns.
     */
    private VerseManager verseManager;
    /**
     * Set after any change to the selected bibles or voice settings. onDrawerOpened rebuilds the
     * catalog only while this is true, then clears it.
     */
    boolean needReloadCatalog = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_new);

        app = this;

        // These static initialisers run before the catalog is built and before the options menu
        // reads AudioLink.billingList.
        AudioLink.initBilling(this);
        AudioLink.initBibleConfig(this);
        AudioUtil.initConfig(this);

        // Keeps the screen on while this window is shown, so reading or listening is not cut off
        // by the display timeout.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Toolbar toolBar = findViewById(R.id.toolBar);
        toolBar.setTitle(" ");
        toolBar.setSubtitle(" ");
        setSupportActionBar(toolBar);

        final DrawerLayout drawerLayout = findViewById(R.id.drawer);
        // The subclass hooks drawer events: opening rebuilds a stale catalog and hides the banner,
        // and closing brings the banner back through makeAds.
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolBar, R.string.open_string, R.string.close_string) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (needReloadCatalog) {
                    List<BookItem> groups = new ArrayList<>();
                    List<List<BookItem>> childs = new ArrayList<>();
                    // This rebuild runs synchronously on the UI thread, unlike the startup build
                    // in makeCatalog, which runs on BackgroundRunner.
                    buildCatalog(groups, childs);
                    // Reuses the adapter created by initCatalogUI and only swaps its arrays, so
                    // the list keeps its click and font-size listeners. The cast assumes
                    // initCatalogUI has already run.
                    ExpandableListView catalogList = drawerView.findViewById(R.id.menu_list);
                    CatalogAdapter catalogAdapter = ((CatalogAdapter) catalogList.getExpandableListAdapter());
                    catalogAdapter.setGroupArray(groups);
                    catalogAdapter.setChildArray(childs);
                    catalogAdapter.notifyDataSetChanged();
                    needReloadCatalog = false;
                    // Ads are removed only on the rebuild path; a plain open with no pending
                    // reload leaves the banner in place.
                    removeAds();
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Every close calls makeAds, which re-reads the paid flags. A purchase made while
                // the drawer was open therefore hides ads from this close on.
                makeAds();
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Aligns the drawer icon with the drawer's current open or closed state after the toggle
        // is attached.
        drawerToggle.syncState();

        // Taps on the toolbar's first two children, index 0 and 1, also open the drawer. This
        // assumes the toolbar already has at least two children at this point.
        View.OnClickListener listener = v -> drawerLayout.openDrawer(GravityCompat.START);
        for (int i = 0; i <= 1; i++) {
            View child = toolBar.getChildAt(i);
            child.setOnClickListener(listener);
        }

        // A failed lookup is silently ignored and leaves tvVersion with its layout text. On
        // success it shows "V" followed by the version name, for example "V3.2".
        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            TextView tvVersion = findViewById(R.id.tvVersion);
            tvVersion.setText("V" + pinfo.versionName);
        } catch (Exception e) {
        }

        Util.isInstallFromGooglePlay(this);

        // The catalog build is queued on a background runner, so onCreate returns without waiting
        // for book data.
        makeCatalog();

        verseManager = new VerseManager(this);
        // Registered with this activity's VerseManager. onDestroy unregisters it only when no
        // audio is playing.
        BroadcastManager broadcastManager = BroadcastManager.getInstance(this, verseManager);
        broadcastManager.registerReceiver(this);
    }

    /**
     * Shows a banner only when neither the "billing" nor the "server_erase_ads" flag is stored in
     * the BIBLE preferences and the NO_ADS build flag is off. The banner is built reflectively by
     * a static buildBannerAds in the ads module, which receives this activity, the ads_layout
     * container id and the BANNER_AD_UNIT_ID build value.
     */
    void makeAds() {
        SharedPreferences sp = getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        boolean paid = sp.getBoolean("billing", false);
        boolean serverEraseAds = sp.getBoolean("server_erase_ads", false);
        if (!paid && !serverEraseAds) {
            if (!Util.getBoolConfigValue("NO_ADS")) {
                // A null return from the reflective call counts as failure: it is logged and the
                // activity is finished, closing the main screen.
                if (Util.invokeStaticMethod("buildBannerAds", "com.jalbeza.adsmodule.AdsUtil", new Class[]{FragmentActivity.class, Integer.class, String.class}, this, R.id.ads_layout, Util.getBuildConfigValue("BANNER_AD_UNIT_ID")) == null) {
                    Log.e("BibleApp", "build banner ads error");
                    finish();
                }
            }
        } else {
            // With either flag set, any banner fragment already attached is dropped instead.
            removeAds();
        }
    }

    /**
     * Finds the banner fragment by the tag "adFragmentTag" and removes it in its own transaction.
     * When no fragment has that tag nothing happens, so repeated calls do no harm.
     */
    void removeAds() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment adFragment = fragmentManager.findFragmentByTag("adFragmentTag");
        if (adFragment != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(adFragment);
            // commit schedules the removal on the main thread instead of running it immediately.
            transaction.commit();
        }
    }

    /**
     * Decides whether the selected bibles need text-to-speech and, if so, passes a bible code and
     * the speed and pitch settings to SpeakPlayService. A bible needs TTS when it has neither an
     * audio array nor an audio URL, or when it has a locale. Runs on the serial background runner
     * from onStart.
     */
    private void checkTTS() {
        boolean needTTS = false;
        SharedPreferences spf = getSharedPreferences("BIBLE", MODE_PRIVATE);
        String firstBibleCode = spf.getString("first_bible_code", null);
        BookItem firstBibleItem = firstBibleCode == null ? null : AudioLink.bibleMap.get().get(firstBibleCode);
        // && binds tighter than ||, so the test means "no recorded audio at all, or a locale set".
        // For example, an item with an audio URL and a locale still needs TTS.
        if (firstBibleItem != null && (firstBibleItem.getAudioArray() == null && firstBibleItem.getAudioUrl() == null || firstBibleItem.getLocale() != null))
            needTTS = true;
        // The second bible is checked only when the first did not need TTS, and its code then
        // replaces the value in firstBibleCode.
        if (!needTTS) {
            firstBibleCode = spf.getString("second_bible_code", null);
            BookItem secondBibleItem = firstBibleCode == null ? null : AudioLink.bibleMap.get().get(firstBibleCode);
            if (secondBibleItem != null && (secondBibleItem.getAudioArray() == null && secondBibleItem.getAudioUrl() == null || secondBibleItem.getLocale() != null))
                needTTS = true;
        }
        if (needTTS) {
            // The lambda needs an effectively final copy of the chosen code: the first bible's
            // code if it matched, otherwise the second's.
            String bibleCode = firstBibleCode;
            // The SpeakPlayService static fields are set on the main thread, not on the background
            // runner that calls this method.
            runOnUiThread(() -> {
                SpeakPlayService.bibleCode = bibleCode;
                SpeakPlayService.setSpeedAndPitch(this);
            });
        }
    }

    /**
     * Resolves a fixed host on a new thread and waits up to 30000 ms for reachability. It shows
     * nothing itself; on failure it broadcasts an "onError" status with an error message on the
     * "com.jalbeza.audio" action, limited to this app.
     */
    void checkNetwork() {
        new Thread() {
            @Override
            public void run() {
                InetAddress address;
                boolean reachable = false;
                try {
                    address = InetAddress.getByName("android.bibleapp.example");
                    // Any exception, including a failed name lookup, leaves reachable false, so it
                    // is reported the same way as a timeout.
                    reachable = address.isReachable(30000);
                } catch (Exception e) {
                    Log.e("BibleApp", "network unreachable!", e);
                }
                if (!reachable) {
                    // setPackage limits delivery to receivers inside this app.
                    Intent intent = new Intent().setPackage(getPackageName());
                    intent.setAction("com.jalbeza.audio");
                    intent.putExtra("status", "onError");
                    intent.putExtra("errorMessage", "network error, please check network!");
                    sendBroadcast(intent);
                }
            }
        }.start();
    }

    /**
     * Fills fresh lists on the serial background runner, then hands them to initCatalogUI on the
     * UI thread, because views and adapters may only be touched there.
     */
    void makeCatalog() {
        BackgroundRunner.executeSerial(() -> {
            List<BookItem> groups = new ArrayList<>();
            List<List<BookItem>> childs = new ArrayList<>();
            buildCatalog(groups, childs);
            runOnUiThread(() -> initCatalogUI(groups, childs));
        });
    }

    /**
     * Fills both output lists in place: groups gets one BookItem per section, and childs gets that
     * section's book list at the same index. A static initCatalog on AudioUtil is tried first
     * through reflection; the local initCatalog runs only when that call returns false. Both lists
     * should start empty because they are only appended to.
     */
    void buildCatalog(List<BookItem> groups, List<List<BookItem>> childs) {
        if (!Util.invokeStaticBooleanMethod("initCatalog", AudioUtil.class, new Class[]{Context.class, List.class, List.class}, this, groups, childs))
            initCatalog(this, groups, childs);
    }

    /**
     * Creates the CatalogAdapter and installs the font-size button and the book-tap handler. It
     * runs once per makeCatalog; after that, onDrawerOpened only swaps the adapter's arrays.
     */
    private void initCatalogUI(List<BookItem> groups, List<List<BookItem>> childs) {
        ExpandableListView expandableListView = findViewById(R.id.menu_list);
        // Passing null hides the default expand indicator on each group.
        expandableListView.setGroupIndicator(null);
        CatalogAdapter catalogAdapter = new CatalogAdapter(this, groups, childs);
        expandableListView.setAdapter(catalogAdapter);

        ImageButton ibCatalogFontSize = findViewById(R.id.ib_catalog_font_size);
        ibCatalogFontSize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences sp = getSharedPreferences("BIBLE", MODE_PRIVATE);
                // Steps the stored size by 6 from a default of 16 and wraps once it passes 28: 16
                // → 22 → 28 → 34, which is over 28, so it resets to 16. The adapter is then
                // refreshed so the rows redraw.
                int catalogFontSize = sp.getInt("catalog_font_size", 16);
                catalogFontSize += 6;
                if (catalogFontSize > 28)
                    catalogFontSize = 16;
                SharedPreferences.Editor editor = sp.edit();
                editor.putInt("catalog_font_size", catalogFontSize);
                editor.apply();
                catalogAdapter.notifyDataSetChanged();
            }
        });

        // Tapping a book row (item type 0) toggles an extra type 2 row directly beneath it. That
        // row is a copy of the book made with the BookItem copy constructor. Rows of any other
        // type are ignored here.
        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                CatalogAdapter adapter = ((CatalogAdapter) parent.getExpandableListAdapter());
                BookItem bookItem = (BookItem) adapter.getChild(groupPosition, childPosition);
                if (bookItem.getItemType() != 0) {
                    return false;
                }
                // The child list is changed in place, so it must be modifiable, such as the
                // ArrayLists that initCatalog builds.
                List<BookItem> childList = adapter.getChildArray().get(groupPosition);
                if (bookItem.isExpanded()) {
                    // While its book is expanded, the inserted row always sits at childPosition +
                    // 1, so removing that index undoes the insertion.
                    childList.remove(childPosition + 1);
                } else {
                    BookItem childItem = new BookItem(bookItem);
                    childItem.setItemType(2);
                    childList.add(childPosition + 1, childItem);
                    // Posted so it runs after the list has laid out the new row; it scrolls 80
                    // pixels over 300 ms.
                    parent.post(new Runnable() {
                        @Override
                        public void run() {
                            parent.smoothScrollBy(80, 300);
                        }
                    });
                }

                // Flipped after the list change, so the isExpanded check above still saw the state
                // from before this tap.
                bookItem.setExpanded(!bookItem.isExpanded());
                adapter.notifyDataSetChanged();
                // Returning false means this listener does not consume the click.
                return false;
            }
        });
    }

    /**
     * Runs before each display of the menu and sets item visibility from build flags. HAS_PAID
     * shows the ad-free entry, MENU_BIBLE_SETTING shows the bible setting, and HAS_TTS shows both
     * audio and TTS settings. The purchase entry appears only when AudioLink.billingList is
     * non-null and non-empty.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (Util.getBoolConfigValue("HAS_PAID")) {
            menu.findItem(R.id.menu_full).setVisible(true);
        } else {
            menu.findItem(R.id.menu_full).setVisible(false);
        }
        menu.findItem(R.id.privacy_policy).setVisible(true);
        if (AudioLink.billingList != null && !AudioLink.billingList.isEmpty()) {
            menu.findItem(R.id.menu_iap).setVisible(true);
        } else {
            menu.findItem(R.id.menu_iap).setVisible(false);
        }
        if (Util.getBoolConfigValue("MENU_BIBLE_SETTING")) {
            menu.findItem(R.id.menu_bible_setting).setVisible(true);
        } else {
            menu.findItem(R.id.menu_bible_setting).setVisible(false);
        }
        menu.findItem(R.id.navigation_bible_version).setVisible(true);
        if (!Util.getBoolConfigValue("HAS_TTS")) {
            menu.findItem(R.id.menu_audio_setting).setVisible(false);
            menu.findItem(R.id.menu_tts_setting).setVisible(false);
        } else {
            menu.findItem(R.id.menu_audio_setting).setVisible(true);
            menu.findItem(R.id.menu_tts_setting).setVisible(true);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the fixed toolbar menu. When MENU_JSON names an assets file, it also appends one
     * item per JSON array entry. Each entry may give "order" (default 0), "title", "action"
     * ("always" pins the item to the bar, anything else shows it if there is room) and "method",
     * the name of a static AudioUtil method taking an Activity, which is invoked reflectively on
     * click.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_toolbar_menu, menu);
        Object menuJson = Util.getBuildConfigValue("MENU_JSON");
        if (menuJson != null) {
            String menuJsonFile = menuJson.toString();
            // The file is read as UTF-8. A parse error stops at the bad entry, keeps the items
            // added before it and is only logged with the file name.
            String content = (Util.getTextFromAssetsFile(this, menuJsonFile, "utf-8"));
            try {
                JSONArray menuArray = new JSONArray(content);
                for (int i = 0; i < menuArray.length(); i++) {
                    JSONObject menuEntry = menuArray.getJSONObject(i);
                    int menuOrder = menuEntry.optInt("order", 0);
                    String menuTitle = menuEntry.optString("title");
                    String methodName = menuEntry.optString("method");

                    // All added items share id 0. The click listener returns false, so
                    // onOptionsItemSelected also sees them, but it matches no branch.
                    MenuItem menuItem = menu.add(0, 0, menuOrder, menuTitle);
                    if ("always".equalsIgnoreCase(menuEntry.optString("action"))) {
                        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    } else {
                        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    }
                    menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            Util.invokeStaticMethod(methodName, AudioUtil.class, new Class[]{Activity.class}, MainNewActivity.this);
                            return false;
                        }
                    });
                }
            } catch (Exception e) {
                Log.e("BibleApp", menuJsonFile, e);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Dispatches on the item id: next and previous chapter go straight to static VerseManager
     * methods, and everything else goes to the click methods below. The superclass runs for every
     * item, handled or not, and its result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        if (id == R.id.navigation_next) {
            VerseManager.goNext(this);
        } else if (id == R.id.navigation_previous) {
            VerseManager.goPrevious(this);
        } else if (id == R.id.navigation_bible_version) {
            clickBibleVersion(item);
        } else if (id == R.id.navigation_search) {
            clickSearch();
        } else if (id == R.id.menu_forum) {
            clickForum();
        } else if (id == R.id.menu_iap) {
            clickIAP();
        } else if (id == R.id.menu_full) {
            clickAdFree();
        } else if (id == R.id.menu_share) {
            clickShare();
        } else if (id == R.id.menu_background) {
            clickFontColorSetting();
        } else if (id == R.id.menu_bible_setting) {
            clickBibleSetting();
        } else if (id == R.id.menu_audio_setting) {
            clickSpeakSetting();
        } else if (id == R.id.menu_tts_setting) {
            clickGoogleSetting();
        } else if (id == R.id.menu_feedback) {
            clickEmail();
        } else if (id == R.id.menu_note) {
            clickNotes();
        } else if (id == R.id.menu_bookmark) {
            clickBookmarks();
        } else if (id == R.id.menu_view_history) {
            clickViewHistory();
        } else if (id == R.id.privacy_policy) {
            clickPrivacyPolicy();
        }
        return super.onOptionsItemSelected(item);
    }

    void clickShare() {
        String appStoreUrl = (String) Util.getBuildConfigValue("APP_STORE_URL");
        try {
            Uri uri;
            // indexOf must be greater than 0, so the domain has to appear after the first
            // character, which is true of any URL with a scheme prefix.
            if (appStoreUrl != null && appStoreUrl.indexOf("amazon.com") > 0) {
                uri = Uri.parse("amzn://apps/android?p=" + getPackageName());
            } else {
                uri = Uri.parse("market://details?id=" + getPackageName());
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            Uri uri;
            if (appStoreUrl != null) {
                // replaceAll takes a regular expression; the placeholder contains no special
                // characters, so it matches literally.
                uri = Uri.parse(appStoreUrl.replaceAll("%PACKAGE_NAME%", getPackageName()));
            } else {
                uri = Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName());
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }

    /**
     * Shared result handler for search, view history and bookmarks. When the returned intent
     * carries extras, it records the verse and bible code to scroll to in VerseManager's static
     * fields and then selects the book and chapter. Missing int extras read as 0; a return without
     * data changes nothing.
     */
    ActivityResultLauncher<Intent> searchLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    Intent data = result.getData();
                    if (data != null && data.getExtras() != null) {
                        int book = data.getExtras().getInt("book");
                        int chapter = data.getExtras().getInt("chapter");
                        int verse = data.getExtras().getInt("verse");
                        String bibleCode = data.getExtras().getString("bibleCode");
                        // Unlike onNewIntent, a verse of 0 is stored here as well, replacing any
                        // earlier scroll target.
                        VerseManager.needScrollVerseId = verse;
                        VerseManager.needScrollBibleCode = bibleCode;
                        VerseManager.selectChapter(getApplicationContext(), book, chapter);
                    }
                }
            });

    public void clickSearch() {
        Intent intent = new Intent(this, SearchActivity.class);
        searchLauncher.launch(intent);
    }

    void clickForum() {
        startActivity(new Intent(this, ForumActivity.class));
    }

    /**
     * Uses searchLauncher, so a chosen history entry navigates the same way as a search result.
     */
    void clickViewHistory() {
        Intent intent = new Intent(this, ViewHistoryActivity.class);
        searchLauncher.launch(intent);
    }

    /**
     * A stored user_id of 0 or less, which is also the default when the key is absent, counts as
     * signed out. In that case the sign-in screen opens with dist_class "forum" and tab_index 3;
     * otherwise the forum opens directly at tab 3.
     */
    public void clickNotes() {
        SharedPreferences sp = getSharedPreferences("user", MODE_PRIVATE);
        long userId = sp.getLong("user_id", 0);
        if (userId <= 0) {
            Intent intent = new Intent(this, SigninActivity.class);
            intent.putExtra("dist_class", "forum");
            intent.putExtra("tab_index", 3);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, ForumActivity.class);
            intent.putExtra("tab_index", 3);
            startActivity(intent);
        }
    }

    public void clickBookmarks() {
        Intent intent = new Intent(this, BookmarksActivity.class);
        searchLauncher.launch(intent);
    }

    /**
     * When NEED_ENGLISH or HAS_THIRD_BIBLE is set, the choice goes to the full bilingual settings
     * screen. Otherwise a dialog offers six rows: 0 and 1 pick the first or second bible, 2 and 3
     * remove one, 4 swaps them, and 5 (cancel) matches no branch and just closes the dialog.
     */
    public void clickBibleVersion(MenuItem item) {
        boolean needEnglish = Util.getBoolConfigValue("NEED_ENGLISH");
        boolean hasThirdBible = Util.getBoolConfigValue("HAS_THIRD_BIBLE");
        if (needEnglish || hasThirdBible) {
            clickBibleSetting();
        } else {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.select_bible_version);
            String[] buttons = {getResources().getString(R.string.first_bible), getResources().getString(R.string.second_bible),
                    getResources().getString(R.string.remove_first_bible), getResources().getString(R.string.remove_second_bible),
                    getResources().getString(R.string.switch_bible), getResources().getString(android.R.string.cancel)};
            builder.setItems(buttons, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which < 2) {
                        selectBibleVersion(which);
                    } else if (which == 2) {
                        removeFirstBible();
                    } else if (which == 3) {
                        removeSecondBible();
                    } else if (which == 4) {
                        switchBibleVersion();
                    }
                }
            });
            builder.show();
        }
    }

    /**
     * versionIndex is the dialog row: 0 for the first bible slot, 1 for the second. It is passed
     * as "index", and the result comes back through bibleVersionLauncher.
     */
    public void selectBibleVersion(int versionIndex) {
        Intent intent = new Intent(this, BibleVersionActivity.class);
        intent.putExtra("index", versionIndex);
        bibleVersionLauncher.launch(intent);
    }

    /**
     * Acts only when both slots are filled. The second bible moves into the first slot and the
     * second slot is cleared, so first=A, second=B becomes first=B. With one bible or none, a hint
     * is shown instead, so the last remaining bible cannot be removed.
     */
    private void removeFirstBible() {
        SharedPreferences spf = getSharedPreferences("BIBLE", MODE_PRIVATE);
        String firstBibleCode = spf.getString("first_bible_code", null);
        String secondBibleCode = spf.getString("second_bible_code", null);
        if (firstBibleCode != null && secondBibleCode != null) {
            SharedPreferences.Editor editor = spf.edit();
            editor.putString("first_bible_code", secondBibleCode);
            editor.remove("second_bible_code");
            // apply updates the in-memory preferences at once and writes to disk later, so any
            // read of these keys after this call already sees the new codes.
            editor.apply();
            VerseManager verseManager = getVerseManager();
            verseManager.reloadVerse(this);
            // Makes the next drawer opening rebuild the book names for the new pair of bibles.
            needReloadCatalog = true;
        } else {
            Snackbar.make(Util.getActivityRootView(this), R.string.switch_bible_tips, Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Uses the same guard as removeFirstBible. It keeps the first bible and clears the second
     * slot, so first=A, second=B becomes first=A only.
     */
    private void removeSecondBible() {
        SharedPreferences spf = getSharedPreferences("BIBLE", MODE_PRIVATE);
        String firstBibleCode = spf.getString("first_bible_code", null);
        String secondBibleCode = spf.getString("second_bible_code", null);
        if (firstBibleCode != null && secondBibleCode != null) {
            SharedPreferences.Editor editor = spf.edit();
            editor.putString("first_bible_code", firstBibleCode);
            editor.remove("second_bible_code");
            editor.apply();
            VerseManager verseManager = getVerseManager();
            verseManager.reloadVerse(this);
            needReloadCatalog = true;
        } else {
            Snackbar.make(Util.getActivityRootView(this), R.string.switch_bible_tips, Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Swaps the two slots, so first=A, second=B becomes first=B, second=A, then reloads verses and
     * marks the catalog stale. Both slots must be filled; otherwise the hint is shown.
     */
    private void switchBibleVersion() {
        SharedPreferences spf = getSharedPreferences("BIBLE", MODE_PRIVATE);
        String firstBibleCode = spf.getString("first_bible_code", null);
        String secondBibleCode = spf.getString("second_bible_code", null);
        if (firstBibleCode != null && secondBibleCode != null) {
            SharedPreferences.Editor editor = spf.edit();
            editor.putString("first_bible_code", secondBibleCode);
            editor.putString("second_bible_code", firstBibleCode);
            editor.apply();
            VerseManager verseManager = getVerseManager();
            verseManager.reloadVerse(this);
            needReloadCatalog = true;
        } else {
            Snackbar.make(Util.getActivityRootView(this), R.string.switch_bible_tips, Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Handles returns from both BibleVersionActivity and BilingualSettingActivity. Verses reload
     * only for result code 1111, but the catalog is marked stale on every return, including a
     * cancel, so the next drawer opening always rebuilds it.
     */
    ActivityResultLauncher<Intent> bibleVersionLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == 1111) {
                        verseManager.reloadVerse(getApplicationContext());
                    }
                    needReloadCatalog = true;
                }
            });

    void clickFontColorSetting() {
        Intent intent = new Intent(this, FontColorSettingActivity.class);
        fontColorLauncher.launch(intent);
    }

    /**
     * Any return from the font and colour screen, including a cancel, reapplies VerseManager's UI
     * settings without reloading verses.
     */
    ActivityResultLauncher<Intent> fontColorLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    verseManager.updateUISetting();
                }
            });

    void clickTest() {
        startActivity(new Intent(this, TestActivity.class));
    }

    /**
     * Offers the products in AudioLink.billingList. With exactly one product it buys it straight
     * away, without a dialog; otherwise it lists each product's "title" plus a cancel row. A
     * purchase reflectively invokes a static buy in the billing module with this activity, the
     * product_id and the product_type.
     */
    void clickIAP() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.iap_title));
        // A local copy of this for the anonymous listener; inside this method it shadows the
        // static app field.
        final MainNewActivity app = this;
        if (AudioLink.billingList.size() == 1) {
            Util.invokeStaticMethod("buy", "com.jalbeza.iabmodule.IABUtil",
                    new Class[]{Activity.class, String.class, String.class},
                    this, AudioLink.billingList.get(0).get("product_id"), AudioLink.billingList.get(0).get("product_type"));
            return;
        }
        final String[] titleArray;
        // One extra slot holds the cancel label. For example, two products put titles at 0 and 1
        // and cancel at 2.
        titleArray = new String[AudioLink.billingList.size() + 1];
        for (int i = 0; i < AudioLink.billingList.size(); i++) {
            titleArray[i] = AudioLink.billingList.get(i).get("title");
        }
        titleArray[AudioLink.billingList.size()] = getResources().getString(android.R.string.cancel);
        builder.setItems(titleArray, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only rows before the last are products. The last row, titleArray.length - 1, is
                // cancel and does nothing; other rows index billingList as it stands at click
                // time.
                if (which < titleArray.length - 1) {
                    Util.invokeStaticMethod("buy", "com.jalbeza.iabmodule.IABUtil",
                            new Class[]{Activity.class, String.class, String.class},
                            app, AudioLink.billingList.get(which).get("product_id"), AudioLink.billingList.get(which).get("product_type"));
                }
            }
        });
        builder.show();
    }

    void clickAdFree() {
        Util.goPaidVersion(this);
    }

    void clickGoogleSetting() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.tts"));
            startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.tts"));
            startActivity(intent);
        }
    }

    /**
     * Opens the system TTS settings through the "com.android.settings.TTS_SETTINGS" action in a
     * new task. Any failure, including no matching activity, shows a hint snackbar on main_layout.
     */
    void clickEngineSetting() {
        try {
            Intent i = new Intent();
            i.setAction("com.android.settings.TTS_SETTINGS");
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } catch (Throwable e1) {
            Snackbar.make(findViewById(R.id.main_layout), R.string.google_tts_toast, Snackbar.LENGTH_LONG).show();
        }
    }

    void clickSpeakSetting() {
        Intent intent = new Intent(this, VoiceSettingActivity.class);
        speakLauncher.launch(intent);
    }

    /**
     * Every return from the voice settings screen reloads verses and marks the catalog stale,
     * whatever the result code.
     */
    ActivityResultLauncher<Intent> speakLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    verseManager.reloadVerse(getApplicationContext());
                    needReloadCatalog = true;
                }
            });

    /**
     * Shares bibleVersionLauncher, so its result is handled the same way as a single version pick.
     */
    void clickBibleSetting() {
        Intent intent = new Intent(this, BilingualSettingActivity.class);
        bibleVersionLauncher.launch(intent);
    }

    /**
     * The subject comes from the string resource named suggestion_email_subject; a null lookup
     * falls back to a fixed subject. The body is left empty.
     */
    void clickEmail() {
        String subject = Util.getStringByIdName(this, "suggestion_email_subject");
        Util.sendEmail(this, "feedback@bibleapp.example",
            subject == null ? "[Android]Suggestions for Chinese Bible" : subject, "");
    }

    /**
     * Opens the policy page in a browser. Any failure is logged with the URL and shown in a long
     * snackbar with the exception's message.
     */
    void clickPrivacyPolicy() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.bibleapp.example/bible/privacy_policy.html"));
            startActivity(intent);
        } catch (Throwable e1) {
            Log.e("BibleApp", "http://www.bibleapp.example/bible/privacy_policy.html", e1);
            Snackbar.make(getWindow().getDecorView(), "Error:" + e1.getLocalizedMessage(), Snackbar.LENGTH_LONG).show();
        }
    }

    public VerseManager getVerseManager() {
        return verseManager;
    }

    /**
     * Builds the testament groups from the bibles stored under first_bible_code and
     * second_bible_code. Each book of the first bible becomes one type 0 BookItem. Its name joins
     * both bibles' names and abbreviations, its chapter count is the larger of the two bibles'
     * counts, and it is filed into the old, new or deuterocanonical list. Groups are then added in
     * that order, each only when the testament flags or the book count call for it, with children
     * kept index-aligned to groups.
     */
    void initCatalog(Context context, List<BookItem> groups, List<List<BookItem>> children) {
        SharedPreferences spf = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        String firstBibleCode = spf.getString("first_bible_code", null);
        String secondBibleCode = spf.getString("second_bible_code", null);
        String firstBibleLanguage = AudioLink.getLanguage(firstBibleCode);

        String[] firstBibleArray = AudioLink.getBookNameArray(firstBibleCode);
        String[] firstBibleAbbrArray;
        int[] firstBibleChapterCountArray;
        String[] secondBibleArray = null;
        String[] secondBibleAbbrArray = null;
        int[] secondBibleChapterCountArray = null;
        // Without book numbers, ids run from 1 in book order, and any id below this boundary
        // counts as old testament. With book numbers the boundary becomes 470 and is compared
        // against the stored numbers, unless USE_BOOK_NUMBER selects the array test further down.
        int testamentBoundary = 40;//默认马太福音是新约的起始书卷
        List<BookItem> oldTestamentBookList, newTestamentBookList, deuterocanonicalBookList;

        List<String> firstBibleList, secondBibleList = null;

        // Returning here leaves groups and children empty, which gives an empty drawer catalog.
        if (firstBibleLanguage == null || firstBibleArray == null) {
            return;
        }

        firstBibleChapterCountArray = AudioLink.getChapterCountArray(firstBibleCode);

        firstBibleAbbrArray = AudioLink.getBookNameAbbrArray(firstBibleCode);

        firstBibleList = Arrays.asList(firstBibleArray);
        int[] firstBibleNumberArray = AudioLink.getBookNumberArray(firstBibleCode);

        int[] secondBibleNumberArray = null;
        // The second bible is optional: every second* array stays null when no second code is
        // stored, and each one may also be null on its own.
        if (secondBibleCode != null) {
            secondBibleAbbrArray = AudioLink.getBookNameAbbrArray(secondBibleCode);
            secondBibleChapterCountArray = AudioLink.getChapterCountArray(secondBibleCode);
            secondBibleArray = AudioLink.getBookNameArray(secondBibleCode);

            if (secondBibleArray != null)
                secondBibleList = Arrays.asList(secondBibleArray);
            secondBibleNumberArray = AudioLink.getBookNumberArray(secondBibleCode);
        }

        if (BibleConfig.useBookNumber)
            testamentBoundary = 470;

        oldTestamentBookList = new ArrayList<>();
        newTestamentBookList = new ArrayList<>();
        deuterocanonicalBookList = new ArrayList<>();
        // Only the first bible's books are walked, so a book that exists only in the second bible
        // gets no row.
        for (int i = 0; i < firstBibleList.size(); i++) {
            BookItem item = new BookItem();
            int bookNumber = 0;
            if (BibleConfig.useBookNumber) {
                // A book past the end of the number array keeps bookNumber 0.
                if (firstBibleNumberArray != null && i < firstBibleNumberArray.length) {
                    bookNumber = firstBibleNumberArray[i];
                }
                item.setId(bookNumber);
                if (secondBibleChapterCountArray == null) {
                    item.setChapters(firstBibleChapterCountArray[i]);
                } else {
                    int first = firstBibleChapterCountArray[i];
                    // Chapters are matched by book number, not by position. For example, a first
                    // count of 50 with the number missing from the second bible gives 50. When the
                    // second bible has no number array, setChapters is not called for this item.
                    if (secondBibleNumberArray != null) {
                        int idx2 = Util.linearSearch(secondBibleNumberArray, bookNumber);
                        // A negative or out-of-range index from linearSearch counts as 0 chapters.
                        int second = idx2 < 0 || idx2 >= secondBibleChapterCountArray.length ? 0 : secondBibleChapterCountArray[idx2];
                        item.setChapters(Math.max(first, second));
                    }
                }
            } else {
                // Position-based matching: book i of the first bible pairs with book i of the
                // second, and ids are 1-based, so the first entry gets id 1.
                item.setId(i + 1);
                if (secondBibleChapterCountArray == null) {
                    item.setChapters(firstBibleChapterCountArray[i]);
                } else {
                    // For example, counts of 28 and 29 give 29; a second bible with fewer than i +
                    // 1 books contributes 0.
                    item.setChapters(Math.max(firstBibleChapterCountArray[i], i < secondBibleChapterCountArray.length ? secondBibleChapterCountArray[i] : 0));
                }
            }
            // Each bible's label has the form "Name(Abbr)", and an empty name or abbreviation part
            // is left out.
            StringBuilder label = new StringBuilder();
            if (!firstBibleList.get(i).isEmpty()) {
                label.append(firstBibleList.get(i));
            }
            if (firstBibleAbbrArray != null && !firstBibleAbbrArray[i].isEmpty()) {
                label.append("(");
                label.append(firstBibleAbbrArray[i]);
                label.append(")");
            }

            // The second label is looked up by book number or by position, matching how ids were
            // assigned above.
            StringBuilder secondLabel = new StringBuilder();
            if (secondBibleCode != null && secondBibleList != null) {
                if (BibleConfig.useBookNumber) {
                    String bookName = AudioLink.getBookNameByBookId(secondBibleCode, bookNumber);
                    if (bookName != null && !bookName.isEmpty()) {
                        secondLabel.append(bookName);
                    }
                } else {
                    if (i < secondBibleList.size()) {
                        secondLabel.append(secondBibleList.get(i));
                    }
                }
            }
            // Abbreviations are appended even when the name lookup found nothing, which can give a
            // bare "(Abbr)".
            if (secondBibleAbbrArray != null) {
                if (BibleConfig.useBookNumber) {
                    String abbrName = AudioLink.getBookNameAbbrByBookId(secondBibleCode, bookNumber);
                    if (abbrName != null && !abbrName.isEmpty()) {
                        secondLabel.append("(");
                        secondLabel.append(abbrName);
                        secondLabel.append(")");
                    }
                } else {
                    if (i < secondBibleAbbrArray.length) {
                        secondLabel.append("(");
                        secondLabel.append(secondBibleAbbrArray[i]);
                        secondLabel.append(")");
                    }
                }
            }

            // The two labels are joined with a newline unless the second is empty or they are
            // equal ignoring case; for example, two identical "Genesis(Gen)" labels collapse to one
            // line. If the first label is empty, the second is used alone.
            if (!label.toString().isEmpty()) {
                if (secondLabel.length() > 0 && !label.toString().equalsIgnoreCase(secondLabel.toString())) {
                    label.append("\n");
                    label.append(secondLabel);
                }
            } else if (!secondLabel.toString().isEmpty()) {
                label.append(secondLabel);
            }

            item.setName(label.toString());
            item.setItemType(0);
            // With USE_BOOK_NUMBER, the first 39 entries of PROTESTANT_BOOK_NUMBER_ARRAY are the
            // old testament ids and the rest are the new ones. A number in neither, including 0,
            // goes to the deuterocanonical list. Both ranges are copied again for every book.
            if (Util.getBoolConfigValue("USE_BOOK_NUMBER")) {
                int[] oldTestamentBookIdArray = Arrays.copyOfRange(BibleConfig.PROTESTANT_BOOK_NUMBER_ARRAY, 0, 39);
                int[] newTestamentBookIdArray = Arrays.copyOfRange(BibleConfig.PROTESTANT_BOOK_NUMBER_ARRAY, 39, BibleConfig.PROTESTANT_BOOK_NUMBER_ARRAY.length);
                if (Util.linearSearch(oldTestamentBookIdArray, bookNumber) >= 0) {
                    oldTestamentBookList.add(item);
                } else if (Util.linearSearch(newTestamentBookIdArray, bookNumber) >= 0) {
                    newTestamentBookList.add(item);
                } else {
                    deuterocanonicalBookList.add(item);
                }
            } else if (item.getId() < testamentBoundary) {
                oldTestamentBookList.add(item);
            } else {
                // Past the boundary, a book counts as new testament only within the first 66
                // positions; when the first bible has more than 66 books, index 66 onward goes to
                // the deuterocanonical list.
                if (firstBibleList.size() <= 66 || i < 66) {
                    newTestamentBookList.add(item);
                } else {
                    deuterocanonicalBookList.add(item);
                }
            }
        }

        // The old group appears when either bible's flag is below 2, and the new group when either
        // flag is 0 or 2. So a flag of 0 shows both, 1 shows old only, and 2 shows new only.
        int testamentFlag = AudioLink.getTestament(firstBibleCode);
        int testamentFlag2 = AudioLink.getTestament(secondBibleCode);

        if (testamentFlag < 2 || testamentFlag2 < 2) {
            BookItem groupItem = new BookItem();
            StringBuilder groupTitle = new StringBuilder();
            // Each title falls back from AudioLink to a build-config value, and the first title
            // also falls back to a string resource. The second title goes on a new line only when
            // it exists and differs from the first.
            String title = AudioLink.getOldTestament(firstBibleCode);
            String title2 = AudioLink.getOldTestament(secondBibleCode);
            if (title == null || title.isEmpty()) {
                title = (String) Util.getBuildConfigValue("OLD_TESTAMENT");
            }
            if (title2 == null || title2.isEmpty()) {
                title2 = (String) Util.getBuildConfigValue("OLD_TESTAMENT_SECOND");
            }
            if (title == null) {
                groupTitle.append(getResources().getString(R.string.old_testament));
            } else {
                groupTitle.append(title);
            }
            if (title2 == null || title2.equals(title)) {

            } else {
                groupTitle.append("\n");
                groupTitle.append(title2);
            }

            groupItem.setName(groupTitle.toString());
            // For a group item, the chapter field holds the number of books in the group.
            groups.add(groupItem);
            groupItem.setChapters(oldTestamentBookList.size());
            children.add(oldTestamentBookList);
        }

        if (testamentFlag == 0 || testamentFlag == 2 || testamentFlag2 == 0 || testamentFlag2 == 2) {
            BookItem groupItem = new BookItem();
            StringBuilder groupTitle = new StringBuilder();
            String title = AudioLink.getNewTestament(firstBibleCode);
            String title2 = AudioLink.getNewTestament(secondBibleCode);
            if (title == null || title.isEmpty()) {
                title = (String) Util.getBuildConfigValue("NEW_TESTAMENT");
            }
            if (title2 == null || title2.isEmpty()) {
                title2 = (String) Util.getBuildConfigValue("NEW_TESTAMENT_SECOND");
            }
            if (title == null) {
                groupTitle.append(getResources().getString(R.string.new_testament));
            } else {
                groupTitle.append(title);
            }
            if (title2 == null || title2.equals(title)) {

            } else {
                groupTitle.append("\n");
                groupTitle.append(title2);
            }

            groupItem.setName(groupTitle.toString());
            groups.add(groupItem);
            groupItem.setChapters(newTestamentBookList.size());
            children.add(newTestamentBookList);
        }

        // This group depends only on the first bible having more than 66 books, not on the
        // testament flags. Its second title is appended whenever it is non-null, even when it
        // equals the first.
        if (firstBibleList.size() > 66) {
            BookItem groupItem = new BookItem();
            StringBuilder groupTitle = new StringBuilder();
            String title = AudioLink.getDeuterocanonical(firstBibleCode);
            String title2 = AudioLink.getDeuterocanonical(secondBibleCode);
            if (title == null || title.isEmpty()) {
                title = (String) Util.getBuildConfigValue("DEUTEROCANONICAL");
            }
            if (title2 == null || title2.isEmpty()) {
                title2 = (String) Util.getBuildConfigValue("DEUTEROCANONICAL_SECOND");
            }
            if (title == null) {
                title = getResources().getString(R.string.deuterocanonical);
            }
            groupTitle.append(title);
            if (title2 == null) {

            } else {
                groupTitle.append("\n");
                groupTitle.append(title2);
            }
            groupItem.setName(groupTitle.toString());
            groups.add(groupItem);
            groupItem.setChapters(deuterocanonicalBookList.size());
            children.add(deuterocanonicalBookList);
        }
    }

    /**
     * An intent carrying both book_id and chapter_id opens that chapter in the running activity. A
     * verse_id above 0 also sets the verse and bible code to scroll to, so a chapter-only link
     * leaves an earlier scroll target untouched.
     */
    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        Bundle bundle = newIntent.getExtras();
        if (bundle != null && bundle.containsKey("book_id") && bundle.containsKey("chapter_id")) {
            String bibleCode = bundle.getString("bible_code");
            int book = bundle.getInt("book_id");
            int chapter = bundle.getInt("chapter_id");
            int verse = bundle.getInt("verse_id");
            if (verse > 0) {
                VerseManager.needScrollVerseId = verse;
                VerseManager.needScrollBibleCode = bibleCode;
            }
            VerseManager.selectChapter(this, book, chapter);
        }
    }

    /**
     * Each time the activity becomes visible, it re-evaluates ads, starts a reachability check
     * thread and queues checkTTS on the serial runner, so returning from another app repeats all
     * three.
     */
    @Override
    protected void onStart() {
        super.onStart();
        makeAds();
        checkNetwork();
        BackgroundRunner.executeSerial(this::checkTTS);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only onStart and a drawer close call makeAds, so a pause followed by a resume without a
        // stop leaves no banner until one of those happens.
        removeAds();
    }

    /**
     * While AudioPlayer is playing, the receiver stays registered, so playback events can still
     * reach the VerseManager after this activity is gone. Otherwise it is unregistered before the
     * superclass teardown.
     */
    @Override
    protected void onDestroy() {
        AudioPlayer audioPlayer = AudioPlayer.getInstance(this);
        if (!audioPlayer.isPlaying()) {
            BroadcastManager broadcastManager = BroadcastManager.getInstance(this, verseManager);
            broadcastManager.unRegisterReceiver(this);
        }
        super.onDestroy();
    }

    /**
     * Only the first result is checked and the request code is ignored; a denial shows the storage
     * permission hint on main_frame.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_DENIED) {
            // Permission was denied. Display an error message.
            Snackbar.make(findViewById(R.id.main_frame), R.string.storage_permission_toast, Snackbar.LENGTH_LONG).show();
        }
    }
}
