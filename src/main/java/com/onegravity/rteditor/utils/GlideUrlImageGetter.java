/*
 * Supplies drawables for HtmlSpanner images by loading each URL with Glide. getDrawable returns an
 * empty placeholder at once. When the bitmap or the error image arrives, the target sizes the
 * placeholder from the span's width and height hints, then re-sets the TextView's text on the main
 * thread so the layout picks up the new bounds. Pending targets are kept in a list so that
 * clearAllTargets can cancel them. The TextView's tag points at its current getter, and creating a
 * new getter for the same TextView first cancels the old one's loads.
 */
package com.onegravity.rteditor.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.onegravity.rteditor.R;

import java.util.ArrayList;
import java.util.List;

public class GlideUrlImageGetter implements HtmlSpanner.ImageGetter {

    private static final String TAG = "GlideUrlImageGetter";

    private final Context mContext;
    private final TextView mTextView;
    /**
     * Glide requests are scoped to this view's lifecycle; the two-argument constructor uses the
     * TextView itself.
     */
    private final View mLifecycleView;
    /**
     * Targets whose loads are still pending. Each one removes itself when it is ready, fails or is
     * cleared.
     */
    private final List<CustomTarget<Bitmap>> mTargetList = new ArrayList<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());


    /**
     * @param context 上下文
     * @param textView 显示的TextView
     * @param lifecycleView 用于绑定Glide生命周期的视图
     */
    public GlideUrlImageGetter(Context context, TextView textView, View lifecycleView) {
        this.mContext = context;
        this.mTextView = textView;
        this.mLifecycleView = lifecycleView;

        // 如果textView已经有tag标记，清理之前的getter的所有Targets
        if (textView.getTag(R.id.image_getter_tag) != null) {
            ((GlideUrlImageGetter) textView.getTag(R.id.image_getter_tag)).clearAllTargets();
        }
        // Storing this getter in the tag lets a later getter for the same TextView cancel its
        // loads.
        textView.setTag(R.id.image_getter_tag, this);
    }

    public GlideUrlImageGetter(Context context, TextView textView) {
        this(context, textView, textView);
    }

    @Override
    public Drawable getDrawable(String source, final String spanWidthInfo, final String spanHeightInfo) {
        // A null or blank URL makes no request and yields no drawable.
        if (source == null || source.trim().isEmpty()) {
            Log.w(TAG, "图片URL为空");
            return null;
        }
        // Returned before the load finishes; it draws nothing until setDrawable gives it content.
        final BitmapDrawablePlaceHolder drawablePlaceHolder = new BitmapDrawablePlaceHolder(mContext);

        final CustomTarget<Bitmap> target = new CustomTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                Log.d(TAG, "图片加载成功: " + source);
                try {
                    final BitmapDrawable bitmapDrawable = new BitmapDrawable(mContext.getResources(),
                            resource);

                    // 更新占位符的Drawable
                    drawablePlaceHolder.setDrawable(bitmapDrawable, spanWidthInfo, spanHeightInfo);

                    // 在主线程中刷新 TextView
                    mMainHandler.post(() -> {
                        if (mTextView != null) {
                            // Setting the same text again makes the TextView measure its spans
                            // anew, so the placeholder's new bounds take effect. Posting the work
                            // keeps the view access on the main thread.
                            mTextView.setText(mTextView.getText());
                        }
                    });
                } catch (Exception e) {
                    Log.e(TAG, "处理加载后的图片失败", e);
                } finally {
                    // 加载完成后移除
                    mTargetList.remove(this);
                }
            }

            // Reached on a load error, including the 15000 ms timeout set below. The placeholder
            // is then sized from the ic_menu_report_image error drawable, just as it would be from
            // a loaded bitmap.
            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                super.onLoadFailed(errorDrawable);
                Log.e(TAG, "图片加载失败: " + source);
                // 设置占位符为失败图片
                drawablePlaceHolder.setDrawable((BitmapDrawable) errorDrawable, spanWidthInfo, spanHeightInfo);
                // 加载失败后移除
                mTargetList.remove(this);
            }

            @Override
            public void onLoadCleared(Drawable placeholder) {
                Log.d(TAG, "图片资源被清理: " + source);
                // Glide may recycle or reuse the bitmap now, so the placeholder stops drawing it.
                drawablePlaceHolder.mDrawable = null;
                drawablePlaceHolder.mBitmap = null;
                mTargetList.remove(this);
            }
        };

        // 记录新的Target
        mTargetList.add(target);

        // 使用 lifecycleView 作为生命周期绑定目标
        Glide.with(mLifecycleView)
                .asBitmap()
                .load(source)
                .error(android.R.drawable.ic_menu_report_image)
                .placeholder(android.R.drawable.ic_media_play)
                .timeout(15000)
                .into(target);

        return drawablePlaceHolder;
    }

    /**
     * 显式清理所有Targets的方法
     */
    public void clearAllTargets() {
        // 清理所有目标；遍历副本，因为清理回调会从列表中移除Target
        for (CustomTarget<Bitmap> target : new ArrayList<>(mTargetList)) {
            // Clearing a target runs its onLoadCleared, which removes it from mTargetList; that is
            // why the loop walks over a copy.
            Glide.with(mContext).clear(target);
        }
        mTargetList.clear();

        // 清理TextView tag
        if (mTextView != null) {
            // Removing the tag means a getter created later for this TextView won't clear this one
            // again.
            mTextView.setTag(R.id.image_getter_tag, null);
        }
    }


    /**
     * A BitmapDrawable that the TextView keeps as the image's drawable. Its bounds and its inner
     * drawable are filled in later by setDrawable.
     */
    public static class BitmapDrawablePlaceHolder extends BitmapDrawable {
        private Drawable mDrawable;
        private Bitmap mBitmap;
        private Context mContext;

        public BitmapDrawablePlaceHolder(Context context) {
            // The 1x1 ARGB_8888 bitmap only satisfies the BitmapDrawable constructor. draw never
            // paints it.
            super(context.getResources(), Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)); // 透明占位
            this.mContext = context;
        }

        @Override
        public void draw(Canvas canvas) {
            // Only the inner drawable is ever painted. Nothing is drawn before setDrawable, after
            // onLoadCleared, or while the inner drawable is hidden.
            if (mDrawable == null || mDrawable.isVisible()) {
                if (mDrawable != null) {
                    mDrawable.draw(canvas);
                }
            }
        }

        /**
         * Works out the size from the parsed hints and the image's own size. With both hints set,
         * they are used as given. With one hint, the other side keeps the aspect ratio: a 400x300
         * image with width 200 gets height (int)(300 * 0.5) = 150. With neither, the image's size
         * is kept.
         */
        public void setDrawable(BitmapDrawable drawable, String spanWidthInfo, String spanHeightInfo) {
            mBitmap = drawable.getBitmap();
            mDrawable = drawable;

            int originWidth = drawable.getIntrinsicWidth();
            int originHeight = drawable.getIntrinsicHeight();

            final int providedWidth = ImageUtil.parseDimension(spanWidthInfo, mContext);
            final int providedHeight = ImageUtil.parseDimension(spanHeightInfo, mContext);

            // 如果无法获取原始尺寸，使用Bitmap的尺寸
            if (originWidth <= 0 && mBitmap != null) {
                originWidth = mBitmap.getWidth();
            }
            if (originHeight <= 0 && mBitmap != null) {
                originHeight = mBitmap.getHeight();
            }

            // 计算最终尺寸
            int finalWidth, finalHeight;
            if (providedWidth > 0 && providedHeight > 0) {
                finalWidth = providedWidth;
                finalHeight = providedHeight;
            } else if (providedWidth > 0 && originWidth > 0) {
                finalWidth = providedWidth;
                finalHeight = (int) (originHeight * ((float) finalWidth / originWidth));
            } else if (providedHeight > 0 && originHeight > 0) {
                finalHeight = providedHeight;
                finalWidth = (int) (originWidth * ((float) finalHeight / originHeight));
            } else {
                finalWidth = originWidth;
                finalHeight = originHeight;
            }

            // 确保最小尺寸
            if (finalWidth <= 0) finalWidth = dp2px(mContext, 100);
            // A side that is still zero or negative falls back to 100dp. At a density of 2.0 that
            // comes to (int)(100 * 2.0 + 0.5) = 200 px.
            if (finalHeight <= 0) finalHeight = dp2px(mContext, 100);

            // The inner drawable is drawn within these bounds, and the outer bounds are what the
            // TextView uses to lay out the image.
            mDrawable.setBounds(0, 0, finalWidth, finalHeight);
            setBounds(0, 0, finalWidth, finalHeight);
        }

        /**
         * Rounds to the nearest pixel; at a density of 2.75, 100dp gives (int)(275.5) = 275.
         */
        private int dp2px(Context context, float dipValue) {
            final float scale = context.getResources().getDisplayMetrics().density;
            return (int) (dipValue * scale + 0.5f);
        }

        /**
         * Null until an image has been set, and null again after Glide clears the target.
         */
        public Bitmap getCurrentBitmap() {
            return mBitmap;
        }
    }
}
