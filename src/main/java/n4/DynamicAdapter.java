/*
 * Renders posts from a caller-owned list through bindDynamic, which subclasses reuse for a post
 * row. Opening a post's comments stores that post and this adapter on XApplication before starting
 * DynamicDetailActivity. onLikeChanged and onCommentAdded then redraw the whole list.
 */
package n4;

import android.content.Intent;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrodex.zmh.R;
import com.ralrodex.zmh.activity.BaseActivity;
import com.ralrodex.zmh.activity.DynamicDetailActivity;
import com.ralrodex.zmh.application.XApplication;
import com.ralrodex.zmh.server.ServerApi;
import com.ralrodex.zmh.view.DynamicOptView;

import java.util.List;

import app.util.AppUtils;
import v4.DynamicInfo;

/**
 * Posts: the author (who opens their profile), the text, the pictures or the video, and the
 * view, comment and like counts, whose comment part opens the post's comments. The list that
 * opened them is told of a like or a comment there and shows the new counts.
 */
public class DynamicAdapter extends PagedAdapter implements XApplication.DynamicChangeListener {

    /**
     * Typed List<?> so subclasses can hold other row types; the constructor stores the caller's
     * list itself.
     */
    protected final List<?> items;

    public DynamicAdapter(BaseActivity activity, List<DynamicInfo> items, RelativeLayout rootLayout) {
        super(activity);
        this.items = items;
    }

    public void clearItems() {
        // Empties the caller's list too, since it is the same object.
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public void onLikeChanged(DynamicInfo dynamic) {
        // Rebinds every row rather than only the changed one.
        notifyDataSetChanged();
    }

    @Override
    public void onCommentAdded(DynamicInfo dynamic) {
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    protected int getLayout(int viewType) {
        return R.layout.dynamic_list_item;
    }

    @Override
    protected void bind(View row, int position) {
        bindDynamic(row, (DynamicInfo) items.get(position));
    }

    protected void bindDynamic(View row, final DynamicInfo dynamic) {
        ImageView avatar = row.findViewById(R.id.avatarImg);
        avatar.setImageResource(R.drawable.default_avatar);
        ServerApi.getInstance().loadImage(AppUtils.buildAvatarUrl(dynamic.getHeadImg()), avatar);
        TextView name = row.findViewById(R.id.nameText);
        name.setText(dynamic.getNickName());
        ((TextView) row.findViewById(R.id.timeText)).setText(dynamic.getCreateTime());
        TextView content = row.findViewById(R.id.contentText);
        content.setText(dynamic.getContent());
        // getContent must not be null; an empty text hides the view.
        content.setVisibility(dynamic.getContent().length() > 0 ? View.VISIBLE : View.GONE);
        GridLayout images = row.findViewById(R.id.imagesLayout);
        // Rows are recycled, so old pictures are removed before this post's are added.
        images.removeAllViews();
        // 96 dp squares, which is 288 px at density 3.
        int size = AppUtils.dpToPx(96, context);
        for (String url : dynamic.getImages()) {
            ImageView image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            images.addView(image, size, size);
            ServerApi.getInstance().loadImage(url, image);
        }
        // An empty video path hides the video area; bindVideo still runs with the empty path.
        row.findViewById(R.id.videoLayout).setVisibility(dynamic.getVideoPath().length() > 0 ? View.VISIBLE : View.GONE);
        bindVideo(row, dynamic.getVideoPath());
        DynamicOptView opt = row.findViewById(R.id.optView);
        opt.bindData(dynamic);
        opt.getCommentParentView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before startActivity so both are in place when the new screen starts.
                XApplication.getInstance().setCurrentDynamic(dynamic);
                XApplication.getInstance().setDynamicChangeListener(DynamicAdapter.this);
                context.startActivity(new Intent(context, DynamicDetailActivity.class));
            }
        });
        // The avatar and the name share one listener.
        View.OnClickListener openAuthor = v -> FansAdapter.openProfile(context, dynamic.getUserId(), dynamic.getNickName());
        avatar.setOnClickListener(openAuthor);
        name.setOnClickListener(openAuthor);
    }
}
