/*
 * Builds MainNewActivity under Robolectric against a stub BibleServer, waits for the reading page,
 * then writes a PNG of the window and a text dump. The server address reaches the app through the
 * server_url setting that TestSupport.startServer stores. The text dump has three parts in order:
 * the toolbar title, each visible non-empty TextView that collectText finds in main_layout, and
 * the page HTML rendered as plain text. The server is stopped in a finally block, so a failed wait
 * or write still releases its port.
 */
package com.jalbeza;

import static com.jalbeza.TestSupport.page;
import static com.jalbeza.TestSupport.waitForPage;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.jalbeza.bible.MainNewActivity;
import com.jalbeza.bible.R;
import com.jalbeza.stubserver.BibleServer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric from MainNewActivity, with the replacement server, and leaves
 * target/screen.png and the screen's visible text in target/screen.txt (see the README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppScreen {

    @Test
    public void start() throws IOException {
        // Started first, so the server_url setting is already stored when the activity is set up.
        BibleServer server = TestSupport.startServer(RuntimeEnvironment.getApplication());
        try {
            MainNewActivity activity = Robolectric.buildActivity(MainNewActivity.class).setup().get();
            // Any closing paragraph tag shows that real page HTML has loaded; waitFor fails the
            // test after about 30 seconds.
            waitForPage(activity, "</p>");
            View root = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's size after setup, and NATIVE graphics mode lets
            // draw paint real pixels into it.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                // PNG is lossless, so the quality value of 100 has no effect here.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            StringBuilder text = new StringBuilder();
            Toolbar toolbar = activity.findViewById(R.id.toolBar);
            text.append(toolbar.getTitle()).append('\n');
            collectText(activity.findViewById(R.id.main_layout), text);
            // The lazy, dot-all match uses the backreference to require the same closing tag, so
            // style and script bodies are dropped before fromHtml strips the remaining tags.
            text.append(Html.fromHtml(page(activity).replaceAll("(?s)<(style|script)>.*?</\\1>", ""), Html.FROM_HTML_MODE_LEGACY));
            Files.write(Paths.get("target/screen.txt"), text.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            server.stop();
        }
    }

    /**
     * Walks the tree depth-first in child order. A view that is not VISIBLE cuts off its whole
     * subtree, each non-empty TextView (buttons included) adds its own line, and each ViewGroup
     * recurses into every child.
     */
    private static void collectText(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
