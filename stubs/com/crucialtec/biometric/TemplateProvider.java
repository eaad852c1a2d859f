/*
 * Stand-in for the swipe sensor SDK's template store (a device's library); not the vendor's code.
 * A table in databases/btp.db with the columns the app reads and writes through
 * FingerprintHandler.TEMPLATE_URI; a row's URI is TEMPLATE_URI/<finger index>.
 */
package com.crucialtec.biometric;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * A row URI has more than one path segment. On such a URI, query, update and delete match
 * _finger_index against the URI's last segment: that segment goes first in the arguments, and any
 * selection from the caller is ANDed after it. For example, an update on TEMPLATE_URI/3 with
 * "_type=?" and {"1"} runs "_finger_index=? AND (_type=?)" with {"3","1"}. Changes notify the URI
 * they touched, and cursors watch TEMPLATE_URI together with its descendants, so they see every
 * change.
 */
public class TemplateProvider extends ContentProvider {

    public static final String AUTHORITY = "com.crucialtec.biometric.template";

    private static final String TABLE = "template";
    private static final String INDEX = "_finger_index";

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), "btp.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (" + INDEX + " INTEGER PRIMARY KEY, "
                        + "_type INTEGER, _component_name TEXT, _app_title TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Cursor cursor = mHelper.getReadableDatabase().query(TABLE, projection,
                where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), FingerprintHandler.TEMPLATE_URI);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        if (isRow(uri)) {
            row.put(INDEX, ContentUris.parseId(uri));
        }
        long index = mHelper.getWritableDatabase().insert(TABLE, null, row);
        if (index < 0) {
            return null;
        }
        Uri rowUri = ContentUris.withAppendedId(FingerprintHandler.TEMPLATE_URI, index);
        getContext().getContentResolver().notifyChange(rowUri, null);
        return rowUri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mHelper.getWritableDatabase().update(TABLE, values,
                where(uri, selection), args(uri, selectionArgs));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mHelper.getWritableDatabase().delete(TABLE,
                where(uri, selection), args(uri, selectionArgs));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    private static boolean isRow(Uri uri) {
        return uri.getPathSegments().size() > 1;
    }

    private static String where(Uri uri, String selection) {
        if (!isRow(uri)) {
            return selection;
        }
        return selection == null || selection.length() == 0
                ? INDEX + "=?" : INDEX + "=? AND (" + selection + ")";
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        if (!isRow(uri)) {
            return selectionArgs;
        }
        int n = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[n + 1];
        args[0] = uri.getLastPathSegment();
        if (n > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, n);
        }
        return args;
    }
}
