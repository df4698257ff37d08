/*
 * Implements ImageAware for a load that has a URI, a target size and a scale type but no view.
 * Size and scale type must be non-null and are fixed at construction, and width, height and scale
 * type are read from them. Display calls accept the image and return true without showing it, and
 * the target is never reported as collected.
 */
package app.imageaware;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;

/**
 * Image aware without a view. Holds the image URI, its size and scale type.
 */
public class BaseImageAware  implements ImageAware {

    protected final String imageUri;
    protected final ImageSize imageSize;
    protected final ViewScaleType scaleType;

    public BaseImageAware(String imageUri, ImageSize imageSize, ViewScaleType scaleType) {
        if (imageSize == null) throw new IllegalArgumentException("imageSize must not be null");
        if (scaleType == null) throw new IllegalArgumentException("scaleType must not be null");
        
        this.imageUri = imageUri;
        this.imageSize = imageSize;
        this.scaleType = scaleType;
    }

    @Override
    public View getWrappedView() {
        return null;
    }



    @Override
    public boolean isCollected() {
        return false;
    }

    @Override
    public int getId() {
        // A null or empty URI falls back to Object's identity hash, so each such instance gets its
        // own ID; otherwise instances with the same URI share one ID.
        return TextUtils.isEmpty(imageUri) ? super.hashCode() : imageUri.hashCode();
    }



    /**
     * Default implementation. Does not use the bitmap.
     *
     * @param bitmap loaded bitmap
     * @return always <b>true</b>
     */
    @Override
    public boolean setImageBitmap(Bitmap bitmap) {
        return true;
    }

    @Override
    public boolean setImageDrawable(Drawable drawable) {
        return true;
    }


    @Override
    public ViewScaleType getScaleType() {
        return scaleType;
    }

    @Override
    public int getHeight() {
        return imageSize.getHeight();
    }
    @Override
    public int getWidth() {
        return imageSize.getWidth();
    }


}
