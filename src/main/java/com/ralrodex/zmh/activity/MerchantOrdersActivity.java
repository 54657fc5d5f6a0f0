/*
 * Shows the merchant's order list, polls the server for new orders and prints their goods on a
 * Bluetooth printer whose name starts with a fixed prefix. On the printer side, onCreate registers
 * a broadcast receiver and calls startScan when PrinterHelper reports no connection. startScan
 * requests permissions, handleScanPermission starts discovery, the receiver records the printer,
 * and connectOrPair either pairs or connects on a worker thread, ending in onConnectResult and
 * autoPrint. On the order side, loadOrdersRunnable and loadOrders poll page 1 on the handler and
 * merge new orders into the shared orders list, newest first, then call autoPrint. deviceAddress,
 * bondState, orders and the paging flags pageNum, loading and hasNextPage are shared by both
 * paths, all on the main thread except the pairing and connect threads.
 */
package com.ralrodex.zmh.activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrodex.zmh.R;
import com.ralrodex.zmh.application.XApplication;
import com.ralrodex.zmh.server.ServerApi;
import com.ralrodex.zmh.view.HeaderView;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import n4.OrderListAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

import com.permissionx.guolindev.PermissionX;

import t4.LoadMoreListener;

import v4.CartGoods;
import v4.OrderItem;

import com.ralrodex.zmh.server.ApiPaths;

import app.util.SharedPrefsUtils;
import app.util.DebugLog;
import util.PrinterHelper;

public class MerchantOrdersActivity extends BaseActivity {
    private HeaderView headerView; // 标题栏

    private Handler handler; // 定时加载订单的handler

    private List<OrderItem> orders; // 订单列表数据对象
    private OrderListAdapter orderAdapter; // 订单列表数据适配器
    private RecyclerView recyclerView; // 订单列表控件

    private BluetoothAdapter bluetoothAdapter; // 蓝牙适配器
    /**
     * An empty string means no printer has been recorded in the current scan; the
     * discovery-finished branch rescans while it is null or empty.
     */
    private String deviceAddress; // 打印机的mac地址
    /**
     * Holds BluetoothDevice bond constants from broadcasts, or 13 after a connect attempt;
     * connectOrPair acts only on BOND_NONE and BOND_BONDED.
     */
    private int bondState; // 设备的配对状态
    /**
     * Matched with a case-sensitive startsWith against the advertised device name.
     */
    private String printerNamePrefix = "B21";//打印机名称的前缀

    /**
     * Delay before the next poll; every response, error and network problem re-posts
     * loadOrdersRunnable with it, except during a next-page chain.
     */
    private int retryDelayMillis = 500;//再次加载订单的延迟（毫秒）

    /**
     * 蓝牙状态改变的广播接收器
     */
    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d("MerchantOrdersActivity", "蓝牙状态:" + action);
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                Log.d("MerchantOrdersActivity", "测试:搜索中");
                headerView.setTitle("正在搜索打印机...");
                // 获取找到的蓝牙设备
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device !=null) {
                    String name = device.getName();
                    int type = device.getType();
                    boolean mayBePrinter = false;
                    // Only classic and dual-mode devices qualify; LE-only and unknown types leave
                    // mayBePrinter false.
                    if (type == BluetoothDevice.DEVICE_TYPE_CLASSIC)
                        mayBePrinter = true;//筛选经典蓝牙，过滤低功耗蓝牙
                    else if (type == BluetoothDevice.DEVICE_TYPE_DUAL)
                        mayBePrinter = true;

                    // Devices with a null name are skipped. The first match records its bond state
                    // and address and then stops discovery, so later matches in the same scan are
                    // never seen.
                    if(name!=null && name.startsWith(printerNamePrefix) && mayBePrinter){
                        bondState = device.getBondState();
                        deviceAddress = device.getAddress();
                        Log.d("MerchantOrdersActivity", "测试:打印机名称- " + name  + "，设备类型:" + device.getType());
                        connectOrPair();
                        if(bluetoothAdapter.isDiscovering()){
                            bluetoothAdapter.cancelDiscovery(); //取消搜索
                        }
                    }
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {//搜索开始的广播
                Log.d("MerchantOrdersActivity", "测试:开始搜索");
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {//搜索结束的广播
                Log.d("MerchantOrdersActivity", "测试:搜索结束");
                // startScan resets deviceAddress to empty, so this keeps rescanning every 300 ms
                // until a scan finds a matching printer.
                if(deviceAddress == null || deviceAddress.length() == 0) {//未找到打印机，延迟300毫秒后再搜索
                    // Created on the main thread, so the delayed startScan also runs on the main
                    // looper.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("MerchantOrdersActivity", "测试:延迟后继续搜索");
                            startScan();
                        }
                    }, 300);
                }
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {//配对状态改变的广播
                int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                Log.d("MerchantOrdersActivity", "测试:配对状态改变: " + state);
                bondState = state;
                // Once the printer's bonding finishes, it is connected. Other bond states, and
                // other devices, are only recorded.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if(bondState == BluetoothDevice.BOND_BONDED && device != null && device.getAddress().equals(deviceAddress)){
                    connectOrPair();//配对完成后进行连接
                }
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {//断开连接的广播
                //断开后马上重新扫描
                Log.d("MerchantOrdersActivity", "测试:连接中断，重新搜索设备");
                headerView.setTitle("正在搜索打印机...");
                // Resetting to BOND_NONE releases the 13 that connectDevice wrote, so the next
                // found printer is handled again with its real bond state.
                bondState = BluetoothDevice.BOND_NONE;
                startScan();
            }
        }
    };

    private void startScan(){
        // Cleared before the Bluetooth check, so a later discovery-finished broadcast treats the
        // printer as not yet found.
        deviceAddress = "";
        // With Bluetooth off, the scan ends after the toast and nothing here schedules another
        // attempt.
        if(!bluetoothAdapter.isEnabled()){
            Toast.makeText(this, "蓝牙未开启",Toast.LENGTH_SHORT).show();
            return;
        }

        // API 31 and later need the runtime BLUETOOTH_SCAN and BLUETOOTH_CONNECT permissions for
        // discovery; older levels need location permission instead.
        if(Build.VERSION.SDK_INT >= 31) {
            requestBluetoothPermission();
        }else{
            requestLocationPermission();
        }
    }

    private void autoPrint(){//自动打印小票和贴纸
        DebugLog.logDebug( "开始检测并自动打印");
        // Runs only while the activity is alive, orders is non-empty, auto-print is on and
        // PrinterHelper.getConnectState() returns 0, which is the state that skips startScan in
        // onCreate.
        if(!isFinishing()
                && orders!=null
                && orders.size()!=0
                && PrinterHelper.autoPrintEnabled
                && PrinterHelper.getConnectState() == 0){
            // The resume marker has the form "orderNo//goodsIndex", the same shape as the print
            // keys set below; info[1] must parse as an int.
            String lastOrderInfo = SharedPrefsUtils.getString("userInfo", "PrintLastOrder");
            String lastOrderIndex = null;//最后打印的订单编号
            int goodsIndex = 0;//该订单已打印的皮肤编号
            if(lastOrderInfo != null && lastOrderInfo.length()> 0){
                String[] info = lastOrderInfo.split("//");
                if(info.length>1){
                    lastOrderIndex = info[0];
                    goodsIndex = Integer.parseInt(info[1]);
                }
            }
            //开始准备待打印的皮肤数据
            List<OrderItem> tmpOrders = new ArrayList<OrderItem> ();
            // The loop works on a snapshot of orders, which is held newest first.
            tmpOrders.addAll(orders);
            List<CartGoods> goodsList = new ArrayList<CartGoods>();

            // Walks orders from newest to oldest and goods from last to first, collecting only
            // goods of status-4 orders until the marker is reached. Example: orders A (status 4, 3
            // goods) then B (status 4, 2 goods), with marker "B//1". A adds indexes 2, 1 and 0; B
            // hits index 1 ≤ 1 and breaks at once; the outer loop then stops at B. After the
            // reverse the print order is A0, A1, A2.
            for(int iOrderPos=0;iOrderPos<tmpOrders.size();iOrderPos++){
                OrderItem order = tmpOrders.get(iOrderPos);
                // Orders with any other status are skipped and never stop the scan, so if the
                // marker's order is not status 4, every order is examined.
                if (order.getStatus() == 4) {
                    List<CartGoods> orderGoods = order.getGoodsList();
                    if(orderGoods == null || orderGoods.size()==0)continue;
                    for(int index = orderGoods.size()-1;index >=0;index--){
                        CartGoods goods = orderGoods.get(index);

                        //增加订单编号+皮肤索引
                        goods.setPrintKey(order.getOrderNo()+"//"+index);
                        // Index text is one-based, e.g. "2/3" for index 1 of three goods.
                        goods.setIndexText(String.format("%d/%d", index+1,orderGoods.size()));
                        goods.setOrderNote(order.getOrderNote());
                        goods.setOrderTime(order.getOrderTime());

                        //到达已打印过的位置，停止添加
                        if(lastOrderIndex != null && lastOrderIndex.equals(order.getOrderNo()) && index<=goodsIndex)
                            break;
                        goodsList.add(goods);
                        // A goods line with count n is added n times as the same object, giving
                        // one label per unit.
                        if(goods.getCount()>1)
                            for(int i=0;i<goods.getCount()-1;i++){
                                goodsList.add(goods);
                            }
                    }

                    // Stops once the marker's order has been processed, because everything older
                    // was printed earlier.
                    if(lastOrderIndex != null && lastOrderIndex.equals(order.getOrderNo())){//未处理订单到达已处理过订单
                        //停止更多的未处理订单检查
                        break;
                    }

                }
            }
            if(goodsList.size()>0){
                Collections.reverse(goodsList);//反转顺序，按正序打印。
                DebugLog.logDebugFormat("开始自动打印：%d跳数据", goodsList.size());

                //开始打印
                PrinterHelper.print(goodsList, true);
            }
        }
    }

    /**
     * 通过反射调用createBond进行配对
     */
    private boolean createBondByReflection(Class btClass, BluetoothDevice btDevice) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // The reflected call's return value is cast to boolean; any reflection or invocation
        // exception goes to pairDevice, which logs it.
        return (boolean) btClass.getMethod("createBond").invoke(btDevice);
    }

    private void showGpsDisabled() {
        Log.d("MerchantOrdersActivity", "GPS未开启1 ");
        Toast.makeText(this, "GPS未开启", Toast.LENGTH_SHORT).show();
    }

    /**
     * The denied permission list is appended to the toast text through its toString.
     */
    private void showPermissionDenied(List deniedList) {
        Toast.makeText(this, "权限打开失败" + deniedList, Toast.LENGTH_SHORT).show();
    }

    /**
     * 获取位置权限后的处理
     * @param success 是否授权成功
     * @param grantList 授权通过的权限
     * @param deniedList 拒绝的权限
     */
    private void onLocationPermissionResult(boolean success, List grantList, List deniedList) {
        // The granted list is not used; only the success flag and the denied list decide the next
        // step.
        handleScanPermission(success, deniedList);
    }

    /**
     * 获取蓝牙权限后的处理
     * @param success 是否授权成功
     * @param grantList 授权通过的权限
     * @param deniedList 拒绝的权限
     */
    private void onBluetoothPermissionResult(boolean success, List grantList, List deniedList) {
        handleScanPermission(success, deniedList);
    }

    /**
     * 进行打印机配对（蓝牙）
     * @param remoteDevice 远程设备（打印机）
     */
    private void pairDevice(BluetoothDevice remoteDevice) {
        Log.d("MerchantOrdersActivity", "配对: 开始");
        boolean result = false;
        try {
            // The boolean only says whether bonding was started. Completion arrives later as
            // ACTION_BOND_STATE_CHANGED, and the receiver then calls connectOrPair again.
            result = createBondByReflection(remoteDevice.getClass(), remoteDevice);
        } catch (Exception e) {
            Log.d("MerchantOrdersActivity", "配对失败:" + e.getMessage());
        }
        Log.d("MerchantOrdersActivity", "配对: 进行中:" + result);

    }

    /**
     * 打印机连接结果
     * @param result 结果
     */
    private void onConnectResult(int result) {
        // Any code other than -1, 0 and -2 leaves the message empty.
        String message = "";
        switch (result) {
            case -1:
                message = "连接失败";
                break;
            case 0:
                bondState = 13;
                message = "连接成功";
                // Runs on the UI thread via connectDevice, so autoPrint reads orders on the same
                // thread as loadOrders.
                autoPrint();//连接成功后打印缓存的最后一条订单
                break;
            case -2:
                message = "不支持的机型";
        }

        // The title is reset whatever the result, replacing the "connecting" text set by
        // connectOrPair.
        headerView.setTitle(getString(R.string.order));
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * 进行打印机连接（蓝牙）
     */
    private void connectDevice() {
        // Runs on the worker thread started by connectOrPair; the result is handed back to the UI
        // thread below.
        int result = PrinterHelper.connect(deviceAddress);
        // 13 matches neither case in connectOrPair, so further found or bonded broadcasts do not
        // start a second connect until a disconnect resets bondState.
        bondState = 13;
        runOnUiThread(() -> onConnectResult(result));
    }

    /**
     * 处理扫描权限授权后的动作 （如果GPS未打开，会阻塞打印机搜索和打印机自动连接）
     */
    private void handleScanPermission(boolean success, List<String> deniedList) {
        Runnable runnable;
        if (success) {
            if (isGpsEnabled()) {
                // If a discovery is already running, it is cancelled and restarted after 300 ms,
                // but only when cancelDiscovery returns true; otherwise the method returns without
                // starting a new one.
                if (bluetoothAdapter.isDiscovering()) {
                    //取消当前搜索后再重新搜索
                    if (bluetoothAdapter.cancelDiscovery()) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                bluetoothAdapter.startDiscovery();
                            }
                        }, 300);
                    }
                    return;
                }
                bluetoothAdapter.startDiscovery();
                return;
            }
            // With GPS off or permission denied, only a toast is shown and no discovery starts, so
            // scanning waits for the next startScan call, such as the one triggered by a
            // disconnect.
            runnable = () -> showGpsDisabled();
        } else {
            runnable = () -> showPermissionDenied(deniedList);
        }
        runOnUiThread(runnable);
    }

    /**
     * GPS权限申请
     */
    private void requestLocationPermission() {
        PermissionX.init(this)
                .permissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                .request((success, grantList, deniedList) -> onLocationPermissionResult(success, grantList, deniedList));
    }

    /**
     * 蓝牙权限申请
     */
    private void requestBluetoothPermission() {
        PermissionX.init(this)
                .permissions(Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_CONNECT)
                .request((success, grantList, deniedList) -> onBluetoothPermissionResult(success, grantList, deniedList));
    }

    /**
     * 加载小票的logo图片
     */
    private void loadLogoAsset(){
        // The logo is cached in a static field, so it is read once per process. A failed read
        // leaves it null, and the next onCreate tries again.
        if(PrinterHelper.logoBase64 != null)return;
        try{
            InputStream is = getResources().getAssets().open("zmh.jpg");
            byte[] bytes = new byte[is.available()];
            is.read(bytes);
            // The JPEG bytes are stored as Base64 text with DEFAULT flags, which insert line
            // breaks.
            PrinterHelper.logoBase64 = android.util.Base64.encodeToString(bytes, android.util.Base64.DEFAULT);
        }catch(Exception e){}

    }

    /**
     * 根据配对状态进行打印机配对或连接
     */
    private void connectOrPair() {
        // deviceAddress must already hold the address recorded by the receiver.
        BluetoothDevice remoteDevice = bluetoothAdapter.getRemoteDevice(deviceAddress);
        // BOND_BONDING and the value 13 fall through both cases, leaving the work to the next
        // bond-state broadcast.
        switch (bondState) {
            case BluetoothDevice.BOND_NONE:
                headerView.setTitle("打印机配对中...");
                //在线程中进行配对
                new Thread(() -> pairDevice(remoteDevice)).start();
                break;
            case BluetoothDevice.BOND_BONDED:
                headerView.setTitle("打印机连接中...");
                new Thread(() -> connectDevice()).start();
                break;
        }
    }

    // 检查GPS是否打开
    public boolean isGpsEnabled() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked; a network-only location setting counts as disabled.
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }


    /**
     * The first run is posted in onCreate; each completed load re-posts this runnable, forming the
     * polling loop.
     */
    private Runnable loadOrdersRunnable = new Runnable() {
        @Override
        public void run() {
            // the poll looks for new orders, which come on page 1, also after load-more has run
            pageNum = 1;
            loadOrders();
        }
    };

    /**
     * Compares order numbers linearly, once for each parsed order.
     */
    private boolean isListed(String orderNo) {
        for (OrderItem order : orders) {
            if (order.getOrderNo().equals(orderNo)) {
                return true;
            }
        }
        return false;
    }

    public void loadOrders() {//加载订单信息
        // The guard keeps the poll, load-more and next-page chain from overlapping; each callback
        // clears it.
        if (loading) return;
        loading = true;
        Map<String, String> params = new HashMap<String, String>();//批量设置数据对象
        params.put("pageNum", String.valueOf(pageNum)); //页码
        params.put("pageSize", String.valueOf(50));//一页最多50个订单
        params.put("orderStatus", "999");//通过订单状态来指定查询的订单
        params.put("merchantsId", String.valueOf(XApplication.getInstance().getUser().getMerchantId()));
        ServerApi.getInstance().sendRequest(ApiPaths.merchantOrderListPath, params, 0, new ServerApi.ResponseListener() {
            @Override
            public void onEvent(JSONObject response) {
                boolean retry = true;//是否延迟后再次加载
                // Cleared first so the nested loadOrders call for the next page below is not
                // blocked.
                loading =false;
                try{
                    DebugLog.logDebugFormat("response:%s", response.toString());

                    int code = response.optInt("code");//获取服务器返回码
                    if (code == ServerApi.SUCCESS_CODE) {//获取成功
                        JSONObject data = response.optJSONObject("data");//获取服务器返回的订单数据
                        // The page number is taken from the server, so the insert-or-append choice
                        // follows the page it reports.
                        pageNum = data.optInt("pageNum");
                        hasNextPage = data.optBoolean("hasNextPage");
                        JSONArray array = data.optJSONArray("list");
                        if (array.length() != 0) {//有订单数据，获取订单数据内容
                            OrderItem newestOrder = null;
                            if (orders.size() > 0) {
                                newestOrder = orders.get(0);//获取最新一条订单
                            }
                            List<OrderItem> newOrders = new ArrayList<OrderItem>();
                            for (int i = 0; i < array.length(); i++) {//解析订单数据，增加到缓存列表中
                                JSONObject orderJson = array.getJSONObject(i);
                                OrderItem order = OrderItem.fromJson(orderJson);

                                //在原有列表中插入新订单
                                if (!isListed(order.getOrderNo())) {//列表中没有的订单编号，确认是新订单
                                    newOrders.add(order);//新订单增加到缓存列表中
                                }
                                // Parsing stops at the newest known order, which isListed has
                                // already excluded. Example: known newest N, page 1 returns P, Q,
                                // N, ...; only P and Q are collected.
                                if (newestOrder != null && newestOrder.getOrderNo().equals(order.getOrderNo())) //遇到已有的最新订单，停止解析
                                    break;
                            }

                            if (newOrders.size() == 0) {
                                DebugLog.logDebug( "订单加载成功，未发现新订单");
                                // These early returns still run finally, which schedules the next
                                // poll.
                                return;
                            } else {
                                DebugLog.logDebugFormat("发现新订单：%d", newOrders.size());

                                // Page 1 holds the newest orders, so they go to the front; later
                                // pages are older and are appended.
                                if(pageNum<=1){
                                    orders.addAll(0, newOrders);//增加到最新订单前面
                                }else{
                                    orders.addAll(newOrders);//增加到订单列表末尾
                                }
                                orderAdapter.notifyDataSetChanged();//刷新列表对象

                                // If the oldest loaded order still has status 4 and there are older
                                // pages, the next page is fetched at once so older unprinted goods
                                // can be found before auto-printing. retry is cleared so the
                                // finally block does not schedule a second polling load.
                                if(orders.get(orders.size()-1).getStatus() !=4 || !hasNextPage){//最后一条订单不处于未完成状态，或没有更早的订单
                                    // autoPrint therefore runs only after no older status-4 orders
                                    // remain to be fetched.
                                    autoPrint();//检查自动打印出来
                                }else {
                                    //继续加载下一页订单
                                    pageNum++;
                                    loadOrders();
                                    DebugLog.logDebug( "最后一条订单还处于未完成，继续加载下一页订单");
                                    // Only the last response in a next-page chain re-posts the
                                    // poll.
                                    retry = false;
                                    return;
                                }
                            }
                        } else {
                            return;//无订单数据
                        }
                    }
                }catch(Exception e){
                    // Missing data or list fields end up here through a NullPointerException, and
                    // the poll is still re-posted.
                    e.printStackTrace();
                }finally{
                    //再开始加载直到成为新订单。
                    if (handler != null && retry) {
                        handler.postDelayed(loadOrdersRunnable,retryDelayMillis);//延迟后再次加载直到发现新订单
                    }
                    DebugLog.logDebug( "订单加载成功，延迟300毫秒继续加载新订单");
                }
            }

            @Override
            public void onError() {
                //再开始加载直到成为新订单。
                DebugLog.logDebug( "error");
                loading=false;
                // Failures retry with the same delay, and nothing limits the number of retries.
                if (handler != null) {
                    handler.postDelayed(loadOrdersRunnable,retryDelayMillis);//延迟后再次加载直到发现新订单
                }
            }

            @Override
            public void onNetworkProblem(String message) {
                //再开始加载直到成为新订单。
                DebugLog.logDebugFormat("onNetworkProblem:%s", message);
                loading=false;
                if (handler != null) {
                    handler.postDelayed(loadOrdersRunnable,retryDelayMillis);//延迟后再次加载直到发现新订单
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_merchant_orders);

        // 标题栏组件初始化
        headerView = findViewById(R.id.headerView);
        headerView.setTitle(R.string.order);
        // 加载logo数据
        loadLogoAsset();
        // 初始化蓝牙打印机相关的内容
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);//每搜索到一个设备就会发送一个该广播
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);//当开始搜索时发出的广播
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);//当完成搜索时发出的广播
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);//在绑定状态改变的时候发送的广播
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        // Registered before startScan so that discovery broadcasts from the first scan are
        // received.
        registerReceiver(bluetoothReceiver, filter);

        // 搜索打印机
        if(PrinterHelper.getConnectState() != 0)startScan();

        // 开始加载订单
        handler = new Handler();
        // The runnable is queued and runs only after onCreate returns, by which point orders and
        // orderAdapter are assigned.
        handler.post(loadOrdersRunnable);

        // 设置订单列表显示
        recyclerView = findViewById(R.id.recyclerView);
        orders = new ArrayList<>();
        orderAdapter = new OrderListAdapter(this, orders);
        orderAdapter.setLoadMoreListener(new LoadMoreListener() {
            @Override
            public boolean hasMore() {//是否有更多数据
                return hasNextPage;
            }
            @Override
            public boolean isLoading() {//是否正在加载中
                return loading;
            }
            @Override
            public void onLazyLoad() {//加载更多数据
                // The load-more path moves to the next page; the poll later resets pageNum to 1.
                pageNum++;
                loadOrders();
            }
        });
        recyclerView.setAdapter(orderAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(bluetoothReceiver);
        // Removing the queued runnable and nulling handler stops both scheduled polls and re-posts
        // from responses still in flight.
        handler.removeCallbacks(loadOrdersRunnable);
        handler = null;
        orders.clear();
        // autoPrint checks orders for null, and isFinishing is true here, so it does nothing after
        // teardown.
        orderAdapter = null;
        orders = null;
    }

}
