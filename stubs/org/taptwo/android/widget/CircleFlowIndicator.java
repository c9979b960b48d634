package org.taptwo.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the ViewFlow's dot indicator: one dot for each view of the flow, the shown one
 * white and the others grey, centred in a row.
 */
public class CircleFlowIndicator extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float radius;
	private int position;
	private int count;

	public CircleFlowIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		// XML attributes for the colours and radius are ignored here, unlike CircleFlowIndicator,
		// which reads them.
		radius = 4 * context.getResources().getDisplayMetrics().density;
	}

	/** Called by ViewFlow on each switch. */
	void show(int position, int count) {
		this.position = position;
		this.count = count;
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(resolveSize((int) (radius * 4 * Math.max(count, 1)), widthMeasureSpec),
				resolveSize((int) (radius * 4), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float step = radius * 4;
		float x = (getWidth() - step * count) / 2 + step / 2;
		for (int i = 0; i < count; i++) {
			paint.setColor(i == position ? Color.WHITE : Color.GRAY);
			canvas.drawCircle(x + i * step, getHeight() / 2f, radius, paint);
		}
	}
}
