/*
 * Binds a list header view, setting its item_text title and keeping its bottom view; with a null
 * view, every field stays null.
 */
package com.galnelix.education.decorate;

import android.view.View;
import android.widget.TextView;

import com.galnelix.education.phone.R;

public class TopHolder {
	public View parentView,bottom_view;
	public TextView title;

	public TopHolder(View parentView,String titleString) {
		if (parentView == null) {
			return;
		}
		this.parentView = parentView;
		title = (TextView) parentView.findViewById(R.id.item_text);
		title.setText(titleString);
		bottom_view=parentView.findViewById(R.id.item_bottom_view);
	}
}
