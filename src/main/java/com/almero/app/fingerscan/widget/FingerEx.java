/*
 * An ImageButton that records one of five button roles and, once given a bitmap or drawable, draws
 * that image as a centred icon in place of the button's own image. The icon size is fixed in dip
 * (36 x 36) and converted to pixels in the constructor. The constructor needs a context that is an
 * Activity and also implements View.OnClickListener, which then receives every click. A bitmap
 * passed to setbitmapDrawable is recycled by the view when it is replaced or when the view is
 * detached.
 */
package com.almero.app.fingerscan.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

/**
 * An implementation of a Finger
 *
 */
public class FingerEx extends ImageButton {
    public static enum StatementType {UNENROLLED_BUTTON, ENROLLED_BUTTON,
        APPLICATION_BUTTON, CONTACT_BUTTON, DELETE_BUTTON };
    /**
     * Read and written only through the getter and setter; drawing does not depend on it.
     */
    StatementType currentState = StatementType.UNENROLLED_BUTTON;
    private Drawable linkedAppDrawable;
    private Bitmap mImageBitmap;

    /**
     * Top offset in raw pixels, unlike the width and height, which are computed from the dip
     * values below.
     */
    private int linkedAppPaddingTop = 9;           /* drawable 상단 padding */
    private int linkedAppWidth = 0;                /* drawable 너비 값 */
    private int linkedAppHeight = 0;               /* drawable 높이 값 */

    private double linkedAppWidthDip = 36;             /* dip */
    private double linkedAppHeightDip = 36;            /* dip */

    public FingerEx(Context context) {
       this(context, null);
    }

    public FingerEx(Context context, AttributeSet attrs) {
       this(context, attrs, 0);
    }

    public FingerEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Throws ClassCastException unless the context implements View.OnClickListener.
        setOnClickListener((View.OnClickListener) context);
        getPixelFromDip(context);
    }

    private void getPixelFromDip(Context context)
    {
       DisplayMetrics metrics = new DisplayMetrics();
       ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
       // The cast truncates: 36 dip is 54 px at density 1.5, 72 px at 2.0 and 27 px at 0.75.
       linkedAppWidth = (int)(linkedAppWidthDip * metrics.density);
       linkedAppHeight = (int)(linkedAppHeightDip * metrics.density);
    }

    public void setCurrentButtonState(StatementType flag)
    {
       this.currentState = flag;
    }

    public StatementType getCurrentButtonState()
    {
       return this.currentState;
    }

    @Override
    public void setImageResource(int resId)
    {
       super.setImageResource(resId);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Recycles the bitmap passed to setbitmapDrawable and drops the drawable over it, so that
        // bitmap is not drawn after detach.
        if (mImageBitmap != null) {
            linkedAppDrawable = null;
        }
        recycleBitmap();
        // Removes this view as the callback of a drawable still held after the step above, so that
        // drawable stops invalidating a detached view.
        if(linkedAppDrawable != null) {
            linkedAppDrawable.setCallback(null);
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        int[] state = getDrawableState();
        if (linkedAppDrawable != null) {
            if (linkedAppDrawable.isStateful()) {
                linkedAppDrawable.setState(state);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // When an icon is set, super.onDraw is skipped, so the ImageButton's own image is not
        // drawn. View.draw paints the background separately, so the background still shows.
        if (linkedAppDrawable != null) {
            // Centred the same way as Finger's icon: a 120 px button with a 72 px icon gives left
            // 24, right 96, top 9 and bottom 81.
            int left = (getWidth() - linkedAppWidth)/2;
            int top = linkedAppPaddingTop;
            int right = (getWidth() + linkedAppWidth)/2;
            int bottom = top + linkedAppHeight;

            linkedAppDrawable.setBounds(left, top, right, bottom);
            linkedAppDrawable.draw(canvas);
        } else {
            super.onDraw(canvas);
        }
    }

    public int getLinkedAppWidth() {
        return linkedAppWidth;
    }

    public void setLinkedAppWidth(int linkedAppWidth) {
        if(this.linkedAppWidth != linkedAppWidth) {
            this.linkedAppWidth = linkedAppWidth;
            if(linkedAppDrawable != null)
                invalidate();
        }
    }

    public int getLinkedAppHeight() {
        return linkedAppHeight;
    }

    public void setLinkedAppHeight(int linkedAppHeight) {
        if(this.linkedAppHeight != linkedAppHeight) {
            this.linkedAppHeight = linkedAppHeight;
            if(linkedAppDrawable != null)
                invalidate();
        }
    }

    public Drawable getLinkedAppDrawable() {
        return linkedAppDrawable;
    }

    public void setLinkedAppDrawable(Drawable linkedAppDrawable) {
        if(this.linkedAppDrawable != linkedAppDrawable) {
            if(this.linkedAppDrawable != null)
                this.linkedAppDrawable.setCallback(null);
            this.linkedAppDrawable = linkedAppDrawable;
            if(linkedAppDrawable != null) {
                // The callback lets the drawable's invalidation requests redraw this button.
                linkedAppDrawable.setCallback(this);
            }
             invalidate();
        }
    }

    public void recycleBitmap() {
        // A bitmap that is absent or already recycled is left alone, so repeated calls do nothing
        // further.
        if(mImageBitmap != null && !mImageBitmap.isRecycled()) {
            Log.e("recycleBitmap" , "mImageBitmap.isRecycled() : " + mImageBitmap.isRecycled());
            mImageBitmap.recycle();
            mImageBitmap = null;
        }
    }

    public void setbitmapDrawable(Bitmap bm) {
       // The previous bitmap is recycled first, so a caller must not keep using the bitmap it
       // passed earlier.
       recycleBitmap();
       mImageBitmap = bm;
       // onDraw sets this drawable's bounds on every frame.
       linkedAppDrawable = new BitmapDrawable(bm);
       invalidate();
    }
}
