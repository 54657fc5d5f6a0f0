/*
 * Reads one grid row into an id, a MediaStore media type and a duration, from which it derives the
 * content URI, the video flag and an m:ss label. Negative ids mark the two placeholder tiles.
 */
package com.ralrodex.zmh.albumlibrary.model;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.Locale;

/**
 * One grid cell: a media row, or a placeholder row (id -1 take a photo, id -2 record a video)
 * that has only the id and name columns.
 */
public class Picture {

    public static final long CAPTURE_ID = -1;
    public static final long ACTION_ID = -2;

    private final long id;
    private final int type;
    private final long durationMs;

    private Picture(long id, int type, long durationMs) {
        this.id = id;
        this.type = type;
        this.durationMs = durationMs;
    }

    public static Picture fromCursor(Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns._ID));
        // Placeholder rows lack the media type column, so they stop here with type 0, which makes
        // isVideo false.
        if (id < 0) {
            return new Picture(id, 0, 0);
        }
        int type = cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE));
        int durationIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.DURATION);
        // When the cursor has no duration column, the length reads as 0:00.
        long duration = durationIndex < 0 ? 0 : cursor.getLong(durationIndex);
        return new Picture(id, type, duration);
    }

    public Uri getUri() {
        // A video id gets the video table's URI, and every other type gets the images table's URI.
        Uri base = isVideo() ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        return ContentUris.withAppendedId(base, id);
    }

    /** MediaStore's media type: 1 image, 3 video. */
    public int getType() {
        return type;
    }

    public boolean isVideo() {
        return type == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
    }

    /** The video length as minutes:seconds, e.g. "1:05". */
    public String getDuration() {
        // Truncates to whole seconds: 125900 ms gives 125 s, shown as "2:05".
        long seconds = durationMs / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    public boolean isCameraItem() {
        return id == CAPTURE_ID;
    }

    public boolean isCapture() {
        return isCameraItem();
    }

    public boolean isActionItem() {
        return id == ACTION_ID;
    }
}
