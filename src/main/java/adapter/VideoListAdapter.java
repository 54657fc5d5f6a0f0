package adapter;

import android.app.Activity;

import org.json.JSONArray;

import n4.VideoAdapter;
import v4.DynamicInfo;

/**
 * The videos of a shop (titled with who uploaded each) or, with myUpload, the user's own (titled
 * with the shop), straight from the list the server answered, which later pages extend.
 */
public class VideoListAdapter extends VideoAdapter {

    private final JSONArray videos;
    private final boolean myUpload;

    public VideoListAdapter(Activity activity, JSONArray videos, boolean myUpload) {
        // No list goes to the base adapter; every row comes from the JSON array through getItem
        // below.
        super(activity, null);
        this.videos = videos;
        this.myUpload = myUpload;
    }

    @Override
    public int getItemCount() {
        // The length is read from the array on each call, so entries appended to it by later pages
        // are counted.
        return videos.length();
    }

    @Override
    protected DynamicInfo getItem(int position) {
        return DynamicInfo.fromJson(videos.optJSONObject(position));
    }

    @Override
    protected String getTitle(DynamicInfo video) {
        return myUpload ? super.getTitle(video) : video.getNickName();
    }
}
