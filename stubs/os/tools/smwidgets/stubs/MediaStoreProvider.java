/*
 * Stand-in for the media store's images (content://media/...), which Android's own media provider
 * serves and Robolectric lacks. Each inserted image is a row of an SQLite table in memory with its
 * file path in the DATA column; a query for an image's URI reads its row.
 */
package os.tools.smwidgets.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

public class MediaStoreProvider extends ContentProvider {
	private SQLiteDatabase db;
	
	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE Images (_id INTEGER PRIMARY KEY, " + MediaStore.Images.Media.DATA + " TEXT)");
		return true;
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query("Images", projection, "_id = ?", new String[] { String.valueOf(ContentUris.parseId(uri)) }, null, null, null);
	}
	
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, db.insert("Images", null, values));
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public String getType(Uri uri) {
		return null;
	}
}
