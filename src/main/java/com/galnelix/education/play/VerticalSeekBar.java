/*
 * Lays out, draws and touches a horizontal SeekBar in a turned frame. onMeasure and onSizeChanged
 * hand SeekBar swapped sizes, so its track runs along the view's height. onDraw then turns the
 * canvas so that track stands upright. Touches are turned into progress by hand and passed through
 * setProgress, which places the thumb again. All progress reports reach the caller through the
 * inner SeekBar listener, which marks a change as the user's while a touch is being tracked.
 */
package com.galnelix.education.play;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar stood on end: drawn turned a quarter left, so the bottom is 0 and the top is max, and
 * touched along its height. It reports to its own OnSeekBarChangeListener.
 */
public class VerticalSeekBar extends SeekBar {

	public interface OnSeekBarChangeListener {
		void onProgressChanged(VerticalSeekBar seekBar, int progress,
				boolean fromUser);

		void onStartTrackingTouch(VerticalSeekBar seekBar);

		void onStopTrackingTouch(VerticalSeekBar seekBar);
	}

	private OnSeekBarChangeListener mListener;
	/**
	 * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL. Touch progress is set through
	 * setProgress, where SeekBar reports fromUser as false, so this flag makes those changes count
	 * as the user's.
	 */
	private boolean mTracking;

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Every progress change, from touch or from code, reaches the own listener.
		super.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (mListener != null) {
					mListener.onProgressChanged(VerticalSeekBar.this, progress,
							fromUser || mTracking);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
	}

	public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
		mListener = listener;
	}

	// The horizontal bar is laid out with width and height swapped, then turned in onDraw.
	@Override
	protected synchronized void onMeasure(int widthMeasureSpec,
			int heightMeasureSpec) {
		// The specs are passed swapped and the measured result is swapped back, so a view 40 wide
		// and 300 high measures SeekBar as 300 wide and 40 high.
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// SeekBar sizes its track and thumb from the swapped sizes, so the track length is the
		// view's height.
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onDraw(Canvas c) {
		// After rotate(-90) and translate(-height, 0), the bar's x = 0 lands at the view's bottom
		// edge and x = height lands at its top.
		c.rotate(-90);
		c.translate(-getHeight(), 0);
		super.onDraw(c);
	}

	/**
	 * The thumb is placed again with the swapped size, since SeekBar places it by getWidth().
	 */
	@Override
	public synchronized void setProgress(int progress) {
		super.setProgress(progress);
		// The view's current width and height are passed, and onSizeChanged swaps them again, so
		// the thumb is placed along the height for the new progress.
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}

	/**
	 * The turned bar's left padding lies at the bottom: a touch there gives 0, one at the top
	 * padding gives max.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		// Each of down, move and up sets progress from the touch's y. Up then falls into cancel,
		// so both up and cancel end tracking and call onStopTrackingTouch.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mTracking = true;
			if (mListener != null) {
				mListener.onStartTrackingTouch(this);
			}
			trackTouch(event.getY());
			break;
		case MotionEvent.ACTION_MOVE:
			trackTouch(event.getY());
			break;
		case MotionEvent.ACTION_UP:
			trackTouch(event.getY());
			// fall through: the touch ends
		case MotionEvent.ACTION_CANCEL:
			mTracking = false;
			if (mListener != null) {
				mListener.onStopTrackingTouch(this);
			}
			break;
		}
		// The touch is consumed even for actions not listed, so the rest of the gesture keeps
		// coming here.
		return true;
	}

	private void trackTouch(float y) {
		// The paddings that SeekBar puts at the ends of its horizontal track are the bottom and
		// top here. Example: height 200, padding 10 at each end, max 100 gives available = 180.
		int available = getHeight() - getPaddingLeft() - getPaddingRight();
		// Continuing the example, y = 190 gives 200 - 190 - 10 = 0, and y = 10 gives 180.
		float fromBottom = getHeight() - y - getPaddingLeft();
		int progress = Math.round(fromBottom * getMax() / available);
		// Touches beyond the paddings give a value below 0 or above max, so the value is clamped
		// to 0..max. In the example, y = 10 gives round(180 * 100 / 180) = 100.
		setProgress(Math.max(0, Math.min(getMax(), progress)));
	}
}
