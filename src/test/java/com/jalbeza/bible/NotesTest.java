/*
 * Tests the note editor dialog against a test server, without the reading page. The editor is
 * opened three ways: from TopicActivity's reply button, from the edit item of a post's popup menu,
 * and through NotesActivity.showEditNoteDialog for a verse. Each test signs in through
 * ForumTestSupport and acts on the dialog. Results are then checked by reading the server's JSON
 * with a separate OkHttp client, and by the broadcasts, started activities and started services
 * that Robolectric records. Cases cover an empty note, a private note, an edit, an image and a
 * voice clip.
 */
package com.jalbeza.bible;

import static com.jalbeza.TestSupport.waitFor;
import static com.jalbeza.forum.ForumTestSupport.row;
import static com.jalbeza.forum.ForumTestSupport.signIn;
import static com.jalbeza.forum.ForumTestSupport.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalbeza.TestSupport;
import com.jalbeza.forum.TopicActivity;
import com.jalbeza.stubserver.BibleServer;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Without the reading page: the note editor as the forum opens it (a reply from the
 * topic page, an edit from a post's menu) and as the reading page calls it for a verse, posting to
 * the replacement server. A plain reply is in TopicActivityTest. Anna (user 1) wrote topic 1, "Light on the first day".
 */
@RunWith(RobolectricTestRunner.class)
public class NotesTest {
    /**
     * The Robolectric application, which starts the server and holds the signed-in session.
     */
    Application context;
    BibleServer server;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        server = TestSupport.startServer(context);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A GET on the server as a signed-out visitor. */
    byte[] get(String path) throws IOException {
        // Blocking call on a fresh client with no session. try-with-resources closes the response
        // after its body is read.
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(server.getBaseUrl() + path).build()).execute()) {
            return response.body().bytes();
        }
    }

    JSONObject getJson(String path) throws IOException {
        return JSONValue.optParseJSONObject(get(path));
    }

    static List<String> contents(JSONArray rows) {
        List<String> list = new ArrayList<>();
        // Each row must be a JSONObject. Its content strings are kept in the rows' order.
        for (Object row : rows) {
            list.add(((JSONObject) row).getAsString("content"));
        }
        return list;
    }

    TopicActivity openTopic(int topicId) {
        Intent intent = new Intent(context, TopicActivity.class).putExtra("topic_id", topicId);
        TopicActivity activity = Robolectric.buildActivity(TopicActivity.class, intent).setup().get();
        // The topic page loads asynchronously, so the test waits for at least one row before using
        // its buttons or rows.
        waitFor("topic", () -> list(activity).getAdapter() != null && list(activity).getAdapter().getItemCount() > 0);
        return activity;
    }

    static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.recyclerView);
    }

    /** The note editor opened last, once it shows. */
    static Dialog editor() {
        // Idling the main looper first lets the pending show run. The latest dialog then has to be
        // the editor, with its content field, and be showing.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog.findViewById(R.id.note_content));
        assertTrue(dialog.isShowing());
        return dialog;
    }

    static void write(Dialog dialog, String content) {
        ((EditText) dialog.findViewById(R.id.note_content)).setText(content);
    }

    /** Opens the reply editor with the topic page's button. */
    static Dialog reply(TopicActivity activity) {
        activity.findViewById(R.id.fab_reply).performClick();
        return editor();
    }

    @Test
    public void anEmptyNoteIsRefused() throws IOException {
        signIn(server, context, "ben@example.com", "ben123");
        TopicActivity activity = openTopic(1);
        // Counted on the server before the attempt, so the check below can prove nothing was
        // posted.
        int comments = ((JSONArray) getJson("/topic/topic?json=1&id=1").get("comment_list")).size();

        Dialog dialog = reply(activity);
        // Blank spaces only must count as an empty note.
        write(dialog, "   ");
        dialog.findViewById(R.id.note_save).performClick();
        // A second of main looper time gives any save the chance to run before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(context.getString(R.string.data_empty), ShadowToast.getTextOfLatestToast());
        // The dialog stays open after the refusal, so the text can still be fixed.
        assertTrue(dialog.isShowing());
        assertEquals(comments, ((JSONArray) getJson("/topic/topic?json=1&id=1").get("comment_list")).size());
    }

    /** Opens the editor the way the reading page does for a verse without a note. */
    Dialog verseNoteEditor(Object[][] done) {
        // A bare activity hosts the dialog, as the reading page would.
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        // The callback stores its result in done[0], which the test polls. A one-element array is
        // used because a lambda can capture only effectively final locals.
        NotesActivity.showEditNoteDialog(activity, 0, false, 0, 0, -1, 43, 1, 3, "kjv", "John", "John 1:3", null, "", "",
                objects -> done[0] = objects, null);
        return editor();
    }

    @Test
    public void aPrivateNoteIsKeptFromThePublicList() throws IOException {
        signIn(server, context, "anna@example.com", "anna123");
        Object[][] done = new Object[1][];
        Dialog dialog = verseNoteEditor(done);
        ((CheckBox) dialog.findViewById(R.id.cb_public)).setChecked(false);
        write(dialog, "Only for me.");
        dialog.findViewById(R.id.note_save).performClick();
        waitFor("the saved note", () -> done[0] != null);

        // Read as a signed-out visitor, the public topic list must not contain the private note.
        assertFalse(contents((JSONArray) getJson("/topic/list?json=1&p=1").get("topic_list")).contains("Only for me."));
        Object[][] notes = new Object[1][];
        // The chapter's list is requested for the same book, chapter and Bible the editor was
        // opened with. Element 1 of the result holds its rows.
        NotesActivity.requestRemoteNoteList(context, 43, 1, 0, "kjv", objects -> notes[0] = objects);
        waitFor("the chapter's notes", () -> notes[0] != null);
        assertTrue(contents((JSONArray) notes[0][1]).contains("Only for me."));
    }

    @Test
    public void editingANoteFromItsMenuUpdatesItEverywhere() throws IOException {
        signIn(server, context, "anna@example.com", "anna123");
        TopicActivity activity = openTopic(1);
        RecyclerView list = list(activity);
        // Row 0 is the topic's own post. Its more button opens a popup, whose edit item is
        // triggered through the menu directly.
        row(list, 0).findViewById(R.id.comment_item_more).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.menu_edit, 0);

        Dialog dialog = editor();
        // The editor must open filled with the post's current text.
        assertEquals("Light comes before the sun and the moon are made. I had never noticed that.",
                ((TextView) dialog.findViewById(R.id.note_content)).getText().toString());
        write(dialog, "Light comes first, then the lights.");
        dialog.findViewById(R.id.note_save).performClick();

        // The dialog closing marks the end of the save.
        waitFor("the edit", () -> !dialog.isShowing());
        assertEquals("Light comes first, then the lights.", getJson("/topic/topic?json=1&id=1").getAsString("content"));
        waitFor("the page", () -> text(row(list, 0), R.id.tv_topic_content).contains("Light comes first"));
        // The reading page must update the note it shows, not mark a new one.
        Intent broadcast = shadowOf(context).getBroadcastIntents().stream().filter(i -> "note".equals(i.getAction())).findFirst().get();
        JSONObject item = (JSONObject) broadcast.getSerializableExtra("update_item");
        assertEquals(1, item.optInt("id"));
        assertEquals("Light comes first, then the lights.", item.getAsString("content"));
    }

    @Test
    public void anImageGoesWithTheReply() throws IOException {
        signIn(server, context, "ben@example.com", "ben123");
        TopicActivity activity = openTopic(1);
        Dialog dialog = reply(activity);
        write(dialog, "A picture of the dawn.");
        dialog.findViewById(R.id.btn_image).performClick();

        // The picker launch is only recorded, so its result is fed back with a file URI, as a
        // picker would return it.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        File png = new File(context.getCacheDir(), "dawn.png");
        // Arbitrary bytes. The upload is checked byte for byte, not parsed.
        byte[] image = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2, 3};
        Files.write(png.toPath(), image);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        // Idled so the picked file is attached before save is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        dialog.findViewById(R.id.note_save).performClick();

        waitFor("the reply", () -> !dialog.isShowing());
        JSONArray comments = (JSONArray) getJson("/topic/topic?json=1&id=1").get("comment_list");
        // The new reply is read from index 0 of comment_list.
        JSONObject comment = (JSONObject) comments.get(0);
        assertEquals("A picture of the dawn.", comment.getAsString("content"));
        // The image_list value is used directly as the uploaded file's name under the upload path.
        assertArrayEquals(image, get("/static/upload/" + comment.getAsString("image_list")));
    }

    @Test
    public void aVoiceClipIsRecordedPostedAndPlayedFromThePost() throws IOException {
        signIn(server, context, "ben@example.com", "ben123");
        // Granted up front, so the record button goes straight to recording.
        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO);
        TopicActivity activity = openTopic(1);
        // Counted before the reply, so the page can be seen to gain exactly one row.
        int rows = list(activity).getAdapter().getItemCount();
        Dialog dialog = reply(activity);
        write(dialog, "Listen to this.");
        dialog.findViewById(R.id.btn_mic).performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.recording_panel).getVisibility());
        dialog.findViewById(R.id.btn_record).performClick();
        // Robolectric's MediaRecorder writes nothing: the test stands in for the microphone.
        byte[] clip = "a recorded voice clip".getBytes();
        Files.write(new File(context.getCacheDir(), "note_voice_take.m4a").toPath(), clip);
        // 1.1 seconds of main looper time lets the timer tick once, to 00:01.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("00:01", ((TextView) dialog.findViewById(R.id.recording_timer)).getText().toString());
        // A second tap stops recording and shows the results panel.
        dialog.findViewById(R.id.btn_record).performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.recording_results).getVisibility());
        dialog.findViewById(R.id.note_save).performClick();

        waitFor("the reply on the page", () -> list(activity).getAdapter().getItemCount() == rows + 1);
        JSONObject comment = (JSONObject) ((JSONArray) getJson("/topic/topic?json=1&id=1").get("comment_list")).get(0);
        String media = comment.getAsString("media");
        // The server must hold exactly the bytes written to the cache file, under the name in
        // media.
        assertArrayEquals(clip, get("/static/audio/" + media));

        // The new row's player asks the audio service for the clip on the server.
        View reply = row(list(activity), 1);
        assertEquals("Listen to this.", text(reply, R.id.tv_topic_content));
        reply.findViewById(R.id.audioPlay).performClick();
        // Robolectric records the service start without running it, so only the URL the row sends
        // is checked.
        Intent play = shadowOf(context).getNextStartedService();
        assertEquals(server.getBaseUrl() + "/static/audio/" + media, play.getStringExtra("downloadUrl"));
    }
}
