/*
 * Lets the user pick or receive one picture, shows it in a clip layout, then crops it, saves the
 * crop as a JPEG under external storage and uploads it as the avatar. onCreate chooses the source:
 * an "imagePath" extra loads that image straight into the zoom view, otherwise an album picker is
 * opened for a single image whose result comes back to onActivityResult with request code 300.
 * clipAndUpload relies on clipImagePath, which onCreate turns into the full crop file path, and
 * hands the upload result to AvatarUploadCallback with this activity.
 */
package com.ralrodex.zmh.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.ralrodex.zmh.R;
import com.ralrodex.zmh.albumlibrary.AlbumPicker;
import com.ralrodex.zmh.albumlibrary.engine.PicassoEngine;
import com.ralrodex.zmh.albumlibrary.util.IntentExtras;
import com.ralrodex.zmh.application.XApplication;
import com.ralrodex.zmh.server.ApiPaths;
import com.ralrodex.zmh.server.MultipartUploader;
import com.ralrodex.zmh.server.ServerApi;
import com.ralrodex.zmh.view.HeaderView;
import com.ralrodex.zmh.view.clip.ClipImageLayout;

import java.io.File;
import java.util.List;

import app.util.AppUtils;
import app.util.BitmapUtils;
import app.util.DebugLog;

public class CropAvatarActivity extends BaseActivity{
    private ClipImageLayout clipLayout;
    String clipImagePath;

    /**
     * Crops whatever the zoom view shows, writes it to the fixed crop path and uploads it as a
     * multipart "file" part, sending the session token both as the "token" form field and as a
     * "token" header. A null crop shows a toast and stops.
     */
    public void clipAndUpload() {
        long timeClip = System.currentTimeMillis();
        Bitmap bmp = clipLayout.clip();
        if (bmp == null) {
            Toast.makeText(this, "clip image failed,please retry", Toast.LENGTH_LONG).show();
            return;
        }
        DebugLog.logDebugFormat("clip image time:%d width:%d height:%d", System.currentTimeMillis() - timeClip,bmp.getWidth(),bmp.getHeight());
        File imageFile = new File(clipImagePath);
        // This only registers the path for removal when the VM shuts down normally; the file is
        // still written and checked just below.
        imageFile.deleteOnExit();
        boolean isSuccess = BitmapUtils.saveBitmap(bmp, clipImagePath);
        DebugLog.logDebugFormat("cache clip image isSuccess:%b cost time:%d", isSuccess, System.currentTimeMillis() - timeClip);
        // A failed save leaves no new crop to upload, even where an earlier one is on disk.
        if (!isSuccess || !imageFile.exists()) {
            DebugLog.logDebug("file not exists");
            return;
        }
        String urlString = ServerApi.BASE_URL + ApiPaths.uploadPath;
        MultipartUploader uploader = new MultipartUploader();
        uploader.addFile("file", imageFile);
        uploader.addFormField("token",XApplication.getInstance().getToken());
        uploader.addHeader("token",XApplication.getInstance().getToken());
        uploader.startUpload(urlString, new AvatarUploadCallback(this));
        showLoading("正在更新头像...");
    }

    @Override
    public void onActivityResult(int requestCode,int resultCode,Intent data){
        super.onActivityResult(requestCode,resultCode,data);
        // Any result but RESULT_OK, such as backing out of the picker, closes the screen, since
        // there is then nothing to crop.
        if (resultCode!= RESULT_OK){
            finish();
            return;
        }
        // 300 is the request code passed to startForResult in onCreate.
        if (requestCode==300){
            List<Uri> uriList=IntentExtras.getUriList(data);
            // The picker allows one image, so the first entry is the pick; an empty list would
            // throw here.
            Uri oneUri=uriList.get(0);
            // the second entry of the resolved result is the file path
            String imagePath=(String)AppUtils.resolveFilePath(oneUri,this)[1];
            File file = new File(imagePath);
            RequestCreator requestCreator = Picasso.with(this).load(file);
            requestCreator.centerCrop();
            // With centerCrop the image is scaled to fill 600 by 900 and the overflow is cut, e.g.
            // a 1200 by 1200 picture becomes 900 by 900 and loses 150 px on each side.
            requestCreator.resize(600, 900);
            requestCreator.into(clipLayout.getZoomImageView());
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_avatar);
        HeaderView header = (HeaderView) findViewById(R.id.headerView);
        header.setTitle(R.string.avatar);
        clipLayout=(ClipImageLayout)findViewById(R.id.corpImg);
        findViewById(R.id.confirmBtn).setOnClickListener(new AvatarClickListener(this));
        clipImagePath = AppUtils.getExternalStoragePath();
        // Without an external storage path there is nowhere to save the crop, so the screen
        // closes.
        if (clipImagePath == null) {
            finish();
        } else {
            File appDir = new File(clipImagePath + "/zhaimenhui");
            if (!appDir.exists()) {
                appDir.mkdir();
            }
            // The same file name is used each time, so every new crop overwrites the previous one.
            clipImagePath = appDir + "/clip_header.jpg";
            // Any exception from either source branch is only logged, leaving the screen open with
            // no image loaded.
            try {
                Bundle bundle = getIntent().getExtras();
                if (bundle!=null && bundle.containsKey("imagePath")){
                    String imagePath=getIntent().getExtras().getString("imagePath");
                    // An empty or null path closes the screen without loading.
                    if (imagePath==null || imagePath.length()==0){
                        finish();
                        return;
                    }
                    ServerApi.getInstance().loadImage(imagePath,clipLayout.getZoomImageView());
                }else{
                    AlbumPicker albumBuilder =AlbumPicker.with(this);
                    albumBuilder.setup();
                    albumBuilder.setMaxCount(1);
                    albumBuilder.setImageEngine(new PicassoEngine());
                    albumBuilder.setFlag(false);
                    albumBuilder.startForResult(300);
                }
            }catch (Exception ex){
                DebugLog.logDebug(ex.getMessage());
            }
        }
    }
}
