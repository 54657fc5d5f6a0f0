/*
 * Callback with a no-argument need() and an onError() that receives a list of page print tasks.
 */
package com.melbebex.www.jcprintersdk.callback;

import com.melbebex.www.jcprintersdk.PagePrintTask;

import java.util.ArrayList;

public interface NeedDataCallBack {

    void onError(ArrayList<PagePrintTask> errorPage);

    void need();

}
