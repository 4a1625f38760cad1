// Small stand-in for the xinlan image-edit library's EditImageActivity: hands the image back unedited at the output path.
package com.xinlan.imageeditlibrary.editimage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Unlike the xinlan library's activity, which opens an editing screen, this stub shows none: it
 * copies the input to the output path at once and reports the image unedited.
 */
public class EditImageActivity extends Activity {
    private static final String FILE_PATH = "file_path";
    private static final String EXTRA_OUTPUT = "extra_output";

    public static void start(ComponentActivity activity, String inPath, String outPath, ActivityResultLauncher<Intent> launcher) {
        Intent intent = new Intent(activity, EditImageActivity.class);
        intent.putExtra(FILE_PATH, inPath);
        intent.putExtra(EXTRA_OUTPUT, outPath);
        launcher.launch(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String inPath = getIntent().getStringExtra(FILE_PATH);
        String outPath = getIntent().getStringExtra(EXTRA_OUTPUT);
        if (!inPath.equals(outPath)) {
            try (InputStream in = new FileInputStream(inPath); OutputStream out = new FileOutputStream(outPath)) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } catch (IOException e) {
                Log.e("EditImageActivity", inPath, e);
                setResult(RESULT_CANCELED);
                finish();
                return;
            }
        }
        Intent result = new Intent();
        result.putExtra(FILE_PATH, outPath);
        result.putExtra(EXTRA_OUTPUT, outPath);
        result.putExtra("image_is_edit", false);
        setResult(RESULT_OK, result);
        finish();
    }
}
