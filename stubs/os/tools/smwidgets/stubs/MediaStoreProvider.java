/*
 * Stand-in for the media store's images (content://media/...), which Android's own media provider
 * serves and Robolectric lacks. Each inserted image is a row of an SQLite table in memory with its
 * file path in the DATA column; a query for an image's URI reads its row.
 */
package os.tools.smwidgets.stubs;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class MediaStoreProvider extends TableProvider {
	public MediaStoreProvider() {
		super("Images", "_id INTEGER PRIMARY KEY, " + MediaStore.Images.Media.DATA + " TEXT");
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return super.query(uri, projection, "_id = ?", new String[] { String.valueOf(ContentUris.parseId(uri)) }, null);
	}
}
