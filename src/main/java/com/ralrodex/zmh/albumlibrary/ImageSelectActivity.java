/*
 * Runs the picker from the spec that AlbumPicker left in a static field. AlbumListController fills
 * the side list with albums, PictureCollectionLoader fills the grid with pictures, and
 * SelectionManager keeps the picks, whose count drives the done button. Choosing an album reloads
 * the grid, and a MediaStore change reloads the current album. The selection, the album state and
 * the pending camera URI go into the saved state, so a recreated screen resumes where it was.
 * Leaving returns the picks with an action code, and a photo taken with the camera is picked and
 * returned at once.
 */
package com.ralrodex.zmh.albumlibrary;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.ralrodex.zmh.R;
import com.ralrodex.zmh.albumlibrary.collection.AlbumListController;
import com.ralrodex.zmh.albumlibrary.collection.PictureCollectionLoader;
import com.ralrodex.zmh.albumlibrary.collection.SelectionManager;
import com.ralrodex.zmh.albumlibrary.model.Album;
import com.ralrodex.zmh.albumlibrary.model.Picture;
import com.ralrodex.zmh.albumlibrary.model.SelectionSpec;
import com.ralrodex.zmh.albumlibrary.util.ExtraKeys;
import com.ralrodex.zmh.albumlibrary.util.MediaChangeCallback;

import java.util.ArrayList;

/**
 * The picker screen: the albums, the pictures of the chosen album, and the selection. Done
 * returns RESULT_OK with the picked URIs in order.
 */
public class ImageSelectActivity extends FragmentActivity
        implements AlbumListController.AlbumClickListener, SelectionManager.SelectionCountListener, MediaChangeCallback {

    public static final String EXTRA_SELECTED_URIS = ExtraKeys.keyFor(ImageSelectActivity.class, "SELECTED_URIS");
    /** How the picker was left: 0 done, 1 a picture taken or tapped in original mode, 3 record a video. */
    public static final String EXTRA_RESULT_ACTION = ExtraKeys.keyFor(ImageSelectActivity.class, "RESULT_ACTION");

    private static final int REQUEST_CAPTURE = 1;
    /**
     * Holds the pending photo URI across recreation, because the screen can be destroyed while the
     * camera app is in front.
     */
    private static final String captureKey = ExtraKeys.keyFor(ImageSelectActivity.class, "STATE_CAPTURE_URI");

    private SelectionManager selectionManager;
    private final AlbumListController albumController = new AlbumListController();
    private final PictureCollectionLoader pictureLoader = new PictureCollectionLoader();
    private ContentObserver mediaObserver;
    private Album currentAlbum;
    private Uri captureUri;
    private ListView albumList;
    private GridView pictureGrid;
    private TextView albumTitle;
    private Button doneButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SelectionSpec spec = AlbumPicker.currentSpec;
        // currentSpec is set only by AlbumPicker.startForResult in this process. Without it the
        // screen closes with no result set, so the caller gets RESULT_CANCELED, and none of the
        // loaders or the observer are created.
        if (spec == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_image_select);
        albumList = findViewById(R.id.albumList);
        pictureGrid = findViewById(R.id.pictureGrid);
        albumTitle = findViewById(R.id.albumTitle);
        doneButton = findViewById(R.id.doneBtn);
        pictureGrid.setNumColumns(spec.spanCount);

        selectionManager = new SelectionManager(this);
        selectionManager.setSpec(spec);
        // The listener is attached only after restoring, so the next line sets the done button for
        // the restored count by hand.
        selectionManager.restoreState(savedInstanceState);
        selectionManager.setListener(this);
        onCountChanged(spec.getMaxCount(), selectionManager.getCount());
        if (savedInstanceState != null) {
            captureUri = savedInstanceState.getParcelable(captureKey);
        }

        albumController.setMediaType(spec.mediaType);
        albumController.setup(this, this, spec, albumList);
        albumController.restoreState(savedInstanceState);
        albumController.loadAlbums();

        pictureLoader.setMediaType(spec.mediaType);
        pictureLoader.init(this, pictureGrid, selectionManager, spec);
        pictureLoader.loadAllPictures();

        mediaObserver = MediaChangeCallback.observe(this, this);
        albumTitle.setOnClickListener(v -> albumList.setVisibility(albumList.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
        doneButton.setOnClickListener(v -> finishWithResult(0));
    }

    @Override
    public void onAlbumChosen(Album album) {
        // Only the first album reported is taken, so a later report cannot overwrite an album the
        // user has clicked.
        if (currentAlbum == null) {
            currentAlbum = album;
            albumTitle.setText(album.getDisplayName(this));
        }
    }

    @Override
    public void onAlbumClicked(Album album) {
        currentAlbum = album;
        albumTitle.setText(album.getDisplayName(this));
        albumList.setVisibility(View.GONE);
        // Reloads the grid with only this album's media.
        pictureLoader.restartLoading(album);
    }

    @Override
    public void onCountChanged(int maxCount, int count) {
        doneButton.setText(getString(R.string.album_done, count, maxCount));
        doneButton.setEnabled(count > 0);
    }

    @Override
    public void onMediaChanged() {
        // This is null until an album has been chosen, and until then the grid keeps the full list
        // loaded in onCreate.
        if (currentAlbum != null) {
            pictureLoader.restartLoading(currentAlbum);
        }
    }

    /** Takes a photo into MediaStore; the photo is returned as the pick. */
    public void openCamera() {
        // Inserts an empty image row first so the camera writes into a MediaStore URI. Insert may
        // return null, and then nothing is started.
        captureUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
        if (captureUri != null && intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, REQUEST_CAPTURE);
        }
    }

    /** Shows the picture at this grid position full size. */
    public void openPreview(int position) {
        // The grid's item at a position is its cursor moved to that row, read here as a Picture.
        Picture picture = Picture.fromCursor((Cursor) pictureGrid.getItemAtPosition(position));
        Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        ImageView imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setOnClickListener(v -> dialog.dismiss());
        dialog.setContentView(imageView);
        dialog.show();
        selectionManager.getLoadEngine().loadImage(picture.getUri().toString(), imageView);
    }

    /** Returns the picked URIs with RESULT_OK; the action says how the picker was left. */
    public void finishWithResult(int action) {
        Intent data = new Intent();
        // Copied into an ArrayList because the extra needs one, in getSelectedUris order.
        data.putParcelableArrayListExtra(EXTRA_SELECTED_URIS, new ArrayList<>(selectionManager.getSelectedUris()));
        data.putExtra(EXTRA_RESULT_ACTION, action);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A taken photo is added to the picks and returned at once with action 1. A cancelled
        // capture deletes the empty row that openCamera inserted.
        if (requestCode == REQUEST_CAPTURE && captureUri != null) {
            if (resultCode == RESULT_OK) {
                selectionManager.select(captureUri, null);
                finishWithResult(1);
            } else {
                getContentResolver().delete(captureUri, null, null);
                captureUri = null;
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore calls in onCreate, which read the same bundle.
        selectionManager.saveState(outState);
        albumController.saveState(outState);
        outState.putParcelable(captureKey, captureUri);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The observer is null only when onCreate returned early, and in that case the controller
        // and loader were never started, so all three releases depend on it.
        if (mediaObserver != null) {
            getContentResolver().unregisterContentObserver(mediaObserver);
            albumController.release();
            pictureLoader.destroyLoader();
        }
    }
}
