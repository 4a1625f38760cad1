/*
 * Builds on MainScreenTest's activity and prefs to test a second Bible. The tests open the version
 * screen for a slot, download the KJV database through AudioPlayService from a test server, choose
 * it, and hand the result back to the main screen. The main screen must then interleave both texts
 * verse by verse. A failed download leaves no file and nothing chosen. Rows of the version dialog
 * swap the two Bibles or remove either one. Each test gets its own server, started after the
 * inherited setup and stopped afterwards.
 */
package com.jalbeza.bible;

import static com.jalbeza.TestSupport.page;
import static com.jalbeza.TestSupport.waitFor;
import static com.jalbeza.TestSupport.waitForPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.jalbeza.MainScreenTest;
import com.jalbeza.TestSupport;
import com.jalbeza.audio.AudioLink;
import com.jalbeza.audio.AudioPlayService;
import com.jalbeza.stubserver.BibleServer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Two Bibles side by side: download one, choose it as the second, remove and swap. */
@RunWith(RobolectricTestRunner.class)
public class BibleVersionTest extends MainScreenTest {
    /**
     * Serves the catalog's database files to the download.
     */
    private BibleServer server;

    @Before
    public void startServer() {
        // JUnit runs the superclass's @Before first, so the inherited activity already exists
        // here.
        server = TestSupport.startServer(activity);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private File kjvFile() {
        // Whether this file exists tells a finished download from a failed one.
        return new File(AudioLink.getLocalFilePath(activity), "kjv.db");
    }

    /** Opens the version screen for a slot, as the version dialog's first two rows do. */
    private BibleVersionActivity openVersions(int slot) {
        // Robolectric records the started activity instead of launching it. The version screen is
        // therefore built by hand from the recorded intent, which must carry the slot under
        // "index".
        activity.selectBibleVersion(slot);
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(slot, intent.getIntExtra("index", -1));
        return Robolectric.buildActivity(BibleVersionActivity.class, intent).setup().get();
    }

    /** The English row of the version list: group 1, the first child. */
    private View kjvRow(BibleVersionActivity versions) {
        ExpandableListView list = versions.findViewById(R.id.bible_list);
        CatalogAdapter adapter = (CatalogAdapter) list.getExpandableListAdapter();
        // The row view comes straight from the adapter, so it does not depend on the list having
        // expanded or laid out group 1.
        return adapter.getChildView(1, 0, false, null, list);
    }

    private void download(BibleVersionActivity versions) {
        kjvRow(versions).findViewById(R.id.bibleDownload).performClick();
        // The click only records the service start. The service is then created and sent one start
        // command by hand, so the download actually runs.
        Intent service = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals("downloadDatabase", service.getAction());
        Robolectric.buildService(AudioPlayService.class, service).create().startCommand(0, 1);
    }

    @Test
    public void downloadedBibleIsChosenAsTheSecondAndShownVerseByVerse() {
        BibleVersionActivity versions = openVersions(1);
        download(versions);
        // Waits for both the file and the success toast. ShadowToast returns null before any
        // toast, which getString turns into an empty string.
        waitFor("download", () -> kjvFile().exists() && getString(ShadowToast.getTextOfLatestToast()).equals(activity.getString(R.string.download_success)));

        kjvRow(versions).findViewById(R.id.selectBible).performClick();
        // Choosing first shows a dialog titled display_ads_title, and only its positive button
        // goes on with the choice.
        AlertDialog askFirst = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(versions.getString(R.string.display_ads_title),
                ((TextView) askFirst.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        askFirst.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("version chosen", versions::isFinishing);
        assertEquals("kjv", prefs.getString("second_bible_code", null));
        // Robolectric does not deliver the version screen's result to the main screen, so the test
        // passes the same result code back itself.
        assertEquals(1111, shadowOf(versions).getResultCode());
        shadowOf(activity).receiveResult(new Intent(activity, BibleVersionActivity.class), 1111, null);
        waitForPage(activity, "In the beginning God created the heaven and the earth.");
        String html = page(activity);
        // Together with the next check, the order CUV verse 1, then KJV verse 1, then CUV verse 2
        // shows the Bibles paired verse by verse, not shown in two blocks.
        assertTrue(html.indexOf("起初，神創造天地。") < html.indexOf("In the beginning God created"));
        assertTrue(html.indexOf("In the beginning God created") < html.indexOf("地是空虛混沌"));
    }

    @Test
    public void downloadWithTheServerStoppedShowsTheError() {
        // Stopped before the screen opens, so the download can only fail.
        server.stop();
        BibleVersionActivity versions = openVersions(1);
        download(versions);
        waitFor("error", () -> activity.getString(R.string.download_error).equals(getString(ShadowToast.getTextOfLatestToast())));
        assertFalse(kjvFile().exists());
        // Choosing a Bible whose file never arrived must leave the second slot empty.
        kjvRow(versions).findViewById(R.id.selectBible).performClick();
        assertNull(prefs.getString("second_bible_code", null));
    }

    private void chooseInVersionDialog(int row) {
        // Opens the version dialog afresh each time. As the assertions below show, row 4 swaps the
        // two Bibles, row 3 removes the second and row 2 removes the first.
        activity.clickBibleVersion(null);
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(null, row, row);
    }

    @Test
    public void removeAndSwapTheTwoBibles() throws Exception {
        // Puts the KJV database in place directly, so this test needs no download.
        TestSupport.installKjv(activity);
        prefs.edit().putString("second_bible_code", "kjv").commit();

        chooseInVersionDialog(4);
        assertEquals("kjv", prefs.getString("first_bible_code", null));
        assertEquals("cuv", prefs.getString("second_bible_code", null));
        // The page is rebuilt asynchronously, so the test waits until the English text comes
        // before the Chinese.
        waitFor("swapped page", () -> page(activity).indexOf("In the beginning") >= 0
                && page(activity).indexOf("In the beginning") < page(activity).indexOf("起初"));

        chooseInVersionDialog(3);
        assertEquals("kjv", prefs.getString("first_bible_code", null));
        assertNull(prefs.getString("second_bible_code", null));
        waitFor("page without the second", () -> !page(activity).contains("起初"));

        // CUV is set as the second Bible again so that removing the first can be checked. The
        // assertions then show the second Bible moving up to first.
        prefs.edit().putString("second_bible_code", "cuv").commit();
        chooseInVersionDialog(2);
        assertEquals("cuv", prefs.getString("first_bible_code", null));
        assertNull(prefs.getString("second_bible_code", null));
        waitFor("page with the first removed", () -> !page(activity).contains("In the beginning") && page(activity).contains("起初"));
    }

    private static String getString(CharSequence text) {
        // Turns a missing toast, which is null, into an empty string, so the comparisons above
        // never throw.
        return text == null ? "" : text.toString();
    }
}
