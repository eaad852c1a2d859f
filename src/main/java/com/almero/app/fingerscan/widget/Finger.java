/*
 * A slide-out tab view that shows a finger drawable and, centred near its top, a linked-app icon,
 * and moves between a closed and an open position by scrolling its own content vertically. Closed
 * means scrolled by closeDelta, which onFinishInflate applies once without animation; open means
 * scroll offset 0. A click, or toggle, calls openWithAnimation or closeWithAnimation. Each
 * computes the remaining distance and a duration, sets the curve on the inner FingerScroller and
 * starts it. The scroller then posts itself each frame and applies the change in position through
 * scrollBy. The state flag and the listener call change when the animation starts, not when it
 * ends.
 */
package com.almero.app.fingerscan.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import com.almero.app.fingerscan.R;

/**
 * An implementation of a finger
 *
 */
public class Finger extends View {
    /**
     * Speed used by computeScrollDuration; at this rate a 50 px move takes 50 * 1000 / 120 = 416
     * ms.
     */
    static final int SCROLL_SPEED = 120;            /* px per second */
    /**
     * Upper bound on computed durations: a 100 px move would need 833 ms and is clipped to 750.
     */
    static final int MAX_SCROLL_DURATION = 750;     /* ms */

    /**
     * Set as soon as an opening animation starts and cleared as soon as a closing one starts. It
     * makes each animation method a no-op when the view is already in that method's target state.
     */
    private boolean isOpen;

    /**
     * Scroll offset of the closed position relative to the open position at 0; a negative value
     * shows the content shifted down.
     */
    private final int closeDelta;
    /**
     * Its bounds are the view width and twice the view height, so part of it lies below the
     * visible area.
     */
    private Drawable fingerDrawable;
    private Drawable linkedAppDrawable;
    private int linkedAppPaddingTop = 12;           /* drawable 상단 padding */
    private int linkedAppWidth = 32;                /* drawable 너비 값 */
    private int linkedAppHeight = 32;               /* drawable 높이 값 */

    /**
     * Curves handed to FingerScroller for each open or close animation; layout attributes or the
     * setters may replace them.
     */
    private Interpolator openInterpolator = new DecelerateInterpolator();
    private Interpolator closeInterpolator = new DecelerateInterpolator();

    private OpenCloseListener openCloseListener = null;
    private FingerScroller fingerScroller = new FingerScroller();

    /**
     * Called when an open or close animation starts, and only when the state actually changes.
     */
    public interface OpenCloseListener {
        public void onOpen(View v);
        public void onClose(View v);
    }

    public Finger(Context context) {
        this(context, null);
    }

    public Finger(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Finger(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setFocusable(true);
        setClickable(true);
        // Each click reverses the state with a speed-based duration.
        setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                toggle();
            }
        });
        // Read the styled attributes
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Finger);
        // Falls back to -50 px when the attribute is absent.
        closeDelta = a.getDimensionPixelSize(R.styleable.Finger_closeDelta, -50);
        // The drawables are set before the sizes, so the size setters below invalidate only when a
        // linked-app drawable was supplied.
        setFingerDrawable(a.getDrawable(R.styleable.Finger_fingerDrawable));
        setLinkedAppDrawable(a.getDrawable(R.styleable.Finger_linkedAppDrawable));

        // An absent size or padding keeps the field default (32 x 32, 12 from the top).
        int w = a.getDimensionPixelSize(R.styleable.Finger_linkedAppWidth, linkedAppWidth);
        setLinkedAppWidth(w);
        int h = a.getDimensionPixelSize(R.styleable.Finger_linkedAppHeight, linkedAppHeight);
        setLinkedAppHeight(h);
        int top = a.getDimensionPixelSize(R.styleable.Finger_linkedAppPaddingTop, linkedAppPaddingTop);
        setLinkedAppPaddingTop(top);

        // A resource id of 0 means the attribute is absent, and the DecelerateInterpolator default
        // is kept.
        int openInterpID = a.getResourceId(R.styleable.Finger_openInterpolator, 0);
        if(openInterpID > 0){
            setOpenInterpolator(AnimationUtils.loadInterpolator(getContext(), openInterpID));
        }
        int closeInterpID = a.getResourceId(R.styleable.Finger_closeInterpolator, 0);
        if(closeInterpID > 0){
            setCloseInterpolator(AnimationUtils.loadInterpolator(getContext(), closeInterpID));
        }
        a.recycle();
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        if (fingerDrawable != null) {
            // Twice the height, as in setFingerDrawable. This replaces the zero-size bounds set in
            // the constructor, when getWidth and getHeight were still 0.
            fingerDrawable.setBounds(0, 0, w, h * 2);
        }

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        isOpen = false;
        // Starts closed without animation: scrollY goes from 0 to closeDelta, for example -50.
        scrollBy(0, closeDelta);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(fingerDrawable != null) {
            // Clearing the callbacks stops the drawables from invalidating a detached view; the
            // drawables themselves are kept.
            fingerDrawable.setCallback(null);
        }
        if(linkedAppDrawable != null) {
            linkedAppDrawable.setCallback(null);
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Accepting both drawables lets their own invalidation requests, for example from animated
        // drawables, redraw this view.
        return who.equals(fingerDrawable) || who.equals(linkedAppDrawable) || super.verifyDrawable(who);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        int[] state = getDrawableState();
        if (fingerDrawable != null) {
            if (fingerDrawable.isStateful()) {
                fingerDrawable.setState(state);
            }
        }
        if (linkedAppDrawable != null) {
            if (linkedAppDrawable.isStateful()) {
                linkedAppDrawable.setState(state);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Converts the touch to content coordinates: with scrollY -50, a touch 30 px from the top
        // gives y = -20.
        int y = (int)(event.getY() + getScrollY());
        // Touches in the band above the content, exposed by a negative scroll, are not consumed,
        // so they cause no click and no toggle.
        if(y < 0) return false;
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (fingerDrawable != null) {
            // The canvas already carries the scroll offset, so both drawables move with the
            // content.
            fingerDrawable.draw(canvas);
        }
        if (linkedAppDrawable != null) {
            // Centres the icon horizontally: a view 100 px wide with the default 32 px icon gives
            // left 34, right 66, top 12 and bottom 44.
            int left = (getWidth() - linkedAppWidth)/2;
            int top = linkedAppPaddingTop;
            int right = (getWidth() + linkedAppWidth)/2;
            int bottom = top + linkedAppHeight;
            linkedAppDrawable.setBounds(left, top, right, bottom);
            linkedAppDrawable.draw(canvas);
        }
    }

    /**
     * Sets the level of the finger and linked app drawables
     * @param level
     */
    public void setLevel(int level) {
        if (fingerDrawable != null) {
            fingerDrawable.setLevel(level);
        }
        if (linkedAppDrawable != null) {
            linkedAppDrawable.setLevel(level);
        }
    }

    public boolean isOpen() {
        return this.isOpen;
    }

    public void toggle() {
        // -1 makes the animation methods use the speed-based duration.
        toggle(-1);
    }

    public void toggle(int duration) {
        if (isOpen)
            closeWithAnimation(duration);
        else
            openWithAnimation(duration);
    }

    public void openWithAnimation() {
        openWithAnimation(-1);
    }

    public void openWithAnimation(int duration) {
        if (!isOpen) {
            // Distance back to offset 0: from a closed offset of -50 this is +50.
            int distance = -getScrollY();
            // Non-positive durations are replaced by the speed-based one, so a 50 px move takes
            // 416 ms.
            duration = duration <= 0 ? computeScrollDuration(distance) : duration;
            fingerScroller.swapInterpolator(openInterpolator);
            // Does nothing when the distance is 0, but the listener is still called and the flag
            // is still set below.
            fingerScroller.startScrollByDistacne(distance, duration);
            if (openCloseListener != null)
                openCloseListener.onOpen(this);
            // Set right after the scroll starts, so isOpen reports the target state during the
            // animation. A toggle part-way through then reverses from the current scroll position.
            isOpen = true;
        }
    }

    public void closeWithAnimation() {
        closeWithAnimation(-1);
    }

    public void closeWithAnimation(int duration) {
        if (isOpen) {
            // Distance from the current position to closeDelta: from 0 with closeDelta -50 this is
            // -50, and from a half-open -20 it is -30.
            int distance = closeDelta - getScrollY();
            duration = duration <= 0 ? computeScrollDuration(distance) : duration;
            fingerScroller.swapInterpolator(closeInterpolator);
            fingerScroller.startScrollByDistacne(distance, duration);
            if (openCloseListener != null)
                openCloseListener.onClose(this);
            isOpen = false;
        }
    }

    public int getLinkedAppPaddingTop() {
        return linkedAppPaddingTop;
    }

    public void setLinkedAppPaddingTop(int linkedAppPaddingTop) {
        // An equal value skips the redraw; a change repaints only when there is an icon to move.
        // The other size setters follow the same rule.
        if(this.linkedAppPaddingTop != linkedAppPaddingTop) {
            this.linkedAppPaddingTop = linkedAppPaddingTop;
            if(linkedAppDrawable != null)
                invalidate();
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


    public Drawable getFingerDrawable() {
        return fingerDrawable;
    }

    public void setFingerDrawable(Drawable fingerDrawable) {
        // Detaches the callback of the drawable being replaced, so that drawable can no longer
        // trigger redraws of this view.
        if(this.fingerDrawable != fingerDrawable) {
            if(this.fingerDrawable != null)
                this.fingerDrawable.setCallback(null);
            this.fingerDrawable = fingerDrawable;
            if(fingerDrawable != null) {
                // Same bounds as in onSizeChanged. Before layout getWidth and getHeight return 0,
                // and onSizeChanged sets the real bounds later.
                fingerDrawable.setBounds(0,0,getWidth(), getHeight()*2);
                fingerDrawable.setCallback(this);
            }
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
            // Bounds are not set here; onDraw sets them on every frame.
            if(linkedAppDrawable != null) {
                linkedAppDrawable.setCallback(this);
            }
            invalidate();
        }
    }

    public void setOpenInterpolator(Interpolator interpolator) {
        this.openInterpolator = interpolator;
    }

    public void setCloseInterpolator(Interpolator interpolator) {
        this.closeInterpolator = interpolator;
    }

    public OpenCloseListener getOpenCloseListener() {
        return openCloseListener;
    }

    public void setOpenCloseListener(OpenCloseListener onOpenCloseListener) {
        this.openCloseListener = onOpenCloseListener;
    }

    /**
     * Milliseconds needed to cover the distance at SCROLL_SPEED, using integer division and then
     * the cap: 30 px gives 250 ms, and 200 px gives 1666, clipped to 750.
     */
    private int computeScrollDuration(int distance) {
        final int duration = Math.abs(distance) * 1000 / SCROLL_SPEED;
        return Math.min(duration, MAX_SCROLL_DURATION);
    }

    /**
     * Runs one animation at a time. A Scroller moves a virtual position away from lastY, and each
     * posted run applies to the view, through scrollBy, only the change since the previous frame,
     * so the starting value is just a reference point.
     */
    class FingerScroller implements Runnable {
        /**
         * Fallback used when startScrollByDistacne receives a negative duration.
         */
        static final int SCROLL_ANIMATION_DURATION = 500;
        final SwapInterpolator swapInterpolator;
        final Scroller scroller;
        Runnable postRunnable = null;

        FingerScroller() {
            this(null);
        }

        FingerScroller(Interpolator interpolator) {
            // The Scroller keeps this one SwapInterpolator, so changing its active slot changes
            // the curve of later scrolls without creating a new Scroller.
            swapInterpolator = new SwapInterpolator(interpolator);
            scroller = new Scroller(getContext(), swapInterpolator);
        }

        public void swapInterpolator(Interpolator interpolator) {
            // Calling restore before swap keeps the constructor's interpolator in the base slot
            // and writes the new one into the other slot, so the base is never overwritten.
            swapInterpolator.restore();
            swapInterpolator.swap(interpolator);
        }

        public void startScrollByDistacne(int dy, int duration) {
            if (dy != 0) {
                // Cancels any pending frame and the running scroll, so a new animation replaces
                // the old one instead of both scrolling the view.
                removeCallbacks(this);
                scroller.forceFinished(true);
                // Only differences from lastY reach the view. A negative move starts at
                // Integer.MAX_VALUE, which keeps MAX_VALUE + dy inside int range; a positive move
                // starts at 0.
                lastY = dy < 0 ? Integer.MAX_VALUE : 0;
                scroller.startScroll(0, lastY, 0, dy, duration < 0? SCROLL_ANIMATION_DURATION : duration);
                post(this);
            }
        }

        public boolean isAnimating() {
            return !scroller.isFinished();
        }

        public void stop(boolean active) {
            removeCallbacks(this);
            endFling(active);
        }

        public void endFling(boolean active) {
            // Switches the scroller back to the base slot, which is null here and therefore uses
            // the viscous-fluid curve.
            swapInterpolator.restore();
            scroller.forceFinished(true);
        }

        int lastY = 0;

        @Override
        public void run() {
            // Advances currY according to elapsed time; returns false once the duration is over,
            // and currY then holds the final position.
            boolean more = scroller.computeScrollOffset();
            final int y = scroller.getCurrY();
            // For a +50 move with frames at currY 20, 41 and 50, the view scrolls by 20, 21 and 9,
            // which sum to 50.
            int delta = y - lastY;
            Finger.this.scrollBy(0, delta);
            if (more) {
                lastY = y;
                post(this);
            } else {
                // The last delta has already been applied above, so an uninterrupted animation
                // ends exactly dy from where it began.
                endFling(true);
            }
        }
    }

    /**
     * An Interpolator with two slots. The slot at activeIndex is used, and a null slot falls back
     * to viscousFluid. swap moves to the other slot and fills it, and restore moves back once
     * after a swap.
     */
    static class SwapInterpolator implements Interpolator {
        private Interpolator interpolator[];
        private boolean isSwap;
        private int activeIndex;

        public SwapInterpolator() {
            this(null);
        }

        public SwapInterpolator(Interpolator interpolator) {
            this.interpolator = new Interpolator[2];
            this.activeIndex = 0;
            this.interpolator[activeIndex] = interpolator;
        }

        public void restore() {
            if (isSwap) {
                isSwap = false;
                activeIndex = (activeIndex + 1) % 2;
            }
        }

        /**
         * Two swaps in a row without a restore land back on the first slot and overwrite it, which
         * is why FingerScroller calls restore first.
         */
        public boolean swap(Interpolator interpolator) {
            activeIndex = (activeIndex + 1) % 2;
            this.interpolator[activeIndex] = interpolator;
            isSwap = true;
            return true;
        }

        @Override
        public float getInterpolation(float input) {
            if (interpolator[activeIndex] != null)
                return interpolator[activeIndex].getInterpolation(input);
            else
                return viscousFluid(input);
        }

        private static float sViscousFluidScale = 8.0f;
        private static float sViscousFluidNormalize = 1.0f;
        static {
            // Static initialisers run in source order, so the scale is already 8 and the
            // normaliser still 1 when viscousFluid(1) is evaluated. That call gives about 0.99942,
            // so the normaliser becomes about 1.00058 and the curve ends at 1.
            sViscousFluidNormalize = 1.0f/viscousFluid(1.0f);
        }
        static float viscousFluid(float x) {
            // Input 0..1 is scaled to 0..8. Below 1 the curve is x - (1 - e^-x), which reaches 1/e
            // at x = 1. There the second branch starts from 1/e and rises towards 1, so the two
            // pieces join.
            x *= sViscousFluidScale;
            if (x < 1.0f) {
                x -= (1.0f - (float)Math.exp(-x));
            } else {
                float start = 0.36787945f;// 1/M_E;
                x = 1.0f - (float) Math.exp(1.0f - x);
                x = start + (x * (1.0f - start));
            }
            return x * sViscousFluidNormalize;
        }
    }

}
