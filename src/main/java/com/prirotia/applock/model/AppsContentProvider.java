/*
 * Exposes the single "apps" SQLite table through a ContentProvider at contentUri. The UriMatcher
 * separates the whole-table URI from one ending in a numeric id. Delete, update and query narrow
 * an id URI with an _id condition, while insert accepts only the table URI. The database handle
 * comes from the AppsDatabaseHelper singleton fetched in onCreate. Each write notifies observers
 * of the URI, and query registers its cursor for those notifications, so cursors refresh after
 * changes.
 */
package com.prirotia.applock.model;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashSet;

public  class AppsContentProvider extends ContentProvider {

    private static String authority = "com.prirotia.applock.model.appsloader.free";
    private static String basePath = "apps";
    /**
     * Column names shared with callers; checkProjection accepts only these five.
     */
    public static String displayNameColumn = "display_name";
    public static String idColumn = "_id";
    public static String packageNameColumn ="package_name";
    public static String statusColumn = "status";
    public static String advancedLockColumn = "ISAdvancedLock";

    public static Uri contentUri = Uri.parse("content://" + authority + "/" + basePath);
    private static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Match codes returned by uriMatcher: apps for the bare table URI, appsID for the table URI
     * followed by a number.
     */
    private static final int apps = 10;
    private static final int appsID = 20;

    static {
        uriMatcher.addURI(authority, basePath, apps);
        // The # wildcard matches digits only, so a path such as apps/abc yields NO_MATCH and each
        // method throws IllegalArgumentException.
        uriMatcher.addURI(authority, basePath + "/#", appsID);
    }

    /**
     * Assigned in onCreate, which the framework calls before any query or write; every other
     * method dereferences it.
     */
    private AppsDatabaseHelper dbHelper;


    /**
     * Rejects a projection that names any column outside the five known ones. A null projection
     * passes, and the query then returns all columns. For example, {"_id","label"} throws because
     * label is not listed.
     */
    private void checkProjection(String[] projection) {
        String[] available = {packageNameColumn, displayNameColumn, statusColumn, idColumn, advancedLockColumn};
        if (projection != null) {
            HashSet<String> requestedColumns = new HashSet<>(Arrays.asList(projection));
            HashSet<String> availableColumns = new HashSet<>(Arrays.asList(available));

            if (!availableColumns.containsAll(requestedColumns)) {
                // Check for invalid columns
                throw new IllegalArgumentException("Unknown columns in projection");
            }
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // On an id URI, the id from the last path segment is ANDed with the caller's selection.
        // With no selection, the id condition is used alone and the args are dropped. For example,
        // apps/7 with "status=?" deletes rows where _id=7 and status=?.
        int uriType = uriMatcher.match(uri);
        SQLiteDatabase sqlDb = dbHelper.getDatabase();
        int rowsDeleted = 0;
        switch (uriType) {
            case apps:
                // A null selection here deletes every row; AppsLoader calls it this way to clear
                // the table before refilling it.
                rowsDeleted = sqlDb.delete("apps", selection,
                        selectionArgs);
                break;
            case appsID:
                String id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsDeleted = sqlDb.delete("apps",
                            idColumn + "=" + id,
                            null);
                } else {
                    rowsDeleted = sqlDb.delete("apps",
                            idColumn + "=" + id
                                    + " and " + selection,
                            selectionArgs);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Observers are notified even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsDeleted;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only the bare table URI is accepted; an id URI throws IllegalArgumentException.
        int uriType = uriMatcher.match(uri);
        SQLiteDatabase sqlDb = dbHelper.getDatabase();
        long id = 0;
        switch (uriType) {
            case apps:
                id = sqlDb.insert("apps", null, values);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        // The returned uri is the new row's full content uri. A failed insert gives -1 there.
        return Uri.parse(contentUri + "/" + id);
    }

    @Override
    public boolean onCreate() {
        dbHelper = AppsDatabaseHelper.getInstance(getContext());
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        // Using SQLiteQueryBuilder instead of query() method
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        // Check if the caller has requested a column which does not exists
        checkProjection(projection);

        // Set the table
        queryBuilder.setTables("apps");

        // For an id URI, the _id condition is placed in the builder's WHERE clause, and the
        // builder ANDs it with the caller's selection.
        int uriType = uriMatcher.match(uri);
        switch (uriType) {
            case apps:
                break;
            case appsID:
                // adding the ID to the original query
                queryBuilder.appendWhere(idColumn + "="
                        + uri.getLastPathSegment());
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        SQLiteDatabase db = dbHelper.getDatabase();

        Cursor cursor = queryBuilder.query(db, projection, selection,
                selectionArgs, null, null, sortOrder);
        // Make sure that potential listeners are getting notified
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {

        // URI handling matches delete. On the table URI the caller's selection alone picks the
        // rows, as in LockedAppsManager's update by package name. On an id URI the selection is
        // narrowed to that _id.
        int uriType = uriMatcher.match(uri);
        SQLiteDatabase sqlDb = dbHelper.getDatabase();
        int rowsUpdated = 0;
        switch (uriType) {
            case apps:
                rowsUpdated = sqlDb.update("apps",
                        values,
                        selection,
                        selectionArgs);
                break;
            case appsID:
                String id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = sqlDb.update("apps",
                            values,
                            idColumn + "=" + id,
                            null);
                } else {
                    rowsUpdated = sqlDb.update("apps",
                            values,
                            idColumn + "=" + id
                                    + " and "
                                    + selection,
                            selectionArgs);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsUpdated;
    }
}
