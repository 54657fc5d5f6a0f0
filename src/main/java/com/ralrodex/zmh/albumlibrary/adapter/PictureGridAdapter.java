/*
 * Adapts a cursor of media rows to grid cells. newView inflates a cell and builds a
 * PictureViewHolder, which wires the cell's thumbnail, selection border, choose button, video
 * overlay, duration view and the shared SelectionManager into the GridViewItemRelativeLayout, and
 * tags the cell with itself. bindView turns the current row into a Picture and hands it to the
 * layout. getView also tells the layout its adapter position, which bindView does not receive.
 */
package com.ralrodex.zmh.albumlibrary.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.ralrodex.zmh.R;
import com.ralrodex.zmh.albumlibrary.collection.SelectionManager;
import com.ralrodex.zmh.albumlibrary.model.Picture;
import com.ralrodex.zmh.albumlibrary.widget.GridViewItemRelativeLayout;

public class PictureGridAdapter extends CursorAdapter
{
    
    LayoutInflater inflater;
    
    SelectionManager selectionManager;
    
    public PictureGridAdapter(Context context, Cursor cursor, SelectionManager selectionManager)
    {
        // Flag 2 registers a content observer, as in the album adapter.
        super(context, cursor, 2);
        inflater = LayoutInflater.from(context);
        this.selectionManager = selectionManager;
    }
    
    static class PictureViewHolder
    {
        GridViewItemRelativeLayout itemLayout;
        
        public PictureViewHolder(View view, SelectionManager selectionManager)
        {
            // The inflated root must itself be a GridViewItemRelativeLayout for this cast to
            // succeed.
            itemLayout = (GridViewItemRelativeLayout)view;
            itemLayout.bind((ImageView)view.findViewById(R.id.thumbnail),
                view.findViewById(R.id.choose_border_layout),
                (Button)view.findViewById(R.id.choose_btn),
                view.findViewById(R.id.videoParentLayout),
                (TextView)view.findViewById(R.id.duration),
                selectionManager);
            view.setTag(this);
        }
    }
    
    private PictureViewHolder viewHolder;
    
    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        viewHolder = (PictureViewHolder)view.getTag();
        Picture media = Picture.fromCursor(cursor);
        viewHolder.itemLayout.setItem(media);
    }
    
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
        View view = inflater.inflate(R.layout.photopick_gridlist_item, parent, false);
        viewHolder = new PictureViewHolder(view, selectionManager);
        return view;
    }
    
    /**
     * getview的时候获取position
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // super.getView calls newView or bindView first, so the tag is already set when it is read
        // here.
        View view = super.getView(position, convertView, parent);
        viewHolder = (PictureViewHolder)view.getTag();
        viewHolder.itemLayout.setPosition(position);
        return view;
    }
    
}
