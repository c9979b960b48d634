package com.galnelix.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.galnelix.app.ZwyContextKeeper;

/**
 * Small UI helpers for any screen: toasts that work from any thread through the app's main-thread
 * Handler, alert dialogs with one or two buttons, and hiding the soft keyboard.
 */
public class ZwyCommon {

	/**
	 * A short toast; from another thread it is posted to the main thread.
	 */
	public static void showToast(final String msg) {
		// Toast needs the main thread. The posted Runnable calls showToast again, and that second
		// call passes this check and shows the toast.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			ZwyContextKeeper.getHandler().post(new Runnable() {
				@Override
				public void run() {
					showToast(msg);
				}
			});
			return;
		}
		Toast.makeText(ZwyContextKeeper.getInstance(), msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * A message with one "确定" button.
	 */
	public static void showSimpleDialog(Context context, String title, String msg,
			DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(msg)
				.setPositiveButton("确定", listener).show();
	}

	public static void showTwoBtnDialog(Context context, String title, String msg,
			DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
		// The short form labels the buttons "确定" for OK and "取消" for cancel.
		showTwoBtnDialog(context, title, msg, "确定", okListener, "取消", cancelListener);
	}

	public static void showTwoBtnDialog(Context context, String title, String msg,
			String okText, DialogInterface.OnClickListener okListener,
			String cancelText, DialogInterface.OnClickListener cancelListener) {
		// A null listener still works, because an AlertDialog button closes the dialog on tap
		// whether or not a listener is set.
		new AlertDialog.Builder(context).setTitle(title).setMessage(msg)
				.setPositiveButton(okText, okListener)
				.setNegativeButton(cancelText, cancelListener).show();
	}

	public static void hideInputMethod(Activity activity) {
		View view = activity.getCurrentFocus();
		// With no focused view there is no window token to hide from, so nothing is done.
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
}
