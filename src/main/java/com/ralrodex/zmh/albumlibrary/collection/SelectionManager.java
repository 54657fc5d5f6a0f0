/*
 * Tracks which media URIs are selected, in pick order, and the 1-based number shown for each.
 * selectedUris is a LinkedHashSet, selectionNumbers maps a URI string to its number, and
 * selectionButtons maps a URI string to the button showing that number, so renumbering can update
 * visible buttons. restoreState creates all three collections and must run before select,
 * unselect, clearAll or the lookups. setSpec must run before the count limits or the load engine
 * are read. saveState stores the selected URIs as a list, keeping their order.
 */
package com.ralrodex.zmh.albumlibrary.collection;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;

import com.ralrodex.zmh.albumlibrary.engine.LoadEngine;
import com.ralrodex.zmh.albumlibrary.model.SelectionSpec;
import com.ralrodex.zmh.albumlibrary.util.ExtraKeys;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SelectionManager
{
    
    public static final String selectionKey = ExtraKeys.keyFor(SelectionManager.class, "STATE_SELECTION");
    
    private static final String positionKey = ExtraKeys.keyFor(SelectionManager.class, "STATE_SELECTION_POSITION");
    
    private Set<Uri> selectedUris;
    
    private SelectionSpec spec;
    
    private final WeakReference<Context> contextRef;
    
    private Map<String, Integer> selectionNumbers;
    
    private Map<String, Button> selectionButtons;
    
    private SelectionCountListener listener;
    
    public SelectionManager(Context context)
    {
        this.contextRef = new WeakReference<Context>(context);
    }
    
    public int getSelectionNumber(Uri uri)
    {
        String uriString = uri.toString();
        // A URI with no recorded number gives -1.
        if (selectionNumbers.containsKey(uriString))
        {
            return selectionNumbers.get(uriString);
        }
        return -1;
    }
    
    public void clearAll()
    {
        selectedUris.clear();
        selectionNumbers.clear();
        selectionButtons.clear();
    }
    
    public int getMaxCount()
    {
        return spec.getMaxCount();
    }
    
    public boolean isSelected(Uri uri)
    {
        return selectedUris.contains(uri);
    }
    
    public boolean isEmpty()
    {
        if (selectedUris == null)
        {
            // Before restoreState the set is null, which counts as empty.
            return true;
        }
        return selectedUris.isEmpty();
    }
    
    public boolean isFull()
    {
        // With a max count of 9, the ninth pick makes this true.
        return selectedUris.size() >= spec.getMaxCount();
    }
    
    public void select(Uri uri, Button button)
    {
        if (listener != null)
        {
            // The listener hears the new count before the set changes, so it must use the passed
            // count rather than calling getCount.
            listener.onCountChanged(getMaxCount(), getCount() + 1);
        }
        selectedUris.add(uri);
        String uriString = uri.toString();
        // The number is the set size after adding; for example a third pick gets 3. A pick
        // without a button is numbered too.
        int position = selectedUris.size();
        selectionNumbers.put(uriString, position);
        if (button != null)
        {
            selectionButtons.put(uriString, button);
            button.setText(String.valueOf(selectedUris.size()));
        }
    }
    
    public void restoreUris(List<Uri> uris)
    {
        selectedUris.addAll(uris);
        if (uris == null || uris.size() <= 0)
        {
            return;
        }
        for (int i = 0; i < uris.size(); i++)
        {
            // Numbers follow list order starting at 1: [a, b, c] gives a=1, b=2, c=3.
            selectionNumbers.put(uris.get(i).toString(), i + 1);
        }
    }
    
    public void unselect(Uri uri)
    {
        if (listener != null)
        {
            listener.onCountChanged(getMaxCount(), getCount() - 1);
        }
        selectedUris.remove(uri);
        String uriString = uri.toString();
        if (selectionButtons.containsKey(uriString))
        {
            selectionButtons.remove(uriString);
        }
        // The URI must have a number, or unboxing the missing value throws NullPointerException.
        int removePosition = selectionNumbers.get(uriString);
        selectionNumbers.remove(uriString);
        // Every later number shifts down by one: with a=1, b=2, c=3, unselecting b leaves a=1, c=2
        // and updates c's button text. Replacing the value of an existing key is not a structural
        // change, so the iterator stays valid.
        Iterator<String> iterator = selectionNumbers.keySet().iterator();
        while (iterator.hasNext())
        {
            String key = iterator.next();
            int position = selectionNumbers.get(key);
            if (position > removePosition)
            {
                position--;
                selectionNumbers.put(key, position);
                if (selectionButtons.containsKey(key))
                {
                    selectionButtons.get(key).setText(String.valueOf(position));
                }
            }
        }
    }
    
    /**
     * 是否允许使用原图
     */
    public boolean isOriginalAllowed()
    {
        return spec.isOriginalAllowed();
    }
    
    public int getCount()
    {
        return selectedUris.size();
    }
    
    public List<Uri> getSelectedUris()
    {
        // Returns a copy in pick order, so callers can change it without touching the selection.
        return new ArrayList<Uri>(selectedUris);
    }
    
    public void saveState(Bundle outState)
    {
        outState.putParcelableArrayList(selectionKey, new ArrayList<Uri>(selectedUris));
    }
    
    public void restoreState(Bundle savedInstanceState)
    {
        if (savedInstanceState == null)
        {
            selectedUris = new LinkedHashSet<Uri>();
        }
        else
        {
            ArrayList<Uri> list = savedInstanceState.getParcelableArrayList(selectionKey);
            // Only the URIs come back; numbers and buttons start empty and are filled by
            // restoreUris, select or putButton.
            selectedUris = new LinkedHashSet<Uri>(list);
        }
        selectionNumbers = new HashMap<String, Integer>();
        selectionButtons = new HashMap<String, Button>();
    }
    
    public interface SelectionCountListener
    {
        void onCountChanged(int maxCount, int count);
    }
    
    public void setListener(SelectionCountListener listener)
    {
        this.listener = listener;
    }
    
    public void setSpec(SelectionSpec spec)
    {
        this.spec = spec;
    }
    
    /**
     * Only the button link is dropped; the URI stays selected and keeps its number.
     */
    public void removeButton(String urlString)
    {
        if (selectionButtons.containsKey(urlString))
        {
            selectionButtons.remove(urlString);
        }
    }
    
    public void putButton(String urlString, Button button)
    {
        selectionButtons.put(urlString, button);
    }
    
    /**
     * 获取加载引擎
     */
    public LoadEngine getLoadEngine()
    {
        return spec.getLoadEngine();
    }
    
}
