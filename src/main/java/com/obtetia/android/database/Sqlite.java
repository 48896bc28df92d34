/*
 * Opens the app's SQLite file through SQLiteOpenHelper and defines no tables itself; AbstractTable
 * creates them per class on first use. onCreate only stores the new handle in the static
 * mDatabase, which getDatabase returns, and onUpgrade reruns onCreate, so an upgrade keeps the
 * existing tables.
 */
package com.obtetia.android.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.obtetia.android.App;

public class Sqlite extends SQLiteOpenHelper {

	private static final String className = "Sqlite";
	public static final String DATABASE_NAME = "obtetia11.db";
	static SQLiteDatabase mDatabase;
	private static Sqlite mInstance = null;
	private static int DATABASE_VERSION = 1;

	protected int getVersion(Context c) {
		return 0;
	}

	public Sqlite(Context context) {
		// The schema version passed here is fixed at 3; DATABASE_VERSION and getVersionDb do not
		// affect it.
		super(context, DATABASE_NAME, null, 3);
	}

	public SQLiteDatabase getDatabase() {
		return mDatabase;
	}

	
	public static Sqlite getInstance(Context ctx) {
		if (mInstance == null) {
			mInstance = new Sqlite(ctx.getApplicationContext());
		}
		return mInstance;
	}

	@Override
	protected void finalize() throws Throwable {
		close();
	    super.finalize();
	}
	
	@Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }
	
	@Override
	public void onCreate(SQLiteDatabase database) {
		try {
			// mDatabase is set only when the file is first created or upgraded, so getDatabase
			// returns null in a process that opened an existing file.
			mDatabase = database;
		} catch (Exception e) {
			e.printStackTrace();
			App.makeLog(e, className, "onCreate", "erro gen\ufffdrico");
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(Sqlite.class.getName(),  "Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will destroy all old data");	
		this.onCreate(db);
	}
	
	public static int getVersionDb(Context c) {
		try {
			// Uses the installed package's versionCode, with the catch branch value as a fallback
			// when the lookup fails.
			DATABASE_VERSION = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			DATABASE_VERSION = 70;
			App.makeLog(e, className, "getVersionDb", "erro gen\ufffdrico");
		}
		return DATABASE_VERSION;
	}
}
