/*
 * Builds a MediaStore Files query for images, videos or both, optionally narrowed to one album
 * bucket, and runs it in a background cursor loader. createLoader takes the album, the
 * SelectionSpec and a media type code, builds the projection, the selection and an ascending-id
 * sort order from them, and passes the spec's capture and record-video flags into the loader. When
 * it loads, loadInBackground runs the query and, if either flag is set and capturing is possible,
 * appends synthetic rows after the media rows.
 */
package com.ralrodex.zmh.albumlibrary.loader;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.ralrodex.zmh.albumlibrary.model.Album;
import com.ralrodex.zmh.albumlibrary.model.SelectionSpec;
import com.ralrodex.zmh.albumlibrary.util.MediaChangeCallback;

import androidx.loader.content.CursorLoader;

public class CaptureCursorLoader extends CursorLoader {

    /**
     * Columns of the synthetic capture rows only; each appended row gives values for exactly these
     * two columns.
     */
    private final static String[] PROJECTION = new String[]{
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.DISPLAY_NAME,};
    /**
     * Both flags are set once from the SelectionSpec, and each one adds its own row at the end of
     * the loaded result.
     */
    private final boolean showCapture;
    private final boolean showRecordVideo;

    public CaptureCursorLoader(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, boolean showCapture, boolean showRecordVideo) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
        this.showCapture = showCapture;
        this.showRecordVideo = showRecordVideo;
    }

    public static CursorLoader createLoader(Context context, Album album, SelectionSpec selectionSpec, int mediaType) {

        // A null album or the "all" album leaves albumId null, so no bucket condition is added
        // below.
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
        // Images pass when larger than the spec's minimum file size or when their size is unknown,
        // while videos need a positive duration.
        String imageSelection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                + " and " + "(" + MediaStore.Files.FileColumns.SIZE + " > " + selectionSpec.getMinFileSize() + " or " + MediaStore.Files.FileColumns.SIZE + " is null" + ")";
        String videoSelection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + " and " + MediaStore.Files.FileColumns.DURATION + " > 0 ";
        String selection;
        String sortOrder = MediaStore.Files.FileColumns._ID + " ASC";
        // Code 2 selects videos, 3 selects images and videos, and any other value selects images;
        // each branch adds the bucket condition when albumId is set, so code 2 with album id 42
        // ends in "and bucket_id = 42".
        if (mediaType == 2) {
            selection = videoSelection;
            if (albumId != null) {
                selection = selection + " and " + MediaStore.Files.FileColumns.BUCKET_ID + " = " + albumId;

            }
        } else if (mediaType == 3) {
            selection = "(" + imageSelection + ") OR (" + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + " and " + MediaStore.Files.FileColumns.DURATION + "> 0 )";
            if (albumId != null) {
                // The OR is wrapped in parentheses so that the bucket condition limits both the
                // image half and the video half.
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


        return new CaptureCursorLoader(context, QUERY_URI, PROJECTION, selection,
                null, sortOrder, selectionSpec.isCaptureEnabled(), selectionSpec.isRecordVideoEnabled());
    }

    @Override
    public Cursor loadInBackground() {
        Cursor cursor = super.loadInBackground();
        // Append the capture / record-video entries after the media rows
        if ((showRecordVideo || showCapture) && MediaChangeCallback.canCapture(getContext())) {
            MatrixCursor capture = new MatrixCursor(PROJECTION);
            if (showCapture) {
                capture.addRow(new Object[]{-1L, "Capture"});
            }
            if (showRecordVideo) {
                capture.addRow(new Object[]{-2L, "RecordVideo"});
            }
            // The merged cursor replaces the query cursor as the loader's result, and the negative
            // ids mark the synthetic rows.
            cursor = new MergeCursor(new Cursor[]{cursor, capture});
        }
        return cursor;
    }
}
