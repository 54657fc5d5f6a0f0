/*
 * Binds each album row of a cursor into a list item showing the album's display name, item count
 * and a cover thumbnail. newView inflates the row and stores an AlbumViewHolder as its tag, and
 * bindView reads that tag back. Covers come from coverUris, a map from album id string to cover
 * URI that AlbumCoverLoader fills in. A cached entry is drawn at once with Picasso. Otherwise a
 * new AlbumCoverLoader queries the album's first item and records it, so later binds of that album
 * use the cache.
 */
package com.ralrodex.zmh.albumlibrary.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.cursoradapter.widget.CursorAdapter;

import com.ralrodex.zmh.R;
import com.ralrodex.zmh.albumlibrary.collection.AlbumCoverLoader;
import com.ralrodex.zmh.albumlibrary.model.Album;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.HashMap;
import java.util.Map;

public class AlbumListAdapter extends CursorAdapter
{
    
    LayoutInflater inflater;
    
    private FragmentActivity activity;
    
    private Map<String,String> coverUris;
    
    private int mediaType;
    
    public AlbumListAdapter(Context context, Cursor c, int mediaType)
    {
        // Flag 2 is CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER, so the adapter refreshes when
        // the cursor's content changes.
        super(context, c, 2);
        inflater = LayoutInflater.from(context);
        // The context must be a FragmentActivity or this cast throws ClassCastException; cover
        // loaders need the activity for its LoaderManager.
        activity = (FragmentActivity)context;
        coverUris = new HashMap<String, String>();
        this.mediaType = mediaType;
    }
    
    static class AlbumViewHolder
    {
        TextView folderName;
        
        ImageView firstImage;
        
        TextView photoCount;
    }
    
    AlbumViewHolder viewHolder;
    
    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        viewHolder = (AlbumViewHolder)view.getTag();
        Album album = Album.fromCursor(cursor);
        viewHolder.folderName.setText(album.getDisplayName(context));
        viewHolder.photoCount.setText(String.valueOf(album.getCount()));
        String albumId = String.valueOf(album.getId());
        if (coverUris.containsKey(albumId))
        {
            String coverUri = coverUris.get(albumId);
            RequestCreator request = Picasso.with(viewHolder.firstImage.getContext()).load(coverUri);
            request.fit();
            request.centerCrop();
            request.into(viewHolder.firstImage);
        }
        else
        {
            // A loader is created for each uncached bind; when it finishes it puts the cover URI
            // into the shared map under this album id.
            AlbumCoverLoader coverLoader = new AlbumCoverLoader();
            coverLoader.init(activity, viewHolder.firstImage, coverUris);
            coverLoader.setMediaType(mediaType);
            coverLoader.loadCover(album);
        }
    }
    
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
        View view = inflater.inflate(R.layout.photopick_list_item, parent, false);
        viewHolder = new AlbumViewHolder();
        viewHolder.folderName = (TextView)view.findViewById(R.id.foldName);
        viewHolder.photoCount = (TextView)view.findViewById(R.id.photoCount);
        viewHolder.firstImage = (ImageView)view.findViewById(R.id.firstImg);
        view.setTag(viewHolder);
        return view;
    }
    
}
