package com.ralrodex.zmh.albumlibrary.loader;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.ralrodex.zmh.albumlibrary.model.Album;
import com.ralrodex.zmh.albumlibrary.model.SelectionSpec;

import java.util.LinkedHashMap;
import java.util.Map;

import androidx.loader.content.CursorLoader;

/**
 * Lists the media buckets, newest cover first, with the all-media album as row 0. The rows are
 * counted here, because MediaStore takes no GROUP BY.
 */
public class AlbumCursorLoader extends CursorLoader {

    private static final String[] COLUMNS = {Album.COLUMN_ID, Album.COLUMN_COVER_ID, Album.COLUMN_NAME, Album.COLUMN_COUNT};

    private static final String[] PROJECTION = {
            MediaStore.Files.FileColumns._ID,
            MediaStore.Images.ImageColumns.BUCKET_ID,
            MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME};

    public AlbumCursorLoader(Context context, Uri uri, String selection) {
        // Newest rows come first, so each bucket's first row seen is its cover.
        super(context, uri, PROJECTION, selection, null, MediaStore.Files.FileColumns._ID + " DESC");
    }

    /** Lists the same media as the picture grid shows for the spec and media type. */
    public static CursorLoader createLoader(Context context, SelectionSpec spec, int mediaType) {
        // Uri and selection come from the grid's loader, so album counts match what the grid
        // lists.
        CursorLoader media = CaptureCursorLoader.createLoader(context, null, spec, mediaType);
        return new AlbumCursorLoader(context, media.getUri(), media.getSelection());
    }

    @Override
    public Cursor loadInBackground() {
        MatrixCursor albums = new MatrixCursor(COLUMNS);
        Cursor media = super.loadInBackground();
        if (media == null) {
            // With no media cursor, even the "All" row is missing.
            return albums;
        }
        // bucket id -> {cover id, name, count}, in the order of each bucket's newest item
        Map<String, Object[]> buckets = new LinkedHashMap<>();
        // This stays -1 when no media match; the "All" row then has cover -1 and count "0".
        long allCover = -1;
        try {
            while (media.moveToNext()) {
                long id = media.getLong(0);
                String bucketId = media.getString(1);
                if (allCover == -1) {
                    allCover = id;
                }
                Object[] bucket = buckets.get(bucketId);
                // A null bucket id is a valid map key, so rows without a bucket group together.
                if (bucket == null) {
                    buckets.put(bucketId, new Object[]{id, media.getString(2), 1});
                } else {
                    bucket[2] = (Integer) bucket[2] + 1;
                }
            }
            // The "All" row is added first and counts every row. It is built inside the try
            // because getCount needs the open cursor. For example, ids 9 (A), 7 (B), 5 (A) give
            // All cover 9 count 3, A cover 9 count 2, B cover 7 count 1.
            albums.addRow(new Object[]{Album.ALL_ALBUM_ID, allCover, "All", String.valueOf(media.getCount())});
        } finally {
            media.close();
        }
        for (Map.Entry<String, Object[]> bucket : buckets.entrySet()) {
            Object[] value = bucket.getValue();
            // Counts are stored as strings, as Album reads them.
            albums.addRow(new Object[]{bucket.getKey(), value[0], value[1], String.valueOf(value[2])});
        }
        return albums;
    }
}
