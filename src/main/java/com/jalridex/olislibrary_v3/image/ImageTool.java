/*
 * Puts universal-image-loader's shared ImageLoader behind a singleton and adds a
 * Drawable-to-Bitmap conversion. init gives the shared loader default settings once; later calls
 * find it inited and skip it, so it can be called from several entry points. loadImage passes
 * straight to the shared loader, which needs init to have run.
 */
package com.jalridex.olislibrary_v3.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * Loads images through universal-image-loader; init must run before getInstance is used.
 */
public class ImageTool {

    private static final ImageTool instance = new ImageTool();

    public static void init(Context context) {
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
        }
    }

    public static ImageTool getInstance() {
        return instance;
    }

    /**
     * The listener hears the result on the calling thread's looper.
     */
    public void loadImage(String url, ImageLoadingListener listener) {
        ImageLoader.getInstance().loadImage(url, listener);
    }

    public static Bitmap Drawable2Bitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Other drawables are drawn into a new ARGB bitmap at their intrinsic size. One without an
        // intrinsic size, such as a color that reports -1, gets a 1x1 bitmap, because createBitmap
        // rejects sizes below 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()), Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
}
