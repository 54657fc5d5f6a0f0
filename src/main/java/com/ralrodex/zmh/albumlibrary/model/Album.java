/*
 * Holds one row of the album cursor as an immutable value, read by column name in fromCursor and
 * passed between screens as a Parcelable. The column names match the MatrixCursor that
 * AlbumCursorLoader builds, whose first row carries ALL_ALBUM_ID.
 */
package com.ralrodex.zmh.albumlibrary.model;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One media bucket (folder) as AlbumCursorLoader lists it; the id ALL_ALBUM_ID stands for all
 * media.
 */
public class Album implements Parcelable {

    /**
     * isAll compares against this, and the loader writes it as row 0's id.
     */
    public static final String ALL_ALBUM_ID = "-1";

    /** The bucket id, under the name that CursorAdapter reads. */
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_COVER_ID = "cover_id";
    public static final String COLUMN_NAME = "bucket_display_name";
    public static final String COLUMN_COUNT = "count";

    private final String id;
    private final long coverId;
    private final String displayName;
    /**
     * Kept as text because the loader stores counts with String.valueOf.
     */
    private final String count;

    public Album(String id, long coverId, String displayName, String count) {
        this.id = id;
        this.coverId = coverId;
        this.displayName = displayName;
        this.count = count;
    }

    public static Album fromCursor(Cursor cursor) {
        // The cursor must be positioned on a row that has all four columns.
        return new Album(cursor.getString(cursor.getColumnIndex(COLUMN_ID)),
                cursor.getLong(cursor.getColumnIndex(COLUMN_COVER_ID)),
                cursor.getString(cursor.getColumnIndex(COLUMN_NAME)),
                cursor.getString(cursor.getColumnIndex(COLUMN_COUNT)));
    }

    public String getId() {
        return id;
    }

    public long getCoverId() {
        return coverId;
    }

    public String getCount() {
        return count;
    }

    public boolean isAll() {
        return ALL_ALBUM_ID.equals(id);
    }

    /** The all-media album shows the app's own word for "all". */
    public String getDisplayName(Context context) {
        if (isAll()) {
            return context.getString(com.ralrodex.zmh.R.string.album_all);
        }
        return displayName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in createFromParcel (id, cover id, name,
        // count), so a change to one must also be made in the other.
        dest.writeString(id);
        dest.writeLong(coverId);
        dest.writeString(displayName);
        dest.writeString(count);
    }

    public static final Creator<Album> CREATOR = new Creator<Album>() {
        @Override
        public Album createFromParcel(Parcel source) {
            return new Album(source.readString(), source.readLong(), source.readString(), source.readString());
        }

        @Override
        public Album[] newArray(int size) {
            return new Album[size];
        }
    };
}
