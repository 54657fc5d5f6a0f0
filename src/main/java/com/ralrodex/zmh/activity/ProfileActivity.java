/*
 * Shows and edits the signed-in user's profile, with nickname and phone taken from the
 * application's user object. An edited nickname comes back through onActivityResult, and the
 * avatar is changed through CropAvatarActivity once storage and camera permissions are held. Each
 * edit is sent to the server as one key plus the user id, with SaveTokenCallback handling the
 * reply. On every resume, an uploaded avatar URL held in the user's extraInfo is sent as headImg,
 * and then the avatar image is reloaded.
 */
package com.ralrodex.zmh.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrodex.zmh.R;
import com.ralrodex.zmh.application.XApplication;
import com.ralrodex.zmh.server.ApiPaths;
import com.ralrodex.zmh.server.ServerApi;
import com.ralrodex.zmh.view.HeaderView;

import app.model.UserInfo;

import java.util.HashMap;
import java.util.Map;

public class ProfileActivity extends BaseActivity {
    /**
     * This request code must match whatever starts the nickname input, since onActivityResult
     * compares against it.
     */
    int nicknameRequestCode = 100;

    /**
     * Sends one changed field plus the user id. The nickname currently on screen is passed to
     * SaveTokenCallback, which is why onActivityResult sets the text view before calling.
     */
    private void updateProfile(String key, String value) {
        showLoading("updating...");

        Map<String, String> map = new HashMap<>();
        map.put(key, value);
        map.put("id", XApplication.getInstance().getUser().getUserId());

        String nickname = ((TextView) findViewById(R.id.nicknameText)).getText().toString();
        ServerApi.getInstance().sendRequest(ApiPaths.userEditPath, map, 1, new SaveTokenCallback(this, nickname));
    }

    /**
     * On API 23 and above, the crop screen opens only once both the storage read and camera
     * permissions are held. Below 23 there are no runtime permissions, so it opens directly.
     */
    final void openAvatarCrop() {
        if (Build.VERSION.SDK_INT < 23) {
            Intent intent = new Intent(this, CropAvatarActivity.class);
            startActivity(intent);
        }
        else if (this.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Storage is requested first. On grant, onRequestPermissionsResult (304) re-enters
            // this method so the camera is checked next.
            this.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 304);

            Toast.makeText(this, this.getString(R.string.no_read_file_permission), Toast.LENGTH_SHORT).show();
        }
        else if (this.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // This branch is reached only with storage already granted, so on grant request 302
            // opens the crop screen directly.
            this.requestPermissions(new String[]{Manifest.permission.CAMERA}, 302);

            Toast.makeText(this, this.getString(R.string.no_camera_permission), Toast.LENGTH_SHORT).show();
        }
        else {
            Intent intent = new Intent(this, CropAvatarActivity.class);
            startActivity(intent);
        }
    }

    private void loadAvatar() {
        ImageView avatarView = findViewById(R.id.avatarImg);

        UserInfo userInfo = XApplication.getInstance().getUser();
        // A missing or empty head image leaves the avatar view as the layout set it.
        if (userInfo != null && userInfo.getHeadImg() != null && userInfo.getHeadImg().length() > 0) {
            XApplication.getInstance().loadImage(userInfo.getHeadImg(), avatarView);
        }
    }

    /**
     * The request goes to logoutPath with no parameters. The response is handled by
     * LogoutCallback.
     */
    final void logout() {
        showLoading(null);
        ServerApi.getInstance().sendRequest(ApiPaths.logoutPath, null, 0, new LogoutCallback(this));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a result for nicknameRequestCode (100) with RESULT_OK is handled. An empty
        // string is ignored, so the nickname is never cleared.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == nicknameRequestCode) {
                // On RESULT_OK, data and its extras are expected to be present, because
                // InputConfirmListener returns the launching intent with InputResult added.
                Bundle bundle = data.getExtras();
                String inputResult = bundle.getString("InputResult");

                if (inputResult.length() > 0) {
                    TextView nicknameText = findViewById(R.id.nicknameText);
                    nicknameText.setText(inputResult);

                    this.updateProfile("nickName", inputResult);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        HeaderView headerView = findViewById(R.id.headerView);
        headerView.setTitle(R.string.profile_info);
        headerView.setupBackButton();

        // Assumes a user is loaded; MineClickListener opens this screen only when getUser is
        // non-null.
        UserInfo userInfo = XApplication.getInstance().getUser();

        TextView nicknameText = findViewById(R.id.nicknameText);
        nicknameText.setText(userInfo.getNickName());

        TextView phoneText = findViewById(R.id.phoneText);
        phoneText.setText(userInfo.getPhone());

        findViewById(R.id.nicknameLayout).setOnClickListener(new NicknameClickListener(this));
        findViewById(R.id.avatarLayout).setOnClickListener(new AvatarPickClickListener(this));
        findViewById(R.id.logoutBtn).setOnClickListener(new LogoutClickListener(this));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first grant result is checked, because each request asks for a single
        // permission.
        if (requestCode == 302) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(this, CropAvatarActivity.class);
                startActivity(intent);
            }
        }
        else if (requestCode == 304) {
            // Re-running the full check, rather than opening directly, makes the camera permission
            // get requested next if it is still missing.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.openAvatarCrop();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // save the newly uploaded avatar to the profile
        String headImg = XApplication.getInstance().getUser().getExtraInfo();
        // AvatarUploadCallback sets extraInfo after a successful upload. Nothing in this class
        // clears it, so while it stays set each resume sends it again.
        if (headImg != null && headImg.length() > 0) {
            this.updateProfile("headImg", headImg);
        }

        // The avatar is loaded from headImg, which AvatarUploadCallback has already updated, so a
        // new avatar shows on return from cropping.
        this.loadAvatar();
    }
}
