package com.melbebex.www.jcprintersdk.printerInterface;

import android.graphics.Bitmap;

import com.melbebex.www.jcprintersdk.PagePrintTask;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Contract for one printer print job: start a job, build page data from a bitmap, image bytes or a
 * PDF page, commit it, then end or cancel. The callback receives the progress and result of each
 * step.
 */
public interface PrintTask {

    /**
     * 把毫米转为像素
     */
    int mm2Pix(double mm);

    /**
     * 开始任务
     *
     * @param callback 打印回调监听
     */
    void startJob(PrintCallback callback);

    /**
     * 开始任务
     *
     * @param callback 打印回调监听
     * @param in       数据接收端
     * @param out      数据输出端
     */
    void startJob(PrintCallback callback, InputStream in, OutputStream out);

    /**
     * 结束任务
     */
    boolean endJob(OutputStream os, InputStream is, PrintCallback callback);

    /**
     * 取消打印任务
     *
     * @param os       数据输出端
     * @param is       数据接收端
     * @param callback 回调
     */
    boolean cancelJob(OutputStream os, InputStream is, PrintCallback callback);

    /**
     * 生成每份位图打印数据
     *
     * @param totalPages      每份打印总页数
     * @param bitmap          位图数据
     * @param x               x坐标
     * @param y               y坐标
     * @param width           位图宽
     * @param height          位图高
     * @param threshold       灰度阈值
     * @param clockwiseRotate 旋转角度
     * @param printQuality    打印质量
     */
    Object generatePageData(int totalPages, Bitmap bitmap, int x, int y, int width, int height, int threshold, int clockwiseRotate, int printQuality);

    /**
     * 生成每份图片打印数据
     *
     * @param totalPages      每份打印总页数
     * @param DataByte        图像二进制数据
     * @param x               x起始坐标点
     * @param y               y起始坐标点
     * @param width           位图宽度/页面宽度
     * @param height          位图高度/页面高度
     * @param threshold       灰度阈值
     * @param clockwiseRotate 旋转角度
     * @param printQuality    打印质量
     */
    Object generatePageData(int totalPages, byte[] DataByte, int x, int y, int width, int height, int threshold, int clockwiseRotate, int printQuality);

    /**
     * 生成PDF页面数据
     *
     * @param path      PDF文件路径
     * @param password  文件密码
     * @param pageIndex 文件所在页码
     */
    Object generatePageData(String path, String password, int pageIndex);

    /**
     * 设置打印总份数
     *
     * @param totalQuantityOfPrints 打印总份数
     */
    void setTotalQuantityOfPrints(int totalQuantityOfPrints);

    /**
     * 获取当前正在打印的页数
     */
    int getPageIndex();

    /**
     * 获取页面打印任务
     */
    PagePrintTask getPagePrintTask();

    /**
     * 生产并提交打印数据
     *
     * @param printTask   当前打印任务
     * @param data        原始数据
     * @param jsonOptions json格式的配置项
     */
    void commitData(PagePrintTask printTask, String data, String jsonOptions);
}
