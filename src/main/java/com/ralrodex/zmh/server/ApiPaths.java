package com.ralrodex.zmh.server;

/**
 * Endpoint paths relative to ServerApi.BASE_URL.
 */
public class ApiPaths {

    public static String loginPath  = "system/appLogin";
    public static String logoutPath = "system/appLogout";
    public static String merchantsListPath = "app/api/merchants/list";
    /**
     * A static page rather than an API call.
     */
    public static String treatyPath = "static/treaty.html";
    public static String appCodePath = "system/appCode";
    public static String userGetPath = "app/api/user/get";
    public static String userEditPath = "app/api/user/editUser";
    public static String uploadPath = "app/api/upload/load";
    public static String signSavePath = "app/api/sign/save";
    public static String createOrderPath = "app/api/order/createOrder";
    public static String selectOrderPath = "app/api/order/selectOrder";
}
