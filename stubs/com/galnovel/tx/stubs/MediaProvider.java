// Stands in for the device's media store (authority "media"): MediaStore.scanFile, which runs when a file Uri is
// handed to the camera, gets a content Uri for the file, and a query of such a Uri (an image picker's result) gives
// the asked columns of the row's _id and _data (the file path), both when none are asked.
// Register: Robolectric.setupContentProvider(MediaProvider.class, "media").
package com.galnovel.tx.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class MediaProvider extends ContentProvider {
	private final List<String> files = new ArrayList<String>();

	/** The content Uri of a file, as the store gives it. */
	public synchronized Uri add(String path) {
		files.add(path);
		return Uri.parse("content://media/external/images/media/" + files.size());
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		Bundle out = new Bundle();
		out.putParcelable(Intent.EXTRA_STREAM, add(arg));
		return out;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		// Selection, its args and sortOrder are ignored, unlike the device's media store, which
		// filters and sorts rows by them.
		MatrixCursor c = new MatrixCursor(projection != null ? projection : new String[] { "_id", "_data" });
		int id = Integer.parseInt(uri.getLastPathSegment());
		c.newRow().add("_id", id).add("_data", files.get(id - 1));
		return c;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return "image/jpeg";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Always null and nothing is stored, unlike the media store, which adds a row and returns
		// its content Uri.
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
