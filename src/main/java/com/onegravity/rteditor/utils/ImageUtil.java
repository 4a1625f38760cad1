/*
 * Turns images into compact JPEG bytes or inline data-URI img tags, and offers helpers for size
 * strings, directories, drawables and EXIF rotation. A file path is first decoded at a reduced
 * sample size, then encoded as JPEG at falling quality until it fits a byte limit. The Bitmap
 * entry point skips the decode step and recycles the bitmap it receives. The overload that takes
 * an explicit limit also shrinks the pixel size on each round. The class holds no shared state:
 * every method is static and works only on its arguments.
 */
package com.onegravity.rteditor.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtil {

    private static final String TAG = "ImageCompressor";
    /**
     * 1 * 1024 * 1024 = 1,048,576 bytes. Only the overloads without a size argument use this
     * limit.
     */
    private static final long TARGET_SIZE = 1 * 1024 * 1024; // 1MB (单位：字节)

    /**
     * 压缩并返回 <img /> 标签字符串，尽量使文件大小低于或等于 1MB
     *
     * @param imagePath 原始图片的文件路径
     * @return 包含 Base64 编码数据的 <img /> 标签字符串，如果处理失败则返回 null
     */
    public static String compressImageAndGenerateImgTag(String imagePath) {
        // Returns null when the file is missing or cannot be decoded. The payload is always JPEG,
        // which is why the data URI says image/jpeg. NO_WRAP keeps the Base64 on a single line, so
        // the src attribute has no line breaks. The text is about 4/3 of the byte size, so 1 MB of
        // JPEG becomes roughly 1.4 MB of markup.
        byte[] compressedData = compressImageToTargetSize(imagePath);

        if (compressedData == null) {
            return null;
        }

        // 步骤 3: 将最终的字节数据转换为 Base64 字符串
        String base64String = Base64.encodeToString(compressedData, Base64.NO_WRAP);

        // 步骤 4: 将 Base64 字符串嵌入到 <img /> 标签中
        // 使用 data:image/jpeg;base64 协议，前提是压缩到了 JPEG 格式
        return "<img src=\"data:image/jpeg;base64," + base64String + "\" alt=\"compressed image\" />";
    }

    /**
     * 压缩bitmap并返回 <img /> 标签字符串，尽量使文件大小低于或等于 1MB
     *
     * @param bitmapImage 原始
     * @return 包含 Base64 编码数据的 <img /> 标签字符串，如果处理失败则返回 null
     */
    public static String compressBitmapAndBuildImageTag(Bitmap bitmapImage) {
        // compressBitmapToTargetSize recycles bitmapImage, so the caller must not draw or reuse it
        // after this call. The exception is a null or already recycled bitmap, which returns null
        // without touching it.
        byte[] compressedData = compressBitmapToTargetSize(bitmapImage);

        if (compressedData == null) {
            return null;
        }

        // 步骤 3: 将最终的字节数据转换为 Base64 字符串
        String base64String = Base64.encodeToString(compressedData, Base64.NO_WRAP);

        // 步骤 4: 将 Base64 字符串嵌入到 <img /> 标签中
        // 使用 data:image/jpeg;base64 协议，前提是压缩到了 JPEG 格式
        return "<img src=\"data:image/jpeg;base64," + base64String + "\" alt=\"compressed image\" />";
    }

    /**
     * Encodes as JPEG at quality 100, 90, 80 and so on, stopping at the first result of at most 1
     * MB. That is at most eleven encodes. If quality 0 is still too large, that oversized result
     * is returned anyway. The argument is recycled before returning.
     */
    public static byte[] compressBitmapToTargetSize(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // 最佳压缩区间，最高质量 100
        int quality = 100;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, byteArrayOutputStream);

        // toByteArray copies the buffer on each check. reset() on the next line empties the stream
        // so each attempt starts with no earlier bytes.
        while (byteArrayOutputStream.toByteArray().length > TARGET_SIZE && quality > 0) {
            byteArrayOutputStream.reset();
            // 每次降低 10% 的质量
            quality -= 10;
            if (quality < 0) quality = 0; // 确保质量不低于 0
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, byteArrayOutputStream);
        }
        bitmap.recycle();
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Needs an existing regular file. Returns null if it cannot be decoded as an image. Otherwise
     * it returns JPEG bytes that aim at TARGET_SIZE but may exceed it after quality 0.
     */
    private static byte[] compressImageToTargetSize(String imagePath) {
        File file = new File(imagePath);
        if (!file.exists() || !file.isFile()) {
            return null;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // The bounds-only decode fills outWidth and outHeight without allocating pixels. The
        // sample size is then chosen against a 1080x1920 box. For example, a 4000-wide by
        // 6000-high photo gets inSampleSize 2, and a 4000x3000 landscape photo stays at 1.
        options.inJustDecodeBounds = true;
        // 步骤 1: 获取图片尺寸
        BitmapFactory.decodeFile(imagePath, options);

        // 步骤 2: 根据原始尺寸和目标小尺寸计算 inSampleSize
        // 降采样
        options.inSampleSize = calculateInSampleSize(options, 1080, 1920);
        // The flag must be cleared, or the second decode would again return no bitmap.
        options.inJustDecodeBounds = false;

        // 2. 根据计算出的采样率加载位图
        Bitmap bitmapImage = BitmapFactory.decodeFile(imagePath, options);

        if (bitmapImage == null) {
            return null;
        }

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        // 最佳压缩区间，最高质量 100
        int quality = 100;
        // Same quality ladder as compressBitmapToTargetSize: 100 down to 0 in steps of 10, with
        // the bitmap recycled afterwards.
        bitmapImage.compress(Bitmap.CompressFormat.JPEG, quality, byteArrayOutputStream);

        while (byteArrayOutputStream.toByteArray().length > TARGET_SIZE && quality > 0) {
            byteArrayOutputStream.reset();
            // 每次降低 10% 的质量
            quality -= 10;
            if (quality < 0) quality = 0; // 确保质量不低于 0
            bitmapImage.compress(Bitmap.CompressFormat.JPEG, quality, byteArrayOutputStream);
        }
        bitmapImage.recycle();
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * 逐步降低质量并缩小尺寸，尝试将图片压缩到目标字节大小以内
     *
     * @param imagePath 原始图片的文件路径
     * @return 最终压缩后的字节数据，如果处理失败则返回 null
     */
    public static byte[] compressImageToTargetSize(String imagePath, int targetSizeInBytes) {
        // Each round decodes the file again at a smaller size and encodes it at a lower quality.
        // Any round whose decode or encode fails ends the method with the best result from earlier
        // rounds, which may be null.
        if (imagePath == null || imagePath.isEmpty()) {
            return null;
        }

        File file = new File(imagePath);
        if (!file.exists()) {
            Log.e(TAG, "File not found at path: " + imagePath);
            return null;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // 读取原始尺寸
        BitmapFactory.decodeFile(imagePath, options);
        int originalWidth = options.outWidth;
        int originalHeight = options.outHeight;

        // For a file that is not a decodable image, the bounds decode leaves the out dimensions
        // non-positive, so the method stops here.
        if (originalWidth <= 0 || originalHeight <= 0) {
            Log.e(TAG, "Invalid image dimensions.");
            return null;
        }

        // 初始化循环参数
        int quality = 100;
        // Rounds run at quality 100, 90, …, 10 with scale 1.0, 0.8, 0.64, …, about 0.134. That is
        // at most ten rounds; quality 0 ends the loop before scale falls below 0.1. A 3000x2000
        // image is tried at 3000x2000, then 2400x1600, then 1920x1280, and so on.
        float scaleFactor = 1.0f;
        byte[] finalCompressedData = null;

        // --- 开始循环：每轮同时降低质量并缩小尺寸 ---
        while (quality > 0 && scaleFactor >= 0.1f) {

            // 2.1 按比例计算当前循环的期望尺寸 (用于降采样)
            int currentSampleWidth = (int) (originalWidth * scaleFactor);
            int currentSampleHeight = (int) (originalHeight * scaleFactor);

            // The scaled size is clamped to at least 1 px, because createScaledBitmap rejects zero
            // or negative dimensions.
            if (currentSampleWidth <= 0) currentSampleWidth = 1;
            if (currentSampleHeight <= 0) currentSampleHeight = 1;

            Log.d(TAG, String.format("Compressing: Q=%d%%, Scale=%.2f, Size=(%d x %d)",
                    quality, scaleFactor, currentSampleWidth, currentSampleHeight));

            Bitmap bitmapImage = null;
            ByteArrayOutputStream byteArrayOutputStream = null;

            try {
                // --- 步骤 A: 计算降采样倍数并加载位图 ---
                options.inSampleSize = calculateInSampleSize(options, currentSampleWidth, currentSampleHeight);
                options.inJustDecodeBounds = false;

                // options is reused between rounds, so inSampleSize is recomputed from whatever
                // out dimensions it holds at this point.
                bitmapImage = BitmapFactory.decodeFile(imagePath, options);

                // A failed decode returns the previous round's bytes, or null on the first round.
                if (bitmapImage == null) {
                    Log.e(TAG, "Failed to decode bitmap.");
                    return finalCompressedData;
                }

                // 缩放到实际期望尺寸 (确保准确性，因为 inSampleSize 只保证最接近的 2 的幂次方)
                if (bitmapImage.getWidth() != currentSampleWidth || bitmapImage.getHeight() != currentSampleHeight) {
                    // inSampleSize only divides by powers of two, so the decoded size usually
                    // misses the target. This resize hits currentSampleWidth x currentSampleHeight
                    // exactly.
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(
                            bitmapImage,
                            currentSampleWidth,
                            currentSampleHeight,
                            true
                    );
                    // The decoded bitmap is recycled as soon as the scaled copy replaces it, so
                    // only one full bitmap stays alive.
                    bitmapImage.recycle();
                    bitmapImage = scaledBitmap;
                }

                // --- 步骤 B: 以当前质量压缩 ---
                byteArrayOutputStream = new ByteArrayOutputStream();

                // 使用当前的 quality 尝试压缩
                bitmapImage.compress(Bitmap.CompressFormat.JPEG, quality, byteArrayOutputStream);
                finalCompressedData = byteArrayOutputStream.toByteArray();

                // --- 成功退出循环的判断 ---
                if (finalCompressedData.length <= targetSizeInBytes) {
                    // The break still runs the finally block. The bitmap is recycled, but
                    // finalCompressedData is a separate byte array and survives.
                    Log.d(TAG, "Compression succeeded. Final size: " + finalCompressedData.length + " bytes.");
                    break; // 成功，退出循环
                }

                // --- 失败继续的准备 ---
                Log.d(TAG, "Current size: " + finalCompressedData.length + " bytes. Target not reached.");

            } catch (OutOfMemoryError e) {
                // Running out of memory ends the attempts and returns whatever an earlier round
                // produced.
                Log.e(TAG, "Out of Memory Error during bitmap processing.", e);
                return finalCompressedData; // 内存耗尽，无法继续，返回已有结果

            } catch (Exception e) {
                // 捕获其他可能的运行时异常
                Log.e(TAG, "Compression or scaling failed.", e);
                return finalCompressedData;
            } finally {
                // 确保每次循环结束后释放位图和流的内存
                if (bitmapImage != null) bitmapImage.recycle();
                // Closing a ByteArrayOutputStream has no effect on its data; the ignored
                // IOException only satisfies the compiler.
                try {
                    if (byteArrayOutputStream != null) byteArrayOutputStream.close();
                } catch (IOException ignored) {
                }
            }

            // 3. 准备下一次循环 (降低质量并缩小尺寸)
            quality -= 10;
            // Both reductions apply together, so a later success is both smaller in pixels and
            // lower in quality than all earlier tries.
            scaleFactor *= 0.8f;
        }

        // --- 4. 最终结果处理 ---

        if (finalCompressedData == null || finalCompressedData.length > targetSizeInBytes) {
            // The method only logs here. Callers still receive the oversized bytes, or null, and
            // must check the length themselves.
            int finalLength = finalCompressedData != null ? finalCompressedData.length : 0;
            Log.w(TAG, "Compression limit reached. Final size: " + finalLength + " bytes.");
        }

        return finalCompressedData;
    }

    /**
     * 辅助方法：根据原始尺寸和请求尺寸计算 inSampleSize (降采样率)
     * 该倍数必须是 2 的幂次方。
     *
     * @param options   包含已读取原始尺寸的 Options 对象
     * @param reqWidth  期望的宽度
     * @param reqHeight 期望的高度
     * @return inSampleSize
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Returns the largest power of two that keeps both halved dimensions at or above the
        // request. With outWidth 4000, outHeight 6000, req 1080x1920: halves are 2000 and 3000.
        // Step 1 passes, giving 2. Then 1500 < 1920 stops the loop, so the result is 2 and the
        // decoded size is 2000x3000. When the image already fits the request, the result is 1.
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // 计算最大的 2 的幂次方降采样倍数
            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Converts a CSS-like size to pixels. "120px" gives 120, "24dp" or "24dip" gives 24 × density
     * (48 at density 2.0), and "10.7" gives 10. Empty strings, "auto", percentages and non-numbers
     * give -1, which callers treat as not set. Input is lower-cased and trimmed first, so "24DP "
     * also works.
     */
    public static int parseDimension(String widthStr, Context context) {
        if (TextUtils.isEmpty(widthStr)) {
            return -1;
        }

        String lowerCaseStr = widthStr.toLowerCase().trim();

        if (lowerCaseStr.equals("auto")) {
            return -1;
        }

        try {
            // The display metrics are read before any unit is checked, so context is needed even
            // for px and unitless values.
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

            if (lowerCaseStr.endsWith("px")) {
                // 像素值，直接取整
                float pxValue = Float.parseFloat(lowerCaseStr.replace("px", ""));
                return (int) pxValue;
            } else if (lowerCaseStr.endsWith("dp") || lowerCaseStr.endsWith("dip")) {
                // dp 转换为像素
                String dpValueStr = lowerCaseStr.replace("dp", "").replace("dip", "");
                // "dp" is removed before "dip". "24dip" contains no "dp" substring, so the second
                // replace strips the suffix instead.
                float dpValue = Float.parseFloat(dpValueStr);
                // 使用 TypedValue.COMPLEX_UNIT_DIP 进行转换，它会统一处理密度计算
                float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, displayMetrics);
                return (int) pixels;
            } else if (lowerCaseStr.endsWith("%")) {
                // 百分比或特殊单位，暂时返回 -1
                return -1;
            } else {
                return (int) Float.parseFloat(lowerCaseStr);
            }
        } catch (NumberFormatException e) {
            // 数字转换失败，返回 -1
            return -1;
        }
    }


    /**
     * Resolves cachePath under the app's internal files directory, not its cache directory,
     * creating missing parent folders. Returns null only when the directory did not exist and
     * mkdirs failed.
     */
    public static File getCacheFilePath(Context context, String cachePath) {
        File cacheDir = new File(context.getFilesDir(), cachePath);

        // 2. 确保目录存在
        if (!cacheDir.exists()) {
            // 如果目录不存在，则创建它
            boolean mkdirsSuccess = cacheDir.mkdirs();
            // 如果创建失败，可以处理错误
            if (!mkdirsSuccess) {
                return null;
            }
        }

        return cacheDir;
    }


    /**
     * A non-positive width or height falls back to the drawable's intrinsic size, and then to
     * 100x100 if that is also unknown. The drawable's bounds are overwritten to fill the new
     * bitmap.
     */
    public static Bitmap drawableToBitmap(Drawable drawable, int width, int height) {
        if (drawable == null) {
            return null;
        }
        // 检查是否已经是 BitmapDrawable 并且 Bitmap 存在，直接返回
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = ((BitmapDrawable) drawable);
            if (bitmapDrawable.getBitmap() != null) {
                // A BitmapDrawable returns its own bitmap: the same object, not a copy, and width
                // and height are ignored. Recycling the result also affects the drawable.
                return bitmapDrawable.getBitmap();
            }
        }

        // 确定 Bitmap 的最终尺寸
        int finalWidth = width > 0 ? width : drawable.getIntrinsicWidth();
        int finalHeight = height > 0 ? height : drawable.getIntrinsicHeight();

        // 如果长宽有效，则使用它们；否则使用默认尺寸
        if (finalWidth <= 0 || finalHeight <= 0) {
            finalWidth = 100;
            finalHeight = 100;
        }

        // 创建新的 Bitmap
        Bitmap bitmap = Bitmap.createBitmap(finalWidth, finalHeight, Bitmap.Config.ARGB_8888);

        // 创建 Canvas 并绘制 Drawable
        Canvas canvas = new Canvas(bitmap);

        // 确保 Drawable 的边界在 Canvas 内部
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());

        // 将 Drawable 绘制到 Canvas 上
        drawable.draw(canvas);

        return bitmap;
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        // Passing -1 for both sizes selects the intrinsic size, or the 100x100 fallback.
        return ImageUtil.drawableToBitmap(drawable, -1, -1);
    }

    /**
     * 从输入流中读取图片的 EXIF 方向信息，并返回需要旋转的角度。
     * @param inputStream 图片的输入流
     * @return 旋转角度 (0, 90, 180, 270)
     */
    public static float getPhotoRotation(InputStream inputStream) {
        // Never throws. Unreadable EXIF data logs the error and yields 0. The stream is not closed
        // here, so the caller keeps ownership of it.
        try {
            ExifInterface exifInterface = new ExifInterface(inputStream);
            int rotationAngle = 0;

            int orientation = exifInterface.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL
            );

            // Only the three pure rotations map to an angle. Normal, undefined, mirrored and
            // transposed orientations all return 0.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotationAngle = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotationAngle = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotationAngle = 270;
                    break;
                default:
                    rotationAngle = 0;
                    break;
            }
            return rotationAngle;
        } catch (Exception e) {
            Log.e("jalbeza", e.getLocalizedMessage(), e);
            return 0;
        }
    }

}
