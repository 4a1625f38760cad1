/*
 * Gives the HTML renderer placeholders for img sources and fills them in once Picasso finishes
 * loading in the background. getDrawable returns a placeholder at once, and its Target later
 * caches the bitmap as PNG under a name built from the source's hash. It then hands the bitmap to
 * the placeholder with the HTML width and height and a width cap, and re-sets the TextView text to
 * force a new layout. The placeholder sizes itself from those values and later re-decodes the
 * cached file whenever its bitmap has been recycled. The getter's context, view and width cap are
 * shared by every placeholder it creates.
 */
package com.onegravity.rteditor.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;

public class UrlImageGetter implements HtmlSpanner.ImageGetter {

    private final Context context;
    private final TextView textView;
    private final int placeholderImageResId;
    /**
     * Upper bound in pixels for image display width, fixed at construction. A later resize of the
     * TextView does not change it.
     */
    private final int maxTextViewWidth;

    public UrlImageGetter(Context context, TextView textView, int placeholderImageResId) {
        this.context = context;
        this.textView = textView;
        this.placeholderImageResId = placeholderImageResId;
        // A laid-out view wider than 20 px gives its width minus 20. A view not yet measured falls
        // back to screen width minus 80, so a 1080 px screen gives 1000.
        if (textView.getWidth() > 0) {
            if (textView.getWidth() > 20) {
                this.maxTextViewWidth = textView.getWidth() - 20;
            } else {
                this.maxTextViewWidth = textView.getWidth();
            }
        } else {
            int windowWidth = context.getResources().getDisplayMetrics().widthPixels;
            if (windowWidth > 80) {
                this.maxTextViewWidth = windowWidth - 80;
            } else {
                this.maxTextViewWidth = windowWidth;
            }
        }
    }

    private File getCachePath(String url) {
        // The file name comes from String.hashCode, so it may be negative, as in "-12345.png". The
        // same source string always maps to the same file.
        String filename = String.valueOf(url.hashCode()) + ".png";

        // 2. 获取应用内部缓存目录
        File cacheDir = context.getCacheDir();

        // 3. 构建完整的文件路径
        return new File(cacheDir, filename);
    }

    @Override
    public Drawable getDrawable(String source, final String width, final String height) {
        // Returns the placeholder before any pixels arrive. Its bounds stay at the 1x1 bitmap's
        // size until onBitmapLoaded calls setDrawable.
        if (source == null || source.isEmpty()) {
            return null;
        }
        final BitmapDrawablePlaceHolder drawablePlaceHolder = new BitmapDrawablePlaceHolder(context);

        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                Log.d("jalbeza", source + " 加载完成。");
                File cachePath = getCachePath(source);
                // 检查 Bitmap 是否已被回收
                if (bitmap.isRecycled()) {
                    // A recycled bitmap is replaced from the cached PNG, or from the placeholder
                    // resource when no cache file exists yet.
                    if (cachePath.exists()) {
                        bitmap = BitmapFactory.decodeFile(cachePath.getAbsolutePath());
                    } else {
                        bitmap = BitmapFactory.decodeResource(context.getResources(), placeholderImageResId);
                        Log.d("jalbeza", source + " 已经被回收，使用给定资源图片 。。。。。。");
                    }
                } else {
                    // 如果图片没有被回收，并且没有缓存，则进行缓存
                    if (!cachePath.exists()) {
                        // The bitmap is cached only when no file exists, so an older file for the
                        // same name is never refreshed.
                        try (FileOutputStream out = new FileOutputStream(cachePath)) {
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                            out.flush();
                            Log.d("jalbeza", "Image cached to: " + cachePath);
                        } catch (Exception e) {
                            Log.e("jalbeza", "Failed to cache image.", e);
                        }
                    }
                }

                BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
                // setDrawable gets the raw HTML width and height strings. Re-setting the
                // TextView's own text afterwards makes it lay out again and read the placeholder's
                // new bounds.
                drawablePlaceHolder.setDrawable(drawable, width, height, maxTextViewWidth, cachePath.getAbsolutePath());

                // 刷新 TextView 以显示图片
                textView.setText(textView.getText());
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                Log.e("jalbeza", source + " 加载失败", e);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                Log.e("jalbeza", source + " 准备加载");
            }
        };

        // Picasso holds Targets weakly. Storing the target in the returned drawable keeps it
        // reachable while the text still references the placeholder, so the callback is not lost.
        drawablePlaceHolder.setTarget(target);
        // 使用 Picasso 异步加载图片
        Picasso.get()
                .load(source)
                .config(Bitmap.Config.RGB_565)
                .into(target);

        return drawablePlaceHolder;
    }

    /**
     * A BitmapDrawable wrapper whose visible content is the inner drawable set by setDrawable. Its
     * own bounds decide the space reserved in the text.
     */
    public static class BitmapDrawablePlaceHolder extends BitmapDrawable {

        private final Context context;
        private Bitmap bitmap;
        private Drawable drawable;
        private Target target;
        private String cachePath;

        public BitmapDrawablePlaceHolder(Context context) {
            // A 1x1 bitmap gives the superclass a valid bitmap before the real image arrives.
            super(context.getResources(), Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
            this.context = context;
        }

        public void setTarget(Target target) {
            this.target = target;
        }

        @Override
        public void draw(Canvas canvas) {
            // Draws nothing until setDrawable has run. A recycled inner bitmap is swapped for a
            // fresh decode of cachePath, and drawing is skipped if no path is set or decoding
            // fails.
            if (drawable != null) {
                // 检查 Drawable 中的 Bitmap 是否已被回收
                if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap().isRecycled()) {
                    if (cachePath == null) return;

                    try {
                        // 从缓存路径重新解码图片
                        Bitmap newBitmap = BitmapFactory.decodeFile(cachePath);

                        if (newBitmap == null) {
                            Log.e("jalbeza", "Failed to decode bitmap from cache file.");
                            return;
                        }

                        // 重新创建 BitmapDrawable 并更新内部状态
                        BitmapDrawable newDrawable = new BitmapDrawable(context.getResources(), newBitmap);

                        // 复制原始的边界和回调
                        newDrawable.setBounds(drawable.getBounds());
                        // The replacement keeps the old bounds and this wrapper's callback, so
                        // size and invalidation stay the same.
                        newDrawable.setCallback(getCallback());

                        // 重要的：将新的 Drawable 赋值给私有变量
                        this.drawable = newDrawable;

                    } catch (Exception e) {
                        Log.e("jalbeza", "Error restoring bitmap from cache.", e);
                        return;
                    }
                }
                drawable.draw(canvas);
            }
        }

        public Bitmap getCurrentBitmap() {
            // Returns the bitmap captured by setDrawable. The restore in draw replaces only the
            // drawable, not this field.
            return this.bitmap;
        }

        // 设置图片，并按 HTML 宽高与最大宽度计算显示尺寸
        public void setDrawable(BitmapDrawable drawable, String reqWidth, String reqHeight, int maxWidth, String cachePath) {
            // Both this wrapper and the inner drawable get the same final bounds. With maxWidth ≤
            // 0, the image's own width becomes the cap.
            this.bitmap = drawable.getBitmap();
            this.drawable = drawable;
            this.cachePath = cachePath;

            int imgOriginalWidth = drawable.getIntrinsicWidth();
            int imgOriginalHeight = drawable.getIntrinsicHeight();

            // 1. 解析 HTML 中设置的宽度和高度 (假定结果为最终显示大小)
            int parsedWidth = ImageUtil.parseDimension(reqWidth, context); // 最终显示宽度
            // Values of -1 from parseDimension, such as auto, percentages or missing values, count
            // as not set in the cases below.
            int parsedHeight = ImageUtil.parseDimension(reqHeight, context); // 最终显示高度

            // 2. 确保 maxWidth 大于 0，用作缩放的上限
            maxWidth = maxWidth > 0 ? maxWidth : imgOriginalWidth;

            int finalWidth;
            int finalHeight;


            // --- 【计算最终显示尺寸】 ---

            if (imgOriginalWidth > maxWidth) {

                // 【情况1：原始图片宽度超过 maxWidth，优先满足按比例缩小】
                float scaleFactor = (float) maxWidth / (float) imgOriginalWidth;
                // An image wider than the cap ignores the HTML sizes entirely. With cap 1000, a
                // 1600x1200 image scales by 0.625 to 1000x750.
                finalWidth = maxWidth;
                finalHeight = (int) (imgOriginalHeight * scaleFactor);

            } else if (parsedWidth > 0 && parsedHeight > 0) {

                // 【情况2：原始图片未超宽，且宽高均有设置；设置的宽度超过 maxWidth 时按比例缩小】
                if (parsedWidth <= maxWidth) {
                    // Both sizes set and the width within the cap: used as given, so 500px by
                    // 300px gives 500x300. A width of 1200 by height 600 with cap 1000 is scaled
                    // to 1000x500.
                    finalWidth = parsedWidth;
                    finalHeight = parsedHeight;
                } else {
                    finalWidth = maxWidth;
                    finalHeight = (int) (parsedHeight * ((float) maxWidth / (float) parsedWidth));
                }

            } else if (parsedWidth > 0) {

                // 【情况3：只设置宽度】
                int appliedWidth = Math.min(parsedWidth, maxWidth);

                // Width only: height follows the image's aspect ratio. An 800x600 image with width
                // 400 becomes 400x300.
                if (imgOriginalWidth > 0) {
                    // 按原始宽高比计算高度
                    finalHeight = (int) (imgOriginalHeight * ((float) appliedWidth / (float) imgOriginalWidth));
                    finalWidth = appliedWidth;
                } else {
                    finalWidth = appliedWidth;
                    finalHeight = imgOriginalHeight;
                }

            } else {

                // 【情况4：宽高均未设置 或 只设置高度】
                // 按原始大小计算，但缩小到 maxWidth 范围内
                finalWidth = Math.min(imgOriginalWidth, maxWidth);
                // No width given: the image's own size, capped at maxWidth, so 800x600 stays
                // 800x600. A zero image width gives 0/0 = NaN here, which casts to 0 and falls
                // through to the 100 dp fallback below.
                finalHeight = (int) (imgOriginalHeight * ((float) finalWidth / (float) imgOriginalWidth));
            }


            // 4.3 设置边界和占位图
            if (finalWidth <= 0) {
                // Any non-positive size becomes 100 dp, so the image still takes up visible space.
                finalWidth = dip2px(context, 100f);
            }
            if (finalHeight <= 0) {
                finalHeight = dip2px(context, 100f);
            }
            drawable.setBounds(0, 0, finalWidth, finalHeight);
            setBounds(0, 0, finalWidth, finalHeight);
            this.drawable = drawable;
        }

        private int dip2px(Context context, float dpValue) {
            final float scale = context.getResources().getDisplayMetrics().density;
            // Rounds to the nearest pixel: 100 dp at density 1.5 gives 150.5, which truncates to
            // 150.
            return (int) (dpValue * scale + 0.5f);
        }


    }
}
