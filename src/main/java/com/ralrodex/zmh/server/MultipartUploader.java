/*
 * Sends a multipart/form-data POST over HTTPS. Callers fill maps of text fields, file streams and
 * headers, then startUpload stores the URL and hands this uploader to a LoadTask. doUpload writes
 * each text field, then each stream as a file part, then the closing boundary, and reads the reply
 * only on status 200. startUpload must run before doUpload, since doUpload builds its URL from the
 * field that startUpload sets.
 */
package com.ralrodex.zmh.server;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;

import app.util.DebugLog;

public class MultipartUploader {
    /**
     * Set only by startUpload; while it is null, doUpload fails and returns the exception instead
     * of sending.
     */
    private String url;

    /**
     * Picks the filename suffix for every file part: ".mp4" when true, or ".jpg" when false, which
     * is the default.
     */
    private boolean videoMode;

    private ConcurrentHashMap<String, String> formFields = new ConcurrentHashMap<>();

    private ConcurrentHashMap<String, InputStream> fileStreams = new ConcurrentHashMap<>();

    private ConcurrentHashMap<String, String> headers = new ConcurrentHashMap<>();

    private UploadResultCallback callback;

    private MultipartUploader.UploadProgressListener progressListener;

    private ServerApi.ResponseListener listener;

    /**
     * Rejects null, "" and the literal text "null" in any letter case, such as "NULL". Every add
     * method silently drops a key that fails this check.
     */
    public static boolean isValid(String param) {
        return param != null && !param.equals("") && !param.equalsIgnoreCase("null");
    }

    public void startUpload(String url, ServerApi.ResponseListener listener) {
        this.listener = listener;
        this.url = url;
        new LoadTask(this, listener).execute();
    }

    public MultipartUploader() {
    }

    /**
     * A null value becomes an empty string, because a ConcurrentHashMap cannot hold null and the
     * part body still needs text.
     */
    public void addFormField(String key, String value) {
        if (isValid(key)) {
            this.formFields.put(key, value == null ? "" : value);
        }

    }

    /**
     * A missing file or a failure to open it is only logged, so the caller gets no error and the
     * part is simply left out of the upload.
     */
    public void addFile(String key, File file) {
        try {
            if (file.exists()) {
                FileInputStream is = new FileInputStream(file);
                this.addStream(key, is);
            } else {
                DebugLog.logDebugFormat("File not found with path:%s", file.getAbsolutePath());
            }
        } catch (Exception e) {
            DebugLog.logDebug(e.getMessage());
        }

    }

    /**
     * Null streams and invalid keys are ignored; putting the same key again replaces the earlier
     * stream.
     */
    public void addStream(String key, InputStream is) {
        if (isValid(key) && is != null) {
            if (this.fileStreams == null) {
                this.fileStreams = new ConcurrentHashMap<>();
            }

            this.fileStreams.put(key, is);
        }

    }

    public void addHeader(String key, String value) {
        if (isValid(key)) {
            this.headers.put(key, value);
        }

    }

    /**
     * Never throws, because any Exception is caught and returned. The result is {response, error}:
     * response is the body of a 200 reply or "" otherwise, and error is the caught exception or
     * null.
     */
    public Object[] doUpload() {
        HttpsURLConnection conn = null;
        String boundary = UUID.randomUUID().toString();
        DataOutputStream dos = null;
        String response = "";

        try {
            URL url = new URL(this.url);
            conn = (HttpsURLConnection)url.openConnection();
            conn.setReadTimeout(300000);
            conn.setConnectTimeout(300000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("connection", "keep-alive");
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Accept-Charset", "UTF-8");
            // Chunked streaming in 1048576-byte chunks sends the body while it is written, instead
            // of buffering it to compute a Content-Length that the stream sizes would otherwise
            // require.
            conn.setChunkedStreamingMode(1048576);
            conn.setHostnameVerifier(ServerApi.hostnameVerifier);
            // Custom headers are set after the fixed ones, so a header with a matching name
            // overrides the default value.
            if(this.headers != null) {
                for(Map.Entry<String,String> item:this.headers.entrySet()) {
                    conn.setRequestProperty(item.getKey(),item.getValue());
                }
            }
            StringBuilder params = new StringBuilder();
            // Getting the output stream connects, so every header must be set before this line.
            dos = new DataOutputStream(conn.getOutputStream());
            if(this.formFields.size()>0) {
                for(Map.Entry<String,String> item:this.formFields.entrySet()) {
                    // For example, key "uid" with value "7" is written as
                    // "--B\r\nContent-Disposition: form-data; name="uid"\r\n\r\n7\r\n", where B is
                    // the boundary.
                    params.append("--" + boundary).append("\r\n");
                    params.append("Content-Disposition: form-data; name=\""+item.getKey()+"\"\r\n\r\n");
                    params.append(item.getValue()).append("\r\n");
                }
            }

            if(!params.toString().equals("")) {
                DebugLog.logDebugFormat("Upload file params:%s", params.toString());
                dos.write(params.toString().getBytes());
            }

            if (this.fileStreams.size() > 0) {
                Iterator<Map.Entry<String,InputStream>> i = fileStreams.entrySet().iterator();

                while (i.hasNext()) {
                    Map.Entry<String,InputStream> fileItem = i.next();
                    StringBuilder fileHeader = new StringBuilder();
                    fileHeader.append("--" + boundary).append("\r\n");
                    String fileSuffix = ".jpg";
                    if(this.videoMode) {
                        fileSuffix = ".mp4";
                    }
                    // The key serves as both the part name and the filename stem; for example, key
                    // "avatar" in the default mode gives filename "avatar.jpg".
                    fileHeader.append("Content-Disposition: form-data; name=\""+fileItem.getKey()+"\"; filename=\""+fileItem.getKey()+fileSuffix+"\"");
                    fileHeader.append("\r\n\r\n");
                    dos.write(fileHeader.toString().getBytes());

                    long start = System.currentTimeMillis();
                    // Copy the stream into the request body
                    byte[] data = new byte[4096];
                    long totalLength = fileItem.getValue().available();
                    long currentBytes=0;
                    int read;
                    while ((read = fileItem.getValue().read(data)) != -1) {
                        dos.write(data, 0, read);
                        currentBytes+=read;
                        // For example, 8192 bytes sent out of a 20480-byte total gives
                        // (8192/20480)*100 = 40.
                        int currentProgress = (int)(((float)currentBytes/totalLength)*100);
                        long end = System.currentTimeMillis();
                        long costTime = end-start;
                        // Progress is reported at most about once per 300 ms. start moves forward
                        // only when a report is made, so each interval is measured from the last
                        // report.
                        if(costTime>=300) {
                            if(this.callback!=null) {
                                this.progressListener.onProgress(fileItem.getKey(),totalLength,currentProgress);
                            }else {
                                DebugLog.logDebugFormat("upload progress fileName:%s totalProgress:%d currentProgress:%d costTime:%d", fileItem.getKey(),totalLength,currentProgress,costTime);
                            }
                            start = end;
                        }
                    }
                    // close streams
                    if(this.callback==null) {
                        fileItem.getValue().close();
                        dos.write("\r\n".getBytes());
                    }else {
                        this.progressListener.onProgress(fileItem.getKey(),totalLength,100);
                    }
                }
            }

            // Write a final boundary, indicating that all form parts have been
            // uploaded
            String nl = "\r\n";
            // Formats to "\r\n--B--\r\n": the leading CRLF ends the last part's data, and the "--"
            // after the boundary closes the multipart body.
            String boundaryStr = String.format("%s%s%s%s%s", new Object[]{nl, "--", boundary, "--", nl});
            dos.write(boundaryStr.getBytes());
            dos.flush();
            // the request body ends before the response is read
            dos.close();
            // Only a 200 body is read, as UTF-8 text.
            if (conn.getResponseCode() == 200) {
                InputStream in = conn.getInputStream();
                java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream();
                int ch;
                while ((ch = in.read()) != -1) {
                    buffer.write(ch);
                }
                response = buffer.toString("UTF-8");
                DebugLog.logDebug("response:" + buffer.toString());
            }
        } catch (Exception e) {
            DebugLog.logDebug(e.getMessage());
            return new Object[]{response, e};
        } finally {
            if(conn!=null) {
                conn.disconnect();
            }
        }
        return new Object[]{response, null};
    }

    private class UploadProgressListener implements Runnable {
        public void onProgress(String filePath,long totalLength,int transfered) {
            throw null;
        }

        @Override
        public void run() {
        }
    }

    public interface UploadResultCallback {
    }
}
