package com.jalbeza;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;

import com.jalbeza.bible.R;
import com.jalbeza.stubserver.BibleServer;

import com.jalbeza.util.BackgroundRunner;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Waits, the page's HTML and the replacement server, for the job tests. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Runs the main looper (and lets background runners work) until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets the chapters still queued on the serial runner finish, then destroys the activity, so
     * that no page of this test reaches the next one through VerseManager's static handler.
     */
    public static void finish(ActivityController<?> controller) {
        CountDownLatch drained = new CountDownLatch(1);
        BackgroundRunner.executeSerial(drained::countDown);
        waitFor("serial runner", () -> drained.getCount() == 0);
        controller.pause().stop().destroy();
    }

    /** The HTML last loaded into the reading page. */
    public static String page(Activity activity) {
        WebView webView = activity.findViewById(R.id.verse_web_view);
        ShadowWebView.LoadDataWithBaseURL data = shadowOf(webView).getLastLoadDataWithBaseURL();
        return data == null ? "" : data.data;
    }

    public static void waitForPage(Activity activity, String text) {
        waitFor("page with " + text, () -> page(activity).contains(text));
    }

    /** Starts the replacement server on a free port and points the app's server setting at it. */
    public static BibleServer startServer(Context context) {
        BibleServer server = BibleServer.start(0, new File("stubs/server-data"));
        context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE).edit().putString("server_url", server.getBaseUrl()).commit();
        return server;
    }
}
