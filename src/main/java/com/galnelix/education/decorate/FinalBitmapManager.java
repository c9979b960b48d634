/*
 * Holds a single FinalBitmap image loader for every caller, created when the class loads, with
 * immediate recycling turned off.
 */
package com.galnelix.education.decorate;

import com.llkj.cm.afinal.annotation.view.FinalBitmap;
import com.galnelix.app.ZwyContextKeeper;

public class FinalBitmapManager {

	static FinalBitmap fb;
	
	static {
		if (fb == null) {
			fb = FinalBitmap.create(ZwyContextKeeper.getInstance()).configRecycleImmediately(false);
		}
	}
	
	public static FinalBitmap getFinalBitmap(){
		return fb;
	}
	
}
