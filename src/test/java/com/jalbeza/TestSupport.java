package com.jalbeza;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;

import com.jalbeza.audio.AudioLink;
import com.jalbeza.bible.R;
import com.jalbeza.stubserver.BibleServer;

import com.jalbeza.util.BackgroundRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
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
        waitFor(what, 50, condition);
    }

    /** The same, with the main looper's clock moved on by step milliseconds each time. */
    public static void waitFor(String what, long step, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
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

    /** Puts the sample KJV database where a download leaves it. */
    public static void installKjv(Context context) throws IOException {
        copy(new File("stubs/server-data/bible/db/kjv.db"), new File(AudioLink.getLocalFilePath(context), "kjv.db"));
    }

    public static void copy(File from, File to) throws IOException {
        to.getParentFile().mkdirs();
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Starts the replacement server on a free port and points the app's server setting at it. */
    public static BibleServer startServer(Context context) {
        return startServer(context, new File("stubs/server-data"));
    }

    /** The same, serving the files under root. */
    public static BibleServer startServer(Context context, File root) {
        BibleServer server = BibleServer.start(0, root);
        context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE).edit().putString("server_url", server.getBaseUrl()).commit();
        return server;
    }
}
