/*
 * Lets the user write a short text post, attach up to nine images or a single video, and publish
 * it. Picked media become views in a three-column grid inside mediaLayout, with the add button as
 * child 0. Removals made in the preview screen shift the remaining tiles back. Publishing first
 * sends non-empty text to a check request. It then takes mediaList one head item at a time:
 * request an upload token, compress, upload with the Qiniu UploadManager, then move to the next
 * item. The collected keys are sent in one publish request, while the activity closes itself two
 * seconds after publishing starts.
 */
package com.ralrodex.zmh.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.squareup.picasso.Picasso;
import com.ralrodex.zmh.R;
import com.ralrodex.zmh.albumlibrary.AlbumPicker;
import com.ralrodex.zmh.albumlibrary.engine.PicassoEngine;
import com.ralrodex.zmh.albumlibrary.util.IntentExtras;
import com.ralrodex.zmh.application.XApplication;
import com.ralrodex.zmh.fragment.DynamicFragment;
import com.ralrodex.zmh.server.SimpleResponseListener;
import com.ralrodex.zmh.server.ServerApi;
import com.ralrodex.zmh.view.HeaderView;
import com.zero.smallvideorecord.model.AutoVBRMode;
import com.zero.smallvideorecord.model.LocalMediaConfig;

import com.ralrodex.zmh.server.ApiPaths;

import compress.CompressFilter;
import compress.CompressListener;
import compress.ImageCompressor;

import dialog.ConfirmDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import v4.MediaItem;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONObject;


import com.qiniu.android.common.FixedZone;

import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;

import app.util.AppUtils;
import app.util.DebugLog;

import video.VideoCompressor;
import video.VideoFileUtils;

public class AddDynamicActivity extends BaseActivity {

    private RelativeLayout mediaLayout;
    private Button addButton;
    /**
     * Set once, in the first global layout pass, and reused for every tile and for fitting the
     * video preview.
     */
    private int mediaWidth; // 图片区域总的宽度
    private int itemSpacing; // 图片上下左右间隔
    private int itemSize; //item宽高

    /**
     * Caps both the picker's selectable count and how many picked items onActivityResult will
     * keep.
     */
    private final int maxMediaCount = 9;
    /**
     * Set in onCreate; finish leaves it in place while publishing, and it is cleared later by
     * resetPublishState or by any response to the publish request.
     */
    private static AddDynamicActivity instance;
    /**
     * Checked by the header click, openAlbum and previewMedia. It is only cleared by
     * resetPublishState, so a successful publish leaves it true.
     */
    private boolean publishing; // 是否正在发布中，预防重复发布
    /**
     * Created lazily on the first upload and reused for every later file.
     */
    private UploadManager uploader;
    private String cacheDir;
    /**
     * Holds picked items in grid order. During upload, the head item is the one being processed,
     * and uploadNext removes it.
     */
    private List<MediaItem> mediaList;
    /**
     * Keys of successful uploads in upload order; their indices become the fileList indices sent
     * by submitDynamic.
     */
    private List<String> uploadedKeys;
    /**
     * Fitted preview size from addVideoView, not the source size; it is sent as fileWidth and
     * fileHeight for a video post.
     */
    private int videoWidth;
    private int videoHeight;
    /**
     * True after a video is accepted and false after any image is added. It picks how onRemove
     * clears views and how uploadNext and submitDynamic treat the list.
     */
    private boolean videoMode;
    /**
     * Id given to the play icon that sits over the video thumbnail.
     */
    private int videoViewId = 999999;
    /**
     * Filtered text kept by publish so that submitDynamic can send it after the uploads finish.
     */
    private String textContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.add_dynamic_activity);
        HeaderView mHeaderView = findViewById(R.id.headerView);
        mHeaderView.setTitle(R.string.publish_dynamic);
        mHeaderView.setRightText(R.string.publish);
        mHeaderView.setHeaderListener(new HeaderView.HeaderListener() {

            @Override
            public void onHeaderClick(boolean isLeft) {
                // Only the right header text publishes; left clicks are ignored here.
                if (!isLeft) {
                    if (publishing) return;
                    publish();
                }
            }

        });


        // Gap in pixels, used both between columns and between rows.
        itemSpacing = AppUtils.dpToPx(6, this);

        addButton = findViewById(R.id.addBtn);
        mediaLayout = findViewById(R.id.mediaParentLayout);
        mediaLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so the sizes are computed once and later layout passes don't
                // resize the button again.
                mediaLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                mediaWidth = mediaLayout.getWidth();
                // Three tiles plus two gaps fill the width. For example, a width of 1000 px with
                // 12 px spacing gives (1000 - 24) / 3 = 325 px per tile.
                itemSize = (mediaWidth - itemSpacing * 2) / 3;
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) addButton.getLayoutParams();
                params.width = itemSize;
                params.height = itemSize;
                addButton.setLayoutParams(params);
            }
        });
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAlbum();
            }
        });

        mediaList = new ArrayList<>();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks change nothing.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        // 300 is the request code that openAlbum passes to the picker.
        if (requestCode == 300) {
            List<Uri> mUriResults = IntentExtras.getUriList(data);
            if (mUriResults != null && mUriResults.size() > 0) {
                for (int i = 0; i < mUriResults.size(); i++) {
                    // Extra picks beyond the nine-item cap are dropped silently.
                    if (mediaList.size() >= maxMediaCount) break;
                    Uri uri = mUriResults.get(i);
                    MediaItem dm = AppUtils.getMediaInfo(uri, this);
                    dm.setUri(uri);
                    if (dm.isVideo()) {
                        // Duration is read in milliseconds and compared in seconds. For example,
                        // 45000 ms gives 45 s, which is outside the 3 to 30 range, so a toast is
                        // shown.
                        float duration = dm.getDuration() / 1000F;
                        if (duration < 3 || duration > 30) {
                            showToast(getString(R.string.upload_video_duration_error));
                            // Returning here skips updateAddButton; images already added earlier
                            // in this loop keep their tiles and list entries.
                            return;
                        }
                        if (dm.getWidth() == 0 || dm.getHeight() == 0) {
                            showToast(getString(R.string.video_info_read_failed_error));
                            return;
                        }
                        // the pictures picked before go too (the add button stays, first in the grid)
                        mediaLayout.removeViews(1, mediaLayout.getChildCount() - 1);
                        videoMode = true;
                        addVideoView(dm);
                        mediaList.clear();
                        // A video replaces the whole list, and returning ignores the rest of the
                        // picked items.
                        mediaList.add(dm);
                        return;
                    } else {
                        videoMode = false;
                        mediaList.add(dm);
                        addImageView(uri);
                    }
                }
                // Runs once after all images in this result are added, to move the add button to
                // the next free cell.
                updateAddButton();
            }
        }

    }


    private void updateAddButton() {
        // With all nine cells used, the button is hidden and no margins are needed.
        if (mediaList.size() == maxMediaCount) {
            addButton.setVisibility(View.GONE);
            return;
        } else {
            addButton.setVisibility(View.VISIBLE);
        }
        // Counts media views, leaving out the add button at index 0. With four images, childCount
        // is 4, giving col 1 and row 1, so the button sits one tile plus one gap from the left and
        // the top.
        int childCount = mediaLayout.getChildCount() - 1;
        int col = childCount % 3;
        int row = childCount / 3;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) addButton.getLayoutParams();
        params.setMargins(col * (itemSize + itemSpacing), row * (itemSize + itemSpacing), 0, 0);
        LinearLayout.LayoutParams mediaLayoutParams = (LinearLayout.LayoutParams) mediaLayout.getLayoutParams();
        // addVideoView narrows the layout to the video width, and MATCH_PARENT restores full
        // width once the layout is back to an image grid.
        if (mediaLayoutParams.width != ViewGroup.LayoutParams.MATCH_PARENT) {
            mediaLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            mediaLayout.setLayoutParams(mediaLayoutParams);
        }
    }

    private void addVideoView(MediaItem dm) {
        // A video post holds only one item, so the add button is hidden while it is shown.
        addButton.setVisibility(View.GONE);
        ImageView imageView = new ImageView(this);
        int oW = dm.getWidth();
        int oH = dm.getHeight();
        // The video's size is fitted into a mediaWidth square, and the result is kept for display
        // and for the publish request.
        int[] size = AppUtils.fitSize(oW, oH, mediaWidth, mediaWidth);
        videoWidth = size[0];
        videoHeight = size[1];
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(videoWidth, videoHeight);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        imageView.setLayoutParams(params);
        // Added before the play icon so the icon is drawn on top of the thumbnail.
        mediaLayout.addView(imageView);
        //使用picasso
        Picasso.with(this)
                .load(dm.getPreviewSource())
                .fit()
                .centerInside()
                .into(imageView);

        ImageView playImg = new ImageView(this);
        playImg.setId(videoViewId);
        RelativeLayout.LayoutParams playLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        playLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        playImg.setLayoutParams(playLayoutParams);
        playImg.setImageResource(R.drawable.btn_videoplay);
        mediaLayout.addView(playImg);
        playImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The video is always item 0 of mediaList.
                previewMedia(0);
            }
        });
        LinearLayout.LayoutParams mediaLayoutParams = (LinearLayout.LayoutParams) mediaLayout.getLayoutParams();
        // Narrows the parent to the fitted video width; updateAddButton sets it back to
        // MATCH_PARENT once images return.
        mediaLayoutParams.width = size[0];
        mediaLayout.setLayoutParams(mediaLayoutParams);
    }


    private void addImageView(Uri uri) {
        // The new tile's grid index is the number of media views already present, not counting the
        // add button, and it is stored as the view's tag.
        int childCount = mediaLayout.getChildCount() - 1;
        int col = childCount % 3;
        int row = childCount / 3;
        int x = col * (itemSize + itemSpacing);
        int y = row * (itemSize + itemSpacing);
        ImageView imageView = new ImageView(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(itemSize, itemSize);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.setMargins(x, y, 0, 0);
        imageView.setLayoutParams(params);
        // The tag is read back for preview and renumbered by onRemove, so it must always match the
        // tile's grid position.
        imageView.setTag(childCount);
        // Decode size is the tile size multiplied by the scaled density, passed to resize together
        // with centerCrop.
        int picSize = (int) (itemSize * getResources().getDisplayMetrics().scaledDensity);
        Picasso.with(this)
                .load(uri)
                .centerCrop()
                .resize(picSize, picSize)
                .into(imageView);
        mediaLayout.addView(imageView);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int tag = (int) v.getTag();
                previewMedia(tag);
            }
        });
    }

    private void previewMedia(final int position) {
        if (publishing) return;
        if (isFinishing()) return;

        // The preview screen gets this listener through the application object before it starts.
        // It is handed mediaList itself, not a copy, plus the tapped index.
        XApplication.getInstance().setMediaPreview(new XApplication.MediaPreviewListener() {
            @Override
            public boolean isEditable() {
                return true;
            }

            @Override
            public List getMediaList() {
                return mediaList;
            }

            @Override
            public int getPosition() {
                return position;
            }

            // This callback only updates views, tags and the add button; mediaList itself is not
            // changed here.
            @Override
            public void onRemove(int position) {
                if (videoMode) {
                    // The index only moves past Button children, because removing a view shifts
                    // the next one into slot i. This clears the thumbnail and the play icon and
                    // keeps the add button.
                    for (int i = 0; i < mediaLayout.getChildCount(); ) {
                        View child = mediaLayout.getChildAt(i);
                        if (!(child instanceof Button)) {
                            mediaLayout.removeView(child);
                            DebugLog.logDebugFormat("remove view:%s", child.getClass().getSimpleName());
                        } else {
                            i++;
                        }
                    }
                } else {
                    for (int i = 0; i < mediaLayout.getChildCount(); i++) {
                        View child = mediaLayout.getChildAt(i);
                        if (child instanceof ImageView) {
                            int tag = (int) child.getTag();
                            // For example, removing position 1 from tiles tagged 0 to 3 removes
                            // tag 1 and renumbers tags 2 and 3 to 1 and 2. The former tag 3 moves
                            // to column 2, row 0.
                            if (tag == position) {
                                mediaLayout.removeView(child);
                                // 移除后下一个子view移到当前位置
                                i--;
                            } else if (tag > position) {
                                tag--;
                                child.setTag(tag);
                                int col = tag % 3;
                                int row = tag / 3;
                                int x = col * (itemSize + itemSpacing);
                                int y = row * (itemSize + itemSpacing);
                                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) child.getLayoutParams();
                                params.setMargins(x, y, 0, 0);
                                child.setLayoutParams(params);
                            }
                        }
                    }
                }
                // Shows the add button again and places it in the first free cell after the
                // removal.
                updateAddButton();
            }
        });
        startActivity(new Intent(this, MediaPreViewActivity.class));
    }


    private void openAlbum() {
        if (publishing) return;
        int mCount = mediaList.size();
        int maxSelectable = maxMediaCount;
        int spanCount = 3;
        // When items already exist, the picker only allows the remaining slots and uses a single
        // column. For example, with 4 items it allows 9 - 4 = 5.
        if (mCount > 0) {
            maxSelectable = maxSelectable - mCount;
            spanCount = 1;
        }
        AlbumPicker.with(this)
                .setSpanCount(spanCount)
                .setImageEngine(new PicassoEngine())
                .setCapture(false)
                .setMaxCount(maxSelectable)
                .startForResult(300);
    }

    @Override
    public void finish() {
        // If a publish is still running, instance is kept. Otherwise it is cleared here.
        super.finish();
        if (!publishing) {
            AddDynamicActivity.instance = null;
        }
    }

    private void publish() {
        hideKeyboard();
        EditText editText = findViewById(R.id.contentText);
        // Every "\n\n" pair is removed before one trailing newline is cut. For example,
        // "a\n\n\nb\n" becomes "a\nb\n", then "a\nb".
        String text = editText.getText().toString().replace("\n\n", "");

        if (text.endsWith("\n")) {
            text = text.substring(0, text.length() - 1);
        }
        // Nothing happens when there is neither text nor media.
        if (text.length() == 0 && mediaList.size() == 0) return;
        //提交内容
        if (text.length() > 200) {
            // Text over 200 characters is cut to its first 199, put back into the box, and not
            // published on this tap; the user has to tap publish again.
            text = text.substring(0, 199);
            editText.setText(text);
            editText.setSelection(text.length() - 1);
        } else {
            textContent = text;
            if (textContent.length() > 0) {
                showLoading(null);
                Map<String, String> param = new HashMap<>();
                param.put("textStr", textContent);
                // Non-empty text is sent to the text check first. Errors and network problems only
                // close the loading view, which leaves the user on the page.
                ServerApi.getInstance().sendRequest(ApiPaths.textCheckPath, param, 1, new SimpleResponseListener() {
                    @Override
                    public void onError() {
                        dismissLoading();
                    }

                    @Override
                    public void onNetworkProblem(String error) {
                        dismissLoading();
                    }

                    @Override
                    public void onEvent(JSONObject jsonObject) {
                        dismissLoading();
                        int msgCode = jsonObject.optInt("code");
                        // Code 20000 stops publishing and shows the server's msg in a dialog. Any
                        // other code goes on to publishing.
                        if (msgCode == 20000) {
                            new ConfirmDialog(AddDynamicActivity.this).showMessage(jsonObject.optString("msg"));
                        } else {
                            startPublishOrFinish();
                        }
                    }
                });
            } else {
                startPublishOrFinish();
            }
        }
    }

    private void startPublishOrFinish() {
        try {
            if (mediaList != null && mediaList.size() > 0) {
                publishing = true;
                showToast(getString(R.string.publish_dynamic_msg2));
                // The media branch prepares a cache folder under the app's files directory for
                // compressed output, then starts the token, compress and upload chain.
                cacheDir = getApplicationContext().getFilesDir().getAbsolutePath();
                if (cacheDir == null) {
                    showToast(getString(R.string.no_sd_read_write_file_permission));
                    // This return leaves the method before the delayed finish is posted, so the
                    // screen stays open.
                    return;
                }
                cacheDir = cacheDir +"/zhaimenhui/";
                File file = new File(cacheDir);
                if (!file.exists()) {
                    // mkdir creates only the last folder, which is enough because the files
                    // directory is the parent.
                    file.mkdir();
                }
                uploadedKeys = new ArrayList<>();
                requestUploadToken();
            } else if (textContent != null && textContent.length() > 0) {
                publishing = true;
                showToast(getString(R.string.publish_dynamic_msg1));
                submitDynamic();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Scheduled whether or not either branch ran. The upload and publish callbacks keep
        // working after the screen has closed.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 2000);
    }

    private void requestUploadToken() {
        //请求上传的token
        ServerApi.getInstance().sendRequest(ApiPaths.uploadTokenPath, null, 0, new ServerApi.ResponseListener() {
            @Override
            public void onError() {
                DebugLog.logDebug("AddDynamic token error");
                resetPublishState();
            }

            @Override
            public void onNetworkProblem(String s) {
                DebugLog.logDebugFormat("AddDynamic token onNetworkProblem:%s", s);
                showToast(getString(R.string.network_error));
                resetPublishState();
            }

            @Override
            public void onEvent(JSONObject jsonObject) {
                DebugLog.logDebugFormat("AddDynamic uploadTokenRequest code:%s", jsonObject.optInt("code"));
                try {
                    int code = jsonObject.optInt("code");
                    if (code == ServerApi.SUCCESS_CODE) {
                        String token = jsonObject.optString("data");
                        // Only the head of mediaList is handled; the next item is processed after
                        // uploadNext removes this one.
                        MediaItem dm = mediaList.get(0);
                        if (dm.isVideo()) {
                            compressVideo(dm, token);
                        } else {
                            compressImage(dm, token);
                        }
                    } else {
                        // Any other code, or an exception while handling the reply, abandons the
                        // publish.
                        resetPublishState();
                    }
                } catch (Exception ex) {
                    resetPublishState();
                }
            }
        });
    }

    private void compressImage(MediaItem dm, final String token) {
        try {
            final long startTime = System.currentTimeMillis();
            final File original = new File(dm.getPath());
            final float originalMb = (float) original.length() / 1024F / 1024F;
            DebugLog.logDebugFormat("AddDynamic compress img:%s  size:%fmb", original.getAbsolutePath(), originalMb);
            ImageCompressor.with(this)
                    .load(dm.getPath())
                    .ignoreBy(300)
                    .setTargetDir(cacheDir)
                    .filter(new CompressFilter() {
                        @Override
                        public boolean apply(String path) {
                            // Returns false for an empty path or a path ending in .gif in any
                            // letter case.
                            return !TextUtils.isEmpty(path) && !path.toLowerCase().endsWith(".gif");
                        }
                    })
                    .setCompressListener(new CompressListener() {
                        @Override
                        public void onStart() {
                            DebugLog.logDebug("AddDynamic compress img start");
                        }

                        @Override
                        public void onError(Throwable e) {
                            DebugLog.logDebug("AddDynamic compress img error");
                            // On a compression error the item gets no key, and the chain moves on
                            // through uploadNext.
                            uploadNext();
                        }

                        @Override
                        public void onSuccess(File file) {
                            DebugLog.logDebug("AddDynamic compress img success");
                            final float compressedMb = (float) file.length() / 1024F / 1024F;
                            DebugLog.logDebugFormat("AddDynamic compress img:%s cost time:%d size:%fmb", file.getAbsolutePath(), System.currentTimeMillis() - startTime, compressedMb);
                            // Compressed images are always uploaded with a .jpg key.
                            String key = generateFileName() + ".jpg";
                            uploadFile(file.getAbsolutePath(), token, key);

                        }
                    }).launch();
        } catch (Exception ex) {
            ex.printStackTrace();
            uploadNext();
        }

    }


    @SuppressLint("StaticFieldLeak")
    private void compressVideo(MediaItem dm, final String token) {
        // Clears earlier output in the cache folder before compressing into it.
        VideoFileUtils.deleteFiles(cacheDir);
        final LocalMediaConfig config = new LocalMediaConfig.Builder()
                .setVideoPath(dm.getPath())
                .doH264Compress(new AutoVBRMode())
                .setFramerate(10)
                .build();
        final long startTime = System.currentTimeMillis();
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                String path = null;
                try {
                    VideoCompressor compressor = new VideoCompressor(config);
                    // Runs on the AsyncTask's background thread; the resulting path is handed to
                    // onPostExecute on the main thread.
                    path = compressor.startCompress().getVideoPath();
                } catch (Exception e) {
                    e.printStackTrace();
                    // After this, null is returned, and onPostExecute takes its reset branch as
                    // well.
                    uploadNext();
                }
                return path;
            }

            @Override
            protected void onPostExecute(String path) {
                if (path != null && path.length() > 0) {
                    float compressedMb = (float) new File(path).length() / 1024F / 1024F;
                    DebugLog.logDebugFormat("AddDynamic compressorVideo:%s cost time:%d size:%fmb", path, System.currentTimeMillis() - startTime, compressedMb);
                    // The key keeps the output file's extension. For example, ".../out.mp4" gives
                    // ".mp4", and a path without a dot also falls back to ".mp4".
                    int index = path.lastIndexOf(".");
                    String type = ".mp4";
                    if (index != -1) {
                        type = path.substring(index);
                    }
                    String key = generateFileName() + type;
                    DebugLog.logDebugFormat("AddDynamic upload video name:%s", key);
                    uploadFile(path, token, key);
                } else {
                    resetPublishState();
                }
            }
        }.execute();
    }

    // 上传文件名：前缀 + 用户id + 时间 + 四位随机数
    private String generateFileName() {
        // Built from the literal prefix, the user id (empty when there is no user), a
        // yyyyMMddHHmmss timestamp and a four-digit number.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        Date date = new Date(System.currentTimeMillis());
        // Math.random() is in [0, 1), so this gives 1000 up to 9999.
        int random = (int) (Math.random() * 9000.0) + 1000;
        return "zmh_c_d" + (XApplication.getInstance().getUser() != null ? XApplication.getInstance().getUser().getUserId() : "") + format.format(date) + random;
    }

    private void resetPublishState() {
        // Abandons the publish: clears the static instance and allows publishing again, without
        // closing the screen or clearing uploadedKeys.
        instance = null;
        publishing = false;
    }

    private void uploadNext() {
        try {
            // If no upload has succeeded yet, the publish is abandoned. In practice this happens
            // when the first item fails.
            if (uploadedKeys.size() == 0) {
                resetPublishState();
                return;
            }
            // The head item is dropped whether its compression and upload succeeded or not, so a
            // failed later item is simply left out of the post.
            mediaList.remove(0);
            // A video post holds one item, so it is submitted after the single upload. Images
            // continue until the list is empty.
            if (videoMode || mediaList.size() == 0) {
                submitDynamic();
            } else {
                requestUploadToken();
            }
        } catch (Exception e) {
            e.printStackTrace();
            resetPublishState();
        }
    }

    private void submitDynamic() {
        Map<String, String> param = new HashMap<>();
        if (textContent != null && textContent.length() > 0) {
            param.put("textStr", textContent);
        }
        if (uploadedKeys != null && uploadedKeys.size() > 0) {
            // The video entry uses fileType 2 and carries the fitted preview size.
            if (videoMode) {
                String key = uploadedKeys.get(0);
                param.put("fileList[0]." + "filePath", key);
                param.put("fileList[0]." + "fileType", "2");
                param.put("fileList[0]." + "sort", "0");
                param.put("fileList[0]." + "fileWidth", String.valueOf(videoWidth));
                param.put("fileList[0]." + "fileHeight", String.valueOf(videoHeight));
            } else {
                // Each image key becomes fileList[i] with fileType 1 and sort i. For example, two
                // keys fill fileList[0] and fileList[1].
                for (int i = 0; i < uploadedKeys.size(); i++) {
                    String key = uploadedKeys.get(i);
                    param.put(String.format("fileList[%d].", i) + "filePath", key);
                    param.put(String.format("fileList[%d].", i) + "fileType", "1");
                    param.put(String.format("fileList[%d].", i) + "sort", String.valueOf(i));
                }
            }
        }
        DebugLog.logDebugFormat("AddDynamic publishDynamic params:%s", param.toString());
        // Every outcome clears the static instance. A success code also asks a live
        // DynamicFragment to refresh.
        ServerApi.getInstance().sendRequest(ApiPaths.dynamicPublishPath, param, 1, new SimpleResponseListener() {
            @Override
            public void onError() {
                AddDynamicActivity.instance = null;
            }

            @Override
            public void onNetworkProblem(String error) {
                AddDynamicActivity.instance = null;
                showToast(getString(R.string.network_error));
            }

            @Override
            public void onEvent(JSONObject jsonObject) {
                AddDynamicActivity.instance = null;
                int code = jsonObject.optInt("code");
                if (code == ServerApi.SUCCESS_CODE) {
                    if (DynamicFragment.getInstance() != null) {
                        DynamicFragment.getInstance().refresh();
                    }
                }
            }
        });
    }

    private void uploadFile(String path, String token, String key) {
        // The configuration is built on every call, but it only takes effect the first time, when
        // the uploader is created.
        Configuration config = new Configuration.Builder().useHttps(true).zone(new FixedZone(new String[] {ServerApi.UPLOAD_HOST})).build();
        if (uploader == null) {
            uploader = new UploadManager(config);
        }
        uploader.put(path, key, token, new UpCompletionHandler() {
            @Override
            public void complete(String key, ResponseInfo info, JSONObject res) {
                // Only successful uploads add a key. Both outcomes continue the chain through
                // uploadNext.
                if (info.isOK()) {
                    DebugLog.logDebugFormat("AddDynamic Upload Success key:%s", key);
                    uploadedKeys.add(key);
                } else {
                    DebugLog.logDebugFormat("AddDynamic Upload Fail key：", key + "\ninfo：" + info + "\nres：" + res);
                }
                uploadNext();
            }
        }, null);
    }


}
