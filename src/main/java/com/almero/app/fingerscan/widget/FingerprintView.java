/*
 * Displays a chosen rectangle of a bitmap, centred in the view at its own pixel size and tinted so
 * that every pixel is drawn white with the source's alpha. It can also save that rectangle to a
 * file as a grayscale image built from the alpha. setImageAndRect supplies the bitmap, the source
 * rectangle and whether the view may recycle the bitmap, and both it and onSizeChanged derive the
 * destination rectangle. setImage and onDraw are synchronized on the view, so swapping the bitmap
 * and drawing it do not overlap.
 */
package com.almero.app.fingerscan.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

/**
 * An implementation of a FingerprintView
 */
public class FingerprintView extends View {
    static final String TAG = FingerprintView.class.getSimpleName();
    /**
     * Whether this view may recycle the current bitmap when it is replaced or when the view
     * detaches.
     */
    private boolean recycleable = false;
    private Bitmap imageBitmap;
    private Rect srcRect = new Rect();
    private Rect dstRect = new Rect();
    Paint paint = new Paint();

    public FingerprintView(Context context) {
        this(context, null);
    }

    public FingerprintView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FingerprintView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        dstRect.set(0, 0, w, h);
        // Insets the view rectangle by half the size difference on each side. A 300 x 400 view and
        // a 200 x 300 source give (50, 50, 250, 350), a centred 1:1 copy; a source larger than the
        // view gives a negative inset and is clipped.
        dstRect.inset((w-srcRect.width())/2, (h-srcRect.height())/2);
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Releases the bitmap, recycling it if it was marked recycleable.
        setImage(null);
        super.onDetachedFromWindow();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (imageBitmap != null && !imageBitmap.isRecycled()) {
            // Multiplying RGB by 0 and adding 0xffffff turns every colour white while keeping
            // alpha, so the image appears as a white shape with the bitmap's transparency.
            paint.setColorFilter(new LightingColorFilter(0x000000, 0xffffff));
            canvas.drawBitmap(imageBitmap, srcRect, dstRect, paint);
        }
    }

    public Bitmap getImageBitmap() {
        return imageBitmap;
    }

    public synchronized boolean setImage(Bitmap bitmap) {
        boolean isChanged = false;
        if(imageBitmap != bitmap) {
            // The flag read here is the one supplied with the old bitmap, because setImageAndRect
            // updates it only after this call.
            if(imageBitmap != null && recycleable) {
                imageBitmap.recycle();
            }
            isChanged = true;
            imageBitmap = bitmap;
            // postInvalidate can be called from any thread, unlike invalidate.
            postInvalidate();
        }
        return isChanged;
    }

    public void setImageAndRect(Bitmap bitmap, int sl, int st, int sr, int sb) {
        setImageAndRect(bitmap, false, sl, st, sr, sb);
    }

    public void setImageAndRect(Bitmap bitmap, boolean recycleable, int sl, int st, int sr, int sb) {
        boolean isInvalidate = setImage(bitmap);
        // Set after setImage, so the flag applies to the new bitmap and not to the one just
        // replaced.
        this.recycleable = recycleable;
        if(srcRect.left != sl || srcRect.top != st || srcRect.right != sr || srcRect.bottom != sb) {
            srcRect.set(sl, st, sr, sb);
            int w = getWidth();
            // Before layout the width is 0; onSizeChanged computes the destination once the size
            // is known.
            if(w > 0) {
                int h = getHeight();
                dstRect.set(0, 0, w, h);
                // Centred at the source's size, as in onSizeChanged.
                dstRect.inset((w-srcRect.width())/2, (h-srcRect.height())/2);
            }
            isInvalidate = true;
        }
        if(isInvalidate)
            postInvalidate();
    }

    public boolean toFile(String path, Bitmap.CompressFormat format){
        if(path == null || path.length() <= 0) {
            Log.v(TAG, "toFile 2 filePath :" + path);
            return false;
        }
        File file = new File(path);
        return toFile(file, format);
    }

    public boolean toFile(File file, Bitmap.CompressFormat format) {
        if (imageBitmap == null || imageBitmap.isRecycled())
            return false;
        // One output pixel per source-rectangle pixel. srcRect must be non-empty and lie inside
        // imageBitmap, or createBitmap or getPixel throws.
        Bitmap captureBitmap = Bitmap.createBitmap(srcRect.width(), srcRect.height(), Bitmap.Config.ARGB_8888);
        Log.v(TAG,"toFile 2 filePath :" + file);

        if(captureBitmap == null) {
            return false;
        }
        // Copy the source region as grayscale from its alpha; opaque pixels become white
        for(int i=0 ; i<captureBitmap.getHeight() ; i++) {
            for(int j=0 ; j<captureBitmap.getWidth() ; j++) {
                int alpha = 0;
                alpha = Color.alpha(imageBitmap.getPixel(srcRect.left + j, srcRect.top + i));
                // Alpha 128 gives opaque gray (128, 128, 128), alpha 0 gives black and alpha 255
                // gives white.
                captureBitmap.setPixel(j, i, alpha < 255? Color.rgb(alpha, alpha, alpha) : 0xffffffff);
            }
        }

        boolean written;
        try {
            FileOutputStream out = new FileOutputStream(file);
            // Quality 100 matters only for lossy formats; the method returns compress's own
            // success flag.
            written = captureBitmap.compress(format, 100, out);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // The temporary bitmap is recycled on both success and failure.
            captureBitmap.recycle();
        }
        return written;
    }
}
