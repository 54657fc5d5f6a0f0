package com.ralrodex.zmh.server;

public class ApiPaths {

    /**
     * Paths under system/ cover login, logout and the app code, pages under static/ are HTML
     * documents, and everything else sits under app/api/, grouped by resource.
     */
    public static String loginPath  = "system/appLogin";
    public static String logoutPath = "system/appLogout";
    public static String merchantsListPath = "app/api/merchants/list";
    public static String treatyPath = "static/treaty.html";
    public static String appCodePath = "system/appCode";
    /**
     * XApplication.loadUserInfo sends this with the stored token as its only parameter.
     */
    public static String userGetPath = "app/api/user/get";
    public static String userEditPath = "app/api/user/editUser";
    public static String uploadPath = "app/api/upload/load";
    public static String signSavePath = "app/api/sign/save";
    /**
     * These two use order/, while the goods order paths further down use shopOrder/ with the same
     * createOrder and selectOrder names, so take care to pick the right field.
     */
    public static String createOrderPath = "app/api/order/createOrder";
    public static String selectOrderPath = "app/api/order/selectOrder";
    public static String privacyPath = "static/privacy.html";
    public static String accountRemovePath = "app/api/user/remove";
    public static String userProfilePath = "app/api/user/profile";
    public static String locationUpdatePath = "app/api/user/updateLocation";
    public static String versionCheckPath = "app/api/version/check";
    /**
     * Following and unfollowing are separate paths under attention/, and the fans list reads from
     * the same group.
     */
    public static String followPath = "app/api/attention/save";
    public static String unfollowPath = "app/api/attention/cancel";
    public static String fansListPath = "app/api/attention/list";
    public static String merchantTypesPath = "app/api/merchants/types";
    public static String shopListPath = "app/api/merchants/typeList";
    public static String scoreRankPath = "app/api/merchants/scoreRank";
    public static String weekRankPath = "app/api/merchants/weekRank";
    public static String oneYuanListPath = "app/api/merchants/oneYuanList";
    public static String merchantVideoListPath = "app/api/video/merchantList";
    public static String myVideoListPath = "app/api/video/myList";
    public static String merchantVideoSavePath = "app/api/video/save";
    public static String signRecordListPath = "app/api/sign/list";
    public static String areaListPath = "app/api/area/list";
    /**
     * dynamic/ covers the public, followed and per-user lists, a text check and publishing, while
     * comments and likes have their own groups.
     */
    public static String dynamicListPath = "app/api/dynamic/list";
    public static String followDynamicListPath = "app/api/dynamic/followList";
    public static String userDynamicListPath = "app/api/dynamic/userList";
    public static String textCheckPath = "app/api/dynamic/checkText";
    public static String dynamicPublishPath = "app/api/dynamic/save";
    public static String commentListPath = "app/api/comment/list";
    public static String commentSavePath = "app/api/comment/save";
    public static String likeSwitchPath = "app/api/like/switch";
    public static String uploadTokenPath = "app/api/upload/token";
    public static String newsListPath = "app/api/news/list";
    public static String newsDetailPath = "app/api/news/get";
    public static String goodsTypesPath = "app/api/goods/types";
    public static String goodsListPath = "app/api/goods/list";
    public static String goodsOrderCreatePath = "app/api/shopOrder/createOrder";
    public static String goodsOrderQueryPath = "app/api/shopOrder/selectOrder";
    public static String goodsOrderListPath = "app/api/shopOrder/list";
    public static String merchantOrderListPath = "app/api/shopOrder/merchantList";
    public static String postagePath = "app/api/shopOrder/postage";
    public static String addressListPath = "app/api/address/list";
    public static String addressSavePath = "app/api/address/save";
    public static String addressDeletePath = "app/api/address/delete";
    /**
     * Wallet withdrawals and the recharge list share wallet/.
     */
    public static String withdrawPath = "app/api/wallet/withdraw";
    public static String rechargeListPath = "app/api/wallet/list";
}
