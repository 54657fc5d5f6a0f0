package com.ralrodex.zmh;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The device's pictures and videos for the tests: a provider under MediaStore's authority holding the files
 * table (in SQLite, so the app's own selections run as they are) and the JPEG files it lists, whose
 * bytes it serves.
 */
public class MediaStoreProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database, so each provider starts with no rows.
        db = SQLiteDatabase.create(null);
        // Column names follow MediaStore's, so the app's own projections, selections and sort
        // orders run unchanged.
        db.execSQL("create table files (_id integer primary key, _display_name text, _data text, date_added integer,"
                + " media_type integer, mime_type text, title text, duration integer, _size integer,"
                + " bucket_id text, bucket_display_name text, width integer, height integer)");
        return true;
    }

    public static MediaStoreProvider install() throws IOException {
        // The host's native graphics look up Java's FileDescriptor and buffer classes on their first
        // decode from a file descriptor (as thumbnails are); done here on the main thread, not on an
        // image loader's thread, where that lookup overflows the stack and stalls the JVM.
        File empty = File.createTempFile("empty", ".jpg");
        try (FileInputStream in = new FileInputStream(empty)) {
            BitmapFactory.decodeFileDescriptor(in.getFD());
        }
        empty.delete();
        // Registered under MediaStore's "media" authority, so the app's MediaStore URIs reach this
        // provider.
        return Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    /** Puts a picture of this size and colour into the folder (bucket) and returns its file. */
    public File addPicture(String bucket, int width, int height, int color) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(color);
        return addPicture(bucket, bitmap);
    }

    /** Puts this picture, as a JPEG, into the folder (bucket) and returns its file. */
    public File addPicture(String bucket, Bitmap bitmap) throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/" + bucket);
        dir.mkdirs();
        // Ids follow the row count, 1, 2, 3 in insertion order, shared by pictures and videos
        // (IMG_1 then VID_2). Rows are never removed, so ids stay unique.
        long id = db.compileStatement("select count(*) from files").simpleQueryForLong() + 1;
        File file = new File(dir, "IMG_" + id + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Media type 1 is an image in MediaStore; the size is the bitmap's, not read back from the
        // JPEG.
        add(id, file, bucket, 1, "image/jpeg", 0, bitmap.getWidth(), bitmap.getHeight());
        return file;
    }

    /**
     * Puts a video (a copy of one the stand-in server serves) of this length and size into the
     * folder; returns its content URI.
     */
    public Uri addVideo(String bucket, long durationMillis, int width, int height) throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/" + bucket);
        dir.mkdirs();
        long id = db.compileStatement("select count(*) from files").simpleQueryForLong() + 1;
        File file = new File(dir, "VID_" + id + ".mp4");
        // Relative to the working directory. Files.copy without options refuses an existing
        // target, so each file name must be new.
        Files.copy(Path.of("stubs", "server", "data", "files", "shop2.mp4"), file.toPath());
        // Media type 3 is a video in MediaStore.
        add(id, file, bucket, 3, "video/mp4", durationMillis, width, height);
        // The URI ends in the row's id, so query's id branch finds it.
        return ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
    }

    private void add(long id, File file, String bucket, int mediaType, String mimeType, long durationMillis, int width, int height) {
        ContentValues row = new ContentValues();
        row.put("_id", id);
        row.put("_display_name", file.getName());
        row.put("_data", file.getPath());
        // MediaStore keeps date_added in seconds.
        row.put("date_added", System.currentTimeMillis() / 1000);
        row.put("media_type", mediaType);
        row.put("mime_type", mimeType);
        row.put("duration", durationMillis);
        row.put("width", width);
        row.put("height", height);
        row.put("title", file.getName());
        row.put("_size", file.length());
        // The bucket id comes from the folder name's hash, so the same folder always gets the same
        // id.
        row.put("bucket_id", String.valueOf(bucket.hashCode()));
        row.put("bucket_display_name", bucket);
        db.insert("files", null, row);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A URI ending in "file" queries the whole table with the caller's selection; any other
        // must end in a numeric id, which replaces the selection.
        if (!uri.getLastPathSegment().equals("file")) {
            // one picture: .../images/media/<id>
            selection = "_id = " + Long.parseLong(uri.getLastPathSegment());
        }
        return db.query("files", projection, selection, selectionArgs, null, null, sortOrder);
    }

    /** A picture's or a video's bytes, from the file its row names. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Goes through query, so the URI must end in a row id.
        try (Cursor row = query(uri, new String[] {"_data"}, null, null, null)) {
            if (!row.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            // Opened read-only whatever mode is asked for.
            return ParcelFileDescriptor.open(new File(row.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writes through the resolver change nothing; rows come only from addPicture and addVideo.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
