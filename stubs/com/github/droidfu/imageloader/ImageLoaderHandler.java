// Stand-in replacement for droid-fu's ImageLoaderHandler (the library is not served): receives
// a loaded image on the main thread and puts it into its ImageView.
package com.github.droidfu.imageloader;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;

public class ImageLoaderHandler extends Handler {

    static final int HANDLER_MESSAGE_ID = 0;

    private final ImageView imageView;

    /**
     * @param imageView the view to show the image in; null when a subclass handles the image
     * @param imageUrl the URL the image is loaded from (this stand-in needs only the view)
     */
    public ImageLoaderHandler(ImageView imageView, String imageUrl) {
        super(Looper.getMainLooper());
        this.imageView = imageView;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == HANDLER_MESSAGE_ID) {
            handleImageLoaded((Bitmap) msg.obj, msg);
        }
    }

    /**
     * Called with the loaded image, or null when it could not be loaded.
     *
     * @return whether the image was shown
     */
    protected boolean handleImageLoaded(Bitmap bitmap, Message msg) {
        if (bitmap == null || imageView == null) {
            return false;
        }
        imageView.setImageBitmap(bitmap);
        return true;
    }
}
