/*
 * Lets the user pick or shoot one picture and leaves a copy in the app's image folder for the
 * calling screen. onCreate makes the target file and starts the album picker or the camera.
 * onActivityResult fills the file, checks it, crops it when asked, writes its path into a static
 * of the caller, then finishes. onSaveInstanceState keeps the target file across a recreation, so
 * the result still finds it.
 */
package com.galnelix.education.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;
import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyCommon;
import com.galnelix.education.phone.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Gets one picture from the album (type 0) or the camera (type 1), copies it under the save path
 * and hands its path to the caller's static save_image_path. With enable_zoom the picture is cut
 * to a centred square for the avatar (PersonCenterActivity); otherwise it goes to AddEditActivity.
 * Both statics are set by the caller before it starts this screen.
 */
public class ZwyCameraActicity extends Activity {
	public static int type = 0;
	public static boolean enable_zoom = false;

	static final int PICK_IMAGE = 1;
	static final int TAKE_IMAGE = 2;

	/**
	 * The file the result goes to. The camera writes it directly through EXTRA_OUTPUT; an album
	 * pick is copied into it.
	 */
	File imageFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_layout);
		if (savedInstanceState != null) {
			// Recreated while the picker or camera was open: its result is still to come.
			imageFile = new File(savedInstanceState.getString("imageFile"));
			return;
		}
		File folder = new File(ZwyContextKeeper.getSavePath() + "image/");
		folder.mkdirs();
		// Naming the file after the current time in milliseconds keeps pictures from overwriting
		// one another.
		imageFile = new File(folder, System.currentTimeMillis() + ".jpg");
		if (type == 1) {
			Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
			startActivityForResult(i, TAKE_IMAGE);
		} else {
			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			i.setType("image/*");
			startActivityForResult(i, PICK_IMAGE);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("imageFile", imageFile.getAbsolutePath());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancel or failure in the picker or camera leaves nothing behind: the screen just
		// closes and no path is set.
		if (resultCode != RESULT_OK) {
			finish();
			return;
		}
		try {
			if (requestCode == PICK_IMAGE) {
				// The camera has already written imageFile, so only an album pick needs copying.
				copy(getContentResolver().openInputStream(data.getData()), imageFile);
			}
			// An empty file means the camera or the copy produced nothing; the throw sends it to
			// the cleanup below.
			if (imageFile.length() == 0) {
				throw new Exception("no picture in " + imageFile);
			}
			if (enable_zoom) {
				cropSquare(imageFile);
				PersonCenterActivity.save_image_path = imageFile.getAbsolutePath();
			} else {
				AddEditActivity.save_image_path = imageFile.getAbsolutePath();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// The partly written file is removed, and the caller's path is left as it was.
			imageFile.delete();
			ZwyCommon.showToast("获取图片失败");
		}
		finish();
	}

	private void copy(InputStream in, File file) throws Exception {
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int len;
			// read gives -1 at the end of the stream, which ends the loop.
			while ((len = in.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}
		} finally {
			in.close();
			out.close();
		}
	}

	/**
	 * Rewrites the file with the largest centred square of its picture.
	 */
	private void cropSquare(File file) throws Exception {
		Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
		if (bitmap == null) {
			throw new Exception("not a picture: " + file);
		}
		// Example: a 4000×3000 picture gives size 3000, a left offset of (4000-3000)/2 = 500 and a
		// top offset of 0, so the middle 3000×3000 is kept.
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2,
				(bitmap.getHeight() - size) / 2, size, size);
		OutputStream out = new FileOutputStream(file);
		try {
			// JPEG at quality 90 of 100; the new picture overwrites the original file in place.
			square.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} finally {
			out.close();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		StatService.onPause(this);
	}
}
