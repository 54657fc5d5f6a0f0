/*
 * Binds users from a caller-owned list and opens a profile on tap. openProfile is static and
 * package-private, so DynamicAdapter and CommentAdapter open profiles the same way.
 */
package n4;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrodex.zmh.R;
import com.ralrodex.zmh.activity.BaseActivity;
import com.ralrodex.zmh.activity.OtherProfileActivity;
import com.ralrodex.zmh.server.ServerApi;

import java.util.List;

import app.model.UserInfo;
import app.util.AppUtils;

/**
 * Users (fans or followed): avatar, nickname and summary. A user opens their profile.
 */
public class FansAdapter extends PagedAdapter {

    private final List<UserInfo> items;

    public FansAdapter(BaseActivity activity, List<UserInfo> items) {
        super(activity);
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    protected int getLayout(int viewType) {
        return R.layout.fans_list_item;
    }

    @Override
    protected void bind(View row, int position) {
        final UserInfo user = items.get(position);
        ((TextView) row.findViewById(R.id.nameText)).setText(user.getNickName());
        ((TextView) row.findViewById(R.id.summaryText)).setText(user.getSummary());
        ImageView avatar = row.findViewById(R.id.avatarImg);
        // Default first, so a recycled row shows no stale avatar while the new one loads.
        avatar.setImageResource(R.drawable.default_avatar);
        ServerApi.getInstance().loadImage(AppUtils.buildAvatarUrl(user.getHeadImg()), avatar);
        row.setOnClickListener(v -> openProfile(context, user.getUserId(), user.getNickName()));
    }

    static void openProfile(android.content.Context context, String userId, String name) {
        Intent intent = new Intent(context, OtherProfileActivity.class);
        // Extras go under the keys "userId" and "name".
        intent.putExtra("userId", userId);
        intent.putExtra("name", name);
        context.startActivity(intent);
    }
}
