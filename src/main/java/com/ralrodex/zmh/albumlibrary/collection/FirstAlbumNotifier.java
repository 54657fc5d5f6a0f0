package com.ralrodex.zmh.albumlibrary.collection;

import android.database.Cursor;

import com.ralrodex.zmh.albumlibrary.model.Album;

/**
 * Posted to the main thread after a load, so the first album is reported as chosen once the list
 * has its cursor.
 */
class FirstAlbumNotifier implements Runnable
{
    
    final AlbumListController owner;
    
    final Cursor cursor;
    
    FirstAlbumNotifier(AlbumListController controller, Cursor cursor)
    {
        owner = controller;
        this.cursor = cursor;
    }
    
    @Override
    public void run()
    {
        // An empty cursor reports nothing. The listener is read at run time, before the cursor,
        // so a release() (which closes the cursor) before this runs suppresses the callback.
        if (owner.listener != null && cursor.getCount() > 0)
        {
            cursor.moveToFirst();
            Album album = Album.fromCursor(cursor);
            if (owner.listener != null)
            {
                owner.listener.onAlbumChosen(album);
            }
        }
    }
    
}
