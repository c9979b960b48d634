/*
 * Receives the tab index chosen in MainTopTabManager, from 0 to 4.
 */
package com.galnelix.education.decorate;

public interface onItemPressed {
	void onItemPressed(int itemId);
}
