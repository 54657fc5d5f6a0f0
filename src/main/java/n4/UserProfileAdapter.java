/*
 * Shows a user's profile as a header row at position 0, followed by their posts, which go to
 * DynamicAdapter's bindDynamic. The header's values live in fields that the setters fill. They are
 * read only when row 0 binds, so values set after the header is on screen show only once that row
 * is bound again. Counts start at 0 and texts start empty.
 */
package n4;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.view.View;

import com.ralrodex.zmh.R;
import com.ralrodex.zmh.activity.BaseActivity;
import com.ralrodex.zmh.server.ServerApi;

import java.util.List;

import v4.DynamicInfo;

/**
 * A user's profile (row 0: avatar, counts, location, signature, member days) and then their posts.
 */
public class UserProfileAdapter extends DynamicAdapter {

    private static final int HEADER = 1;

    private int fansCount;
    private int followCount;
    private int signCount;
    private int videoCount;
    /**
     * Null until setAvatarUrl is called; the default avatar is set first in any case.
     */
    private String avatarUrl;
    private String location = "";
    private String signature = "";
    private String memberDays = "";

    public UserProfileAdapter(BaseActivity activity, List<DynamicInfo> items, String userId, RelativeLayout rootLayout) {
        super(activity, items, rootLayout);
    }

    public void setFansCount(int fansCount) {
        this.fansCount = fansCount;
    }

    public void setFollowCount(int followCount) {
        this.followCount = followCount;
    }

    public void setSignCount(int signCount) {
        this.signCount = signCount;
    }

    public void setVideoCount(int videoCount) {
        this.videoCount = videoCount;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public void setMemberDays(String memberDays) {
        this.memberDays = memberDays;
    }

    @Override
    public int getItemCount() {
        // One header plus every post: 3 posts give 4 rows, and no posts still give the header.
        return items.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? HEADER : 0;
    }

    @Override
    protected int getLayout(int viewType) {
        return viewType == HEADER ? R.layout.user_profile_header : super.getLayout(viewType);
    }

    @Override
    protected void bind(View row, int position) {
        if (position > 0) {
            // Skips the header: position 1 reads items.get(0).
            bindDynamic(row, (DynamicInfo) items.get(position - 1));
            return;
        }
        ImageView avatar = row.findViewById(R.id.avatarImg);
        // Reset to the default picture before loading, so a rebound header doesn't keep an earlier
        // avatar.
        avatar.setImageResource(R.drawable.default_avatar);
        ServerApi.getInstance().loadImage(avatarUrl, avatar);
        ((TextView) row.findViewById(R.id.fansCountText)).setText(String.valueOf(fansCount));
        ((TextView) row.findViewById(R.id.followCountText)).setText(String.valueOf(followCount));
        ((TextView) row.findViewById(R.id.signCountText)).setText(String.valueOf(signCount));
        ((TextView) row.findViewById(R.id.videoCountText)).setText(String.valueOf(videoCount));
        ((TextView) row.findViewById(R.id.locationText)).setText(location);
        ((TextView) row.findViewById(R.id.signatureText)).setText(signature);
        ((TextView) row.findViewById(R.id.memberDaysText)).setText(memberDays);
    }
}
