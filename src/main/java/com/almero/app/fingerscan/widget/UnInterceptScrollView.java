/*
 * A ScrollView that ignores touch and D-pad keys and moves only when viewScrollTo is called.
 * viewScrollTo turns a target Y into a distance and a duration capped at 750 ms, then ViewScroller
 * starts a Scroller and reposts itself each frame, applying the change in the Scroller's current Y
 * through scrollBy. SwapInterpolator supplies the Scroller's easing and falls back to a
 * viscous-fluid curve when its active slot is null.
 */
package com.almero.app.fingerscan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ScrollView;
import android.widget.Scroller;

public class UnInterceptScrollView extends ScrollView {

	static final int MAX_SCROLL_DURATION = 750;
	static final int SCROLL_SPEED = (int)(0.48f  * 1000);// pixels scrolled per second
	private ViewScroller scroller = new ViewScroller(new DecelerateInterpolator());

	public UnInterceptScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public UnInterceptScrollView(Context context) {
		this(context, null);
	}

	public UnInterceptScrollView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * position is an absolute scroll Y; if it equals the current scroll Y the difference is 0 and
	 * startScrollByDistacne does nothing.
	 */
	public void viewScrollTo(int position) {
		int difference = position - getScrollY();
		scroller.startScrollByDistacne(difference, computeScrollDuration(difference));
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean handled = false;
		// D-pad keys are ignored so they never scroll this view
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			break;

		default:
			handled = super.dispatchKeyEvent(event);
			break;
		}
		
		return handled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Touch is never intercepted or consumed, so this view moves only through programmatic calls
		// like viewScrollTo.
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return false;
	}

	/**
	 * Example: a delta of 240 gives 240 * 1000 / 480 = 500 ms, while 600 gives 1250 ms, which is
	 * capped to 750.
	 */
	private int computeScrollDuration(int delta) {
		return Math.min(MAX_SCROLL_DURATION, Math.abs(delta)  * 1000 / SCROLL_SPEED);
	}

	static class SwapInterpolator implements Interpolator {
		private Interpolator[] interpolator;
		private int activeIndex;
		private boolean isSwap;

		private static float sViscousFluidScale = 8.0f;
		private static float sViscousFluidNormalize = 1.0f;
		static {
			// At this point the scale is still 1.0, so taking the reciprocal of the raw end value
			// makes viscousFluid(1) return exactly 1.
			sViscousFluidNormalize = 1.0f / viscousFluid(1.0f);
		}

		public SwapInterpolator(Interpolator interpolator) {
			this.interpolator = new Interpolator[2];
			// activeIndex is still 0 here, so the supplied interpolator fills slot 0.
			this.interpolator[activeIndex] = interpolator;
		}

		public SwapInterpolator() {
			this(null);
		}

		/**
		 * Flips back only after a swap. ViewScroller.swapInterpolator calls restore before swap,
		 * so repeated swaps reuse slot 1 and slot 0 keeps the constructor's interpolator.
		 */
		public void restore() {
			if (isSwap) {
				isSwap = false;
				activeIndex = (activeIndex + 1)%2;
			}
		}

		public boolean swap(Interpolator inter) {
			activeIndex = (activeIndex + 1)%2;
			interpolator[activeIndex] = inter;
			isSwap = true;

			return true;
		}

		@Override
		public float getInterpolation(float input) {
			return interpolator[activeIndex] != null ? interpolator[activeIndex].getInterpolation(input) : viscousFluid(input);
		}

		static float viscousFluid(float x) {
			x *= sViscousFluidScale;
			if (x < 1.0f) {
				x -= (1.0f - (float)Math.exp(-x));
			} else {
				// This is the value the first branch reaches at x = 1, so the two pieces of the
				// curve join without a jump.
				float start = 0.36787945f;
				x = start + (1.0f - start)  * (1.0f - (float)Math.exp(1.0f - x));
			}
			x *= sViscousFluidNormalize;
		return x;
		}
	}

	class ViewScroller implements Runnable {
		final SwapInterpolator swapInterpolator;
		final Scroller scroller;
		static final int SCROLL_ANIMATION_DURATION = 500;
		Runnable postRunnable = null;
		int lastY;

		ViewScroller(Interpolator interpolator) {
			this.swapInterpolator = new SwapInterpolator(interpolator);
			this.scroller = new Scroller(getContext(), swapInterpolator);
		}

		ViewScroller() {
			this(null);
		}

		public void swapInterpolator(Interpolator inter) {
			swapInterpolator.restore();
			swapInterpolator.swap(inter);
		}

		public void startScrollByDistacne(int dy, int duration) {
			if (dy != 0) {
				// Cancelling the posted runnable and the running Scroller stops an earlier
				// animation from scrolling at the same time as this one.
				removeCallbacks(this);
				scroller.forceFinished(true);
				// Only differences between positions reach scrollBy. Starting at Integer.MAX_VALUE
				// for upward moves and at 0 for downward ones keeps the Scroller's Y within int
				// range.
				lastY = dy < 0 ? Integer.MAX_VALUE : 0;
				// A negative duration falls back to 500 ms.
				scroller.startScroll(0, lastY, 0, dy, duration < 0 ? SCROLL_ANIMATION_DURATION : duration);
				post(this);
			}
		}

		public void startScrollByVelocity(int velocityY, int distanceY) {
			if (velocityY != 0) {
			removeCallbacks(this);
			scroller.forceFinished(true);

			lastY = velocityY < 0? Integer.MAX_VALUE  : 0;
			scroller.fling(0, lastY, 0, velocityY, 0, Integer.MAX_VALUE, 0, Integer.MAX_VALUE);

			// The fling is used only to measure how far this velocity would travel; distanceY is
			// clamped to that before being replaced by a timed startScroll.
			if (Math.abs(scroller.getFinalY() - lastY) < distanceY) {
				distanceY = Math.abs(scroller.getFinalY() - lastY);
			}

			scroller.startScroll(0, lastY, 0, velocityY < 0 ? -distanceY : distanceY, computeScrollDuration(distanceY));

			post(this);
			}
		}

		public boolean isAnimating() {
			return !scroller.isFinished();
		}

		public void stop(boolean finish) {
			removeCallbacks(this);
			endFling(finish);
		}

		public void endFling(boolean finish) {
			swapInterpolator.restore();
			scroller.forceFinished(true);
		}

		@Override
		public void run() {
			boolean more = scroller.computeScrollOffset();
			final int newY = scroller.getCurrY();

			// Scrolls by the change since the last frame rather than to an absolute Y.
			scrollBy(0, newY - lastY);

			if (more) {
				lastY = newY;
				post(this);
			} else {
				// When the animation ends, the original interpolator is restored.
				endFling(true);
			}

		}

	}

}
