/*
 * Queries MediaStore Files for the single newest item that matches a media type code and an
 * optional album bucket. createLoader builds the same kind of selection as the capture loader, but
 * images only need a positive or unknown size. It sorts by id in descending order and appends
 * "limit 1" to the sort order, so at most one row comes back. loadInBackground returns the query
 * cursor unchanged.
 */
package com.ralrodex.zmh.albumlibrary.loader;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.ralrodex.zmh.albumlibrary.model.Album;

import androidx.loader.content.CursorLoader;

public class MediaCursorLoader extends CursorLoader {

    /**
     * Loader for the most recently added media item only
     */

    public MediaCursorLoader(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
    }

    public static CursorLoader createLoader(Context context, Album album, int mediaType) {

        // A null album or the "all" album leaves albumId null, so the query spans every bucket.
        String albumId = null;
        if (album != null && !album.isAll()) {
            albumId = album.getId();
        }


        String[] PROJECTION = {
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.DISPLAY_NAME,
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.DATE_ADDED,
                MediaStore.Files.FileColumns.MEDIA_TYPE,
                MediaStore.Files.FileColumns.MIME_TYPE,
                MediaStore.Files.FileColumns.TITLE,
                MediaStore.Files.FileColumns.DURATION};


        Uri QUERY_URI = MediaStore.Files.getContentUri("external");


        // There is no configurable minimum here, so any image with a size above zero, or with an
        // unknown size, qualifies.
        String imageSelection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " and " + "(" + MediaStore.Files.FileColumns.SIZE + " > 0" + " or " + MediaStore.Files.FileColumns.SIZE + " is null" + ")";
        String videoSelection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + " and " + MediaStore.Files.FileColumns.DURATION + " > 0 ";
        String selection;
        // The "limit 1" is carried inside the sort order text, so only the row with the highest
        // _ID is returned.
        String sortOrder = MediaStore.Files.FileColumns._ID + " DESC limit 1";
        // Code 2 selects videos, 3 selects images and videos, and any other value selects images;
        // the bucket condition is added when albumId is set.
        if (mediaType == 2) {
            selection = videoSelection;
            if (albumId != null) {
                selection = selection + " and " + MediaStore.Files.FileColumns.BUCKET_ID + " = " + albumId;

            }
        } else if (mediaType == 3) {
            selection = "(" + imageSelection + ") OR (" + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + " and " + MediaStore.Files.FileColumns.DURATION + "> 0 )";
            if (albumId != null) {
                selection = "( " + selection + " ) and " + MediaStore.Files.FileColumns.BUCKET_ID + " = " + albumId;

            }

        } else {
            selection = imageSelection;
            if (albumId != null) {
                selection = selection
                        + " and "
                        + MediaStore.Images.ImageColumns.BUCKET_ID
                        + " = "
                        + albumId;
            }
        }
        Log.i("PictureLoader", String.format("Sql:%s", selection));
        return new MediaCursorLoader(context, QUERY_URI, PROJECTION, selection, null, sortOrder);
    }

    @Override
    public Cursor loadInBackground() {
        // No extra rows are appended; the cursor is returned as the query produced it.
        Cursor cursor = super.loadInBackground();
        return cursor;

    }
}
