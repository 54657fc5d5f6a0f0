/*
 * Pairs a bitmap with an error code and message; a default-built instance has a null bitmap, code
 * 0 and "No error!", and every field is public as well as reachable through getters and setters.
 */
package com.melbebex.www.jcprintersdk.bean;

import android.graphics.Bitmap;

/**
 * SDK return image bean class
 */
public class ImageDataInfo {

    public Bitmap bitmap;
    public int errorCode = 0;
    public String errorInfo = "No error!";

    public ImageDataInfo() {

    }

    /**
     * Overwrites all three defaults with the given values, so null values are stored as passed.
     */
    public ImageDataInfo(Bitmap bitmap, int errorCode, String errorInfo) {
        this.bitmap = bitmap;
        this.errorCode = errorCode;
        this.errorInfo = errorInfo;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }
}
