/*
 * Extends DynamicAdapter with a mixed list: item 0 is a DynamicInfo bound by bindDynamic in the
 * post layout, and the rest are DynamicParser comments in their own layout. Items are cast by
 * position, so the list must keep that order.
 */
package n4;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrodex.zmh.R;
import com.ralrodex.zmh.activity.BaseActivity;
import com.ralrodex.zmh.server.ServerApi;
import com.ralrodex.zmh.view.DynamicOptView;

import java.util.List;

import app.util.AppUtils;
import v4.DynamicInfo;
import v4.DynamicParser;

/**
 * A post (row 0, without its counts: the screen shows them) and then its comments: who (opens
 * their profile), when and what.
 */
public class CommentAdapter extends DynamicAdapter {

    private static final int COMMENT = 1;

    public CommentAdapter(BaseActivity activity, List comments, RelativeLayout rootView) {
        super(activity, comments, rootView);
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 makes getLayout fall back to the post layout.
        return position == 0 ? 0 : COMMENT;
    }

    @Override
    protected int getLayout(int viewType) {
        return viewType == COMMENT ? R.layout.comment_list_item : super.getLayout(viewType);
    }

    @Override
    protected void bind(View row, int position) {
        if (position == 0) {
            bindDynamic(row, (DynamicInfo) items.get(0));
            ((DynamicOptView) row.findViewById(R.id.optView)).hideOptViews();
            return;
        }
        final DynamicParser comment = (DynamicParser) items.get(position);
        ImageView avatar = row.findViewById(R.id.avatarImg);
        // Resets to the default first, so a recycled row doesn't show the previous user's avatar
        // while the new one loads.
        avatar.setImageResource(R.drawable.default_avatar);
        ServerApi.getInstance().loadImage(AppUtils.buildAvatarUrl(comment.getHeadImg()), avatar);
        avatar.setOnClickListener(v -> FansAdapter.openProfile(context, comment.getUserId(), comment.getNickName()));
        ((TextView) row.findViewById(R.id.nameText)).setText(comment.getNickName());
        ((TextView) row.findViewById(R.id.timeText)).setText(comment.getCreateTime());
        ((TextView) row.findViewById(R.id.contentText)).setText(comment.getContent());
    }
}
