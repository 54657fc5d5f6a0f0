package n4;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.ralrodex.zmh.R;

import java.util.List;

import v4.DynamicInfo;

/**
 * Uploaded videos, each playable in its row, with the shop it was taken at and when.
 */
public class VideoAdapter extends PagedAdapter {

    private final List<DynamicInfo> items;

    public VideoAdapter(Context context, List<DynamicInfo> items) {
        super(context);
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Lets a subclass change which post a row shows without changing bind.
     */
    protected DynamicInfo getItem(int position) {
        return items.get(position);
    }

    /** What a row is titled with: the shop. */
    protected String getTitle(DynamicInfo video) {
        // Videos without a shop get an empty title.
        return video.getShop() == null ? "" : video.getShop().getShopName();
    }

    @Override
    protected int getLayout(int viewType) {
        return R.layout.video_list_item;
    }

    @Override
    protected void bind(View row, int position) {
        DynamicInfo video = getItem(position);
        ((TextView) row.findViewById(R.id.nameText)).setText(getTitle(video));
        ((TextView) row.findViewById(R.id.timeText)).setText(video.getCreateTime());
        bindVideo(row, video.getVideoPath());
    }
}
