package me.maxwin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Stand-in for the XListView widget: a ListView whose header asks for a refresh when the list
 * is pulled down at its top, and whose footer, while loading more is enabled, asks for more when
 * tapped or when the list is pulled up at its end. stopRefresh and stopLoadMore end those states.
 * Header and footer are built in code.
 */
public class XListView extends ListView {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	private final TextView headerText;
	private final TextView footerText;
	private final int pullDistance;
	private IXListViewListener listener;
	private boolean refreshing, loading, pullLoad;
	private float downY;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		pullDistance = (int) (60 * context.getResources().getDisplayMetrics().density);
		headerText = row(context);
		footerText = row(context);
		footerText.setText("查看更多");
		footerText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				loadMore();
			}
		});
		addHeaderView((View) headerText.getParent(), null, false);
		addFooterView((View) footerText.getParent(), null, false);
	}

	/** A text row in a holder that shrinks to nothing while the text is hidden. */
	private static TextView row(Context context) {
		LinearLayout holder = new LinearLayout(context);
		TextView text = new TextView(context);
		text.setGravity(Gravity.CENTER);
		int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
		text.setPadding(0, pad, 0, pad);
		text.setVisibility(View.GONE);
		holder.addView(text, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		return text;
	}

	public void setXListViewListener(IXListViewListener listener) {
		this.listener = listener;
	}

	public void setPullLoadEnable(boolean enable) {
		pullLoad = enable;
		footerText.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	public void stopRefresh() {
		refreshing = false;
		headerText.setVisibility(View.GONE);
	}

	public void stopLoadMore() {
		loading = false;
		footerText.setText("查看更多");
	}

	/** A press on a row goes to the row, so the start of a pull is taken here as well. */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downY = ev.getY();
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// The header here is a text row of fixed height, unlike XListView, whose header
			// stretches with the pull and springs back when released.
			if (!refreshing && getFirstVisiblePosition() == 0 && ev.getY() - downY > 0) {
				headerText.setText(ev.getY() - downY > pullDistance ? "松开刷新" : "下拉刷新");
				headerText.setVisibility(View.VISIBLE);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			float dy = ev.getY() - downY;
			if (!refreshing && headerText.getVisibility() == View.VISIBLE) {
				if (dy > pullDistance && ev.getAction() == MotionEvent.ACTION_UP) {
					refreshing = true;
					headerText.setText("正在刷新...");
					if (listener != null) {
						listener.onRefresh();
					}
				} else {
					headerText.setVisibility(View.GONE);
				}
			} else if (dy < -pullDistance && getLastVisiblePosition() == getCount() - 1) {
				loadMore();
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	private void loadMore() {
		if (!pullLoad || loading) {
			return;
		}
		loading = true;
		footerText.setText("正在加载...");
		if (listener != null) {
			listener.onLoadMore();
		}
	}
}
