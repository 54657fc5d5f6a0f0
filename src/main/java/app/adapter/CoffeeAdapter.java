/*
 * Binds a list of merchants into RecyclerView rows showing name, address, offer, distance, opening
 * time and a preview video, and lets the user check in at a nearby shop. Video playback is tracked
 * across rows through playingPosition, playingView and playingImage, so starting one video stops
 * the one before, and resetPlaying clears that record. A check-in goes through signIn, which
 * checks login, membership and the shop's signed flag before it sends the request. On success it
 * shows a CheckInDialog and marks the shop signed. signIn casts the context to MainActivity, so
 * the adapter must be created with that activity.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import app.dialog.CheckInDialog;
import app.model.MerchantInfo;
import app.model.UserInfo;

import com.ralrodex.zmh.R;
import com.ralrodex.zmh.activity.LoginActivity;
import com.ralrodex.zmh.activity.MainActivity;
import com.ralrodex.zmh.application.XApplication;
import com.ralrodex.zmh.server.ApiPaths;
import com.ralrodex.zmh.server.ServerApi;
import com.ralrodex.zmh.view.PreVideoView;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CoffeeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Distance, in the unit shown with the "m" suffix, up to which the check-in button is shown;
     * exactly 100 still shows it.
     */
    private final int limit = 100;

    private List<MerchantInfo> shops;
    Context context;
    /**
     * Adapter position of the row whose video is playing, or -1 when none; it is set on play and
     * cleared by resetPlaying.
     */
    int playingPosition;
    /**
     * Video view and play overlay of the playing row, kept together so the overlay can be shown
     * again when another row starts or playback is reset.
     */
    PreVideoView playingView;
    ImageView playingImage;

    public CoffeeAdapter(Context context, List<MerchantInfo> list) {
        this.context = context;
        this.shops = list;
        this.playingPosition = -1;
    }

    /**
     * Every row uses the same layout, so a single view type is enough.
     */
    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewGroup container = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.coffee_list_item, parent, false);
        return new ViewHolder(container);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final MerchantInfo shop = shops.get(position);
        final ViewHolder viewHolder = (ViewHolder) holder;
        viewHolder.nameText.setText(shop.getMerchantsName());
        viewHolder.addressText.setText(shop.getLocationStr());
        viewHolder.discountText.setText(shop.getPrivilegeInfo());

        // Distances over 1000 switch to kilometres with two decimals, so 1534 becomes "1.53km",
        // while 1000 itself stays "1000m".
        String distanceString = shop.getDistanceNum() + "m";
        if (shop.getDistanceNum() > 1000) {
            distanceString = String.format("%.2fkm", shop.getDistanceNum() / 1000f);
        }
        // Check-in is offered only within limit: 80 shows the button and 150 hides it. The
        // listener is set in both cases because holders are reused.
        viewHolder.checkInButton.setVisibility(shop.getDistanceNum() > limit ? View.GONE : View.VISIBLE);
        viewHolder.checkInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn(shop);
            }
        });

        viewHolder.distanceText.setText(distanceString);

        viewHolder.workTimeText.setText(shop.getBusinessBeginTime());

        // Holders are recycled, so any playback left from the row this holder showed before is
        // stopped and the play overlay is restored before the new path is set.
        viewHolder.videoView.forceStop();
        viewHolder.playImage.setVisibility(View.VISIBLE);
        viewHolder.videoView.setVideoPath(shop.getVideoPath());
        viewHolder.playImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only one video plays at a time, so the previous one is stopped and its overlay
                // shown again before this one starts.
                if (playingView != null) {
                    playingView.forceStop();
                    playingImage.setVisibility(View.VISIBLE);
                }
                viewHolder.videoView.startPlayback();
                viewHolder.playImage.setVisibility(View.GONE);
                playingPosition = position;
                playingView = viewHolder.videoView;
                playingImage = viewHolder.playImage;
            }
        });
        // A tap on the video pauses it only while it is playing, which is when the overlay is
        // hidden, and then clears the shared playing state.
        viewHolder.videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewHolder.playImage.getVisibility() == View.GONE) {
                    viewHolder.videoView.pausePlayback();
                    viewHolder.playImage.setVisibility(View.VISIBLE);
                    resetPlaying();
                }
            }
        });
        // Playback loops until it is paused or stopped.
        viewHolder.videoView.setAutoReplay(true);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return shops == null ? 0 : shops.size();
    }

    public PreVideoView getPlayingView() {
        return playingView;
    }

    public int getPlayingPosition() {
        return playingPosition;
    }

    /**
     * Forgets the playing row and shows its overlay again. It does not stop the video itself, so a
     * caller that needs it stopped must do that first, as the video tap handler does.
     */
    public void resetPlaying() {
        playingPosition = -1;
        playingView = null;
        if (playingImage != null) {
            playingImage.setVisibility(View.VISIBLE);
        }
        playingImage = null;
    }

    private void signIn(final MerchantInfo shop) {
        String token = XApplication.getInstance().getToken();
        // No token means no login, so the login screen opens instead of a check-in.
        if (token == null || token.length() == 0) {
            Intent intent = new Intent(context, LoginActivity.class);
            context.startActivity(intent);
            return;
        }

        UserInfo user = XApplication.getInstance().getUser();
        // A missing or non-effective user gets the member card shown instead of a request.
        if (user == null || !user.isEffective()) {
            MainActivity.getInstance().toggleMemberCard(true);
            return;
        }

        // A shop already marked signed, including one marked by an earlier success in this
        // adapter, gets a toast and no request.
        if (shop.isSigned()) {
            ((MainActivity)context).showToast(context.getString(R.string.already_sign_msg));
            return;
        }


        // The request carries the merchant id and the current coordinates as strings.
        Map<String, String> params = new HashMap<String, String>();
        params.put("merchantsId", shop.getMerchantId());
        params.put("lng", String.valueOf(XApplication.getInstance().getLongitude()));
        params.put("lat", String.valueOf(XApplication.getInstance().getLatitude()));
        // "locationStr" is the located address, left out when there is none.
        if (XApplication.getInstance().getLocationAddress() != null) {
            params.put("locationStr", XApplication.getInstance().getLocationAddress());
        }

        ((MainActivity)context).showLoading(context.getString(R.string.check_in_msg));
        // Each callback dismisses the loading dialog first, because it was shown just before the
        // request.
        ServerApi.getInstance().sendRequest(ApiPaths.signSavePath, params, 1, new ServerApi.ResponseListener() {
            @Override
            public void onError() {
                ((MainActivity)context).dismissLoading();
                Toast.makeText(context, context.getString(R.string.check_in_error), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onNetworkProblem(String error) {
                ((MainActivity)context).dismissLoading();
                Toast.makeText(context, context.getString(R.string.network_error), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onEvent(JSONObject response) {
                ((MainActivity)context).dismissLoading();
                int code = response.optInt("code");
                // The shop is marked signed locally, so a second tap stops at the already-signed
                // check without another request.
                if (code == ServerApi.SUCCESS_CODE) {
                    new CheckInDialog(context).showCheckIn(shop.getMerchantsName(), shop.getLocationStr());
                    shop.setSigned(true);
                } else if (code == ServerApi.LOGIN_EXPIRED_CODE) {
                    // this code shows no message
                } else {
                    Toast.makeText(context, context.getString(R.string.check_in_error), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Looks up a row's child views once per inflated row, so binding does no view lookups.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout bottomMarginLayout;
        TextView nameText;
        TextView distanceText;
        TextView workTimeText;
        TextView addressText;
        TextView discountText;
        PreVideoView videoView;
        ImageView playImage;
        ImageButton checkInButton;

        public ViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView)itemView.findViewById(R.id.nameText);
            distanceText = (TextView)itemView.findViewById(R.id.distanceText);
            workTimeText = (TextView)itemView.findViewById(R.id.workTimeText);
            addressText = (TextView)itemView.findViewById(R.id.addressText);
            discountText = (TextView)itemView.findViewById(R.id.discountText);
            videoView = itemView.findViewById(R.id.videoView);
            playImage = itemView.findViewById(R.id.playImg);
            checkInButton = itemView.findViewById(R.id.checkInBtn);
            bottomMarginLayout = itemView.findViewById(R.id.bottomMarginLayout);
        }
    }
}
