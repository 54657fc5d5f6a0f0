/*
 * Loads one album's cover through the activity's LoaderManager and shows it in an ImageView. The
 * caller calls init, then setMediaType, then loadCover. loadCover passes the album in a Bundle,
 * and onCreateLoader reads it back into the album field and builds a media query. onLoadFinished
 * takes the first row as the cover, draws it with Picasso, records its URI in the shared coverUris
 * map under the album id and destroys the loader.
 */
package com.ralrodex.zmh.albumlibrary.collection;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.ralrodex.zmh.albumlibrary.loader.MediaCursorLoader;
import com.ralrodex.zmh.albumlibrary.model.Album;
import com.ralrodex.zmh.albumlibrary.util.ExtraKeys;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.lang.ref.WeakReference;
import java.util.Map;

public class AlbumCoverLoader implements LoaderManager.LoaderCallbacks<Cursor>{

    /**
     * Shared by all instances: each loadCover takes the next id, counting up from 11, which keeps
     * cover loaders clear of ids 1 and 2 used by the album and picture loaders on the same
     * activity's LoaderManager.
     */
    private static int albumCounter = 10;

    private static final String argsKey = ExtraKeys.keyFor(AlbumCoverLoader.class,"ARGS_ALBUM");
    
    private WeakReference<Context> contextRef;
    
    private LoaderManager loaderManager;
    
    private ImageView coverView;
    
    private Map<String,String> coverUris;
    
    private int mediaType;
    
    private int loaderId;
    
    private Album album;
    
    public void init(FragmentActivity activity,ImageView imageView, Map<String,String> coverUris){
        contextRef = new WeakReference<Context>(activity);
        loaderManager = activity.getSupportLoaderManager();
        this.coverView = imageView;
        this.coverUris = coverUris;
    }
    

    public void loadCover(Album album){
        Bundle bundle = new Bundle();
        bundle.putParcelable(argsKey,album);
        albumCounter++;
        loaderId = albumCounter;
        loaderManager.initLoader(loaderId, bundle, this);
    }
    
    public void setMediaType(int mediaType)
    {
        this.mediaType = mediaType;
    }


    public void destroyLoader(){
        loaderManager.destroyLoader(loaderId);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Only a weak reference to the activity is held, so a collected activity yields no
            // loader.
            Context context = contextRef.get();
            if (context == null) {
                return null;
            }
            album = args.getParcelable(argsKey);
            if(album == null ){
                return null;
            }
            return MediaCursorLoader.createLoader(context,album,mediaType);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // An empty result leaves the ImageView unchanged and caches nothing for the album.
            if(contextRef.get() == null || data.getCount()==0){
                return;
            }
            data.moveToFirst();
            Uri uri = buildMediaUri(data.getLong(data.getColumnIndex("_id")),
                    data.getInt(data.getColumnIndex("media_type")));
            RequestCreator request = Picasso.with(coverView.getContext()).load(uri.toString());
            request.fit();
            request.centerCrop();
            request.into(coverView);
            coverUris.put(String.valueOf(album.getId()),uri.toString());
            destroyLoader();//销毁数据加载
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
    
    public Uri buildMediaUri(long itemId,int mediaType){
        Uri uri;
        // A media_type of 3 selects the external video collection and any other value selects
        // external images; the row id is appended to the chosen base URI.
        if(mediaType==3){
            uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, itemId);
        }else{
            uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,itemId);
        }
        return uri;
    }

}
