/*
 * Main screen of a Bible reader. It hosts the verse fragment in R.id.verse_frame, a navigation
 * drawer holding a two-level book catalog, a toolbar menu and, unless ads are disabled, an ad
 * fragment. Audio, download and speech events arrive as broadcasts on the "com.jalbeza.audio" and
 * "note" actions. onBroadcastEvent calls the handler method named in each event's "status" extra,
 * and that handler updates the AudioView tagged "audio_view_<langId>" inside the verse fragment,
 * reading the current playback from AudioController's shared singleton and its static playingInfo
 * map. Results from child screens come back through onActivityResult and are passed to the verse
 * fragment.
 */
package com.jalbeza.bible;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.jalbeza.audio.AudioButton;
import com.jalbeza.audio.AudioController;
import com.jalbeza.audio.AudioPlayService;
import com.jalbeza.audio.AudioUtil;
import com.jalbeza.audio.AudioView;
import com.jalbeza.audio.BatchDownloader;
import com.jalbeza.audio.DownloadButton;
import com.jalbeza.audio.SpeakPlayService;
import com.jalbeza.dto.BookItem;
import com.jalbeza.setting.BilingualSettingActivity;
import com.jalbeza.setting.FontColorSettingActivity;
import com.jalbeza.setting.VoiceSettingActivity;
import com.jalbeza.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MainActivity extends AppCompatActivity  {
    /**
     * Request codes are passed to startActivityForResult and matched in onActivityResult. The
     * voice and bilingual settings screens both use ACTIVITY_REQUEST_CODE_SETTING, so returning
     * from either one runs the same reload.
     */
    public static final int ACTIVITY_REQUEST_CODE_SEARCH = 1;
    public static final int ACTIVITY_REQUEST_CODE_SETTING = 2;
    public static final int ACTIVITY_REQUEST_CODE_FONT_SETTING = 3;
    public static final int ACTIVITY_REQUEST_CODE_BOOKMARK = 4;
    public static final int ACTIVITY_REQUEST_CODE_NOTE = 5;
    /**
     * Set in onCreate to the most recently created instance; nothing in this class clears it.
     */
    public static MainActivity app;
    /**
     * Maps a 1-based book id to the multi-line display name built in initCatalog; onDownloadStatus
     * reads it for its success toast.
     */
    public Map<Integer, String> bookNameMap = new HashMap<>();
    /**
     * Holds the two testament group rows, Old then New, which are index 0 and 1 of childArray.
     */
    List<BookItem> groupArray = new ArrayList<>();
    /**
     * One list of book rows per group. initCatalogUI also inserts non-expandable copies into these
     * lists while a book row is expanded, so positions in them are not book ids.
     */
    List<List<BookItem>> childArray = new ArrayList<>();
    /**
     * Set after a settings screen returns; the drawer's onDrawerOpened then rebuilds the catalog
     * once and clears the flag.
     */
    boolean needReloadCatalog = false;

    /**
     * Sets the play button of the language currently playing: stop=true shows the play state,
     * otherwise the pause state, and showSeek starts or stops the spinner. Any failure is logged
     * instead of thrown, including a missing langId entry in playingInfo (unboxing null) or a
     * missing fragment view.
     */
    void audioButtonShow(final boolean stop, final boolean showSeek){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    AudioController audioController = AudioController.getInstance();
                    int langId = AudioController.playingInfo.get("langId");
                    VerseFragment verseFragment = (VerseFragment) getFragmentManager().findFragmentById(R.id.verse_frame);
                    // The language id selects the view, e.g. langId 1 looks up tag "audio_view_1";
                    // when that view is not in the fragment, nothing changes.
                    AudioView audioLayout = (AudioView) verseFragment.getView().findViewWithTag("audio_view_" + langId);
                    if(audioLayout != null){
                        AudioButton audioButton =(AudioButton) audioLayout.findViewById(R.id.audioPlay);
                        if(stop) {
                            audioButton.showPlay();
                        } else {
                            audioButton.showPause();
                        }
                        if(showSeek){
                            audioButton.startSpin();
                        } else {
                            audioButton.stopSpin();
                        }
                    }
                }catch(Throwable e){
                    Log.e("BibleApp", "audioButtonShow:"+e.getMessage(), e);
                }
            }
        });
    }

    /**
     * The three collections are cleared first, so a rebuild on drawer reopen does not duplicate
     * rows. They are refilled in place, so these are the same list objects that initCatalogUI
     * passed to the adapter.
     */
    void buildCatalog() {
        groupArray.clear();
        childArray.clear();
        bookNameMap.clear();

        // AudioUtil.initCatalog is tried by reflection with the same four collections. When that
        // call reports false, the local initCatalog fills them instead.
        boolean suc = Util.invokeStaticBooleanMethod("initCatalog", AudioUtil.class
                , new Class[]{Context.class, List.class, List.class, Map.class},
                new Object[]{MainActivity.this, groupArray, childArray, bookNameMap}
                );

        if(!suc){
            initCatalog(MainActivity.this, groupArray, childArray, bookNameMap);
        }
    }

    public void clickAdFree() {
        Util.goPaidVersion(this);
    }

    void clickBibleSetting(){
        startActivityForResult(new Intent(this, BilingualSettingActivity.class), ACTIVITY_REQUEST_CODE_SETTING);
    }

    public void clickBookmarks() {
        startActivityForResult(new Intent(this, BookmarksActivity.class), ACTIVITY_REQUEST_CODE_BOOKMARK);
    }

    void clickEmail(){
        Util.sendEmail(this, "feedback@bible-publisher.example", "[Android]Suggestions for Free Chinese Bible", "");
    }

    /**
     * Opens the system text-to-speech settings. Any failure to start that screen, including no
     * activity matching the intent, falls back to a toast giving the manual menu path.
     */
    void clickEngineSetting(){
        try {
            // From API 14 the settings action string is used. Older releases launch the settings
            // component class directly by name.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                Intent intent = new Intent();
                intent.setAction("com.android.settings.TTS_SETTINGS");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else {
                Intent intent = new Intent();
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.TextToSpeechSettings"));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        } catch(Throwable e){
            Toast.makeText(this, "Please switch to Google TTS engine: Settings > Voice input & output > Text-to-speech settings > Default Engine",
                    Toast.LENGTH_LONG).show();
        }
    }

    void clickFontColorSetting(){
        startActivityForResult(new Intent(this, FontColorSettingActivity.class), MainActivity.ACTIVITY_REQUEST_CODE_FONT_SETTING);
    }

    /**
     * The market: URI is tried first. If no installed app handles it, startActivity throws
     * ActivityNotFoundException and the store's https page is opened instead.
     */
    void clickGoogleSetting(){
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.google.android.tts")));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.tts")));
        }
    }

    /**
     * The ad module's static showInterstitial is called by class name, passing this context and
     * Boolean true.
     */
    void clickInterstitial(){
        Util.invokeStaticMethod("showInterstitial", "com.jalbeza.adsmodule.AdFragment",
                new Class[]{Context.class, Boolean.class}, new Object[]{this, true});
    }

    public void clickNotes() {
        startActivityForResult(new Intent(this, NotesActivity.class), MainActivity.ACTIVITY_REQUEST_CODE_NOTE);
    }

    void clickPrivacyPolicy(){
        startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://www.bible-publisher.example/bible/privacy_policy.html")));
    }

    public void clickSearch(){
        startActivityForResult(new Intent(this, SearchActivity.class), ACTIVITY_REQUEST_CODE_SEARCH);
    }

    /**
     * The menu item is ignored; every call just flips the audio panel's visibility.
     */
    public void clickSpeak(MenuItem item){
        toggleAudioView();
    }

    void clickSpeakSetting(){
         startActivityForResult(new Intent(this, VoiceSettingActivity.class), ACTIVITY_REQUEST_CODE_SETTING);
    }

    void clickTest(){
        startActivity(new Intent(this, TestActivity.class));
    }

    /**
     * Builds two group rows, then one row per book taken from AudioUtil's name and chapter arrays.
     * The chapter array, the abbreviation array and the secondary name list must each be at least
     * as long as the primary name list, or the loop throws IndexOutOfBounds.
     */
    void initCatalog(Context context, List<BookItem> groupArray, List<List<BookItem>> childArray,
                     Map<Integer, String> bookNameMap) {
        BookItem catalogItem = new BookItem();
        StringBuilder sb = new StringBuilder();
        // Each group title uses the build config name, or an English default when the value is
        // null. An optional second-language line is added after a newline.
        Object oldTestamentName = Util.getBuildConfigValue("OLD_TESTAMENT");
        Object oldTestamentSecond = Util.getBuildConfigValue("OLD_TESTAMENT_SECOND");
        if(oldTestamentName == null) {
            sb.append("Old Testament");
        } else {
            sb.append((String)oldTestamentName);
        }
        if(oldTestamentSecond != null){
            sb.append("\n");
            sb.append((String)oldTestamentSecond);
        }
        catalogItem.setName(sb.toString());
        // On a group row the chapters field holds the number of books it contains: 39 here and 27
        // for the New Testament.
        catalogItem.setChapters(39);
        groupArray.add(catalogItem);

        BookItem newCatalogItem= new BookItem();
        StringBuilder sb2 = new StringBuilder();
        Object newTestamentName = Util.getBuildConfigValue("NEW_TESTAMENT");
        Object newTestamentSecond = Util.getBuildConfigValue("NEW_TESTAMENT_SECOND");
        if(newTestamentName == null){
            sb2.append("New Testament");
        } else {
            sb2.append((String)newTestamentName);
        }
        if(newTestamentSecond != null){
            sb2.append("\n");
            sb2.append((String)newTestamentSecond);
        }
        newCatalogItem.setName(sb2.toString());
        if(newTestamentSecond != null ) {
            sb2.append("\n").append((String) newTestamentSecond);
        }
        newCatalogItem.setChapters(27);
        groupArray.add(newCatalogItem);

        List<BookItem> oldTestamentArray = new ArrayList<>();
        List<BookItem> newTestamentArray = new ArrayList<>();

        List<String> bookNameList = Arrays.asList(AudioUtil.getBookNameArray(this));
        Object bookNameObj = Util.invokeStaticMethod("getSecondBookNameArray", AudioUtil.class,
                new Class[]{Context.class}, new Object[]{this});
        List<String> bookNameList2;
        // Secondary book names come from AudioUtil.getSecondBookNameArray by reflection. If that
        // yields null, the English list from Util is used.
        if(bookNameObj == null) {
            bookNameList2 = Util.getEnBookNameList(this);
        }else {
            bookNameList2 = Arrays.asList((String[]) bookNameObj);
        }

        int[] chapterCountArray = AudioUtil.getChapterCountArray(this);
        String[] abbreviations = Util.PROTESTANT_BOOK_NAME_ABBRE_ARRAY;
        // Ids are 1-based and assigned in array order. i=0 gives id 1 (Old Testament) and i=39
        // gives id 40, the first New Testament row, because of the 39 cut-off below.
        for(int i = 0; i < bookNameList.size(); i++) {
            BookItem ci = new BookItem();
            ci.setId(i + 1);
            ci.setChapters(chapterCountArray[i]);
            // A row name has three parts: primary name, the abbreviation in parentheses, then the
            // secondary name on a new line. The same string goes into bookNameMap.
            ci.setName(bookNameList.get(i)+" ("+abbreviations[i]+")\n"+bookNameList2.get(i));
            ci.setExpandable(true);

            if (ci.getId() <= 39) {
                oldTestamentArray.add(ci);
            } else {
                newTestamentArray.add(ci);
            }
            bookNameMap.put(ci.getId(), ci.getName());
        }

        childArray.add(oldTestamentArray);
        childArray.add(newTestamentArray);
    }

    /**
     * Binds the catalog lists to the drawer's ExpandableListView. A child click expands or
     * collapses a book row by inserting or removing a copy of that row directly below it.
     * buildCatalog must already have filled the lists.
     */
    void initCatalogUI(){
        final ExpandableListView menuExpend = (ExpandableListView)findViewById(R.id.menu_list);
        final CatalogAdapter catalogAdapter = new CatalogAdapter(this, groupArray, childArray);
        menuExpend.setAdapter(catalogAdapter);

        menuExpend.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(final ExpandableListView parent, View v, int groupPosition,
                                        final int childPosition, long id) {
                BookItem childItem = childArray.get(groupPosition).get(childPosition);
                // Inserted copies are marked non-expandable, so clicks on them return here and
                // never insert further rows.
                if(!childItem.isExpandable()) return false;

                // Collapse removes the element just after the clicked row. That element is the
                // copy added on expand, because the expanded flag is only set true after the
                // insert. For example, clicking child 0 twice adds a copy at position 1 and then
                // removes position 1.
                if(childItem.isExpanded()) {
                    childArray.get(groupPosition).remove(childPosition + 1);
                } else {
                    BookItem newItem = new BookItem(childItem);
                    newItem.setExpandable(false);
                    childArray.get(groupPosition).add(childPosition + 1, newItem);
                    // The scroll is posted so it runs after the current click has been handled. It
                    // moves the list 80 px over 300 ms to bring the inserted row into view.
                    parent.post(new Runnable() {
                        @Override
                        public void run() {
                            parent.smoothScrollBy(80, 300);
                        }
                    });
                }
                // The flag is flipped only after the list change, so the isExpanded test above
                // always sees the state from before this click.
                childItem.setExpanded(!childItem.isExpanded());
                catalogAdapter.notifyDataSetChanged();
                return false;
            }
        });
    }

    /**
     * Routes each returning screen's result to the verse fragment by request code; resultCode is
     * not consulted. Font and background settings only restyle the fragment and return early.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        VerseFragment verseFragment = (VerseFragment) getFragmentManager().findFragmentById(R.id.verse_frame);
        if(requestCode == ACTIVITY_REQUEST_CODE_FONT_SETTING){
            verseFragment.updateBackground();
            verseFragment.updateFontSize();
            return;
        }
        // A bookmark screen that returns no data still reloads the verses.
        if(requestCode == ACTIVITY_REQUEST_CODE_BOOKMARK && data == null){
            verseFragment.reloadVerse();
        }
        // After a settings screen the verses are reloaded, the speech service is re-initialised
        // when HAS_TTS is set, and the catalog is marked for rebuild on the next drawer open.
        if(requestCode == ACTIVITY_REQUEST_CODE_SETTING){
            verseFragment.reloadVerse();
            if(Util.getBoolConfigValue("HAS_TTS")) {
                Intent speakService = new Intent(this, SpeakPlayService.class);
                speakService.setAction("init");
                startService(speakService);
            }
            needReloadCatalog = true;
        }

        // Search and bookmark results carry a book, chapter and verse. Bundle.getInt yields 0 for
        // an absent key, so a missing verse becomes 0.
        if((requestCode == ACTIVITY_REQUEST_CODE_SEARCH
                || requestCode == ACTIVITY_REQUEST_CODE_BOOKMARK)
                && data != null && data.getExtras() != null) {
            int bookId = data.getExtras().getInt("book");
            int chapterId = data.getExtras().getInt("chapter");
            int verseNum = data.getExtras().getInt("verse");
            int lang = data.getExtras().getInt("language");
            String bibleCode =  data.getExtras().getString("bibleCode");
            verseFragment.selectChapter(bookId, chapterId);

            int verseShowId;
            // A result that carries a bibleCode is mapped to a list index by that code; otherwise
            // the numeric language id is used.
            if(bibleCode != null) {
                verseShowId = verseFragment.getIndexByVerse(bibleCode, verseNum);
            } else {
                verseShowId = verseFragment.getIndexByVerse(lang, verseNum);
            }
            // An index of 0 or less stops here, leaving the chapter selected without a scroll
            // target.
            if(verseShowId <= 0) return;
            verseFragment.needToScrollVerseId = verseShowId;
        }
    }

    /**
     * Reached through onBroadcastEvent when the status extra is "onAudioCompletion": shows the
     * play state with no spinner.
     */
    public void onAudioCompletion(Intent intent){
        audioButtonShow(true, false);
    }

    /**
     * Shows the errorMessage extra as a toast and resets the button to the play state.
     */
    public void onAudioError(Intent intent){
        final String errorMessage = intent.getStringExtra("errorMessage");
        final MainActivity activity = this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                audioButtonShow(true, false);
                Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void onAudioPause(Intent intent){
        audioButtonShow(false, false);
    }

    public void onAudioProgress(Intent intent) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    opAudioProgress();
                }catch(Exception e){
                    Log.e("BibleApp", "Audio progress:"+e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Both audio indices go back to -1 before a new playback. The button shows pause with a
     * spinner until onAudioStartPlay calls audioButtonShow(false, false), which stops the spin.
     */
    public void onAudioStart(Intent intent){
        try {
            VerseFragment fragment = (VerseFragment) getFragmentManager().findFragmentById(R.id.verse_frame);
            fragment.lastAudioIndex = -1;
            fragment.lastAudioSecondIndex = -1;
            audioButtonShow(false, true);
        } catch(Throwable e){
            Log.e("BibleApp", "onAudioStart error:"+e.getMessage(), e);
        }
    }

    public void onAudioStartPlay(Intent intent){
        audioButtonShow(false, false);
    }

    /**
     * Resets the play buttons of both audio views, tags 0 and 1, whichever language was playing.
     * It returns early when the fragment or its view is not there yet.
     */
    public void onAudioStop(Intent intent) {
        VerseFragment fragment = (VerseFragment) getFragmentManager().findFragmentById(R.id.verse_frame);
        if(fragment == null) return;
        final View view = fragment.getView();
        if(view == null) return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    AudioView audioLayout = (AudioView)view.findViewWithTag("audio_view_0");
                    if (audioLayout != null) {
                        AudioButton audioButton = (AudioButton) audioLayout.findViewById(R.id.audioPlay);
                        audioButton.showPlay();
                    }

                    audioLayout = (AudioView)view.findViewWithTag("audio_view_1");
                    if (audioLayout != null) {
                        AudioButton audioButton = (AudioButton) audioLayout.findViewById(R.id.audioPlay);
                        audioButton.showPlay();
                    }
                } catch(Throwable e){
                    Log.e("BibleApp", "onAudioStop:"+e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Handles every broadcast matched by the filter registered in onStart. A "note" action goes to
     * the fragment's afterSaveNote. Any other action is dispatched by reflection, e.g. status
     * "onAudioProgress" calls this.onAudioProgress(intent). An unknown name, or an exception
     * thrown by the handler, is logged and shown as an error toast.
     */
    void onBroadcastEvent(Intent intent) {
        if(intent.getAction().equals("note")){
            VerseFragment fragment = (VerseFragment) getFragmentManager().findFragmentById(R.id.verse_frame);
            fragment.afterSaveNote(intent);
        }else {
            // the status extra names the handler method of this activity to call
            String status = intent.getStringExtra("status");
            try{
                Util.invokeDeclaredMethod(this, status, new Object[]{intent});
            }catch(Exception e) {
                Log.e("BibleApp", status+":"+e.getMessage(), e);
                Toast.makeText(getApplicationContext(), "Error:"+status+" " + e.getClass().getName() + ":" + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Shows buffering progress as the seek bar's secondary progress. The percent extra defaults to
     * 0, and the bar is only updated when the visible audio view shows the same book and chapter
     * as the one playing.
     */
    public void onBufferProgress(Intent intent){
        int bookId = AudioController.playingInfo.get("bookId");
        int chapterId = AudioController.playingInfo.get("chapterId");
        int lang = AudioController.playingInfo.get("langId");

        int percent = intent.getIntExtra("percent", 0);
        VerseFragment verseFragment = (VerseFragment) getFragmentManager().findFragmentById(R.id.verse_frame);
        AudioView audioLayout = (AudioView) verseFragment.getView().findViewWithTag("audio_view_" + lang);

        if (audioLayout != null && bookId == audioLayout.bookId && chapterId == audioLayout.chapterId) {
            SeekBar seekBar = (SeekBar) audioLayout.findViewById(R.id.music_progress);
            seekBar.setSecondaryProgress(percent);
        }
    }

    /**
     * Reached by reflective dispatch from a broadcast whose status is "onClickPaidVersion".
     */
    void onClickPaidVersion(Intent intent){
        clickAdFree();
    }

    /**
     * Toggles text-to-speech for one language. While speaking, it stops the service and steps the
     * fragment's selectedIndex back by one (e.g. 5 becomes 4, 0 stays 0). Otherwise it shows pause
     * and speaks the fragment's current verse.
     */
    void onClickSpeakPlay(Intent intent){
        int langId = intent.getIntExtra("langId", 0);
        VerseFragment verseFragment = (VerseFragment) getFragmentManager().findFragmentById(R.id.verse_frame);
        AudioView audioLayout = (AudioView)verseFragment.getView().findViewWithTag("audio_view_" + langId);
        AudioButton audioButton =(AudioButton) audioLayout.findViewById(R.id.audioPlay);

        if(SpeakPlayService.speaking) {
            Intent speakService = new Intent(this, SpeakPlayService.class);
            speakService.setAction("stop");
            startService(speakService);
            VerseFragment fragment = (VerseFragment) getFragmentManager().findFragmentById(R.id.verse_frame);
            int selectedIndex = fragment.selectedIndex;
            if(selectedIndex > 0) fragment.selectedIndex = selectedIndex-1;

            audioButton.showPlay();
        } else {
            // Speaking continues verse by verse because onSpeakVerseFinished calls speakVerse
            // again for the same langId until a stop arrives.
            audioButton.showPause();
            speakVerse(langId);
        }
    }

    /**
     * Stops speech through the service's "stop" action, then resets that language's button to
     * play; langId defaults to 0.
     */
    void onClickSpeakStop(Intent intent){
        Intent speakService = new Intent(this, SpeakPlayService.class);
        speakService.setAction("stop");
        startService(speakService);

        VerseFragment fragment = (VerseFragment) getFragmentManager().findFragmentById(R.id.verse_frame);
        int langId = intent.getIntExtra("langId", 0);
        AudioView audioLayout = (AudioView)fragment.getView().findViewWithTag("audio_view_" + langId);
        AudioButton audioButton =(AudioButton) audioLayout.findViewById(R.id.audioPlay);
        audioButton.showPlay();
    }

    /**
     * Sets up the toolbar, the drawer toggle, the version label and the optional ad fragment, then
     * builds the catalog. buildCatalog must run before initCatalogUI so the adapter is created
     * over filled lists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_main);
        // Stores this instance in the static app field and keeps the screen on while the
        // activity's window is shown.
        app = this;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //setup toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
        toolbar.setTitle("1");
        toolbar.setSubtitle("1");
        setSupportActionBar(toolbar);

        //drawer
        final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer);
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                R.string.open_string, R.string.close_string) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // A rebuild requested by onActivityResult is done here, on the next open, and the
                // existing adapter is notified instead of being replaced.
                if (needReloadCatalog) {
                    buildCatalog();
                    ExpandableListView menuExpend = (ExpandableListView)drawerView.findViewById(R.id.menu_list);
                    CatalogAdapter catalogAdapter = (CatalogAdapter)menuExpend.getExpandableListAdapter();
                    catalogAdapter.notifyDataSetChanged();
                    needReloadCatalog = false;
                }
            }
        };
        drawer.addDrawerListener(drawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        drawerToggle.syncState();

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer.openDrawer(Gravity.START);
            }
        };
        // Toolbar children 0 and 1 also open the drawer. This throws if the toolbar has fewer than
        // two children at this point.
        for (int i = 0; i <= 1; i++) {
            toolbar.getChildAt(i).setOnClickListener(listener);
        }

        // show the app version
        try {
            // If the package lookup fails, the exception is swallowed and the version label keeps
            // its layout text.
            PackageManager manager = getPackageManager();
            PackageInfo info = manager.getPackageInfo(
                    getPackageName(), 0);
            String version = info.versionName;
            TextView tvVersion = (TextView) findViewById(R.id.tvVersion);
            tvVersion.setText("V"+version);
        } catch (Exception e) {
        }

        Util.isInstallFromGooglePlay(this);
        boolean noAds = Util.getBoolConfigValue("NO_ADS");

        FragmentManager fragmentManager = getFragmentManager();
        // The ad fragment is found by tag first, so a fragment the FragmentManager already holds
        // is not added a second time.
        Fragment adFragment =fragmentManager.findFragmentByTag("adFragmentTag");
        // add the ad fragment unless ads are disabled
        if(adFragment == null && !noAds) {
            // The ad fragment is created from its class name. When createNewObject returns null,
            // no ad is shown and no transaction is made.
            adFragment = (Fragment)Util.createNewObject("com.jalbeza.adsmodule.AdFragment");
            if(adFragment != null) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.add(R.id.main_frame, adFragment, "adFragmentTag");
                transaction.commit();
            }
        }

        buildCatalog();
        initCatalogUI();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_toolbar_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Unregisters the receiver registered in onStart. If playback has not stopped, it releases the
     * shared AudioController and stops AudioPlayService.
     */
    @Override
    protected void onDestroy() {
        unregisterReceiver(messageReceiver);
        AudioController audioController = AudioController.getInstance();
        if(!audioController.isStopped()) {
            audioController.release();
            stopService(new Intent(this, AudioPlayService.class));
        }
        super.onDestroy();
    }

    /**
     * Updates the download button of the audio view for the language in the event. The first
     * element of the "param" array is the status code, and for codes 2 and 3 the second element
     * carries the percent or the Throwable. Per-chapter updates apply only when the view shows the
     * event's book and chapter; other chapters just get a spinner or an idle state.
     */
    public void onDownloadStatus(Intent intent){
        Object[] param = (Object[]) intent.getSerializableExtra("param");
        int status = (int)param[0];

        int bookId = intent.getIntExtra("bookId", 0);
        int chapterId = intent.getIntExtra("chapterId", 0);
        int lang = intent.getIntExtra("langId", 0);
        VerseFragment verseFragment = (VerseFragment) getFragmentManager().findFragmentById(R.id.verse_frame);
        AudioView audioLayout =(AudioView) verseFragment.getView().findViewWithTag("audio_view_" + lang);
        // Returns without any change when the fragment has no audio view or download button for
        // that language.
        if(audioLayout == null) return;
        DownloadButton audioDownload =(DownloadButton) audioLayout.findViewById(R.id.audioDownload);
        if(audioDownload == null) return;

        switch(status){
            case 1: // download started
                if(bookId == audioLayout.bookId && chapterId == audioLayout.chapterId) {
                    audioDownload.startDownload();
                }
                audioDownload.startSpin();
                break;
            case 2: // download progress
                if(bookId == audioLayout.bookId && chapterId == audioLayout.chapterId) {
                    int percent = (Integer) param[1];
                    audioDownload.setDownloadProgress(percent);
                }else {
                    audioDownload.startSpin();
                }
                break;
            case 3: // download error
                Throwable e = (Throwable)param[1];
                Toast.makeText(this, "Download Error:" + e.getMessage(), Toast.LENGTH_SHORT).show();
                audioDownload.setIdle();
                break;
            case 4: // download finished
                if(bookId == audioLayout.bookId && chapterId == audioLayout.chapterId) {
                    audioDownload.setDownloadSuccess();
                }
                Toast.makeText(this, bookNameMap.get(bookId) + " " + chapterId + " download success!", Toast.LENGTH_SHORT).show();
                break;
            case 5: // file already exists
                audioDownload.setIdle();
                Toast.makeText(this, "This chapter audio has been download.", Toast.LENGTH_SHORT).show();
                break;
            case 6: // batch download finished
                audioDownload.setIdle();
                // The batch-complete toast appears only once BatchDownloader.remaining has reached
                // 0 or below; earlier batch items just reset the button.
                if(BatchDownloader.remaining <= 0) {
                    Toast.makeText(this, "Batch download complete!", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Each branch falls through to super, and super's result is what this method returns.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem){
        VerseFragment verseFragment = (VerseFragment) getFragmentManager().findFragmentById(R.id.verse_frame);
        switch (menuItem.getItemId()) {
            case R.id.navigation_previous:
                verseFragment.goPrevious();
                break;
            case R.id.navigation_next:
                verseFragment.goNext();
                break;
            case R.id.navigation_audio:
                clickSpeak(menuItem);
                break;
            case R.id.navigation_search:
                clickSearch();
                break;
            case R.id.privacy_policy:
                clickPrivacyPolicy();
                break;
            case R.id.menu_audio_setting:
                clickSpeakSetting();
                break;
            case R.id.menu_tts_setting:
                clickEngineSetting();
                break;
            case R.id.menu_bible_setting:
                clickBibleSetting();
                break;
            case R.id.menu_google_tts_engine:
                clickGoogleSetting();
                break;
            case R.id.menu_background:
                clickFontColorSetting();
                break;
            case R.id.menu_interstitial:
                clickInterstitial();
                break;
            case R.id.menu_feedback:
                clickEmail();
                break;
            case R.id.menu_full:
                clickAdFree();
                break;
            case R.id.menu_note:
                clickNotes();
                break;
            case R.id.menu_bookmark:
                clickBookmarks();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Runs each time the menu is shown, so config flags are re-read on every display. NO_ADS hides
     * the interstitial item, and a missing HAS_TTS hides all three speech items.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if(Util.getBoolConfigValue("NO_ADS")) {
            menu.findItem(R.id.menu_interstitial).setVisible(false);
        } else {
            menu.findItem(R.id.menu_interstitial).setVisible(true);
        }
        menu.findItem(R.id.menu_full).setVisible(true);
        menu.findItem(R.id.privacy_policy).setVisible(true);
        Util.getBoolConfigValue("MENU_BIBLE_SETTING");
        menu.findItem(R.id.menu_bible_setting).setVisible(true);
        if(!Util.getBoolConfigValue("HAS_TTS")) {
            menu.findItem(R.id.menu_google_tts_engine).setVisible(false);
            menu.findItem(R.id.menu_audio_setting).setVisible(false);
            menu.findItem(R.id.menu_tts_setting).setVisible(false);
        } else {
            menu.findItem(R.id.menu_google_tts_engine).setVisible(true);
            menu.findItem(R.id.menu_audio_setting).setVisible(true);
            menu.findItem(R.id.menu_tts_setting).setVisible(true);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only the first grant result is checked; a denial shows a toast asking the user to enable
     * storage permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
            Toast.makeText(this, "Please enable storage permission in Android Setting.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Missing extras default to book 1, chapter 1. The drawer is closed before the fragment
     * switches chapter.
     */
    void onSelectChapter(Intent intent){
        int bookId = intent.getIntExtra("bookId", 1);
        int chapterId = intent.getIntExtra("chapterId", 1);
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer);
        drawer.closeDrawer(Gravity.START);

        VerseFragment verseFragment = (VerseFragment) getFragmentManager().findFragmentById(R.id.verse_frame);
        verseFragment.selectChapter(bookId, chapterId);
    }

    /**
     * Each finished utterance starts the next one for the same language, as supplied by the
     * fragment's getCurrentSpeakVerse.
     */
    public void onSpeakVerseFinished(Intent intent){
        int langId = intent.getIntExtra("langId", 0);
        speakVerse(langId);
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.jalbeza.audio");
        filter.addAction("note");
        // Registered once: onStart runs again on each return, and onDestroy unregisters it.
        if (!receiverRegistered) {
            ContextCompat.registerReceiver(this, messageReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
            receiverRegistered = true;
        }

        // The speech service receives "init" on every start when HAS_TTS is set, not only on the
        // first.
        if(Util.getBoolConfigValue("HAS_TTS")) {
            Intent speakService = new Intent(this, SpeakPlayService.class);
            speakService.setAction("init");
            startService(speakService);
        }
    }

    /**
     * Stays false until the first onStart registers messageReceiver.
     */
    private boolean receiverRegistered;

    /**
     * Receives both actions on the main thread, since it is registered without a handler, and
     * passes them to onBroadcastEvent.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onBroadcastEvent(intent);
        }
    };

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Runs on the UI thread through onAudioProgress, whose catch logs any exception thrown here.
     * It updates the seek bar, the time label and the fragment's verse tracking for the playing
     * language.
     */
    void opAudioProgress(){
        AudioController audioController = AudioController.getInstance();
        // 2: playing
        if(audioController.playState != 2) return;
        // The book, chapter and language being played come from the shared playingInfo map;
        // unboxing throws if an entry is missing.
        int bookId = AudioController.playingInfo.get("bookId");
        int chapterId = AudioController.playingInfo.get("chapterId");
        int lang = AudioController.playingInfo.get("langId");
        VerseFragment verseFragment = (VerseFragment) getFragmentManager().findFragmentById(R.id.verse_frame);
        AudioView audioLayout = (AudioView)verseFragment.getView().findViewWithTag("audio_view_" + lang);
        if(audioLayout == null) return;
        AudioButton audioButton =(AudioButton) audioLayout.findViewById(R.id.audioPlay);
        audioButton.showPause();
        SeekBar seekBar = (SeekBar) audioLayout.findViewById(R.id.music_progress);
        TextView audioTime =(TextView)audioLayout.findViewById(R.id.music_duration);
        if (bookId == audioLayout.bookId && chapterId == audioLayout.chapterId) {
            // The bar is left alone while the user is pressing it, so a drag is not overwritten; a
            // max of 0 also skips the update.
            if (!seekBar.isPressed() && seekBar.getMax() > 0) {
                int currentTime = audioController.player.getCurrentPosition(); // in milliseconds
                int totalTime = audioController.player.getDuration(); // in milliseconds

                // Integer arithmetic, multiplied before dividing. With max 100, current 30000 ms
                // and total 120000 ms this gives 100*30000/120000 = 25. A duration of 0 would
                // throw ArithmeticException.
                seekBar.setProgress((int) (seekBar.getMax() * currentTime / totalTime));
                // Minutes are taken mod 60 and seconds are not zero-padded, so 65000 ms shows as
                // "1:5".
                String totalString = (totalTime / 1000 / 60 % 60) + ":" + (totalTime / 1000 % 60);
                String currentString = (currentTime / 1000 / 60 % 60) + ":" + (currentTime / 1000 % 60);
                audioTime.setText(currentString + "/" + totalString);
            }
        } else {
            // When the view shows a chapter other than the one playing, its bar is reset to 0 and
            // its time label is cleared.
            if (!seekBar.isPressed() && seekBar.getMax() > 0) {
                seekBar.setProgress(0);
            }
            audioTime.setText("");
        }

        // Only the matching chapter passes the playback position to the fragment for verse
        // tracking.
        if(bookId == audioLayout.bookId && chapterId == audioLayout.chapterId){
            verseFragment.processAudioProgress(audioController.player.getCurrentPosition(), lang);
        }
    }

    /**
     * Asks SpeakPlayService to speak the fragment's current verse for one language. The locale
     * comes from AudioUtil.getTTSLocale by reflection and is passed as null when that call yields
     * null.
     */
    public void speakVerse(int speakLangId){
        VerseFragment fragment = (VerseFragment) getFragmentManager().findFragmentById(R.id.verse_frame);
        String theVerse = fragment.getCurrentSpeakVerse(speakLangId);
        Object localeObj = Util.invokeStaticMethod("getTTSLocale", AudioUtil.class,
                new Class[]{Context.class, Integer.class}, new Object[]{this, speakLangId});
        Locale locale = null;
        if(localeObj != null){
            locale = (Locale)localeObj;
        }

        Intent speakService = new Intent(this, SpeakPlayService.class);
        speakService.setAction("speak");
        speakService.putExtra("verse", theVerse);
        speakService.putExtra("langId", speakLangId);
        // The utterance id is the same string as the broadcast action registered in onStart.
        speakService.putExtra("utteranceId", "com.jalbeza.audio");
        speakService.putExtra("locale",locale);
        startService(speakService);
    }

    /**
     * Flips the fragment's audio panel between shown and hidden; a panel that is INVISIBLE is
     * treated as shown and becomes GONE.
     */
    void toggleAudioView(){
        VerseFragment fragment = (VerseFragment) getFragmentManager().findFragmentById(R.id.verse_frame);
        View view = fragment.getView();
        final View audioLayout = view.findViewById(R.id.audioLayout);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (audioLayout.getVisibility() == View.GONE) {
                    audioLayout.setVisibility(View.VISIBLE);
                } else {
                    audioLayout.setVisibility(View.GONE);
                }
            }
        });
    }
}
