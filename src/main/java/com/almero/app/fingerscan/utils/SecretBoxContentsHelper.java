/*
 * Tells whether any hidden content exists by querying four content providers: notes, gallery,
 * music and voice recordings. isSecretBoxUsed asks them in that order and stops at the first that
 * reports at least one item. Each private check runs its own query, closes the cursor and treats a
 * null cursor as empty. The helper keeps the context whose content resolver it uses.
 */
package com.almero.app.fingerscan.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

public class SecretBoxContentsHelper {
    public final String TAG = SecretBoxContentsHelper.class.getSimpleName();
    public Context mContext;
    
    public static final Uri NOTES_CONTENT_URI = Uri.parse("content://com.almero.app.safebox/notes");
    public static final Uri GALLERY_URI = Uri.parse("content://com.android.gallery3d.secret.contentprovider/secret_contents");
    public static final Uri MUSIC_URI = Uri.parse("content://com.almero.app.music.db.secretbox/audio");
    public static final Uri RECORDER_URI = Uri.parse("content://com.almero.app.safebox.view.voicerec/safeboxvoicerec");
    public static final String CURRENT_PATH = "_currentpath";

    public SecretBoxContentsHelper(Context context) {
        this.mContext = context;
    }

    public boolean isSecretBoxUsed(Context context) {
        // The || chain short-circuits, so later providers are not queried once an earlier one has
        // content; all four are queried only when the answer is false.
        if(getSecretNotes() || getSecretGallery() || getSecretMusic() || getSecretRecorder()) {
            return true;
        } else {
            return false;
        }
    }

    private boolean getSecretNotes() {
        Cursor cursor = mContext.getContentResolver().query(NOTES_CONTENT_URI, null, null,null,null);
        // A null cursor from the resolver counts as zero rows, giving false.
        int count = cursor != null ? cursor.getCount() : 0;
        
        if(cursor != null) {
            // The cursor is closed before the count is tested, so both return paths have already
            // released it.
            cursor.close();
        }
        if(count >= 1) {
            Log.v(TAG,"getSecretNotes()"+" true");
            return true;
        }
        else {
            Log.v(TAG,"getSecretNotes()"+" false");
            return false;
        }
    }

    private boolean getSecretGallery() {
        Cursor cursor = mContext.getContentResolver().query(GALLERY_URI,null,null,null,null);
        int count = cursor != null ? cursor.getCount() : 0;
        
        if(cursor != null) {
            cursor.close();
        }
        if(count >= 1) {
            Log.v(TAG,"getSecretGallery()"+" true");
            return true;
        }
        else {
            Log.v(TAG,"getSecretGallery()"+" false");
            return false;
        }
    }

    private boolean getSecretMusic() {
        String selection = null;
        // Asks the provider for a single count(*) column, so the answer sits in the first column
        // of the first row rather than in the cursor's row count.
        String[] columns = new String[] {
            "count(*)"
        };

        // Stays -1 when the cursor is null or has no row, which the >= 1 test treats as no music.
        int count = -1;
        Cursor cursor = mContext.getContentResolver().query(MUSIC_URI, columns, selection, null, null);
        
        if(cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            count = cursor.getInt(0);
        }
        if(cursor != null) {
            cursor.close();
        }
        
        if(count >= 1) {
            Log.v(TAG,"getSecretMusic()"+" true");
            return true;
        }
        else {
            Log.v(TAG,"getSecretMusic()"+" false");
            return false;
        }
        
    }

    private boolean getSecretRecorder() {
        String selection;
        final String SORT_ORDER = "_id DESC";
        final String[] PROJECTION_DETAIL = new String[] {"_id", "title", "duration", "_size", "_data", "mime_type", CURRENT_PATH};
        // The pieces below join into (mime_type="audio/amr" OR ... OR mime_type="unknown") AND
        // (is_music=1), so only rows with one of the six listed types and is_music equal to 1 are
        // counted.
        final String AUDIO_RECODE_SELECT = "(mime_type=\"" + "audio/amr" + "\"" ;
        selection = AUDIO_RECODE_SELECT + " OR mime_type=\"" + "audio/qcp" + "\"";
        selection = selection + " OR mime_type=\"" + "audio/qcelp" + "\"";
        selection = selection + " OR mime_type=\"" + "audio/x-qcelp" + "\"";
        selection = selection + " OR mime_type=\"" + "audio/mp4" + "\"";
        selection = selection + " OR mime_type=\"" + "unknown" + "\"";
        selection = selection + ")";
        selection = selection + " AND (is_music=1)";

        // Only the row count is used; the projection and the descending _id order do not change
        // it.
        Cursor cursor = mContext.getContentResolver().query(RECORDER_URI, PROJECTION_DETAIL, selection, null, SORT_ORDER);
        int count = cursor != null ? cursor.getCount() : 0;
        
        if(cursor != null) {
            cursor.close();
        }
        if(count >= 1) {
            Log.v(TAG,"getSecretRecorder()"+" true");
            return true;
        }
        else {
            Log.v(TAG,"getSecretRecorder()"+" false");
            return false;
        }
    }

}
