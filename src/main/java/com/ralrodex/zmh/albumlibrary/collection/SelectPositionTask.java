/*
 * Reapplies the grid's scroll after a delay: it is given the item count and selects count minus
 * one, the last cell.
 */
package com.ralrodex.zmh.albumlibrary.collection;

/**
 * 选中项定位任务
 *
 */
class SelectPositionTask implements Runnable
{
    
    final PictureCollectionLoader owner;
    
    final int position;
    
    SelectPositionTask(PictureCollectionLoader owner, int position)
    {
        this.owner = owner;
        this.position = position;
    }
    
    @Override
    public void run()
    {
        owner.gridView.setSelection(position - 1);
    }
    
}
