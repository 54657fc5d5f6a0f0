/*
 * Shows one recruitment entry whose id comes from the launching intent. onCreate takes the header
 * title from the intent, starts the detail request and sizes the cover image. The reply then fills
 * the title, author, content and cover views. The request goes to the news-detail endpoint, with
 * the id as its only parameter.
 */
package com.ralrodex.zmh.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrodex.zmh.R;
import com.ralrodex.zmh.server.ServerApi;
import com.ralrodex.zmh.view.HeaderView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import v4.Recruitment;

import com.ralrodex.zmh.server.ApiPaths;

import app.util.AppUtils;
import app.util.DebugLog;

public class RecruitmentActivity extends BaseActivity {

    /**
     * Set from each reply; it stays null until a reply arrives, and also when parsing yields
     * nothing.
     */
    private Recruitment recruitment;

    private void loadRecruitment(String id) {
        Map<String, String> map = new HashMap<>();
        map.put("id", id);
        ServerApi.getInstance().sendRequest(ApiPaths.newsDetailPath, map, 0, new ServerApi.ResponseListener() {
            @Override
            public void onError() {
                DebugLog.logDebug("error");
            }

            @Override
            public void onNetworkProblem(String s) {

            }

            @Override
            public void onEvent(JSONObject json) {
                DebugLog.logDebugFormat("response:%s", json.toString());
                // The data object is passed to Recruitment.fromJson as it is; the views are filled
                // only when that call returns an entry.
                JSONObject jsonObject = json.optJSONObject("data");
                recruitment = Recruitment.fromJson(jsonObject);
                if(recruitment != null) {
                    TextView titleText = findViewById(R.id.titleText);
                    titleText.setText(recruitment.getTitle());

                    TextView authorNameText = findViewById(R.id.authorNameText);
                    authorNameText.setText(recruitment.getAuthorName());

                    TextView contentText = findViewById(R.id.contentText);
                    contentText.setText(recruitment.getContent());

                    ImageView coverImg = findViewById(R.id.coverImg);
                    // A null or empty cover URL hides the image view instead of loading an image
                    // into it.
                    if (recruitment.getCoverUrl() != null && recruitment.getCoverUrl().length() > 0) {
                        ServerApi.getInstance().loadImage(recruitment.getCoverUrl(), coverImg);
                    } else {
                        coverImg.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recruitment_activity);
        HeaderView headerView = findViewById(R.id.headerView);
        Intent i = getIntent();
        String id = i.getStringExtra("id");
        headerView.setTitle(i.getStringExtra("WebTitleKey"));
        loadRecruitment(id);

        ImageView coverImg = findViewById(R.id.coverImg);
        // The cast requires the cover's parent to be a LinearLayout. The image is sized to the
        // screen width at a 4:3 ratio; for example, a width of 1080 gives a height of 810.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) coverImg.getLayoutParams();
        layoutParams.width = AppUtils.screenWidth;
        layoutParams.height = (int) (layoutParams.width * 0.75F);
        coverImg.setLayoutParams(layoutParams);
    }
}
