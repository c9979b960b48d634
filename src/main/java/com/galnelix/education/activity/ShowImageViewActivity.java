/*
 * Shows the image paths in AddEditActivity.image_path as a swipeable pager with a circle
 * indicator, and lets the user remove the image being shown. The adapter reads that shared static
 * list directly, and the switch listener keeps index and the title counter in step with the
 * visible page. A delete panel is toggled by the delete icon or a long press on the image. Cancel,
 * a tap on the image or the back key hide it. Confirming removes the entry at index and closes the
 * screen when the list becomes empty; otherwise it returns to the first page and refreshes.
 */
package com.galnelix.education.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.llkj.cm.afinal.annotation.view.FinalBitmap;
import com.umeng.analytics.MobclickAgent;
import com.galnelix.education.phone.R;

import org.taptwo.android.widget.CircleFlowIndicator;
import org.taptwo.android.widget.ViewFlow;

public class ShowImageViewActivity extends Activity implements
		View.OnClickListener {
	private ViewFlow viewFlow;
	TextView title_text;
	/**
	 * Position of the page on screen, set by the switch listener and used as the removal position
	 * on delete; it starts at 0 to match the initial selection.
	 */
	int index = 0;
	View delete_view;
	Button delete_button, cancel_button;
	ImageAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_picture);
		title_text = (TextView) findViewById(R.id.title_text);
		initView();
	}

	private void initView() {
		findViewById(R.id.back_image).setOnClickListener(this);
		findViewById(R.id.delete_image).setOnClickListener(this);
		viewFlow = (ViewFlow) findViewById(R.id.viewflow);
		adapter = new ImageAdapter();
		viewFlow.setAdapter(adapter, 0);
		viewFlow.setOnViewSwitchListener(new ViewFlow.ViewSwitchListener() {
			@Override
			public void onSwitched(View view, int position) {
				index = position;
				// Shows a one-based counter: the third of five images gives "3/5".
				title_text.setText((index + 1) + "/"
						+ AddEditActivity.image_path.size());
			}
		});
		CircleFlowIndicator indic = (CircleFlowIndicator) findViewById(R.id.viewflowindic);
		viewFlow.setFlowIndicator(indic);
		delete_view = findViewById(R.id.delete_view);
		// The delete confirmation panel starts hidden, and every handler below switches it only
		// between GONE and VISIBLE.
		delete_view.setVisibility(View.GONE);
		delete_button = (Button) findViewById(R.id.delete_button);
		cancel_button = (Button) findViewById(R.id.cancel_button);
		cancel_button.setOnClickListener(this);
		delete_button.setOnClickListener(this);
	}
	
	@Override
	public void onBackPressed() {
		// Back first closes an open delete panel and leaves the screen only when the panel is
		// already hidden.
		if (delete_view.getVisibility() == View.VISIBLE) {
			delete_view.setVisibility(View.GONE);
		} else
			super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.back_image:
			finish();
			break;
		case R.id.delete_image:
			if (delete_view.getVisibility() == View.VISIBLE) {
				delete_view.setVisibility(View.GONE);
			} else
				delete_view.setVisibility(View.VISIBLE);
			break;
		case R.id.delete_button:
			// Removes from the list shared with AddEditActivity, so that screen sees the shorter
			// list too.
			AddEditActivity.image_path.remove(index);
			// With no images left there is nothing to page through, so the screen closes.
			if (AddEditActivity.image_path.size() == 0)
				finish();
			else {
				// Goes back to the first page, then rebuilds the pages from the shortened list.
				viewFlow.setSelection(0);
				adapter.notifyDataSetChanged();
				if (delete_view.getVisibility() == View.VISIBLE) {
					delete_view.setVisibility(View.GONE);
				}
			}
			break;
		case R.id.cancel_button:
			if (delete_view.getVisibility() == View.VISIBLE) {
				delete_view.setVisibility(View.GONE);
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each analytics service gets a resume here and a matching pause in onPause.
		MobclickAgent.onResume(this);
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		StatService.onPause(this);
	}

	/**
	 * Adapter over the shared static path list; getItem and getItemId both return the position
	 * itself.
	 */
	class ImageAdapter extends BaseAdapter {
		FinalBitmap fb = FinalBitmap.create(ShowImageViewActivity.this);
		private LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		public ImageAdapter() {
		}

		@Override
		public int getCount() {
			return AddEditActivity.image_path.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			if (convertView == null) {
				holder = new Holder();
				convertView = mInflater.inflate(R.layout.image_item, null);
				holder.image = (ImageView) convertView.findViewById(R.id.imgView);
				// The holder kept in the tag lets a recycled view skip the findViewById lookup.
				convertView.setTag(holder);
			} else
				holder = (Holder) convertView.getTag();
			String path = AddEditActivity.image_path.get(position);
			fb.display(holder.image, path);
			// Listeners are set again on every bind, which replaces those left on a recycled view.
			holder.image.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					// A long press toggles the delete panel, the same as the delete icon.
					if (delete_view.getVisibility() == View.VISIBLE) {
						delete_view.setVisibility(View.GONE);
					} else
						delete_view.setVisibility(View.VISIBLE);
					return true;
				}
			});
			holder.image.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// A plain tap only hides the panel and never shows it.
					if (delete_view.getVisibility() == View.VISIBLE) {
						delete_view.setVisibility(View.GONE);
					}
				}
			});
			return convertView;
		}

		class Holder {
			View progress;
			ImageView image;
		}
	}
}
