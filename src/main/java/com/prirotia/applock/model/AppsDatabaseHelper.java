/*
 * Provides one shared SQLiteDatabase for the apps table, opened directly from a file in the app's
 * files directory. If the file can't be opened when the helper is first built, apps.sqlite is
 * copied out of the assets. getInstance then opens it and, if its stored version is below 4, runs
 * SQL scripts from assets/db_update_scripts inside transactions. The opened handle is cached and
 * returned to every caller.
 */
package com.prirotia.applock.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AppsDatabaseHelper extends SQLiteOpenHelper {

	public static AppsDatabaseHelper instance;
	private static String dbName = "apps.sqlite";
	private Context context;
	private String dbPath;
	private SQLiteDatabase database;

	private AppsDatabaseHelper(Context context) {
		// Version 4 is the target schema version. It is also the bound checked in getInstance and
		// the value runScript writes.
		super(context, dbName, null, 4);
		this.dbPath = context.getFilesDir().getAbsolutePath() + "/" + dbName;
		// isOpen tries to open the file, and a failure (for instance, no file yet) triggers the
		// copy. The context argument is passed on because the context field is only set later, in
		// getInstance.
		if (!this.isOpen()) {
		    this.copyDatabaseFromAssets(context);
		}
	}

	public static AppsDatabaseHelper getInstance(Context context) {
		if (instance == null) {
			instance = new AppsDatabaseHelper(context);
			// Must be set before applyUpgrade runs, since runScript reads assets through this
			// field.
			instance.context = context;
			try {
				if(instance.database == null)
					instance.getDatabase();
			} catch (Exception e) {
			}
			// Example: a file stored at version 3 leads to applyUpgrade(db, 3, 4).
			if(instance.database != null &&
					4 > instance.database.getVersion()) {
				Log.v("APP_LOCK", "CHECK IN getInstance");
				instance.applyUpgrade(instance.database, instance.database.getVersion(), 4);
			}
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	 	Log.v("APP_LOCK", "onUpgrade");
		applyUpgrade(db, oldVersion, newVersion);
	}

	private void applyUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
		Log.v("APP_LOCK", "DB IS " + (db == null ? "NULL" : "NOT NULL"));
		if(db != null) {
			Log.v("APP_LOCK", "OLD  " + oldVersion + " NEW " + newVersion);
			// From version 2 or 3 to 4, 3.sql runs first, and 4.sql and 5.sql run only if it
			// succeeded. A target of 2 runs 2.sql, and any other pair does nothing.
			if ((oldVersion == 3 && newVersion == 4) || (oldVersion == 2 && newVersion == 4)) {
				boolean runSelectedUpdate = runScript(db,"3.sql");
				Log.v("APP_LOCK", "SCRIPT RES " + runSelectedUpdate);
				if(runSelectedUpdate) {

					boolean scriptRes4 = runScript(db, "4.sql");
					boolean scriptRes5 = runScript(db, "5.sql");
					Log.v("APP_LOCK", "SCRIPT RES 4" + scriptRes4);
					Log.v("APP_LOCK", "SCRIPT RES 5" + scriptRes5);

				}
			}
			else if(newVersion == 2) {
				runScript(db, "2.sql");
			}
		}
	}

	/**
	 * Reads the whole asset as text and passes it to one execSQL call in a transaction that also
	 * sets the version to 4. It returns false when reading or executing throws.
	 */
	private boolean runScript(SQLiteDatabase db, String scriptName) {
        // Do any changes necessary as part of the update.
		StringBuilder sb = new StringBuilder();
		try {
			InputStream fileStream = this.context.getAssets().open("db_update_scripts/" + scriptName);
			int read = 0;
			byte[] buffer = new byte[1024];
			while ((read = fileStream.read(buffer)) > 0) {
				sb.append(new String(buffer, 0, read));
			}
			fileStream.close();
			String update = sb.toString();
			db.beginTransaction();
			try {
				db.execSQL(update);
				db.setVersion(4);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
        }
		return  false;
	}


	/**
	 * Overwrites the file at dbPath with the asset in 1 KB chunks. An IOException is only printed,
	 * which leaves the file unopenable.
	 */
	private void copyDatabaseFromAssets(Context context) {
		InputStream dbInputStream;
		try {
			dbInputStream = context.getAssets().open(dbName);
			FileOutputStream dbOutputStream = new FileOutputStream(dbPath);
			int read;
			byte[] buffer = new byte[1024];
			while ((read = dbInputStream.read(buffer)) > 0) {
				dbOutputStream.write(buffer, 0, read);
			}
			dbOutputStream.flush();
			dbOutputStream.close();
			dbInputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private boolean isOpen() {
		return this.getDatabase() != null;
	}

	/**
	 * Opens the file on the first successful call and caches the handle. Until the file can be
	 * opened it returns null instead of throwing.
	 */
	public SQLiteDatabase getDatabase() {
		if (this.database == null) {
			try {
				this.database = SQLiteDatabase.openDatabase(this.dbPath, null,
						SQLiteDatabase.OPEN_READWRITE);
			} catch (Exception e) {
			}
		}
		return this.database;
	}
}
