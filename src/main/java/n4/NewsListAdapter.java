/*
 * Binds news items one per row through PagedAdapter and loads each cover from its URL. Only items
 * of type RECRUITMENT get a click listener, which opens RecruitmentActivity with the item's id and
 * title.
 */
package n4;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrodex.zmh.R;
import com.ralrodex.zmh.activity.BaseActivity;
import com.ralrodex.zmh.activity.RecruitmentActivity;
import com.ralrodex.zmh.server.ServerApi;

import java.util.List;

import v4.NewsItem;

/**
 * News and recruitment posts: title, time and cover. A recruitment post opens its page.
 */
public class NewsListAdapter extends PagedAdapter {

    private final List<NewsItem> items;

    public NewsListAdapter(BaseActivity activity, List<NewsItem> items) {
        super(activity);
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    protected int getLayout(int viewType) {
        return R.layout.news_list_item;
    }

    @Override
    protected void bind(View row, int position) {
        final NewsItem item = items.get(position);
        ((TextView) row.findViewById(R.id.titleText)).setText(item.getTitle());
        ((TextView) row.findViewById(R.id.timeText)).setText(item.getCreateTime());
        ImageView cover = row.findViewById(R.id.coverImg);
        // Cleared before loading, so a recycled row never keeps the previous item's picture.
        cover.setImageDrawable(null);
        // An empty cover URL hides the image with GONE, so the text takes the row; the load below
        // is still requested.
        cover.setVisibility(item.getCoverUrl().length() > 0 ? View.VISIBLE : View.GONE);
        ServerApi.getInstance().loadImage(item.getCoverUrl(), cover);
        // Set to null for other types, so a recycled row that once held a recruitment post stops
        // opening its page.
        row.setOnClickListener(item.getType() != NewsItem.RECRUITMENT ? null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, RecruitmentActivity.class);
                intent.putExtra("id", item.getId());
                intent.putExtra("WebTitleKey", item.getTitle());
                context.startActivity(intent);
            }
        });
    }
}
