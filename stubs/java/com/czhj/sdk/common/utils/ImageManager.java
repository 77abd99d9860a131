// Stand-in for the Sigmob SDK's image loader (com.czhj.sdk.common.utils): no image is fetched here, so a load
// shows the placeholder, or the error image once it is known that nothing comes, and getBitmap reports failure.
package com.czhj.sdk.common.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

public class ImageManager {
    public interface BitmapLoadedListener {
        void onBitmapLoaded(Bitmap bitmap);
        void onBitmapLoadFailed();
    }

    public static class Request {
        private int placeholder;
        private int error;

        public Request placeholder(int resId) {
            placeholder = resId;
            return this;
        }

        public Request error(int resId) {
            error = resId;
            return this;
        }

        public void into(ImageView view) {
            int resId = error != 0 ? error : placeholder;
            if (resId != 0) view.setImageResource(resId);
        }
    }

    private static final ImageManager INSTANCE = new ImageManager();

    public static ImageManager with(Context context) { return INSTANCE; }

    public void getBitmap(String url, BitmapLoadedListener listener) { listener.onBitmapLoadFailed(); }

    public Request load(String url) { return new Request(); }
}
