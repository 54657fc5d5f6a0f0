/*
 * Loads the media of one album into a grid and keeps a list of the still-image URIs from the
 * latest result. init attaches a PictureGridAdapter to the GridView and binds the grid to the
 * selection's load engine. loadPictures, loadAllPictures and restartLoading pass an Album in a
 * Bundle to loader id 2, and onCreateLoader builds the capture query from it. onLoadFinished swaps
 * the cursor in, scrolls to the last cell at once and again after 10 ms through
 * SelectPositionTask, then rebuilds pictureUris.
 */
package com.ralrodex.zmh.albumlibrary.collection;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.GridView;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.ralrodex.zmh.albumlibrary.adapter.PictureGridAdapter;
import com.ralrodex.zmh.albumlibrary.loader.CaptureCursorLoader;
import com.ralrodex.zmh.albumlibrary.model.Album;
import com.ralrodex.zmh.albumlibrary.model.Picture;
import com.ralrodex.zmh.albumlibrary.model.SelectionSpec;
import com.ralrodex.zmh.albumlibrary.util.ExtraKeys;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PictureCollectionLoader
    implements LoaderManager.LoaderCallbacks<Cursor>
{
    
    private static final String argsKey = ExtraKeys.keyFor(PictureCollectionLoader.class, "ARGS_ALBUM");
    
    private WeakReference<Context> contextRef;
    
    private LoaderManager loaderManager;
    
    private PictureGridAdapter adapter;
    
    private List pictureUris;
    
    GridView gridView;
    
    private SelectionSpec spec;
    
    private int mediaType;
    
    public void init(FragmentActivity activity, GridView grid, SelectionManager selectionManager, SelectionSpec spec)
    {
        contextRef = new WeakReference<Context>(activity);
        loaderManager = activity.getSupportLoaderManager();
        this.spec = spec;
        adapter = new PictureGridAdapter(activity, null, selectionManager);
        this.gridView = grid;
        // selectionManager must already have its spec set, since getLoadEngine reads it.
        selectionManager.getLoadEngine().bindGridView(grid);
        grid.setAdapter(adapter);
    }
    
    public void loadAllPictures()
    {
        loadPictures(new Album(Album.ALL_ALBUM_ID, -1L, "All", ""));
    }
    
    public void loadPictures(Album album)
    {
        Bundle bundle = new Bundle();
        bundle.putParcelable(argsKey, album);
        // If loader 2 already exists, initLoader keeps it and ignores this bundle. Switching
        // albums therefore goes through restartLoading, which discards the old loader and queries
        // with the new album.
        loaderManager.initLoader(2, bundle, this);
    }
    
    public void restartLoading(Album album)
    {
        Bundle bundle = new Bundle();
        bundle.putParcelable(argsKey, album);
        loaderManager.restartLoader(2, bundle, this);
    }
    
    public void destroyLoader()
    {
        loaderManager.destroyLoader(2);
    }
    
    public void notifyDataChanged()
    {
        if (adapter != null)
        {
            adapter.notifyDataSetChanged();
        }
    }
    
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        Context context = contextRef.get();
        if (context == null)
        {
            return null;
        }
        Album album = args.getParcelable(argsKey);
        if (album == null)
        {
            return null;
        }
        return CaptureCursorLoader.createLoader(context, album, spec, mediaType);
    }
    
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        if (contextRef.get() == null)
        {
            return;
        }
        adapter.swapCursor(data);
        // count is the adapter's row count after the swap. For 40 rows the grid selects position
        // 39 here, and the delayed task selects position 39 again.
        int count = adapter.getCount();
        // 让GridView始终保持在最后
        gridView.setSelection(count - 1);
        // 延时10ms后再定位一次
        new Handler().postDelayed(new SelectPositionTask(this, count), 10);
        
        long currentTime = System.currentTimeMillis();
        // pictureUris stays null until the first load finishes, so getPictures returns null before
        // then.
        if (pictureUris == null)
        {
            pictureUris = new ArrayList<>();
        }
        pictureUris.clear();
        // Capture rows and videos are skipped. For a cursor holding a capture entry, two photos
        // and a video, the list ends with the two photo URIs. A null or empty cursor leaves the
        // list empty.
        if (data != null && data.moveToFirst())
        {
            do
            {
                Picture picture = Picture.fromCursor(data);
                if (!picture.isCapture() && !picture.isVideo())
                {
                    pictureUris.add(Picture.fromCursor(data).getUri());// 完成媒体信息抽取
                }
            } while (data.moveToNext());
        }
        long cost = System.currentTimeMillis() - currentTime;
        Log.d("PictureCollection->", String.format("parse media count:%d costTime:%d", pictureUris.size(), cost));
    }
    
    public List getPictures()
    {
        return pictureUris;
    }
    
    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        if (contextRef.get() == null)
        {
            return;
        }
        adapter.swapCursor(null);
    }
    
    public void setMediaType(int mediaType)
    {
        this.mediaType = mediaType;
    }
    
}
