/*
 * A content provider, registered under the "media" authority, that answers MediaStore image
 * queries from an in-memory list, so pickers see only what a test adds. install() must run first:
 * it empties the list and registers the provider. add() writes the bytes to a file and appends a
 * row whose id also serves as the date taken. query() returns every row for the images collection
 * Uri, or the row whose id matches the Uri's last segment, with columns in the order the
 * projection asks.
 */
package com.meltano.hnu.ui.activity.message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore.Images.Media;

/** The phone's picture store (MediaStore's "media" provider), holding the pictures a test puts there. */
public class DevicePictures extends ContentProvider {
	/**
	 * The list is static, so rows persist across provider instances until install() clears them.
	 * Each row is {id, name, path, id}, in the order of the all array in query().
	 */
	private static final List<Object[]> pictures = new ArrayList<Object[]>();

	/** Starts with no pictures: the test adds its own. */
	static void install() {
		pictures.clear();
		// This is the authority of MediaStore content Uris, so resolver queries for images reach
		// this class.
		Robolectric.setupContentProvider(DevicePictures.class, "media");
	}

	/** Writes a picture file and lists it with the given MediaStore id; its content Uri. */
	static Uri add(long id, File file, byte[] content) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		out.write(content);
		out.close();
		// The id fills both _ID and DATE_TAKEN, so a picture added with a larger id also has a
		// later date.
		pictures.add(new Object[] {id, file.getName(), file.getAbsolutePath(), id});
		// For example, id 7 gives EXTERNAL_CONTENT_URI with "7" appended, which query() matches by
		// that last segment.
		return Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath(String.valueOf(id)).build();
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		String[] all = {Media._ID, Media.DISPLAY_NAME, Media.DATA, Media.DATE_TAKEN};
		String[] columns = projection == null ? all : projection;
		MatrixCursor cursor = new MatrixCursor(columns);
		for (Object[] picture : pictures) {
			// The collection Uri matches every row; any other Uri matches the one row whose id
			// equals its last path segment.
			if (uri.equals(Media.EXTERNAL_CONTENT_URI) || uri.getLastPathSegment().equals(String.valueOf(picture[0]))) {
				Object[] row = new Object[columns.length];
				for (int i = 0; i < columns.length; i++) {
					// Each requested column is looked up by its position in all, so only those
					// four columns can be requested.
					row[i] = picture[java.util.Arrays.asList(all).indexOf(columns[i])];
				}
				cursor.addRow(row);
			}
		}
		return cursor;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return "image/png";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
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
