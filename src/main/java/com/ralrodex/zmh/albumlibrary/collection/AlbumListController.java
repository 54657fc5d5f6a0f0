/*
 * Drives the album list. setup attaches an AlbumListAdapter and a click listener to the ListView,
 * loadAlbums starts loader id 1 on the activity's LoaderManager, and onLoadFinished swaps the
 * resulting cursor into the adapter. After each load a FirstAlbumNotifier is posted to the main
 * handler to report the first album through onAlbumChosen, while row taps report through
 * onAlbumClicked. release destroys the loader and drops the listener, which stops a pending
 * notifier from reporting. saveState and restoreState carry selectedIndex across recreation.
 */
package com.ralrodex.zmh.albumlibrary.collection;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.ralrodex.zmh.albumlibrary.adapter.AlbumListAdapter;
import com.ralrodex.zmh.albumlibrary.loader.AlbumCursorLoader;
import com.ralrodex.zmh.albumlibrary.model.Album;
import com.ralrodex.zmh.albumlibrary.model.SelectionSpec;
import com.ralrodex.zmh.albumlibrary.util.ExtraKeys;
import com.ralrodex.zmh.albumlibrary.util.Handlers;

import java.lang.ref.WeakReference;

public class AlbumListController
    implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener
{
    
    private static final String selectionKey = ExtraKeys.keyFor(AlbumListController.class, "STATE_CURRENT_SELECTION");
    
    private WeakReference<Context> contextRef;
    
    private LoaderManager loaderManager;
    
    private AlbumListAdapter adapter;
    
    AlbumClickListener listener;
    
    private int selectedIndex;
    
    private SelectionSpec spec;
    
    public interface AlbumClickListener
    {
        void onAlbumClicked(Album album);
        
        void onAlbumChosen(Album album);
    }
    
    private int mediaType;
    
    /**
     * 加载上下文, 创建适配器, 设置监听器
     */
    public void setup(FragmentActivity activity, AlbumClickListener listener, SelectionSpec spec, ListView list)
    {
        contextRef = new WeakReference<Context>(activity);
        loaderManager = activity.getSupportLoaderManager();
        this.listener = listener;
        this.spec = spec;
        // The adapter takes mediaType as it is at this moment, so setMediaType must run before
        // setup for album covers to use it; the cursor stays null until the first load.
        adapter = new AlbumListAdapter(activity, null, mediaType);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
    }
    
    /**
     * 恢复状态
     */
    public void restoreState(Bundle savedInstanceState)
    {
        if (savedInstanceState == null)
        {
            return;
        }
        selectedIndex = savedInstanceState.getInt(selectionKey);
    }
    
    /**
     * 加载图片集
     */
    public void loadAlbums()
    {
        // initLoader reuses an existing loader with id 1 and redelivers its last cursor instead of
        // querying again.
        loaderManager.initLoader(1, null, this);
    }
    
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        Context context = contextRef.get();
        if (context == null)
        {
            return null;
        }
        return AlbumCursorLoader.createLoader(context, spec, mediaType);
    }
    
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
    {
        Context context = contextRef.get();
        if (context == null)
        {
            return;
        }
        adapter.swapCursor(cursor);
        
        // select the first one
        Handlers.mainHandler().post(new FirstAlbumNotifier(this, cursor));
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        if (listener != null)
        {
            // CursorAdapter returns its cursor moved to the tapped row, so the album is read from
            // that position.
            Album album = Album.fromCursor((Cursor)parent.getItemAtPosition(position));
            listener.onAlbumClicked(album);
        }
    }
    
    public void setMediaType(int mediaType)
    {
        this.mediaType = mediaType;
    }
    
    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        Context context = contextRef.get();
        if (context == null)
        {
            return;
        }
        // The loader's cursor is about to be released, so the adapter must stop referencing it.
        adapter.swapCursor(null);
    }
    
    /** 释放资源 */
    public void release()
    {
        loaderManager.destroyLoader(1);
        listener = null;
    }
    
    /**
     * 保存状态
     */
    public void saveState(Bundle outState)
    {
        outState.putInt(selectionKey, selectedIndex);
    }
    
}
