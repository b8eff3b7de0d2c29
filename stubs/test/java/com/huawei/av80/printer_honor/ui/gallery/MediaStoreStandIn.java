/*
 * Stand-in for the phone's media store (the "media" provider behind MediaStore.Images). An image
 * file inserted under MediaStore.Images.Media.EXTERNAL_CONTENT_URI with its _data path gets the
 * columns the media scanner fills from the file: display name, bucket id and name (its folder),
 * mime type from the extension, size and times. Queries run on an in-memory SQLite table, and
 * each insert or delete tells the observers of the images URI. A file inserted under
 * MediaStore.Video.Media.EXTERNAL_CONTENT_URI goes to the video table, with its duration as the
 * media retriever reads it from the file.
 */
package com.huawei.av80.printer_honor.ui.gallery;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import org.robolectric.Robolectric;

import java.io.File;

public class MediaStoreStandIn extends ContentProvider {

    private SQLiteDatabase db;

    /**
     * Registers the stand-in as the "media" provider of the test's application.
     */
    public static void install() {
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT,"
                + " bucket_id INTEGER, bucket_display_name TEXT, mime_type TEXT, _size INTEGER,"
                + " date_modified INTEGER, datetaken INTEGER)");
        db.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT,"
                + " bucket_id INTEGER, bucket_display_name TEXT, mime_type TEXT, _size INTEGER,"
                + " date_modified INTEGER, datetaken INTEGER, duration INTEGER)");
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        File file = new File(values.getAsString(MediaStore.MediaColumns.DATA));
        File folder = file.getParentFile();
        ContentValues row = new ContentValues();
        row.put("_data", file.getPath());
        row.put("_display_name", file.getName());
        row.put("bucket_id", folder.getPath().toLowerCase().hashCode());
        row.put("bucket_display_name", folder.getName());
        String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
        row.put("mime_type", MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase()));
        row.put("_size", file.length());
        row.put("date_modified", file.lastModified() / 1000);
        row.put("datetaken", file.lastModified());
        if (table(uri).equals("video")) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(file.getPath());
            row.put("duration", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        }
        row.putAll(values);
        long id = db.insert(table(uri), null, row);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The item id at the end of a URI is ignored, here and in update and delete, so each acts
        // on every row of the table that the selection matches, unlike the real media provider,
        // which limits it to that one item.
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = db.delete(table(uri), selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    private static String table(Uri uri) {
        return uri.getPathSegments().contains("video") ? "video" : "images";
    }

    @Override
    public String getType(Uri uri) {
        // This is always null in the stub, whereas the real media provider returns a MIME type for
        // its image and video URIs.
        return null;
    }
}
