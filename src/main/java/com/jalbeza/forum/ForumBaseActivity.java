package com.jalbeza.forum;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import java.util.function.Consumer;

import com.jalbeza.bible.BaseActivity;
import com.jalbeza.bible.NotesActivity;

/**
 * The base of the forum screens. It registers the image picker launcher that the note editor
 * starts; subclasses set their own content view after super.onCreate.
 */
public class ForumBaseActivity extends BaseActivity {
    protected ActivityResultLauncher<Intent> imagePickerLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The note editor leaves its callback with NotesActivity before it opens the picker. The
        // callback is dropped after any result, a cancel included.
        imagePickerLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            Consumer<Uri> callback = NotesActivity.getPendingImageCallback();
            if (callback != null) {
                if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                    callback.accept(result.getData().getData());
                }
                NotesActivity.clearPendingImageCallback();
            }
        });
    }

    public ActivityResultLauncher<Intent> getImagePickerLauncher() {
        return imagePickerLauncher;
    }
}
