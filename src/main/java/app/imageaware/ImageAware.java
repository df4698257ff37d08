package app.imageaware;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.ViewScaleType;

/**
 * Represents an image aware view. Image aware view have a fixed dimensions and can provide it.
 */
public interface ImageAware {
    /**
     * Returns ID for this image aware view. Must be equal for views that display the same image and must
     * not be equal for views that display other images.
     */
    int getId();

    /**
     * Returns whether this image aware view was collected.
     */
    boolean isCollected();

    /**
     * Sets the loaded {@link Drawable} to the wrapped view.
     */
    boolean setImageDrawable(android.graphics.drawable.Drawable drawable);

    /**
     * Sets the loaded {@link Bitmap} to the wrapped view.
     */
    boolean setImageBitmap(Bitmap bitmap);


    /**
     * Returns the wrapped {@link View}, if any.
     */
    View getWrappedView();

    /**
     * Returns an image height.
     */
    int getHeight();

    /**
     * Returns an image width.
     */
    int getWidth();

    /**
     * Returns the {@link ViewScaleType scale type} of this image aware view.
     */
    ViewScaleType getScaleType();




}
