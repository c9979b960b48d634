package org.taptwo.android.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Adapter;
import android.widget.FrameLayout;

/**
 * Stand-in for the ViewFlow widget: shows one view of its adapter at a time; a horizontal swipe
 * goes to the next or previous one. Each switch is told to the listener and to the indicator,
 * and a change of the adapter's data shows the current position again.
 */
public class ViewFlow extends FrameLayout {

	public interface ViewSwitchListener {
		void onSwitched(View view, int position);
	}

	private final int touchSlop;
	private Adapter adapter;
	private ViewSwitchListener switchListener;
	private CircleFlowIndicator indicator;
	private int current;
	private float downX;
	private boolean swiping;

	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			setSelection(current);
		}
	};

	public ViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setAdapter(Adapter adapter, int position) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		adapter.registerDataSetObserver(observer);
		setSelection(position);
	}

	public void setOnViewSwitchListener(ViewSwitchListener listener) {
		switchListener = listener;
	}

	public void setFlowIndicator(CircleFlowIndicator indicator) {
		this.indicator = indicator;
		indicator.show(current, adapter == null ? 0 : adapter.getCount());
	}

	public void setSelection(int position) {
		removeAllViews();
		int count = adapter == null ? 0 : adapter.getCount();
		current = Math.max(0, Math.min(position, count - 1));
		if (indicator != null) {
			indicator.show(current, count);
		}
		if (count == 0) {
			return;
		}
		// Only the current view is built, always without a convertView, and a swipe jumps with no
		// scroll animation, unlike ViewFlow, which keeps neighbouring views and scrolls between
		// them.
		View view = adapter.getView(current, null, this);
		addView(view);
		if (switchListener != null) {
			switchListener.onSwitched(view, current);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			swiping = false;
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - downX) > touchSlop) {
			swiping = true;
		}
		return swiping;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
		} else if (ev.getAction() == MotionEvent.ACTION_UP) {
			float dx = ev.getX() - downX;
			if (dx < -touchSlop && current < adapter.getCount() - 1) {
				setSelection(current + 1);
			} else if (dx > touchSlop && current > 0) {
				setSelection(current - 1);
			}
		}
		return true;
	}
}
