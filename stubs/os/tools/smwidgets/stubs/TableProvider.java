/*
 * Part of the stand-in providers in stubs/: one SQLite table in memory whose rows the provider's
 * callers insert and query.
 */
package os.tools.smwidgets.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * One in-memory SQLite table, made in onCreate from the subclass's name and columns; query and
 * insert use it, delete and update throw.
 */
abstract class TableProvider extends ContentProvider {
	private final String table;
	private final String columns;
	private SQLiteDatabase db;
	
	TableProvider(String table, String columns) {
		this.table = table;
		this.columns = columns;
	}
	
	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE " + table + " (" + columns + ")");
		return true;
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
	}
	
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, db.insert(table, null, values));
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
