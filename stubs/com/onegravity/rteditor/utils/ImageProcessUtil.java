// Small stand-in for the Android-RTEditor fork's ImageProcessUtil: compresses a photo in place and turns it upright per its EXIF.
package com.onegravity.rteditor.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageProcessUtil {

    public static String compressAndFixOrientation(String path) {
        try {
            float rotation;
            try (InputStream in = new FileInputStream(path)) {
                rotation = ImageUtil.getPhotoRotation(in);
            }
            byte[] bytes = ImageUtil.compressImageToTargetSize(path, 1024 * 1024);
            if (bytes == null) {
                return path;
            }
            if (rotation != 0) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                Matrix matrix = new Matrix();
                matrix.postRotate(rotation);
                Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                rotated.compress(Bitmap.CompressFormat.JPEG, 90, out);
                bytes = out.toByteArray();
            }
            try (FileOutputStream fos = new FileOutputStream(path)) {
                fos.write(bytes);
            }
        } catch (IOException e) {
            Log.e("jalbeza", path, e);
        }
        return path;
    }
}
