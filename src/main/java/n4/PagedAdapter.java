package n4;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrodex.zmh.R;
import com.ralrodex.zmh.view.PreVideoView;

import t4.LoadMoreListener;

/**
 * A list adapter with one row layout per view type. Binding the last row asks the load-more
 * listener for the next page, when there is one and none is loading. Rows with a video
 * (videoView under a play icon, playImg) play one at a time.
 */
public abstract class PagedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected final Context context;
    private LoadMoreListener loadMoreListener;
    /**
     * Set together with playingImage and cleared together with it, so one is null exactly when the
     * other is.
     */
    private PreVideoView playingView;
    private ImageView playingImage;

    protected PagedAdapter(Context context) {
        this.context = context;
    }

    public void setLoadMoreListener(LoadMoreListener listener) {
        loadMoreListener = listener;
    }

    /** The row layout of this view type. */
    protected abstract int getLayout(int viewType);

    /**
     * Fills a row for this position; called for new and recycled rows alike, so it must set every
     * field it shows.
     */
    protected abstract void bind(View row, int position);

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // ViewHolder is abstract, so an empty anonymous subclass is made; rows are reached through
        // itemView only.
        return new RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(getLayout(viewType), parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bind(holder.itemView, position);
        // Only when the last row is bound, more pages exist and none is loading, so scrolling at
        // the end asks once a page.
        if (position == getItemCount() - 1 && loadMoreListener != null && loadMoreListener.hasMore() && !loadMoreListener.isLoading()) {
            loadMoreListener.onLazyLoad();
        }
    }

    /**
     * Shows the video of this row stopped under its play icon; the icon starts it, after stopping
     * the one playing, and a tap on the playing video pauses it.
     */
    protected void bindVideo(View row, String videoPath) {
        final PreVideoView videoView = row.findViewById(R.id.videoView);
        final ImageView playImage = row.findViewById(R.id.playImg);
        // Rows are recycled, so a row may arrive still playing another item's video; it is stopped
        // before the new path is set.
        videoView.forceStop();
        playImage.setVisibility(View.VISIBLE);
        videoView.setVideoPath(videoPath);
        videoView.setAutoReplay(true);
        playImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops whatever video is playing first, so at most one row plays.
                resetSelection();
                videoView.startPlayback();
                playImage.setVisibility(View.GONE);
                playingView = videoView;
                playingImage = playImage;
            }
        });
        videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A hidden icon means this video is playing; a tap on a stopped one does nothing.
                if (playImage.getVisibility() == View.GONE) {
                    // Pausing keeps it as the playing one, so a later play elsewhere still stops
                    // it.
                    videoView.pausePlayback();
                    playImage.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /** Stops the video started from its play icon, if one is. */
    public void resetSelection() {
        if (playingView != null) {
            playingView.forceStop();
            playingImage.setVisibility(View.VISIBLE);
        }
        playingView = null;
        playingImage = null;
    }
}
