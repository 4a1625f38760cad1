/*
 * Helpers for photo orientation and display. getOrientation scans raw JPEG bytes for the EXIF
 * orientation tag, while getPhotoRotation and readPictureDegree read it with ExifInterface from a
 * stream or a file path. All three map orientation 1, 3, 6 and 8 to 0, 180, 90 and 270 degrees,
 * and any other value or failure to 0. rotateBitmap applies such an angle, and showImageFullscreen
 * shows an image from a URL in a full-screen dialog.
 */
package com.jalbeza.util;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.exifinterface.media.ExifInterface;

import com.github.chrisbanes.photoview.PhotoView;

import java.io.InputStream;
import java.util.Objects;

public class PhotoUtil {
    /**
     * Returns the clockwise rotation in degrees, or 0 for null or malformed data and when no
     * orientation tag is found.
     */
    public static int getOrientation(byte[] jpeg) {
        if (jpeg == null) {
            return 0;
        }

        int offset = 0;
        int length = 0;

        // ISO/IEC 10918-1:1993(E)
        while (offset + 3 < jpeg.length && (jpeg[offset++] & 0xFF) == 0xFF) {
            int marker = jpeg[offset] & 0xFF;

            // Check if the marker is a padding.
            if (marker == 0xFF) {
                // Offset stays on this second 0xFF, so the next pass reads it as the prefix.
                continue;
            }
            offset++;

            // Check if the marker is SOI or TEM.
            if (marker == 0xD8 || marker == 0x01) {
                continue;
            }
            // Check if the marker is EOI or SOS.
            if (marker == 0xD9 || marker == 0xDA) {
                break;
            }

            // Get the length and check if it is reasonable.
            length = pack(jpeg, offset, 2, false);
            if (length < 2 || offset + length > jpeg.length) {
                Log.e("jalbeza", "Invalid length");
                return 0;
            }

            // Break if the marker is EXIF in APP1.
            if (marker == 0xE1 && length >= 8
                    && pack(jpeg, offset + 2, 4, false) == 0x45786966
                    && pack(jpeg, offset + 6, 2, false) == 0) {
                // These 8 bytes are the length field plus the Exif identifier and its two zero
                // bytes. Afterwards offset points at the TIFF header, and length is the number of
                // bytes left in the segment.
                offset += 8;
                length -= 8;
                break;
            }

            // Skip other markers.
            offset += length;
            // A zero length makes the EXIF block below skip when the scan ends without finding an
            // EXIF segment.
            length = 0;
        }

        // JEITA CP-3451 Exif Version 2.2
        if (length > 8) {
            // Identify the byte order.
            int tag = pack(jpeg, offset, 4, false);
            if (tag != 0x49492A00 && tag != 0x4D4D002A) {
                Log.e("librivox", "Invalid byte order");
                return 0;
            }
            // An "II" TIFF header means little-endian values and "MM" means big-endian, and every
            // later read uses that order.
            boolean littleEndian = (tag == 0x49492A00);

            // Get the offset and check if it is reasonable.
            int count = pack(jpeg, offset + 4, 4, littleEndian) + 2;
            if (count < 10 || count > length) {
                Log.e("librivox", "Invalid offset");
                return 0;
            }
            offset += count;
            length -= count;

            // Get the count and go through all the elements.
            count = pack(jpeg, offset - 2, 2, littleEndian);
            // Each IFD entry is 12 bytes: tag (2), type (2), count (4), value (4). Orientation is
            // a short stored in the first two value bytes, at offset + 8, and only the first IFD
            // is scanned.
            while (count-- > 0 && length >= 12) {
                // Get the tag and check if it is orientation.
                tag = pack(jpeg, offset, 2, littleEndian);
                if (tag == 0x0112) {
                    int orientation = pack(jpeg, offset + 8, 2, littleEndian);
                    switch (orientation) {
                        case 1:
                            // 顶-左
                            return 0;
                        case 3:
                            // 底-右
                            return 180;
                        case 6:
                            // 右-顶
                            return 90;
                        case 8:
                            // 左-底
                            return 270;
                    }
                    // Any other value, including the mirrored orientations, yields 0.
                    return 0;
                }
                offset += 12;
                length -= 12;
            }
        }

        return 0;
    }

    /**
     * Combines length bytes into an int, most significant first. Little-endian starts at the last
     * byte and walks backwards. For example, bytes 0x12 0x34 give 0x1234 big-endian and 0x3412
     * little-endian.
     */
    private static int pack(byte[] bytes, int offset, int length, boolean littleEndian) {
        int step = 1;
        if (littleEndian) {
            offset += length - 1;
            step = -1;
        }
        int value = 0;
        while (length-- > 0) {
            value = (value << 8) | (bytes[offset] & 0xFF);
            offset += step;
        }
        return value;
    }

    public static float getPhotoRotation(InputStream inputStream) {
        int orientation = 1;
        try {
            // Any read failure is logged and leaves orientation at 1, which maps to 0.
            ExifInterface exif = new ExifInterface(inputStream);
            orientation = exif.getAttributeInt("Orientation", 1);
        } catch (Exception e) {
            Log.e("jalbeza", e.getLocalizedMessage(), e);
        }

        switch (orientation) {
            case 1:
                // 顶-左
                return 0;
            case 3:
                // 底-右
                return 180;
            case 6:
                // 右-顶
                return 90;
            case 8:
                // 左-底
                return 270;
        }
        return 0;
    }

    public static float readPictureDegree(String path) {
        int orientation = 1;
        try {
            // Same mapping as getPhotoRotation, but read from a file path. A failure is logged
            // with the path and yields 0.
            ExifInterface exif = new ExifInterface(path);
            orientation = exif.getAttributeInt("Orientation", 1);
        } catch (Exception e) {
            Log.e("jalbeza", path, e);
        }
        switch (orientation) {
            case 1:
                // 顶-左
                return 0;
            case 3:
                // 底-右
                return 180;
            case 6:
                // 右-顶
                return 90;
            case 8:
                // 左-底
                return 270;
        }
        return 0;
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, float rotationAngleDegree) {
        Matrix matrix = new Matrix();
        // Rotation is about the origin, and createBitmap builds a bitmap sized to the rotated
        // bounds with filtering on. A 90 or 270 degree turn therefore swaps width and height.
        matrix.postRotate(rotationAngleDegree);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static void showImageFullscreen(Activity activity, String url, String fileName) {
        Dialog dialog = new Dialog(activity, android.R.style.Theme_NoTitleBar_Fullscreen);
        PhotoView photoView = new PhotoView(activity);
        photoView.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        // A tap anywhere on the image closes the dialog.
        photoView.setOnViewTapListener((view, x, y) -> dialog.dismiss());
        HttpUtil.loadImage(activity, photoView, url, fileName);
        dialog.setContentView(photoView);
        // The window size is set after setContentView so the dialog fills the screen.
        // requireNonNull throws if the dialog has no window.
        Objects.requireNonNull(dialog.getWindow()).setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        dialog.show();
    }
}
