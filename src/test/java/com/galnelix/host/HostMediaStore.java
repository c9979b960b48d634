package com.galnelix.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;

/**
 * Host side: a stand-in for the phone's media store (authority "media"), which Robolectric lacks.
 * Android hands a file:// EXTRA_OUTPUT to it ("scan_file") for apps that target below 30; this
 * answers with the file's own address. It holds no media: queries find nothing and changes change
 * nothing.
 */
public class HostMediaStore extends ContentProvider {
	@Override
	public boolean onCreate() {
		// Returning true reports that the provider loaded.
		return true;
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		Bundle out = new Bundle();
		// Any other method gets an empty Bundle, never null.
		if ("scan_file".equals(method)) {
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
		}
		return out;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
