/*
 * Static helpers around verse notes plus a NoteEditor class that runs one note dialog.
 * getNoteDatabase opens note.db and makes sure its bookmark table exists; requestRemoteNoteList
 * fetches a chapter's notes and passes them to a VarConsumer. showEditNoteDialog builds a
 * NoteEditor, which tracks the image and voice attachments, records audio with MediaRecorder, and
 * on save posts a multipart form to /topic/new or /topic/update. A successful reply goes through
 * saved, which drops the chapter's cached note list, broadcasts "note" and calls onDone. The
 * picker's result reaches the editor only through the static pendingImageCallback, which pickImage
 * and takePhoto set and getPendingImageCallback exposes.
 */
package com.jalbeza.bible;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.jalbeza.bible.databinding.WriteCommentLayoutBinding;
import com.jalbeza.forum.ForumActivity;
import com.jalbeza.forum.TopicActivity;
import com.jalbeza.setting.BibleConfig;
import com.jalbeza.user.SigninActivity;
import com.jalbeza.util.HttpUtil;
import com.jalbeza.util.VarConsumer;
import com.kaopiz.kprogresshud.KProgressHUD;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.function.Consumer;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Notes and bookmarks on verses: the local note database with its bookmark table, the notes of a
 * chapter from the server, and the note editor shared by the reading page and the forum.
 */
public class NotesActivity {
    /**
     * Static, so one image request is pending at a time across all editors; each pickImage or
     * takePhoto replaces the previous callback.
     */
    private static Consumer<Uri> pendingImageCallback;

    /**
     * Opens the local note database, which the caller closes. It holds the bookmark table that
     * BookmarksActivity reads and writes.
     */
    public static SQLiteDatabase getNoteDatabase(Context context) {
        SQLiteDatabase db = context.openOrCreateDatabase("note.db", Context.MODE_PRIVATE, null);
        // Runs on every open, so whichever caller comes first creates the table and later opens
        // change nothing.
        db.execSQL("create table if not exists bookmark(id INTEGER PRIMARY KEY AUTOINCREMENT, book_id INTEGER, chapter_id INTEGER,"
                + " verse_id INTEGER, bible_code TEXT, book_name TEXT, content TEXT, color TEXT)");
        return db;
    }

    /**
     * Asks the server for the notes on a chapter (verseId 0) or on one verse, and hands
     * (bibleCode, JSONArray of {id, verse_id, bible_code, content, image_list, media}) to the
     * callback; the array is null when the request fails.
     */
    public static void requestRemoteNoteList(Context context, int bookId, int chapterId, int verseId, String bibleCode, VarConsumer consumer) {
        // A verseId of 0 or less leaves out the verseId parameter and asks for the whole chapter;
        // with bibleCode KJV, book 1, chapter 3 the query ends bibleCode=KJV&bookId=1&chapterId=3.
        String url = BibleConfig.getServerUrl(context) + "/topic/notes?json=1&bibleCode=" + bibleCode
                + "&bookId=" + bookId + "&chapterId=" + chapterId + (verseId > 0 ? "&verseId=" + verseId : "");
        HttpUtil.requestAsync(context, url, null, bytes -> {
            // A reply that yields no JSON object gives the callback a null list, the same as a
            // failed request.
            JSONObject reply = JSONValue.optParseJSONObject(bytes);
            consumer.accept(bibleCode, reply == null ? null : reply.get("note_list"));
        }, error -> consumer.accept(bibleCode, null));
    }

    public static Consumer<Uri> getPendingImageCallback() {
        return pendingImageCallback;
    }

    public static void clearPendingImageCallback() {
        pendingImageCallback = null;
    }

    /**
     * The note editor shared by the reading page (a note on a verse), the forum lists (editing a
     * topic or comment) and the topic page (a reply). A noteId above 0 edits that post through
     * /topic/update; otherwise a new note (isComment false) or comment is posted to /topic/new.
     * parentIdOrEntityType tells a reply to the topic (TopicActivity.ENTITY_TYPE_TOPIC) from one to
     * a comment. An image chosen through imagePicker (which hands its Uri to the pending image
     * callback) and a recorded voice clip go with the post as the "image" and "media" file parts.
     * On success onDone gets (id, content, the server's reply with imageChanged and audioChanged
     * added); the id is the edited post's, or the new one's last_inserted_id.
     */
    public static void showEditNoteDialog(ComponentActivity activity, int noteId, boolean isComment, int parentIdOrEntityType, int entityId,
                                          int topicId, int bookId, int chapterId, int verseId, String bibleCode, String bookName,
                                          String content, String quoteContent, String imageList, String media, VarConsumer onDone,
                                          ActivityResultLauncher<Intent> imagePicker) {
        new NoteEditor(activity, noteId, isComment, parentIdOrEntityType, entityId, topicId, bookId, chapterId, verseId, bibleCode,
                bookName, content, quoteContent, imageList, media, onDone, imagePicker).show();
    }

    /** One open note dialog on write_comment_layout, with its attachments and voice recording. */
    private static class NoteEditor {
        private final ComponentActivity activity;
        private final int noteId;
        private final boolean isComment;
        /**
         * Holds parentIdOrEntityType; save compares it with TopicActivity.ENTITY_TYPE_TOPIC only
         * when posting a new comment.
         */
        private final int entityType;
        private final int entityId;
        private final int topicId;
        private final int bookId;
        private final int chapterId;
        private final int verseId;
        private final String bibleCode;
        private final String bookName;
        private final String quoteContent;
        private final VarConsumer onDone;
        private final ActivityResultLauncher<Intent> imagePicker;
        private final WriteCommentLayoutBinding binding;
        private final AlertDialog dialog;
        private final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * Each recording writes here and is renamed onto voiceFile only when kept, so a cancelled
         * take never replaces the clip already kept.
         */
        private final File voiceTake;
        private final File voiceFile;
        /**
         * Rewritten by every camera capture, so it holds at most one photo.
         */
        private final File photoFile;
        // The attachments as the post has them now; a removed one becomes "".
        private String image;
        /**
         * The post's stored media name, "" when it has none or the clip was dropped.
         */
        private String media;
        /**
         * A picked or photographed image not yet uploaded; it wins over image when the attachments
         * are shown and saved.
         */
        private Uri newImage;
        /**
         * True while voiceFile holds a kept clip that save should upload.
         */
        private boolean newVoice;
        /**
         * Set by any add or drop; on an edit they decide which server fields are cleared, and
         * saved adds them to the reply.
         */
        private boolean imageChanged;
        private boolean audioChanged;
        private MediaRecorder recorder;
        /**
         * elapsedRealtime when recording began, used for the timer and for the length of a kept
         * clip.
         */
        private long recordStart;
        private String voiceLength;
        /**
         * The Uri given to the camera, held until a result or the dialog regaining focus delivers
         * it.
         */
        private Uri pendingPhoto;

        /**
         * Every 100 ms updates the timer and the waveform; it runs only while recorder is set,
         * since startRecording posts it after start succeeds and stopRecording removes it first.
         */
        private final Runnable tick = new Runnable() {
            @Override
            public void run() {
                binding.recordingTimer.setText(formatTime(SystemClock.elapsedRealtime() - recordStart));
                binding.waveformDisplay.addAmplitude(recorder.getMaxAmplitude());
                handler.postDelayed(this, 100);
            }
        };

        NoteEditor(ComponentActivity activity, int noteId, boolean isComment, int entityType, int entityId, int topicId, int bookId,
                   int chapterId, int verseId, String bibleCode, String bookName, String content, String quoteContent,
                   String imageList, String media, VarConsumer onDone, ActivityResultLauncher<Intent> imagePicker) {
            this.activity = activity;
            this.noteId = noteId;
            this.isComment = isComment;
            this.entityType = entityType;
            this.entityId = entityId;
            this.topicId = topicId;
            this.bookId = bookId;
            this.chapterId = chapterId;
            this.verseId = verseId;
            this.bibleCode = bibleCode;
            this.bookName = bookName;
            this.quoteContent = quoteContent;
            this.onDone = onDone;
            this.imagePicker = imagePicker;
            // Missing attachments become "", so showAttachments and the drop buttons can test
            // isEmpty without a null check.
            this.image = imageList == null ? "" : imageList;
            this.media = media == null ? "" : media;
            voiceTake = new File(activity.getCacheDir(), "note_voice_take.m4a");
            voiceFile = new File(activity.getCacheDir(), "note_voice.m4a");
            // In the FileProvider's external-files Pictures folder, where the camera app may write.
            photoFile = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "note_photo.jpg");
            binding = WriteCommentLayoutBinding.inflate(activity.getLayoutInflater());
            dialog = new AlertDialog.Builder(activity).create();
            dialog.setView(binding.getRoot());

            // An edit, a reply (showing the quote when there is one) and a new note each get their
            // own title; a new note names its verse, as in "Genesis 1:3".
            if (noteId > 0) {
                binding.commentTitle.setText(R.string.note_edit_title);
            } else if (isComment) {
                binding.commentTitle.setText(quoteContent == null || quoteContent.isEmpty() ? activity.getString(R.string.note_reply_title)
                        : activity.getString(R.string.note_reply_quote_title, quoteContent));
            } else {
                binding.commentTitle.setText(activity.getString(R.string.note_new_title, bookName + " " + chapterId + ":" + verseId));
            }
            // Title and visibility are set when a note is written; a comment or an edit keeps its own.
            boolean newNote = noteId <= 0 && !isComment;
            binding.topicTitleLayout.setVisibility(newNote ? View.VISIBLE : View.GONE);
            binding.cbPublic.setVisibility(newNote ? View.VISIBLE : View.GONE);
            binding.noteContent.setText(content);
            binding.recordingPanel.setVisibility(View.GONE);
            // Both image and camera results come back through imagePicker, so without it both
            // buttons are hidden.
            if (imagePicker == null) {
                binding.btnImage.setVisibility(View.GONE);
                binding.btnCamera.setVisibility(View.GONE);
            }
            showAttachments();

            binding.noteSave.setOnClickListener(v -> save());
            binding.noteCancel.setOnClickListener(v -> dialog.dismiss());
            binding.noteCopy.setOnClickListener(v -> copy());
            binding.btnImage.setOnClickListener(v -> pickImage());
            binding.btnCamera.setOnClickListener(v -> withPermission(Manifest.permission.CAMERA, this::takePhoto));
            binding.btnMic.setOnClickListener(v -> withPermission(Manifest.permission.RECORD_AUDIO, this::openRecorder));
            // One button toggles: it starts a take when idle and stops and keeps it while
            // recording.
            binding.btnRecord.setOnClickListener(v -> {
                if (recorder == null) {
                    startRecording();
                } else {
                    stopRecording(true);
                }
            });
            // Cancel discards a running take and closes the panel; a clip kept earlier stays.
            binding.btnCancelRecord.setOnClickListener(v -> {
                if (recorder != null) {
                    stopRecording(false);
                }
                binding.recordingPanel.setVisibility(View.GONE);
            });
            // A camera that writes the photo but hands back no Uri still leaves the file: it is
            // taken when the dialog gets the focus back.
            binding.getRoot().getViewTreeObserver().addOnWindowFocusChangeListener(hasFocus -> {
                // The length test makes sure the camera actually wrote a photo, since takePhoto
                // deletes the old file first.
                if (hasFocus && pendingPhoto != null && photoFile.length() > 0) {
                    setImage(pendingPhoto);
                }
            });
            // Closing the dialog mid-take discards the take and frees the recorder, so the
            // microphone is not left open.
            dialog.setOnDismissListener(d -> {
                if (recorder != null) {
                    stopRecording(false);
                }
            });
        }

        void show() {
            dialog.show();
        }

        /**
         * Minutes and seconds, truncated: 65,400 ms gives 65 s and so "01:05".
         */
        private static String formatTime(long millis) {
            long seconds = millis / 1000;
            return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
        }

        private void toast(String text) {
            // Goes through the UI thread so it can be called from request callbacks as well as
            // from the main thread.
            activity.runOnUiThread(() -> Toast.makeText(activity, text, Toast.LENGTH_SHORT).show());
        }

        /** Runs action once the permission is granted, asking the user for it first when needed. */
        @SuppressWarnings("unchecked")
        private void withPermission(String permission, Runnable action) {
            if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
                action.run();
                return;
            }
            // An array so the callback can reach the launcher it was registered as and unregister
            // it once the answer comes.
            ActivityResultLauncher<String>[] launcher = new ActivityResultLauncher[1];
            // Registering on the registry with a key works after the activity has started, unlike
            // registerForActivityResult, but the launcher must then be unregistered by hand.
            launcher[0] = activity.getActivityResultRegistry().register("note_" + permission, new ActivityResultContracts.RequestPermission(), granted -> {
                launcher[0].unregister();
                if (granted) {
                    action.run();
                } else {
                    toast(activity.getString(R.string.note_permission_denied));
                }
            });
            launcher[0].launch(permission);
        }

        private void copy() {
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                // Copies the text as typed, before the trimming that save applies.
                clipboard.setPrimaryClip(ClipData.newPlainText(null, binding.noteContent.getText().toString()));
                Toast.makeText(activity, R.string.copy_to_clipboard_success, Toast.LENGTH_SHORT).show();
            }
        }

        private void pickImage() {
            // Replaces any callback left by an earlier pick or photo.
            pendingImageCallback = this::setImage;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*");
            imagePicker.launch(intent);
        }

        private void takePhoto() {
            // Deleting first means a later non-empty file can only come from this capture.
            photoFile.delete();
            try {
                // The authority is the package name plus ".provider"; a file outside the
                // provider's paths throws IllegalArgumentException and the capture is abandoned.
                pendingPhoto = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", photoFile);
            } catch (IllegalArgumentException e) {
                toast(activity.getString(R.string.error) + ": " + e.getMessage());
                return;
            }
            Uri output = pendingPhoto;
            // A camera that writes to EXTRA_OUTPUT may hand back no Uri, so the output Uri stands
            // in.
            pendingImageCallback = uri -> setImage(uri != null ? uri : output);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, output)
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            imagePicker.launch(intent);
        }

        private void setImage(Uri uri) {
            // Cleared first so the focus listener does not deliver the same photo again.
            pendingPhoto = null;
            // A cancelled pick gives null and leaves the current attachment as it is.
            if (uri == null) {
                return;
            }
            newImage = uri;
            imageChanged = true;
            showAttachments();
        }

        private void openRecorder() {
            // Only shows the panel; recording starts when btnRecord is pressed.
            binding.recordingPanel.setVisibility(View.VISIBLE);
            binding.recordingHint.setText(R.string.note_record_hint);
            binding.recordingTimer.setText(formatTime(0));
            binding.btnRecord.setText(R.string.record);
            binding.waveformDisplay.clear();
        }

        private void startRecording() {
            // Clears a leftover take so a failed recording can't leave an old file in place.
            voiceTake.delete();
            recorder = new MediaRecorder();
            try {
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                recorder.setOutputFile(voiceTake.getAbsolutePath());
                recorder.prepare();
                recorder.start();
            } catch (IOException | RuntimeException e) {
                // On failure the recorder is released and nulled, so the next press of btnRecord
                // starts over.
                recorder.release();
                recorder = null;
                toast(activity.getString(R.string.note_record_failed));
                return;
            }
            recordStart = SystemClock.elapsedRealtime();
            binding.waveformDisplay.clear();
            binding.recordingHint.setText(R.string.recording);
            binding.btnRecord.setText(R.string.note_stop_record);
            // Posted at once so the timer and waveform start without a 100 ms gap.
            handler.post(tick);
        }

        /** Ends the take; a kept one becomes the note's voice clip, replacing any earlier one. */
        private void stopRecording(boolean keep) {
            // The tick reads the recorder, so it is removed before the recorder is stopped and
            // released.
            handler.removeCallbacks(tick);
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                // stop() throws when nothing was recorded.
                keep = false;
            }
            recorder.release();
            recorder = null;
            // The length is measured at stop, so it includes any time the recorder ran before
            // failing.
            String length = formatTime(SystemClock.elapsedRealtime() - recordStart);
            binding.btnRecord.setText(R.string.record);
            binding.recordingHint.setText(R.string.note_record_hint);
            if (!keep) {
                voiceTake.delete();
            } else if (voiceTake.length() > 0 && voiceTake.renameTo(voiceFile)) {
                newVoice = true;
                voiceLength = length;
                audioChanged = true;
                binding.recordingPanel.setVisibility(View.GONE);
                showAttachments();
            } else {
                toast(activity.getString(R.string.note_record_failed));
            }
        }

        /** Lists the image and the voice clip the post will have, each with a button to drop it. */
        private void showAttachments() {
            // Rebuilt from scratch on every change, so rows always match the current fields.
            binding.resultsContainer.removeAllViews();
            if (newImage != null || !image.isEmpty()) {
                // Labels a new image by the last segment of its Uri, a stored one by its stored
                // image list string.
                String name = newImage != null ? newImage.getLastPathSegment() : image;
                // Dropping clears both the new and the stored image, so the post ends up with
                // none.
                addAttachmentRow(activity.getString(R.string.note_image_attached, name), () -> {
                    newImage = null;
                    image = "";
                    imageChanged = true;
                });
            }
            if (newVoice || !media.isEmpty()) {
                // A new clip is labelled with its recorded length, a stored one by its media name.
                addAttachmentRow(activity.getString(R.string.note_voice_attached, newVoice ? voiceLength : media), () -> {
                    newVoice = false;
                    media = "";
                    audioChanged = true;
                });
            }
            // The results area shows only when at least one row was added.
            binding.recordingResults.setVisibility(binding.resultsContainer.getChildCount() > 0 ? View.VISIBLE : View.GONE);
        }

        private void addAttachmentRow(String text, Runnable remove) {
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            TextView label = new TextView(activity);
            label.setText(text);
            row.addView(label, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            // Each row's button runs its drop action and then rebuilds the list.
            Button button = new Button(activity);
            button.setText(R.string.note_remove);
            button.setOnClickListener(v -> {
                remove.run();
                showAttachments();
            });
            row.addView(button);
            binding.resultsContainer.addView(row);
        }

        private byte[] readImage() throws IOException {
            // Reads the whole image into memory, since it is sent as one byte array.
            try (InputStream in = activity.getContentResolver().openInputStream(newImage)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            }
        }

        private void save() {
            // Trimmed text; blank text only shows a toast and sends nothing.
            String content = binding.noteContent.getText().toString().trim();
            if (content.isEmpty()) {
                Toast.makeText(activity, R.string.data_empty, Toast.LENGTH_SHORT).show();
                return;
            }
            // A running take is stopped and kept first, so it goes along with the post.
            if (recorder != null) {
                stopRecording(true);
            }
            MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("IsComment", isComment ? "1" : "0")
                    .addFormDataPart("Content", content);
            String url;
            // An edit names the post as EntityId and sends /topic/update; only the content and the
            // changed attachments go with it.
            if (noteId > 0) {
                url = BibleConfig.getServerUrl(activity) + "/topic/update";
                builder.addFormDataPart("EntityId", String.valueOf(noteId));
                // An attachment dropped and not replaced is cleared on the server.
                if (imageChanged && newImage == null) {
                    builder.addFormDataPart("ImageList", "");
                }
                if (audioChanged && !newVoice) {
                    builder.addFormDataPart("Media", "");
                }
            } else {
                // A new post names the app by its package name as NodeId.
                url = BibleConfig.getServerUrl(activity) + "/topic/new";
                builder.addFormDataPart("NodeId", activity.getPackageName());
                if (isComment) {
                    // A reply goes to the topic or to a comment, with entityId and topicId telling
                    // which.
                    builder.addFormDataPart("EntityType", entityType == TopicActivity.ENTITY_TYPE_TOPIC ? "topic" : "comment")
                            .addFormDataPart("EntityId", String.valueOf(entityId))
                            .addFormDataPart("TopicId", String.valueOf(topicId));
                    if (quoteContent != null && !quoteContent.isEmpty()) {
                        builder.addFormDataPart("QuoteContent", quoteContent);
                    }
                } else {
                    String title = binding.etTitle.getText().toString().trim();
                    // An empty title is left out of the form.
                    if (!title.isEmpty()) {
                        builder.addFormDataPart("Title", title);
                    }
                    // String.valueOf turns a null code or book name into the text "null".
                    builder.addFormDataPart("BibleCode", String.valueOf(bibleCode))
                            .addFormDataPart("BookName", String.valueOf(bookName))
                            .addFormDataPart("BookId", String.valueOf(bookId))
                            .addFormDataPart("ChapterId", String.valueOf(chapterId))
                            .addFormDataPart("VerseId", String.valueOf(verseId))
                            .addFormDataPart("IsPublic", binding.cbPublic.isChecked() ? "1" : "0");
                }
            }
            if (newImage != null) {
                String type = activity.getContentResolver().getType(newImage);
                // The file extension comes from the image's MIME type, so image/png gives "png";
                // an unknown type falls back to "jpg".
                String extension = type == null ? null : android.webkit.MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
                try {
                    builder.addFormDataPart("image", System.currentTimeMillis() + "." + (extension == null ? "jpg" : extension),
                            RequestBody.create(MediaType.parse("application/octet-stream"), readImage()));
                } catch (IOException | RuntimeException e) {
                    // An unreadable image stops the save: nothing is sent and the dialog stays
                    // open.
                    Toast.makeText(activity, R.string.open_image_error, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            if (newVoice) {
                builder.addFormDataPart("media", System.currentTimeMillis() + ".m4a",
                        RequestBody.create(MediaType.parse("application/octet-stream"), voiceFile));
            }
            // Code 200 goes to saved on the UI thread, 401 opens sign-in, any other code shows the
            // server's msg, and an unparseable reply shows a server error.
            androidx.core.util.Consumer<byte[]> consumer = bytes -> {
                KProgressHUD.dismissStatic(activity);
                JSONObject reply = JSONValue.optParseJSONObject(bytes);
                if (reply == null) {
                    toast(activity.getString(R.string.server_error));
                } else if (reply.optInt("code") == 200) {
                    activity.runOnUiThread(() -> saved(content, reply));
                } else if (reply.optInt("code") == 401) {
                    activity.startActivity(new Intent(activity, SigninActivity.class));
                } else {
                    toast(reply.getAsString("msg"));
                }
            };
            androidx.core.util.Consumer<String> failConsumer = s -> {
                KProgressHUD.dismissStatic(activity);
                toast(s);
            };
            // The progress indicator stays up until one of the two callbacks dismisses it.
            KProgressHUD.showOnUniThread(activity);
            // Like saveNewComment, a new post names the app in the URL.
            HttpUtil.requestAsync(activity, url, builder.build(), noteId <= 0, consumer, failConsumer);
        }

        private void saved(String content, JSONObject reply) {
            // An edit keeps its own id; a new post takes the id the server reports as
            // last_inserted_id.
            int id = noteId > 0 ? noteId : reply.optInt("last_inserted_id");
            // The flags ride on the reply so onDone can tell whether the attachments changed.
            reply.put("imageChanged", imageChanged);
            reply.put("audioChanged", audioChanged);
            dialog.dismiss();
            if (!isComment) {
                // The chapter's cached note list is dropped so the reading page loads it again, and
                // the page is told: "note" with update_item for an edit, else content and noteId.
                String key = String.join(",", String.valueOf(bibleCode), String.valueOf(bookId), String.valueOf(chapterId));
                // For KJV, book 1, chapter 3 this removes the keys "KJV,1,3" and "KJV,1,3,time".
                activity.getSharedPreferences("note", Context.MODE_PRIVATE).edit().remove(key).remove(key + ",time").apply();
                // Limited to this package, so only the app's own receivers get it.
                Intent intent = new Intent("note").setPackage(activity.getPackageName());
                if (noteId > 0) {
                    JSONObject item = new JSONObject();
                    item.put("id", id);
                    item.put("content", content);
                    item.put("image_list", reply.optString("image_list"));
                    item.put("media", reply.optString("media"));
                    intent.putExtra("update_item", item);
                } else {
                    // A new note sends its text and id rather than a whole item.
                    intent.putExtra("content", content);
                    intent.putExtra("noteId", id);
                }
                activity.sendBroadcast(intent);
            }
            // onDone is optional and runs for notes and comments alike, after the dialog has
            // closed.
            if (onDone != null) {
                onDone.accept(id, content, reply);
            }
        }
    }
}
