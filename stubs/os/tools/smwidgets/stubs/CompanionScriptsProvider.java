/*
 * Stand-in for the companion app's script list, content://PACKAGE.dataprovider/Scripts: the
 * companion (os.tools.scriptmanager, paid edition os.tools.scriptmanagerpro) is not part of this
 * project. Its scripts are rows of an SQLite table in memory; query runs the caller's selection over
 * them, with the columns in the companion's order.
 */
package os.tools.smwidgets.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class CompanionScriptsProvider extends ContentProvider {
	private SQLiteDatabase db;
	
	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE Scripts (id INTEGER PRIMARY KEY, name TEXT, alias TEXT, flags INTEGER, "
				+ "args TEXT, parent TEXT, favoriteIndex INTEGER, isDirectory INTEGER)");
		return true;
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query("Scripts", projection, selection, selectionArgs, null, null, sortOrder);
	}
	
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, db.insert("Scripts", null, values));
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
