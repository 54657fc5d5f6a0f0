/*
 * Lists one level's areas by name and reports a tapped area together with this adapter's
 * levelIndex, so the chooser knows which level changed.
 */
package n4;

import android.view.View;
import android.widget.TextView;

import com.ralrodex.zmh.R;
import com.ralrodex.zmh.activity.BaseActivity;
import com.ralrodex.zmh.view.AreaChooseView;

import java.util.List;

import v4.AreaItem;

/**
 * The areas of one level of the area chooser; choosing one reports it with its level.
 */
public class AreaAdapter extends PagedAdapter {

    private final List<AreaItem> items;
    private final int levelIndex;
    private AreaChooseView.AreaLevelSelectListener chooseListener;

    public AreaAdapter(BaseActivity activity, List<AreaItem> items, String parentId, int levelIndex) {
        super(activity);
        this.items = items;
        this.levelIndex = levelIndex;
    }

    public void setChooseListener(AreaChooseView.AreaLevelSelectListener listener) {
        chooseListener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    protected int getLayout(int viewType) {
        return R.layout.area_list_item;
    }

    @Override
    protected void bind(View row, int position) {
        final AreaItem area = items.get(position);
        ((TextView) row.findViewById(R.id.nameText)).setText(area.getName());
        // The listener is called unguarded, so setChooseListener must run before any row is
        // tapped.
        row.setOnClickListener(v -> chooseListener.onLevelSelected(area, levelIndex));
    }
}
