package com.melbebex.www.jcprintersdk.printer;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.dothantech.printer.IDzPrinter;
import com.melbebex.www.jcprintersdk.BasePrintTask;
import com.melbebex.www.jcprintersdk.BluetoothSocketConnection;
import com.melbebex.www.jcprintersdk.BusyStateManager;
import com.melbebex.www.jcprintersdk.ColorPrintTask;
import com.melbebex.www.jcprintersdk.DataPrintTask;
import com.melbebex.www.jcprintersdk.DeTongPrinterProtocol;
import com.melbebex.www.jcprintersdk.DeTongPrinterTask;
import com.melbebex.www.jcprintersdk.KeepAliveTask;
import com.melbebex.www.jcprintersdk.PagePrintTask;
import com.melbebex.www.jcprintersdk.PrinterCommands;
import com.melbebex.www.jcprintersdk.PrinterConnection;
import com.melbebex.www.jcprintersdk.PrinterProtocol;
import com.melbebex.www.jcprintersdk.SdkLogger;
import com.melbebex.www.jcprintersdk.Series1000Protocol;
import com.melbebex.www.jcprintersdk.Series100Protocol;
import com.melbebex.www.jcprintersdk.Series104Protocol;
import com.melbebex.www.jcprintersdk.Series1100Protocol;
import com.melbebex.www.jcprintersdk.Series1200Protocol;
import com.melbebex.www.jcprintersdk.Series1300Protocol;
import com.melbebex.www.jcprintersdk.Series1400Protocol;
import com.melbebex.www.jcprintersdk.Series200Protocol;
import com.melbebex.www.jcprintersdk.Series201Protocol;
import com.melbebex.www.jcprintersdk.Series300Protocol;
import com.melbebex.www.jcprintersdk.Series303Protocol;
import com.melbebex.www.jcprintersdk.Series307Protocol;
import com.melbebex.www.jcprintersdk.Series400Protocol;
import com.melbebex.www.jcprintersdk.Series700Protocol;
import com.melbebex.www.jcprintersdk.Series800Protocol;
import com.melbebex.www.jcprintersdk.Series900Protocol;
import com.melbebex.www.jcprintersdk.SeriesA00Protocol;
import com.melbebex.www.jcprintersdk.SeriesB00Protocol;
import com.melbebex.www.jcprintersdk.SeriesE00Protocol;
import com.melbebex.www.jcprintersdk.SeriesF00Protocol;
import com.melbebex.www.jcprintersdk.XinBeiYangPrinterProtocol;
import com.melbebex.www.jcprintersdk.ZicoxPrinterProtocol;
import com.melbebex.www.jcprintersdk.ZicoxPrinterTask;
import com.melbebex.www.jcprintersdk.ZicoxTask;
import com.melbebex.www.jcprintersdk.bean.HeartStatus;
import com.melbebex.www.jcprintersdk.bean.PrinterInfo;
import com.melbebex.www.jcprintersdk.callback.Callback;
import com.melbebex.www.jcprintersdk.callback.NeedDataCallBack;
import com.melbebex.www.jcprintersdk.callback.PrintCallback;
import com.melbebex.www.jcprintersdk.data.DataCheck;
import com.melbebex.www.jcprintersdk.data.DataSend;
import com.melbebex.www.jcprintersdk.printerInterface.PrintTask;
import com.melbebex.www.jcprintersdk.util.ByteResolveUtil;
import com.melbebex.www.jcprintersdk.util.ByteUtil;
import com.melbebex.www.jcprintersdk.util.DataResloveUtil;
import com.melbebex.www.jcprintersdk.util.FileUtil;
import com.melbebex.www.jcprintersdk.util.ThreadUtil;
import com.jingchen.jcimagesdk.JcImageSdkApi;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class JCPrinter {

    /**
     * Static and volatile so the print-loop and keep-alive threads see changes. -1 means no
     * printer. 99, 52993 and 53249 select the three non-socket paths. Any other value is a code
     * from queryPrinterType, whose series is the value with its low byte cleared, e.g. 775 → 768.
     */
    public static volatile int printerType = -1;
    /**
     * Shared static cache of version and capability data. Version strings "-1" and "-2" mean "not
     * fetched yet" to getSoftwareVersion and getHardwareVersion. refreshData is run on connect,
     * disconnect and resetState.
     */
    public static PrinterInfo printerInfo = new PrinterInfo();
    /**
     * At most one heartbeat task is referenced. startKeepAlive replaces it, while
     * releaseConnection and close call setRunning(false) before dropping it. isConnected reads its
     * isAlive when no context is set.
     */
    public static KeepAliveTask keepAliveTask;
    /**
     * Set to true only by a successful ZicoxPrinterProtocol connect in openPrinter. close() checks
     * it before closing that protocol and then clears it.
     */
    public static boolean zicoxConnected = false;
    /**
     * 0 单色
     * 1:支持双色
     */
    public static volatile int colorSupport;
    /**
     * The caller's listener for the running job, stored by startJob2. PrintTaskQueue's internal
     * callback forwards progress, cancel and error events to it.
     */
    public PrintCallback printCallback;
    /**
     * Null until a connection path succeeds. Its concrete class follows the path taken in
     * openPrinter, and the special-type branches below cast it to that class.
     */
    public volatile PrinterProtocol protocol;
    /**
     * Only the plain socket path assigns this. The three other paths leave it as it was, so
     * isConnected is not used for them.
     */
    public volatile PrinterConnection connection;
    /**
     * Used only to post the delayed work in removeActivityCallbacks on the main thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set after a successful handshake. openPrinter treats a reopen of the same address within
     * 3000 ms of it as a candidate for reusing the live connection.
     */
    public long lastConnectTime = 0L;
    /**
     * createProtocol stores printerType here before its default branch may rewrite printerType, so
     * it keeps the code the device reported. getPrinterType returns it for socket printers.
     */
    public int lastPrinterType = -1;
    public Application application;
    /**
     * One single-thread pool per job, created by waitDataCommit or waitDataCommitNew. cancelPrint,
     * endPrint and the internal error callback shut it down, and cancelPrint and endPrint also set
     * it to null.
     */
    public ExecutorService executor = null;
    public final PrintTaskQueue printTaskQueue = new PrintTaskQueue();
    /**
     * Filled by init with the app's external files directory plus "font". initFont passes it on
     * when no destination path is given.
     */
    public String fontDirectory = "";
    /**
     * Static, with 8.0 as the default. getPrintWidth recomputes it from printerType, and several
     * openPrinter branches set it back to 8.
     */
    public static float printWidth = 8.0F;
    /**
     * Latest label type given to setLabelType2 or the special-type branches of startJob2.
     * commitDataArrays passes it to generatePageData.
     */
    public int labelType;
    /**
     * When non-null, isConnected asks connection.isAvailable with it instead of checking the
     * heartbeat or adapter. disconnect sets it to null.
     */
    public Context context;
    public Callback callback;
    /**
     * Address of the printer being opened or open. closeConnection, close and resetState reset it
     * to "".
     */
    public String address = "";
    public volatile String printerName = "";
    /**
     * "-1" means not fetched. getBluetoothAddress queries again while it is null, "-1" or "-3".
     */
    public volatile String bluetoothAddress = "-1";
    /**
     * "-1" means not fetched. getSerialNumber queries again while it is null, "-1", "-2" or "-3".
     */
    public volatile String serialNumber = "-1";
    // 0 ： 空闲 ； 1：已发送打印指令 ； 2: 暂停发送打印指令 ； 3 打印完成 ； 4  打印错误
    public volatile int printState = 0;
    /**
     * Posts error callbacks to the main looper, so handleErrorCode and the queue's onError report
     * on the UI thread whatever thread failed.
     */
    public final Handler callbackHandler;
    /**
     * Registered by openPrinter after a socket connects. Of the three actions it is registered
     * for, it acts only on the adapter switching off: it unregisters itself and closes the socket.
     */
    public BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Exceptions are printed and swallowed. This includes unregisterReceiver throwing
            // IllegalArgumentException when the receiver is not registered and a null connection.
            try {
                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    switch (blueState) {
                        case BluetoothAdapter.STATE_OFF:
                            context.unregisterReceiver(JCPrinter.this.bluetoothReceiver);
                            connection.close();
                            SdkLogger.warn(JCPrinter.class.getSimpleName(), "onReceive", "收到关闭蓝牙广播");
                            break;
                        default:
                            break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public JCPrinter(Callback callback) {
        this.callback = callback;
        // The listener is replaced later by setCallback, which also rebinds a
        // DeTongPrinterProtocol to it.
        callbackHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * 获取打印模式
     *
     * @return 打印模式
     */
    public int getPrintMode2() {
        // Returns -3 for the special types and -1 without a protocol or live socket. Otherwise it
        // returns the protocol's reply, with the heartbeat paused for the exchange.
        if (isSpecialPrinterType()) {
            return -3;
        }
        if (protocol == null || !isConnected()) {
            return -1;
        }
        BusyStateManager.getInstance().setHeartbeatEnabled(false);
        int printMode = protocol.getter().getPrintMode(connection.getOutputStream(), connection.getInputStream(), callback);
        BusyStateManager.getInstance().setHeartbeatEnabled(true);
        return printMode;
    }

    /**
     * 获取当前RFID参数
     *
     * @return RfidUuid、RfidBarCode、RfidBatchSerialNumber、RfidAllPaperMetres、RfidUsedPaperMetres、
     * RfidConsumablesType、RfidDefaultState；不支持的打印机状态码为-3，未连接时为-1
     */
    public HashMap getRfidParameters() {
        // The fallback map has empty strings in the three identity fields and the status code in
        // the four numeric fields: -3 for special types, -1 when not connected. For example, a
        // disconnected socket printer gives RfidUuid "" and RfidAllPaperMetres -1.
        BusyStateManager.getInstance().setHeartbeatEnabled(false);
        HashMap hashMap = new HashMap(7);
        int rfidDefaultState;
        if (isSpecialPrinterType()) {
            rfidDefaultState = -3;
            hashMap.put("RfidUuid", "");
            hashMap.put("RfidBarCode", "");
            hashMap.put("RfidBatchSerialNumber", "");
        } else {
            BusyStateManager.getInstance().setHeartbeatEnabled(false);

            // Read once into a local so the null check and the later call use the same instance,
            // even if another thread replaces the field.
            PrinterProtocol currentProtocol = protocol;
            if (currentProtocol == null || !isConnected()) {
                rfidDefaultState = -1;
                hashMap.put("RfidUuid", "");
                hashMap.put("RfidBarCode", "");
                hashMap.put("RfidBatchSerialNumber", "");
            } else {
                // Fills the printerInfo cache first, because the hardware version string is an
                // argument of the RFID query below.
                getHardwareVersion();
                // Held around the request and reply so other code that synchronizes on
                // DataSend.sendDataLock cannot send on the same streams in between.
                synchronized (DataSend.sendDataLock) {
                    hashMap = currentProtocol.getter().getPrinterRfidParameter(connection.getOutputStream(), connection.getInputStream(), callback, printerInfo.getPrinterHardwareVersion());
                }
                BusyStateManager.getInstance().setHeartbeatEnabled(true);
                return hashMap;
            }
        }
        // Only the two fallback branches reach here. The connected branch returns the protocol's
        // map directly.
        hashMap.put("RfidAllPaperMetres", rfidDefaultState);
        hashMap.put("RfidUsedPaperMetres", rfidDefaultState);
        hashMap.put("RfidConsumablesType", rfidDefaultState);
        hashMap.put("RfidDefaultState", rfidDefaultState);
        BusyStateManager.getInstance().setHeartbeatEnabled(true);
        return hashMap;
    }

    /**
     * 获取当前RFID参数，列表类型
     *
     * @return 每项包含 RfidUuid、RfidBarCode、RfidBatchSerialNumber、RfidAllPaperMetres、RfidUsedPaperMetres、
     * RfidConsumablesType、RfidDefaultState；不支持的打印机状态码为-3，未连接时为-1
     */
    public List<HashMap> getRfidParameterList() {
        // Same rules as getRfidParameters, except the fallback map is wrapped in a one-element
        // list. On a connected printer the protocol's own list replaces this one.
        BusyStateManager.getInstance().setHeartbeatEnabled(false);
        HashMap<String, Object> hashMap = new HashMap(7);
        List arrayList = new ArrayList();
        int rfidDefaultState;
        if (isSpecialPrinterType()) {
            rfidDefaultState = -3;
            hashMap.put("RfidUuid", "");
            hashMap.put("RfidBarCode", "");
            hashMap.put("RfidBatchSerialNumber", "");
        } else {
            BusyStateManager.getInstance().setHeartbeatEnabled(false);
            PrinterProtocol currentProtocol = protocol;
            if (currentProtocol == null || !isConnected()) {
                rfidDefaultState = -1;
                hashMap.put("RfidUuid", "");
                hashMap.put("RfidBarCode", "");
                hashMap.put("RfidBatchSerialNumber", "");
            } else {
                getHardwareVersion();
                synchronized (DataSend.sendDataLock) {
                    arrayList = currentProtocol.getter().getPrinterRfidParameters(connection.getOutputStream(), connection.getInputStream(), callback, printerInfo.getPrinterHardwareVersion());
                }
                BusyStateManager.getInstance().setHeartbeatEnabled(true);
                return arrayList;
            }
        }
        hashMap.put("RfidAllPaperMetres", rfidDefaultState);
        hashMap.put("RfidUsedPaperMetres", rfidDefaultState);
        hashMap.put("RfidConsumablesType", rfidDefaultState);
        hashMap.put("RfidDefaultState", rfidDefaultState);
        // The fallback case therefore always yields exactly one entry, carrying status -3 or -1.
        arrayList.add(hashMap);
        BusyStateManager.getInstance().setHeartbeatEnabled(true);
        return arrayList;
    }

    /**
     * @return RfidReadSuccessNumber：rfid读取成功次数，RfidReadTotalNumber：读取总次数，RfidDefaultState:状态码
     * 固件不支持时三项均为-3，未连接时均为-1
     */
    public HashMap getRfidSuccessTimes() {

        // getSoftwareVersion runs first to fill the version cache. The support check comes before
        // the connection check, and isSupportSuccessRfid itself returns false when disconnected,
        // so a disconnected printer normally gets -3 here, not -1.
        HashMap map = new HashMap(3);
        getSoftwareVersion();
        int rfidSuccessState;
        //判断固件是否支持获取
        if (!isSupportSuccessRfid()) {
            rfidSuccessState = -3;
        } else if (protocol == null || !isConnected()) {
            rfidSuccessState = -1;
        } else {
            BusyStateManager.getInstance().setHeartbeatEnabled(false);
            synchronized (DataSend.sendDataLock) {
                HashMap printerRfidSuccessTimes = protocol.getter().getPrinterRfidSuccessTimes(connection.getOutputStream(), connection.getInputStream(), callback);
                BusyStateManager.getInstance().setHeartbeatEnabled(true);
                return printerRfidSuccessTimes;
            }
        }
        map.put("RfidDefaultState", rfidSuccessState);
        map.put("RfidReadTotalNumber", rfidSuccessState);
        map.put("RfidReadSuccessNumber", rfidSuccessState);
        return map;
    }


    /**
     * 获取打印机序列号
     *
     * @return 打印机序列号
     */
    public String getSerialNumber() {
        // ZicoxPrinterProtocol printers (52993) get "-3". Any other cached value that is not a
        // status code is returned without contacting the printer.
        if (printerType == 52993) {
            return "-3";
        }
        if (serialNumber == null || "-2".equals(serialNumber)
                || "-1".equals(serialNumber) || "-3".equals(serialNumber)
        ) {
            // For the DeTongPrinterProtocol path the device name held by the protocol's printer
            // info is used as the serial number, with no request sent.
            if (printerType == 99) {
                if (protocol == null) {
                    return "-1";
                }
                serialNumber = ((DeTongPrinterProtocol) protocol).getPrinter().getPrinterInfo().deviceName;
            } else {
                if (protocol == null || !isConnected()) {
                    return "-1";
                }
                //最低固件软件版本号
                getSoftwareVersion();
                // The socket query runs only when the software version is known and numeric. For
                // example, "3.12" continues, while "" or "V3" returns "-1" without sending
                // anything.
                if (TextUtils.isEmpty(printerInfo.getPrinterSoftwareVersion())) {
                    return "-1";
                }
                try {
                    // Used as a check only; the parsed value is discarded.
                    Double.parseDouble(printerInfo.getPrinterSoftwareVersion().trim());
                } catch (NumberFormatException e) {
                    return "-1";
                }
                BusyStateManager.getInstance().setHeartbeatEnabled(false);
                // Cached in the field until resetState sets it back to "-1".
                serialNumber = protocol.getter().getPrinterSn(connection.getOutputStream(), connection.getInputStream(), callback);
                BusyStateManager.getInstance().setHeartbeatEnabled(true);
            }
        }
        return serialNumber;
    }

    /**
     * 获取打印机软件版本号
     *
     * @return 打印机软件版本号
     */
    public String getSoftwareVersion() {
        // Refetched only while the cached value is "-1" or "-2". For type 99 the version comes
        // from the protocol's printer info, but only when getConnectStatus reports 0.
        if (printerType == 52993) {
            return "-3";
        }
        if (printerInfo.getPrinterSoftwareVersion().equals("-1")
                || printerInfo.getPrinterSoftwareVersion().equals("-2")) {
            if (printerType == 99) {
                if (getConnectStatus() == 0) {
                    String softVersion = ((DeTongPrinterProtocol) protocol).getPrinter().getPrinterInfo().softwareVersion;
                    if (!TextUtils.isEmpty(softVersion)) {
                        printerInfo.setPrinterSoftwareVersion(softVersion);
                    } else {
                        printerInfo.setPrinterSoftwareVersion("-1");
                    }
                } else {
                    printerInfo.setPrinterSoftwareVersion("-1");
                }
            } else {
                if (protocol == null || !isConnected()) {
                    printerInfo.setPrinterSoftwareVersion("-1");
                } else {
                    // 获取软件版本号
                    BusyStateManager.getInstance().setHeartbeatEnabled(false);
                    // The general info query is tried first. A reply with isSupportGetPrinterInfo
                    // == -3 means the printer lacks it, so the dedicated version command is sent
                    // instead. Otherwise setData copies the whole reply, hardware version
                    // included, into the cache.
                    PrinterInfo queriedInfo = queryPrinterInfo();
                    if (queriedInfo.getIsSupportGetPrinterInfo() == -3) {
                        String softWareVersion = protocol.getter().getPrinterSoftWareVersion(connection.getOutputStream(), connection.getInputStream(), callback);
                        printerInfo.setPrinterSoftwareVersion(softWareVersion);
                    } else {
                        printerInfo.setData(queriedInfo);
                    }
                    BusyStateManager.getInstance().setHeartbeatEnabled(true);
                }
            }
        }
        return printerInfo.getPrinterSoftwareVersion();
    }

    /**
     * 获取打印速度2
     *
     * @return 打印速度
     */
    public int getPrinterSpeed2() {
        // Same pattern as getPrintMode2: -3 for special types, -1 without a live socket, otherwise
        // the protocol's value with the heartbeat paused.
        if (isSpecialPrinterType()) {
            return -3;
        }
        if (protocol == null || !isConnected()) {
            BusyStateManager.getInstance().setHeartbeatEnabled(true);
            return -1;
        }
        BusyStateManager.getInstance().setHeartbeatEnabled(false);
        int speed = protocol.getter().getPrinterSpeed(connection.getOutputStream(), connection.getInputStream(), callback);
        BusyStateManager.getInstance().setHeartbeatEnabled(true);
        return speed;
    }

    /**
     * 获取打印机型号
     *
     * @return 打印机型号
     */
    public int getPrinterType() {
        // For DeTongPrinterProtocol printers the real model is derived from the device name. For
        // 53249 the code comes from the name prefix. Every other path returns lastPrinterType.
        if (printerType == 99 && !TextUtils.isEmpty(this.printerName)) {
            return matchPrinterType(this.printerName);
        }
        if (printerType == 53249 && !TextUtils.isEmpty(this.printerName)) {
            return getPrinterSeriesCode(this.printerName);
        }
        return lastPrinterType;
    }

    /**
     * 获取RFID历史打印耗材长度
     */
    public HashMap<String, Object> getRfidHistory() {
        // The -3 status is used whenever isSupportHistory is false, which also covers a
        // disconnected printer. The -1 branch is reached only if the link drops between the two
        // checks.
        ArrayList rfidHistoryMetres = new ArrayList<>();
        HashMap<String, Object> keyValueMap = new HashMap<>(2);
        getSoftwareVersion();
        if (!isSupportHistory()) {
            keyValueMap.put("rfidHistoryMetresStatusCode", -3);
            keyValueMap.put("rfidHistoryMetres", rfidHistoryMetres);
            return keyValueMap;
        }
        if (protocol == null || !isConnected()) {
            keyValueMap.put("rfidHistoryMetresStatusCode", -1);
            keyValueMap.put("rfidHistoryMetres", rfidHistoryMetres);
            return keyValueMap;
        }
        BusyStateManager.getInstance().setHeartbeatEnabled(false);
        // On success the protocol's map replaces the fallback map entirely, so its keys are
        // whatever the getter returns.
        keyValueMap = protocol.getter().getPrintingHistory(connection.getOutputStream(), connection.getInputStream(), callback);
        BusyStateManager.getInstance().setHeartbeatEnabled(true);
        return keyValueMap;
    }

    /**
     * Integer division by 256 keeps the high byte, so the family covers codes 768–1023, e.g. 775 /
     * 256 = 3.
     */
    public final boolean isTypeFamilyThree() {
        return printerType / 256 == 3;
    }

    /**
     * 获取当前连接状态。
     *
     * @return 连接状态
     */
    public int getConnectStatus() {
        // Returns 0 when connected and -1 otherwise. Each special path checks its own protocol's
        // state. For 53249/53250 only the protocol's class is checked, not the link.
        if (printerType == 99) {
            if (!isPrinterReady()) {
                return -1;
            }
            return 0;
        } else if (printerType == 52993) {
            // zicox协议
            if (!isZicoxConnected()) {
                return -1;
            }
            return 0;
        } else if (printerType == 53249 || printerType == 53250) {
            if (protocol == null || !(protocol instanceof XinBeiYangPrinterProtocol)) {
                return -1;
            }
            return 0;
        } else {
            // For socket printers the result comes from sending the connect instruction, so this
            // call talks to the device and its code is passed through.
            if (isConnected()) {
                // 默认发送连接指令
                return DataSend.printerConnectInstructionSend(connection.getOutputStream(), connection.getInputStream(), callback, false);
            }
            return -1;
        }
    }

    /**
     * 判断：连接是否正常
     *
     * @return 是连接: true 未连接: false
     */
    public final boolean isConnected() {
        // The socket must be connected and both streams present. Then the first available signal
        // decides: connection.isAvailable(context) when a context is set, otherwise the keep-alive
        // task's liveness, otherwise whether the default Bluetooth adapter is on.
        if (connection == null) {
            return false;
        }
        if (connection.isConnected() && connection.getOutputStream() != null && connection.getInputStream() != null) {
            if (context != null) {
                return connection.isAvailable(context);
            }
            KeepAliveTask task = keepAliveTask;
            if (task != null) {
                return task.isAlive();
            } else {
                return BluetoothAdapter.getDefaultAdapter().isEnabled();
            }
        }
        SdkLogger.info(JCPrinter.class.getSimpleName(), "isInitForConnectSuccess", "socket连接状态为未连接");
        return false;
    }

    /**
     * 获取打印机是否支持写入RFID
     *
     * @return （1）true 支持
     * （2）false 不支持
     */
    public boolean isSupportWriteRfid() {
        // Any exception from the capability getter is printed and reported as false.
        // PrintTaskQueue calls this once per committed page to decide whether to attach RFID data.
        try {
            if (protocol == null || !isConnected()) {
                return false;
            }
            return protocol.getter().isPrinterSupportWriteRfid();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 获取打印机是否支持返回历史打印耗材使用长度
     *
     * @return （1）true 支持
     * （2）false 不支持
     */
    public boolean isSupportHistory() {
        // Capability comes from the protocol's getter once a live socket exists. Without one the
        // answer is false.
        if (protocol == null || !isConnected()) {
            return false;
        }
        return protocol.getter().isSupportGetPrinterHistory();
    }

    /**
     * 获取打印机是否支持返回RFID成功次数
     *
     * @return （1）true 支持
     * （2）false 不支持
     */
    public boolean isSupportSuccessRfid() {

        // Capability comes from the protocol's getter once a live socket exists. Without one the
        // answer is false.
        if (protocol == null || !isConnected()) {
            return false;
        }
        return protocol.getter().isSupportGetPrinterSuccessRfid();
    }

    /**
     * 判断硬件版本号是否支持rfid
     */
    public boolean isSupportRfid() {
        // 512, 513 and 514 need hardware version number ≥ 3.0. For example, "2.9" gives false and
        // "3.0" gives true.
        if (printerType == 512
                || printerType == 514
                || printerType == 513) {
            //3版及以上硬件版本支持
            getHardwareVersion();
            return printerInfo.getPrinterHardwareVersionNumber() >= 3.0;
        } else if (isTypeFamilyThree() || printerType == 2816 || printerType == 4608 || printerType == 4096) {
            // For family 3 and 2816, 4608 and 4096, any isSupportGetPrinterInfo value other than 0
            // means support. A value of 0 falls through to the cached isSupportRfid flag.
            if (printerInfo.getIsSupportGetPrinterInfo() != 0) {
                return true;
            }
        } else if (printerType == 1024 || printerType == 1792 || printerType == 3840 || printerType == 4352
                || printerType == 3584 || printerType == 5120 || printerType == 1025 || printerType == 2049
                || printerType == 2050 || printerType == 2051 || printerType == 2052 || printerType == 2304
                || printerType == 2560 || printerType == 4864) {
            //查询设备信息判断是否支持
            if (printerInfo.getIsSupportGetPrinterInfo() != 0) {
                // For the listed series the info query's result is copied into the cache and the
                // flag is forced to true, so a nonzero isSupportGetPrinterInfo leads to true.
                PrinterInfo queriedInfo = queryPrinterInfo();
                printerInfo.setData(queriedInfo);
                printerInfo.setSupportRfid(true);
            }
        } else {
            return false;
        }
        return printerInfo.isSupportRfid();
    }

    /**
     * 判断当前打印机是否支持设置耗材
     *
     * @return 是否支持
     */
    public boolean isSupportSetMaterial2() {
        // Only the protocol's capability is checked, not the link, so this can answer true while
        // disconnected.
        if (isSpecialPrinterType()) {
            return false;
        }
        if (protocol == null) {
            return false;
        }
        return protocol.getter().isSupportSetMaterial();
    }


    /**
     * 判断当前打印机是否是特殊品牌
     *
     * @return ture 属于， false 不属于
     */
    public final boolean isSpecialPrinterType() {
        // 53250 is not in this list, so code guarded by this method treats it like a socket
        // printer.
        return printerType == 99
                || printerType == 52993
                || printerType == 53249;
    }

    public final boolean removeActivityCallbacks() {
        //延迟移除 确保库内获取生命周期注册方法先于第三方调用移除方法
        mainHandler.postDelayed(() -> {
            // Runs one second later on the main thread. It reads the current Application and the
            // private mActivityLifecycleCallbacks list through reflection, then unregisters
            // entries whose class name equals the given string.
            try {
                Application app = (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
                Field field = Class.forName("android.app.Application").getDeclaredField("mActivityLifecycleCallbacks");
                field.setAccessible(true);
                ArrayList<Application.ActivityLifecycleCallbacks> arrayList = (ArrayList<Application.ActivityLifecycleCallbacks>) field.get(app);
                for (Application.ActivityLifecycleCallbacks activityLifecycleCallback : arrayList) {
                    // Anonymous and local classes have a null canonical name, so they are skipped
                    // and cannot match.
                    if (activityLifecycleCallback.getClass().getCanonicalName() == null) {
                        continue;
                    }
                    if ("com.dothantech.common.c".equals(activityLifecycleCallback.getClass().getCanonicalName())) {
                        SdkLogger.info("JCPrinter", "keepConnectionInBackground", "remove DETONG sdk activity lifecycle success");
                        app.unregisterActivityLifecycleCallbacks(activityLifecycleCallback);
                    }
                }
            } catch (Exception e) {
                SdkLogger.info("JCPrinter", "keepConnectionInBackground", "remove DETONG sdk activity lifecycle failed " + e.getMessage());
            }
        }, 1000L);
        // True only means the task was posted. Failures inside it are logged, not returned.
        return true;
    }

    /**
     * 重置打印状态
     */
    public void resetPrintState() {
        // Only the field is cleared. The executor and queued pages are left as they are.
        this.printState = 0;
    }

    /**
     * 重置打印机：打印机回到默认工作状态
     *
     * @return 结果码
     */
    public int resetPrinter() {
        // Returns -3 for special types and -1 without a live socket. Otherwise it returns the
        // protocol's result code for the reset command, with the heartbeat paused.
        if (isSpecialPrinterType()) {
            return -3;
        }
        if (protocol == null || !isConnected()) {
            return -1;
        }
        BusyStateManager.getInstance().setHeartbeatEnabled(false);
        int rs = protocol.setter().setPrinterReset(connection.getOutputStream(), connection.getInputStream(), callback);
        BusyStateManager.getInstance().setHeartbeatEnabled(true);
        return rs;
    }

    /**
     * Picks the close routine for the current path. Each routine ends in resetState, and none of
     * them calls onDisConnect, unlike close().
     */
    public final void closeConnection() {
        address = "";
        if (printerType == 99) {
            closeDeTong();
        } else if (printerType == 52993) {
            closeZicox();
        } else if (printerType == 53249) {
            closeXinBeiYang();
        } else {
            releaseConnection();
        }
    }

    /**
     * 判断ZICOX的连接状态
     */
    public final boolean isZicoxConnected() {
        // Connect state 3 counts as connected. A protocol that is null or of another class raises
        // an exception here and is reported as false.
        try {
            return ((ZicoxPrinterProtocol) protocol).getConnectState() == 3;
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * 匹配打印机真实类型
     *
     * @param printerName 打印机名称
     */
    public final int matchPrinterType(String printerName) {
        // Patterns are tested in order and the first match wins. For example, "S2-12345678" →
        // 51459. "B50-123456789" matches the B50 test first, so 51714 is reached only by names
        // like "B50W-12345678".
        int matchedType = printerType;
        if (printerName.matches("^S[1][a-zA-Z]?-\\d{8,12}$")) {
            matchedType = 51458;
        } else if (printerName.matches("^S[2][a-zA-Z]?-\\d{8,12}$")) {
            matchedType = 51459;
        } else if (printerName.matches("^S[3][a-zA-Z]?-\\d{8,12}$")) {
            matchedType = 51460;
        } else if (printerName.matches("^B[5][0]-\\d{8,12}$")) {
            matchedType = 51713;
        } else if (printerName.matches("^B[5][0][W]?-\\d{8,12}$")) {
            matchedType = 51714;
        } else if (printerName.matches("^B[1]{2}[a-zA-Z]?-\\d{8,12}$")) {
            matchedType = 51457;
        } else if (printerName.matches("^[T][6]-\\d{8,12}$")) {
            matchedType = 51715;
        } else if (printerName.matches("^[T][7]-\\d{8,12}$")) {
            matchedType = 51717;
        } else if (printerName.matches("^[T][8]-\\d{8,12}$")) {
            matchedType = 51718;
        } else if (printerName.matches("^JC-M[9][0]-\\d{8,12}$")) {
            matchedType = 51461;
        }
        // A name matching none of the patterns keeps the current printerType, which is 99 when
        // called from getPrinterType. The patterns are case-sensitive.
        return matchedType;
    }

    /**
     * 初始化字库相关
     *
     * @return 初始化结果
     */
    public int initFont(String srcPath, String desPath) {
        int result;
        // With no destination path, the directory set by init is passed with "fontFamilyPath", so
        // init must have run first or an empty path is used.
        if (TextUtils.isEmpty(desPath)) {
            result = JcImageSdkApi.initImageProcessingDefault("fontFamilyPath", fontDirectory);
        } else {
            result = JcImageSdkApi.initImageProcessingDefault(srcPath, desPath);
        }
        return result;
    }

    /**
     * 根据打印机通讯协议构建不同的打印数据打包器
     *
     * @param printerProtocol 通讯协议
     * @return 打印数据打包器
     */
    public final PrinterProtocol createProtocol(int printerProtocol) {
        // Saved before the switch because the default branch below overwrites printerType with a
        // canonical code.
        lastPrinterType = printerType;
        // Exact codes map straight to a series protocol. Codes not listed fall to the default
        // branch, e.g. 1024 has no exact case and is handled there.
        switch (printerType) {
            case 775:
                return new Series307Protocol(printerProtocol);
            case 771:
            case 772:
            case 776:
                return new Series303Protocol(printerProtocol);
            case 256:
            case 257:
            case 258:
                return new Series100Protocol(printerProtocol);
            case 260:
            case 262:
                return new Series104Protocol(printerProtocol);
            case 1025:
                return new Series400Protocol(printerProtocol);
            case 512:
            case 514:
            case 1536:
                return new Series200Protocol(printerProtocol);
            case 513:
                return new Series201Protocol(printerProtocol);
            case 1792:
                return new Series700Protocol(printerProtocol);
            case 2304:
                return new Series900Protocol(printerProtocol);
            case 2560:
                return new SeriesA00Protocol(printerProtocol);
            case 2816:
                return new SeriesB00Protocol(printerProtocol);
            case 3584:
                return new SeriesE00Protocol(printerProtocol);
            case 3840:
                return new SeriesF00Protocol(printerProtocol);
            case 4096:
                return new Series1000Protocol(printerProtocol);
            case 4352:
                return new Series1100Protocol(printerProtocol);
            case 4608:
                return new Series1200Protocol(printerProtocol);
            case 4864:
                return new Series1300Protocol(printerProtocol);
            case 5120:
                return new Series1400Protocol(printerProtocol);
            case 768:
            case 769:
            case 770:
                return new Series300Protocol(printerProtocol);
            case 2049:
            case 2050:
            case 2051:
            case 2052:
                return new Series800Protocol(printerProtocol);
            default:
                SdkLogger.debug(PrintTaskQueue.class.getSimpleName(), "conn", "走默认配置");
                //判断打印机类型系列号
                switch ((printerType >> 8) << 8) {
                    // The default branch switches on printerType with its low byte cleared. For
                    // example, 779 → 768: with protocol version 2 it becomes 775 with
                    // Series307Protocol, otherwise 771 with Series303Protocol.
                    case 768:
                        if (printerProtocol == 2) {
                            printerType = 775;
                            return new Series307Protocol(printerProtocol);
                        }
                        printerType = 771;
                        return new Series303Protocol(printerProtocol);
                    case 256:
                        if (printerProtocol == 2) {
                            printerType = 260;
                            return new Series104Protocol(printerProtocol);
                        }
                        printerType = 256;
                        return new Series100Protocol(printerProtocol);
                    case 512:
                    case 1536:
                        printerType = 512;
                        return new Series200Protocol(printerProtocol);
                    case 1024:
                        printerType = 1024;
                        return new Series400Protocol(printerProtocol);
                    case 1792:
                        printerType = 1792;
                        return new Series700Protocol(printerProtocol);
                    case 2048:
                        printerType = 2049;
                        return new Series800Protocol(printerProtocol);
                    case 2304:
                        printerType = 2304;
                        return new Series900Protocol(printerProtocol);
                    case 2560:
                        printerType = 2560;
                        return new SeriesA00Protocol(printerProtocol);
                    // In the fallback the 4096 series gets Series307Protocol, whereas the exact
                    // code 4096 above gets Series1000Protocol.
                    case 4096:
                        printerType = 4096;
                        return new Series307Protocol(printerProtocol);
                    case 2816:
                        printerType = 2816;
                        return new SeriesB00Protocol(printerProtocol);
                    case 4608:
                        printerType = 4608;
                        return new Series1200Protocol(printerProtocol);
                    case 3584:
                        printerType = 3584;
                        return new SeriesE00Protocol(printerProtocol);
                    case 5120:
                        printerType = 5120;
                        return new Series1400Protocol(printerProtocol);
                    case 3840:
                        printerType = 3840;
                        return new SeriesF00Protocol(printerProtocol);
                    case 4352:
                        printerType = 4352;
                        return new Series1100Protocol(printerProtocol);
                    case 4864:
                        printerType = 4864;
                        return new Series1300Protocol(printerProtocol);
                    // An unknown series yields null, which checkPrinterConnect treats as a failed
                    // connection and closes.
                    default:
                        return null;
                }
        }
    }

    /**
     * 开始打印任务并发送打印机参数
     *
     * @param printDensity   打印机参数：浓度
     * @param labelType      打印机参数：间隙纸或间隙类型
     * @param printMode      打印模式
     * @param hotPrintConfig 是否设置打印浓度
     * @param colorMode      颜色模式
     * @param callback       打印监听属性接口
     */
    public void startJob2(int printDensity, int labelType, int printMode, boolean hotPrintConfig, int colorMode, PrintCallback callback) {
        // Steps run in a fixed order: state check, label type, print mode, density, colour mode,
        // then page feeding by protocol version. A failing step calls handleErrorCode, which sets
        // printState to 0 and posts onError(code >> 8, 3), e.g. 5888 → 23.
        if (this.protocol == null) {
            this.handleErrorCode(5888, callback);
            return;
        }
        SdkLogger.info(JCPrinter.class.getSimpleName(), "startJob", "SDK测试-进入方法");
        //打印是长操作 避免发送心跳包
        BusyStateManager.getInstance().setHeartbeatEnabled(false);
        SdkLogger.info(JCPrinter.class.getSimpleName(), "startJob", "SDK测试-判断打印状态:" + printState);

        // Only an idle printer (state 0) can start a job. A second call during a job reports code
        // 9 (2304 >> 8).
        if (printState != 0) {
            SdkLogger.info(JCPrinter.class.getSimpleName(), "startJob", "failed to start job cause of wrong state:" + printState);
            // the job that runs keeps its state: handleErrorCode's reset is undone
            int runningState = printState;
            this.handleErrorCode(2304, callback);
            this.printState = runningState;
            return;
        }
        // 1: 已发送打印指令
        this.printState = 1;
        this.printCallback = callback;
        // Each path sets the label type through its own task. Socket printers go through
        // setLabelType2, which also records labelType.
        int labelTypeResult;

        // 设置间隙纸
        if (printerType == 99) {
            this.labelType = labelType;
            labelTypeResult = ((DeTongPrinterTask) protocol.getPrintTask()).setLabelType(labelType);
        } else if (printerType == 52993) {
            this.labelType = labelType;
            labelTypeResult = ((ZicoxPrinterTask) protocol.getPrintTask()).setLabelType(labelType);
        } else if (printerType == 53249) {
            labelTypeResult = ((ZicoxTask) protocol.getPrintTask()).setLabelType(labelType);
        } else {
            try {
                labelTypeResult = this.setLabelType2(labelType);
            } catch (Exception e) {
                SdkLogger.info(JCPrinter.class.getSimpleName(), "startJob", "SDK测试-判断打印状态:" + e.getMessage());
                this.handleErrorCode(5888, callback);
                return;
            }
            // -1 from a socket printer sends the disconnect instruction and checks the link.
            // Either way the job then fails, with 23 when the link is gone or 9 through the -1
            // check below.
            if (labelTypeResult == -1) {
                try {
                    OutputStream outputStream = this.getOutputStream();
                    // 发送断开连接全局指令
                    outputStream.write(PrinterCommands.disconnectInstruction);
                } catch (Exception e) {
                    this.handleErrorCode(5888, callback);
                    return;
                }
                boolean connected = this.isConnected();
                if (!connected) {
                    this.handleErrorCode(5888, callback);
                    return;
                }
            }
        }
        // Label-type results map to caller codes: -4 → 17, -3 → 16, -2 or -1 → 9.
        if (labelTypeResult == -4) {
            this.handleErrorCode(4352, callback);
            return;
        }
        if (labelTypeResult == -3) {
            this.handleErrorCode(4096, callback);
            return;
        }
        if (labelTypeResult == -2 || labelTypeResult == -1) {
            this.handleErrorCode(2304, callback);
            return;
        }

        // 设置打印模式
        int printModeResult;
        // Types 99 and 52993 skip the mode step and 53249 turns the protocol's boolean into 0 or
        // -1. The results map to caller codes: -3 → 31, -2 → 9, -1 → 18.
        if (printerType == 99 || printerType == 52993) {
            printModeResult = 0;
        } else if (printerType == 53249) {
            if (!((XinBeiYangPrinterProtocol) protocol).setPrintMode(printMode)) {
                printModeResult = -1;
            } else {
                printModeResult = 0;
            }
        } else {
            printModeResult = setPrintMode2(printMode);
        }
        if (printModeResult == -3) {
            this.handleErrorCode(7936, callback);
            return;
        }
        if (printModeResult == -2) {
            this.handleErrorCode(2304, callback);
            return;
        }
        if (printModeResult == -1) {
            this.handleErrorCode(4608, callback);
            return;
        }

        // Switched off again because setPrintMode2 turns the heartbeat back on after its own
        // exchange.
        BusyStateManager.getInstance().setHeartbeatEnabled(false);
        // 设置打印浓度
        int densityResult = -3;
        // Without hotPrintConfig no density is sent and the step counts as success. Type 52993
        // clamps density to 1–5, e.g. 8 → 5 and 0 → 1. Type 53249 sends only values 0–30, so any
        // other value leaves -3.
        if (hotPrintConfig) {
            if (printerType == 99) {
                ((DeTongPrinterTask) protocol.getPrintTask()).setDensity(printDensity);
                densityResult = 0;
            } else if (printerType == 52993) {
                if (printDensity > 5) {
                    printDensity = 5;
                }
                if (printDensity < 1) {
                    printDensity = 1;
                }
                ((ZicoxPrinterProtocol) protocol).getPrinter().settingblackness(printDensity);
                densityResult = 0;
            } else if (printerType == 53249) {
                if (printDensity >= 0 && printDensity <= 30) {
                    boolean result = ((ZicoxTask) protocol.getPrintTask()).setDensity(printDensity);
                    if (result) {
                        densityResult = 0;
                    } else {
                        densityResult = -1;
                    }
                }
            } else {
                densityResult = protocol.setter().setPrinterDensity(printerInfo.getPrinterHardwareVersion(), printDensity, connection.getOutputStream(), connection.getInputStream(), this.callback);
            }
        } else {
            densityResult = 0;
        }
        // -4 and -3 are warnings: onError(19 or 30) goes straight to the caller on this thread and
        // the job goes on. Only -2 and -1 abort it.
        if (densityResult == -4) {
            callback.onError(19, this.printState);
        } else if (densityResult == -3) {
            callback.onError(30, this.printState);
        } else if (densityResult == -2 || densityResult == -1) {
            this.handleErrorCode(2304, callback);
            return;
        }
        int protocolVersion = protocol.getProtocolVersion();
        // 双色打印的颜色模式设置
        if (protocol.getPrintTask() instanceof ColorPrintTask) {
            // Colour mode is set only on ColorPrintTask tasks. A printer that reported no colour
            // support is switched to single colour even when colour was asked for.
            if (colorSupport == 0 && colorMode == 1) {
                // 不支持双色打印设置为单色打印
                SdkLogger.info("JCPrinter", "startJob", "不支持双色打印设置为单色打印color:" + colorMode);
                colorMode = 0;
            }
            ((ColorPrintTask) protocol.getPrintTask()).setColorMode(colorMode);
        }
        // 传递数据
        switch (protocolVersion) {
            // Protocol versions 2 and 3 use feeding on demand, where the print task asks for
            // pages. Every other version starts the polling loop first and sends the start-job
            // command afterwards.
            case 2:
            case 3:
                printTaskQueue.waitDataCommitNew();
                break;
            default:
                printTaskQueue.waitDataCommit();
                printTaskQueue.startPrintJob();
                break;
        }
    }

    /**
     * 提交单页图片打印数据
     */
    public void commitBitmap(int bitmapWidth, Bitmap imageBitmap,
                             int paperWidth, int paperHeight,
                             int printCount,
                             int offsetX, int offsetY,
                             int hAngle, int vAngle, String epc) {
        // Pages are accepted only while state is 1, so bitmaps committed during a pause (2) are
        // dropped, unlike commitDataLists. A null bitmap is ignored without a callback.
        SdkLogger.debug(JCPrinter.class.getSimpleName(), "commitData", "");
        if (printState != 1) {
            return;
        }
        if (imageBitmap == null) {
            return;
        }
        printTaskQueue.commitBitmap(bitmapWidth, imageBitmap, paperWidth, paperHeight, printCount, offsetX, offsetY, hAngle, vAngle, epc);
    }


    /**
     * 根据printCode返回错误回调
     */
    public final void handleErrorCode(int printCode, PrintCallback callback) {
        // printState is reset at once on the calling thread, but the listener is reached later on
        // the main thread. The listener is the one passed in, not the printCallback field.
        SdkLogger.debug(JCPrinter.class.getSimpleName(), "handleErrorCode", printCode);
        this.printState = 0;
        callbackHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    // The code is shifted right by 8 and the type is 3, e.g. 4608 → onError(18,
                    // 3).
                    callback.onError(printCode >> 8, 3);
                }
            }
        });
    }


    /**
     * 开启保活线程
     *
     * @param connection      打印机连接
     * @param callback        监听事件
     * @param data            保活指令
     * @param type            打印机类型
     * @param protocolVersion 打印机通信协议版本
     */
    public final void startKeepAlive(PrinterConnection connection, Callback callback, byte[] data, int type, int protocolVersion) {
        // Only the reference to a previous task is dropped here. The old task is stopped by
        // releaseConnection or close before a reconnect.
        if (keepAliveTask != null) {
            keepAliveTask = null;
        }
        // A fresh HeartStatus is installed before the new task is built, so the new task does not
        // start from the previous connection's values.
        PrinterCommands.heartStatus = new HeartStatus();
        keepAliveTask = new KeepAliveTask(connection, callback, data, type, protocolVersion);
        // 启动保活线程
        keepAliveTask.setRunning(true);
        // Heartbeats are enabled before the task starts on the shared single thread pool. The
        // heartbeat command passed in depends on the protocol version.
        BusyStateManager.getInstance().setHeartbeatEnabled(true);
        ThreadUtil.getSingleThreadPool().execute(keepAliveTask);
    }

    /**
     * 设置回调
     *
     * @param callback 回调监听
     */
    public void setCallback(Callback callback) {

        // A null listener is ignored. The new one also goes to the running keep-alive task.
        if (callback == null) {
            return;
        }

        this.callback = callback;
        KeepAliveTask task = keepAliveTask;
        if (task != null) {
            task.setCallback(callback);
        }
        // 如果是德佟打印机，改变callback后，重新实例化protocol
        if (protocol instanceof DeTongPrinterProtocol) {
            // For DeTongPrinterProtocol, an opened printer is closed and a fresh protocol bound to
            // the new listener replaces the old one, so the caller has to open the printer again.
            SdkLogger.info("JCPrinter", "setCallBack", "关闭德通打印机");
            if (((DeTongPrinterProtocol) protocol).getPrinter().isPrinterOpened()) {
                ((DeTongPrinterProtocol) protocol).getPrinter().closePrinter();
            }
            protocol = new DeTongPrinterProtocol(this.callback);
        }
    }

    /**
     * 写入打印数据 批量提交打印队列
     *
     * @param content 打印GC-json字符串数组
     * @param json    打印IMG-json字符串数组
     * @param rfid    打印机-RFID字符串数组
     */
    public void commitDataLists(List<String> content, List<String> json, List<String> rfid) {
        // Data is accepted while a job is active (1) or paused (2). Empty content or json lists
        // are ignored without a callback.
        SdkLogger.debug(JCPrinter.class.getSimpleName(), "commitData", "print size " + content.size());
        if (printState == 2) {
            SdkLogger.debug(JCPrinter.class.getSimpleName(), "commitData", "点击了pause正在提交数据");
        } else {
            if (printState != 1) {
                return;
            }
        }
        if (content.isEmpty() || json.isEmpty()) {
            return;
        }
        int errorCode = 0;

        // 列表长度不一致时回调参数错误
        if (content.size() != json.size()) {
            // Lists must line up index by index. For example, 3 contents with 2 jsons gives
            // onError(6, 0), and the batch is dropped.
            if (this.printCallback != null) {
                printCallback.onError(6, 0);
            }
            errorCode = 1541;
        }

        // An empty rfid list means no RFID data. A non-empty one must match content in size, e.g.
        // 3 contents with 2 rfid strings gives error 6. If both checks fail, onError(6, 0) is
        // called twice.
        if (!rfid.isEmpty() && content.size() != rfid.size()) {
            if (this.printCallback != null) {
                printCallback.onError(6, 0);
            }
            errorCode = 1541;
        }
        // 1541 only marks that a check failed; the caller has already received code 6.
        if (errorCode != 0) {
            return;
        }
        String[] contentArray = content.toArray(new String[0]);
        String[] jsonArray = json.toArray(new String[0]);
        String[] rfidArray = rfid.toArray(new String[0]);
        // Page data for every entry is built on the calling thread before this returns. Only
        // transmission happens on the executor.
        this.printTaskQueue.commitDataArrays(contentArray, jsonArray, rfidArray);
    }

    /**
     * 设置打印任务是否启用
     */
    public void setTaskEnabled(boolean enable) {

        // Only BasePrintTask subclasses have the flag. Other PrintTask implementations are left
        // unchanged.
        if (this.protocol == null) {
            return;
        }
        PrintTask task = this.protocol.getPrintTask();
        if (task == null) {
            return;
        }
        if (task instanceof BasePrintTask) {
            ((BasePrintTask) task).setEnabled(enable);
        }
    }

    /**
     * 取消打印任务
     *
     * @return 是否成功
     */
    public boolean cancelPrint() {
        // The queue performs the cancel and reports onCancelJob. The finally block leaves the
        // printer idle even if the cancel path throws.
        try {
            PrintTaskQueue queue = this.printTaskQueue;
            if (queue == null) {
                return false;
            }
            return queue.cancelPrint();
        } finally {
            printState = 0;
        }
    }

    /**
     * @param context 上下文
     * @return 初始化失败返回false
     */
    public boolean init(Application context) {
        // Must run before openPrinter for receiver registration and for the protocols that take
        // the Application. Returns false for a null context, a failed mkdir, a failed asset copy
        // or any exception.
        if (context == null) {
            return false;
        }
        try {
            this.application = context;
            //字体路径
            fontDirectory = context.getExternalFilesDir(null).getPath() + File.separator + "font";
            // The directory is created only if missing. Both asset files are then copied from the
            // "font" asset folder, and both must succeed.
            File fontDir = new File(fontDirectory);
            if (!fontDir.exists()) {
                boolean mkdir = fontDir.mkdir();
                if (!mkdir) {
                    return false;
                }
            }
            boolean copyAssetFile1 = FileUtil.copyAssetFile(context.getApplicationContext(), "font", "language.json", fontDirectory);
            if (!copyAssetFile1) {
                return false;
            }
            return FileUtil.copyAssetFile(context.getApplicationContext(), "font", "ZT001.ttf", fontDirectory);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 检测打印机是否连接 与打印机建立通讯
     *
     * @return 结果码
     */
    public final int checkPrinterConnect() {
        // Returns 0 on success, -1 on failure and -3 when the printer reports busy. openPrinter
        // calls it after the socket opens and the one-second wait.
        int isFirmwareException;
        int printProtocolType;
        int pduVersion;
        int pos = -1;
        byte[] printerStatusBuffer;

        try {
            // 设备连接异常时直接断开
            if (!isConnected()) {
                // A dead link resets printerType and notifies the listener before any command is
                // sent.
                callback.onDisConnect();
                printerType = -1;
                return -1;
            }
            // 获取打印机状态
            byte[] data = DataSend.getConnectData(connection.getOutputStream(), connection.getInputStream());
            // The reply to the connect data is classified. Each of three success markers selects
            // protocol type 0, 1 or 2, while the maintenance reply (-4), a busy prefix within the
            // first 8 bytes (-3) and anything else (-1) are failures.
            if (DataCheck.isContainData(data, PrinterCommands.connectInstructionSendSuccess)) {
                isFirmwareException = 0;
                printProtocolType = 0;
            } else if (DataCheck.isContainData(data, PrinterCommands.connectInstructionSendPdu)) {
                isFirmwareException = 0;
                printProtocolType = 1;
            } else if (DataCheck.isContainData(data, PrinterCommands.connectInstructionSendPdudb)) {
                isFirmwareException = 0;
                printProtocolType = 2;
            } else {
                if (DataCheck.isContainData(data, PrinterCommands.connectFirmExceptionFixing)) {     // 打印机维护中
                    isFirmwareException = -4;
                } else if (DataCheck.isContainDataHead(data, PrinterCommands.connectInstructionSendBusy, 8)) {     // 打印机繁忙中
                    isFirmwareException = -3;
                } else {
                    isFirmwareException = -1;
                }
                printProtocolType = 0;
            }
            // Maintenance (-4) is let through: the connection is completed and onFirmErrors is
            // raised at the end.
            if (isFirmwareException != 0 && isFirmwareException != -4) {
                if (-1 == isFirmwareException) {
                    disconnect();
                    return -1;
                }
                SdkLogger.info(JCPrinter.class.getSimpleName(), "checkPrinterConnect", "打印机忙碌-退出连接");
                disconnect();
                return -3;
            }
            // 获取打印机类型
            printerType = queryPrinterType();
            // A failed type query closes the socket via disconnect, which also fires onDisConnect.
            if (printerType == -1) {
                disconnect();
                return -1;
            }

            // A zeroed 20-byte buffer is the default. For protocol type 2 and above it is replaced
            // by the status reply, and pos becomes the index of the three-byte marker in it.
            printerStatusBuffer = new byte[20];
            pduVersion = printProtocolType;
            if (printProtocolType >= 2) {
                try {
                    printerStatusBuffer = DataSend.getPrinterStatusData(getOutputStream(), getInputStream());
                    pos = DataResloveUtil.getByteIndexOf(printerStatusBuffer, new byte[]{0x55, 0x55, (byte) 0xB5});
                    //返回长度足够时才支持硬件数据
                    if (printerStatusBuffer[pos + 3] >= 13) {
                        //是否支持双色打印
                        colorSupport = ByteResolveUtil.resloveSupportColor(printerStatusBuffer, pos);
                        //协议版本
                        int version = ByteResolveUtil.resloveProtocolVersion(printerStatusBuffer, pos);
                        // The byte at pos + 3 is read as a length. Only at 13 or more are colour
                        // support and protocol version read, and a positive version overrides
                        // pduVersion, e.g. handshake type 2 with version 3 gives 3, which selects
                        // the V2 heartbeat.
                        if (version > 0) {
                            pduVersion = version;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // May rewrite printerType to a canonical code in its fallback branch, so later checks
            // in this method see the rewritten value.
            protocol = createProtocol(pduVersion);
            if (protocol == null) {
                closeConnection();
                callback.onDisConnect();
                return -1;
            }

            if (pduVersion >= 2) {
                try {
                    // The 775/Series307Protocol pair needs the software version before printing,
                    // so it is fetched now.
                    if (printerType == 775 && protocol instanceof Series307Protocol) {
                        String softwareVersion = getSoftwareVersion();
                        ((Series307Protocol) protocol).setSoftwareVersion(softwareVersion);
                    }
                    DataPrintTask task = (DataPrintTask) protocol.getPrintTask();
                    // Cache and packet sizes are applied whenever the marker was found. Send
                    // length and interval also need the length byte to be at least 0x0a, so a
                    // length of 10–12 sets these but not colour or version.
                    if (pos != -1) {
                        //最大缓存和传输包的大小
                        task.setCacheParams(ByteResolveUtil.resloveSingleColorMaxCacheSize(printerStatusBuffer, pos),
                                ByteResolveUtil.reslovePacketSize(printerStatusBuffer, pos));
                        task.setColorSupport(colorSupport);
                        if (printerStatusBuffer[pos + 3] >= 0x0a) {
                            int sendPecketLength = ByteResolveUtil.resloveSendPacketLength(printerStatusBuffer, pos);
                            int packetInterval = ByteResolveUtil.reslovePacketInterval(printerStatusBuffer, pos);
                            task.setSendParams(sendPecketLength, packetInterval);
                        }
                        if (colorSupport > 0) {
                            int dBuf = ByteResolveUtil.resloveDoubleColorMaxCacheSize(printerStatusBuffer, pos);
                            if (protocol.getPrintTask() instanceof ColorPrintTask) {
                                ((ColorPrintTask) protocol.getPrintTask()).setDoubleColorCacheSize(dBuf);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Failures while tuning the print task are only logged, and the connection is
                    // still reported as successful.
                    SdkLogger.info("JCPrinter", "checkPrinterConnect", "set packet param error");
                }
            }
            // The info cache is cleared before success is reported, so version getters query the
            // printer again afterwards.
            printerInfo.refreshData();
            callback.onConnectSuccess(address);
            // Protocol versions above 2 start the V2 heartbeat. Lower versions go through
            // sendInitCommand, which starts the older heartbeat only for its listed types.
            if (pduVersion > 2) {
                //判断打印机版本号和协议版本号发送长连接
                startKeepAlive(connection, callback, PrinterCommands.heartbeatInstructionV2, printerType, pduVersion);
            } else {
                //判断打印机类型和协议发送长连接
                sendInitCommand(callback);
            }
            if (isFirmwareException == -4) {
                callback.onFirmErrors();
            }
            return 0;
        } catch (PrinterException printerException) {
            callback.onDisConnect();
            return -1;
        }
    }


    /**
     * 设置耗材
     *
     * @param labelMaterial 打印机耗材
     * @return 结果码，不支持时为-3
     */
    public int setLabelMaterial2(final int labelMaterial) {
        // Capability is checked without a link check, and setLabelMaterialInternal uses the
        // connection directly. A -4 result is reported as -1.
        if (!isSupportSetMaterial2()) {
            return -3;
        }
        BusyStateManager.getInstance().setHeartbeatEnabled(false);
        int result = setLabelMaterialInternal(labelMaterial);
        BusyStateManager.getInstance().setHeartbeatEnabled(true);
        if (result == -4) {
            return -1;
        }
        return result;
    }

    public int getPrinterSeriesCode(String printerName) {
        // Any name not starting with "T2S_" yields 53249, including names with other prefixes.
        if (printerName.startsWith("T2_") || printerName.startsWith("BTP_")) {
            return 53249;
        }
        if (printerName.startsWith("T2S_")) {
            return 53250;
        }
        return 53249;
    }

    /**
     * 注册蓝牙广播
     */
    public final void registerBluetoothReceiver(Application context) {
        // Three actions are registered, but onReceive acts only on the adapter state change.
        IntentFilter intent = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        intent.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        intent.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.registerReceiver(bluetoothReceiver, intent);
    }

    public final void sendInitCommand(Callback callback) {
        // Only the listed codes get the version-0 heartbeat. For example, 1024 and 4864 are
        // absent, so they connect with no keep-alive task on this route.
        switch (printerType) {
            case 256:
            case 257:
            case 258:
            case 260:
            case 262:
            case 512:
            case 513:
            case 514:
            case 768:
            case 769:
            case 770:
            case 771:
            case 772:
            case 775:
            case 776:
            case 1025:
            case 1536:
            case 1792:
            case 2049:
            case 2050:
            case 2051:
            case 2052:
            case 2304:
            case 2560:
            case 2816:
            case 3584:
            case 3840:
            case 4096:
            case 4352:
            case 4608:
            case 5120:
                startKeepAlive(connection, callback, PrinterCommands.heartbeatInstruction, printerType, 0);
                break;
            default:
                break;
        }
    }


    /**
     * 设置耗材
     *
     * @param type 标签纸材料
     */
    public final int setLabelMaterialInternal(int type) {
        int result;
        if (isSpecialPrinterType()) {
            return -3;
        }

        // Neither protocol nor connection is checked here, so callers must make sure a socket
        // protocol is in place.
        result = protocol.setter().setLabelMaterial(type, connection.getOutputStream(), connection.getInputStream(), callback);

        return result;
    }

    /**
     * 打开打印机，此方法将阻塞当前线程，请不要在UI线程执行
     *
     * @param address 打印机蓝牙地址
     * @return 状态码
     */
    public int openPrinter(String address) {
        // 打开一个新的蓝牙设备时，重置设备状态
        colorSupport = 0;
        // Blocks the calling thread. Ongoing discovery is cancelled before connecting.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(address);
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        // The adapter's cached name chooses the protocol. A device with no known name fails at
        // once with onDisConnect.
        String name = bluetoothDevice.getName();
        if (TextUtils.isEmpty(name)) {
            callback.onDisConnect();
            return -1;
        }
        // Case-insensitive name patterns select the DeTongPrinterProtocol path, e.g.
        // "B11-12345678", "B50W-12345678", "U12A-12345678", "S1-12345678", "T6-12345678" or
        // "JC-M90-12345678". A name like "B3_1234" selects the ZicoxPrinterProtocol path.
        boolean isJC = Pattern.compile("^B[1]{2}[a-zA-Z]?-\\d{8,12}$|^B[5][0][a-zA-Z]?-\\d{8,12}$|^U\\d{2}[a-zA-Z]?-\\d{8,12}$|^[ST]\\d-\\d{8,12}$|^JC-M[9][0]-\\d{8,12}$",
                Pattern.CASE_INSENSITIVE).matcher(name).matches();
        boolean isNewJC = Pattern.compile("^B[3]_\\d{4,6}$", Pattern.CASE_INSENSITIVE).matcher(name).matches();
        // This prefix is tested before the patterns, so such names always take the
        // XinBeiYangPrinterProtocol path.
        if (name.startsWith("T2S")) {
            printWidth = 8f;
            this.address = address;
            int lastType = printerType;
            closeConnection();
            // After a previous 53249 connection the code waits one second after closing before
            // connecting again.
            if (lastType == 53249) {
                SystemClock.sleep(1000L);
            }
            protocol = new XinBeiYangPrinterProtocol(application, callback);
            // Set again because closeConnection cleared the address assigned above.
            this.address = address;
            boolean connectResult = ((XinBeiYangPrinterProtocol) protocol).connect(this.address);
            if (connectResult) {
                printerType = 53249;
                this.address = address;
                printerName = name;
                return 0;
            } else {
                closeConnection();
                return -1;
            }
        }
        //打开德佟打印机
        if (isJC) {
            // Any current connection is closed first. printerType is set to 99 before the result
            // is known, so a failed attempt is cleaned up by closeDeTong through closeConnection,
            // which resets state.
            closeConnection();
            protocol = new DeTongPrinterProtocol(callback);
            this.address = address;
            boolean connectResult = ((DeTongPrinterProtocol) protocol).getPrinter().openPrinterByAddress(new IDzPrinter.PrinterAddress(this.address, IDzPrinter.AddressType.SPP));
            // Schedules the delayed removal of the library's lifecycle callback after every
            // attempt, successful or not.
            removeActivityCallbacks();
            printerType = 99; //德佟打印机类型
            lastPrinterType = printerType;
            if (connectResult) {
                printerType = 99; //德佟打印机类型
                this.address = address;
                printerName = name;
                return 0;
            } else {
                protocol = null;
                closeConnection();
                return -1;
            }
        } else if (isNewJC) {
            boolean connectResult;
            // A current connection (status 0 on the present path) is closed before switching.
            // Success sets every field and notifies the listener here, unlike the other special
            // paths.
            if (getConnectStatus() == 0) {
                // 切换地址之前，先将之前的连接断开
                closeConnection();
                protocol = new ZicoxPrinterProtocol(application);
                connectResult = ((ZicoxPrinterProtocol) protocol).connect(address);
            } else {
                protocol = new ZicoxPrinterProtocol(application);
                connectResult = ((ZicoxPrinterProtocol) protocol).connect(address);
                printerType = 52993;
            }
            if (connectResult) {
                this.address = address;
                zicoxConnected = true;
                printerType = 52993;
                lastPrinterType = printerType;
                printerName = name;
                printWidth = 8f;
                callback.onConnectSuccess(this.address);
                return 0;
            } else {
                protocol = null;
                closeConnection();
                return -1;
            }
        } else {
            // Socket path. A reopen is skipped when it targets the same address, the socket is
            // still up, the last successful connect was under 3000 ms ago and a heartbeat exists.
            printWidth = 8f;
            boolean timeOut = System.currentTimeMillis() - lastConnectTime < 3000L;
            if (this.address != null && this.address.equals(address) && connection != null && connection.isConnected()
                    && timeOut && keepAliveTask != null) {
                try {
                    // In that reuse case the call waits 2 s and returns 0 only if the heartbeat is
                    // still alive and enabled. Otherwise it falls through to a full reconnect.
                    Thread.sleep(2000L);
                    if (keepAliveTask.isAlive() && BusyStateManager.getInstance().isHeartbeatEnabled()) {
                        SdkLogger.info("JCPrinter", "openPrinterByAddress", "return 0");
                        return 0;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            closeConnection();
            this.address = address;
            connection = new BluetoothSocketConnection(address);
            // Placeholder type until checkPrinterConnect queries the real one.
            printerType = 256;
            printerName = name;
            int ret;
            // 打印机连接指令检查
            if (connection.connect()) {
                // The handshake starts one second after the socket opens.
                SystemClock.sleep(1000L);
                // lastConnectTime is stamped only for a full handshake success, which enables the
                // quick reuse above.
                if ((ret = checkPrinterConnect()) == 0) {
                    lastConnectTime = System.currentTimeMillis();
                }
                //注册蓝牙相关广播
                Application app = application;
                // Registered once the socket has opened, whatever the handshake returned.
                if (app != null) {
                    registerBluetoothReceiver(app);
                }
                return ret;
            } else {
                // A socket that fails to open clears the names and cached data and notifies the
                // listener.
                resetState();
                callback.onDisConnect();
                return -1;
            }
        }
    }

    public final void resetState() {
        // Only identity, type and cache fields are reset. Protocol, connection, keep-alive task
        // and printState are left to the caller, which closes them first.
        printerName = "";
        address = "";
        printerInfo.refreshData();
        printerType = -1;
        lastPrinterType = -1;
        bluetoothAddress = "-1";
        serialNumber = "-1";
        colorSupport = 0;
    }

    /**
     * 设置标签类型
     *
     * @param labelType 标签类型
     */
    public int setLabelTypeChecked(int labelType) {
        // Special types get -3 and a -4 from setLabelType2 is reported as -1. Other codes pass
        // through.
        if (isSpecialPrinterType()) {
            return -3;
        }
        int result = setLabelType2(labelType);
        if (result == -4) {
            return -1;
        }
        return result;
    }

    /**
     * 关闭打印机
     */
    public void close() {
        // The heartbeat is stopped first on every path.
        SdkLogger.info("JCPrinter", "close", "外部调用");
        address = "";
        //停止保活线程
        KeepAliveTask task = keepAliveTask;
        if (task != null) {
            task.setRunning(false);
            keepAliveTask = null;
        }
        // DeTongPrinterProtocol and XinBeiYangPrinterProtocol printers return after resetState
        // without onDisConnect. The ZicoxPrinterProtocol and socket paths end below with both.
        if (printerType == 99) {
            if (protocol == null) {
                resetState();
                return;
            }
            SdkLogger.info("JCPrinter", "close", "关闭德通打印机");
            if (((DeTongPrinterProtocol) protocol).getPrinter().isPrinterOpened()) {
                ((DeTongPrinterProtocol) protocol).getPrinter().closePrinter();
            }
            resetState();
            return;
        } else if (printerType == 52993) {
            // Closed only if the connect succeeded earlier. Exceptions are printed and the flag is
            // still cleared.
            if (zicoxConnected) {
                try {
                    ((ZicoxPrinterProtocol) protocol).close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                zicoxConnected = false;
            }
        } else if (printerType == 53249) {
            if (protocol == null) {
                resetState();
                return;
            }
            SdkLogger.info("JCPrinter", "close", "关闭新北洋打印机");
            // Only the protocol's own printerConnection is closed. An IOException is printed and
            // state is still reset.
            if (((XinBeiYangPrinterProtocol) protocol).printerConnection != null) {
                try {
                    ((XinBeiYangPrinterProtocol) protocol).printerConnection.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            resetState();
            return;
        } else {
            //关闭socket连接
            if (connection != null) {
                // The socket is closed if open, but the field keeps the instance. The protocol is
                // dropped only when a connection object exists.
                if (connection.isConnected()) {
                    connection.close();
                }
                if (protocol != null) {
                    protocol = null;
                }
            }
        }
        resetState();
        callback.onDisConnect();
    }

    /**
     * 设置标签类型
     *
     * @param type 标签类型
     */
    public final int setLabelType2(int type) {
        // The requested type is stored before anything is sent, so commitDataArrays uses it even
        // if the printer rejects it.
        labelType = type;
        if (printerType == 99) {
            return ((DeTongPrinterTask) protocol.getPrintTask()).setLabelType(type);
        } else if (printerType == 52993) {
            return ((ZicoxPrinterTask) protocol.getPrintTask()).setLabelType(type);
        } else {
            // Socket path: -1 without a live link. Otherwise both versions are cached first,
            // because the setter takes the software version string.
            if (protocol == null || !isConnected()) {
                BusyStateManager.getInstance().setHeartbeatEnabled(true);
                return -1;
            }
            BusyStateManager.getInstance().setHeartbeatEnabled(false);
            getHardwareVersion();
            getSoftwareVersion();
            int labelTypeResult;
            // Held across the request and reply so other code synchronizing on
            // DataSend.sendDataLock cannot send on the same streams in between.
            synchronized (DataSend.sendDataLock) {
                labelTypeResult = protocol.setter().setLabelType(type, printerInfo.getPrinterSoftwareVersion(), connection.getOutputStream(), connection.getInputStream(), callback);
            }

            BusyStateManager.getInstance().setHeartbeatEnabled(true);
            return labelTypeResult;
        }

    }

    /**
     * 关闭德佟打印机
     */
    public final void closeDeTong() {
        // Any exception, including a protocol that is null or of another class, is logged, and
        // resetState still runs.
        try {
            if (((DeTongPrinterProtocol) protocol).getPrinter().isPrinterOpened()) {
                ((DeTongPrinterProtocol) protocol).setCallback((Callback) null);
                ((DeTongPrinterProtocol) protocol).getPrinter().closePrinter();
            }
        } catch (Exception e) {

            SdkLogger.info("JCPrinter", "closeDeTongger", "fail");
        }
        resetState();
    }


    /**
     * 校准打印机
     *
     * @param type 校准类型
     */
    public int setPositioningCalibration2(int type) {
        // -3 for special types and -1 without a live socket. The software version is cached before
        // the calibration command is sent.
        if (isSpecialPrinterType()) {
            return -3;
        }
        if (protocol == null || !isConnected()) {
            BusyStateManager.getInstance().setHeartbeatEnabled(true);
            return -1;
        }
        BusyStateManager.getInstance().setHeartbeatEnabled(false);
        getSoftwareVersion();
        int result = protocol.setter().setPositioningCalibration(type, connection.getOutputStream(), connection.getInputStream(), callback);
        BusyStateManager.getInstance().setHeartbeatEnabled(true);
        return result;
    }

    /**
     * 关闭SocketConnection连接方法
     */
    public final void releaseConnection() {
        // The heartbeat is stopped before the socket closes. The connection field is cleared only
        // when it was connected, and protocol and identity state are always cleared.
        KeepAliveTask task = keepAliveTask;
        if (null != task) {
            task.setRunning(false);
            keepAliveTask = null;
        }
        if (connection != null && connection.isConnected()) {
            connection.close();
            connection = null;
        }
        if (protocol != null) {
            protocol = null;
        }
        resetState();
    }

    /**
     * 设置打印机语言
     *
     * @param type 语言
     * @return 结果码
     */
    public int setPrinterLanguage2(int type) {
        // A disconnected socket also returns -3 here, while most other setters return -1.
        if (isSpecialPrinterType()) {
            return -3;
        }
        if (protocol != null && isConnected()) {
            BusyStateManager.getInstance().setHeartbeatEnabled(false);
            int rs = protocol.setter().setPrinterLanguage(type, connection.getOutputStream(), connection.getInputStream(), callback);
            BusyStateManager.getInstance().setHeartbeatEnabled(true);
            return rs;
        }
        return -3;
    }

    /**
     * 关闭新北洋打印机
     */
    public final void closeXinBeiYang() {
        // Exceptions, including a protocol of another class, are printed, and resetState still
        // runs.
        try {
            ((XinBeiYangPrinterProtocol) protocol).close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        resetState();
    }

    /**
     * 设置自动关机时间
     *
     * @param time 自动关机时间
     */
    public int setAutoShutDownTime(int time) {
        // -3 for special types and -1 without a live socket. Otherwise the protocol's result code
        // is returned, with the heartbeat paused.
        if (isSpecialPrinterType()) {
            return -3;
        }
        if (protocol != null && isConnected()) {
            BusyStateManager.getInstance().setHeartbeatEnabled(false);
            int rs = protocol.setter().setPrinterAutoShutDownTime(time, connection.getOutputStream(), connection.getInputStream(), callback);
            BusyStateManager.getInstance().setHeartbeatEnabled(true);
            return rs;
        }
        return -1;
    }

    /**
     * 关闭Zicox打印机
     */
    public final void closeZicox() {
        // Exceptions, including a protocol of another class, are logged, and resetState still
        // runs.
        try {
            ((ZicoxPrinterProtocol) protocol).close();
        } catch (Exception e) {
            SdkLogger.info("JCPrinter", "closeZicox", "fail");
        }
        resetState();
    }

    /**
     * 设置打印机浓度
     *
     * @param density 打印浓度
     */
    public int setDensity(int density) {
        // Delegates to setDensityInternal, which holds all per-path handling.
        return setDensityInternal(density);
    }

    //断开打印机连接
    public final void disconnect() {
        // A socket that is already closed is left as is and the listener is not called. The
        // keep-alive task and protocol are not touched.
        if (!connection.isConnected()) {
            return;
        }

        connection.close();
        printerInfo.refreshData();
        // Without a context, isConnected falls back to the keep-alive task or the adapter state.
        context = null;
        callback.onDisConnect();
    }

    /**
     * 设置打印机浓度
     *
     * @param density 打印机浓度
     * @return 0 success
     */
    public final int setDensityInternal(int density) {
        // -100 is answered with -3 without contacting the printer. Type 99 always reports 0 after
        // handing the value to its task.
        if (density == -100) {
            return -3;
        }
        if (printerType == 99) {
            ((DeTongPrinterTask) protocol.getPrintTask()).setDensity(density);
            return 0;
        } else if (printerType == 52993) {
            // The ZicoxPrinterProtocol printer takes 1–5, e.g. 9 → 5 and -2 → 1, and the call then
            // reports 0.
            if (density > 5) {
                density = 5;
            }
            if (density < 1) {
                density = 1;
            }
            ((ZicoxPrinterProtocol) protocol).getPrinter().settingblackness(density);
            return 0;
        } else {
            if (protocol == null || !isConnected()) {
                BusyStateManager.getInstance().setHeartbeatEnabled(true);
                return -1;
            }
            getHardwareVersion();
            BusyStateManager.getInstance().setHeartbeatEnabled(false);
            int rs = protocol.setter().setPrinterDensity(printerInfo.getPrinterHardwareVersion(), density, connection.getOutputStream(), connection.getInputStream(), callback);
            BusyStateManager.getInstance().setHeartbeatEnabled(true);
            // -4 from the protocol is reported as -1. Other codes pass through.
            if (-4 == rs) {
                return -1;
            } else {
                return rs;
            }
        }
    }

    public final boolean isPrinterReady() {
        // Works only with a DeTongPrinterProtocol. Any state other than Disconnected or Connecting
        // counts as ready.
        if (protocol == null) {
            return false;
        }
        IDzPrinter.PrinterState state = ((DeTongPrinterProtocol) protocol).getPrinter().getPrinterState();
        if (state == null) {
            return false;
        }
        if (state.equals(IDzPrinter.PrinterState.Disconnected) || state.equals(IDzPrinter.PrinterState.Connecting)) {
            return false;
        }
        return true;
    }

    /**
     * 设置打印模式 （带返回值）
     *
     * @param mode 打印模式
     * @return 响应码
     */
    public int setPrintMode2(int mode) {
        // -3 for special types and -1 without a live socket. startJob2 maps the protocol's codes
        // to job errors.
        if (isSpecialPrinterType()) {
            return -3;
        }
        if (protocol != null && isConnected()) {
            BusyStateManager.getInstance().setHeartbeatEnabled(false);
            int rs = protocol.setter().setPrintMode(mode, connection.getOutputStream(), connection.getInputStream(), callback);
            BusyStateManager.getInstance().setHeartbeatEnabled(true);
            return rs;
        }
        return -1;
    }

    /**
     * 结束打印任务
     *
     * @return 是否打印成功 true 为成功， false 为失败。
     */
    public boolean endPrint() {
        // The queue sends the end-job command and waits for its result. printState returns to idle
        // here after the queue has briefly set it to 3.
        try {
            PrintTaskQueue queue = this.printTaskQueue;
            if (queue == null) {
                return false;
            }
            return queue.endPrint();
        } finally {
            printState = 0;
        }
    }

    public int getAutoShutDownTime2() {
        // -3 for special types and -1 without a live socket, otherwise the protocol's value with
        // the heartbeat paused.
        if (isSpecialPrinterType()) {
            return -3;
        }
        if (protocol != null && isConnected()) {
            BusyStateManager.getInstance().setHeartbeatEnabled(false);
            int rs = protocol.getter().getAutoShutDownTime(connection.getOutputStream(), connection.getInputStream(), callback);
            BusyStateManager.getInstance().setHeartbeatEnabled(true);
            return rs;
        }
        return -1;
    }

    /**
     * 设置打印速度 （带返回值）
     *
     * @param speed 打印速度
     * @return 结果码
     */
    public int setPrinterSpeed2(int speed) {
        // -3 for special types and -1 without a live socket. Otherwise the protocol's result code
        // is returned, with the heartbeat paused.
        if (isSpecialPrinterType()) {
            return -3;
        }
        if (protocol != null && isConnected()) {
            BusyStateManager.getInstance().setHeartbeatEnabled(false);
            int ret = protocol.setter().setPrinterSpeed(speed, connection.getOutputStream(), connection.getInputStream(), callback);
            BusyStateManager.getInstance().setHeartbeatEnabled(true);
            return ret;
        } else {
            BusyStateManager.getInstance().setHeartbeatEnabled(true);
            return -1;
        }
    }

    /**
     * 获取当前连接的打印机名称
     *
     * @return 打印机名称
     */
    public String getAddress() {
        // Returns the device name stored by openPrinter, not the Bluetooth address.
        return printerName;
    }

    /**
     * 设置打印总量
     *
     * @param totalQuantityOfPrints 打印总量
     */
    public void setTotalQuantityOfPrints2(int totalQuantityOfPrints) {
        // Forwarded to the current print task. Without a protocol the call does nothing.
        if (this.protocol != null) {
            protocol.getPrintTask().setTotalQuantityOfPrints(totalQuantityOfPrints);
        }
    }

    public int setVolumeLevel2(int level) {
        // -3 for special types and -1 without a live socket. Otherwise the protocol's result code
        // is returned, with the heartbeat paused.
        if (isSpecialPrinterType()) {
            return -3;
        }
        if (protocol != null && isConnected()) {
            BusyStateManager.getInstance().setHeartbeatEnabled(false);

            int rs = protocol.setter().setVolumeLevel(level, connection.getOutputStream(), connection.getInputStream(), callback);
            BusyStateManager.getInstance().setHeartbeatEnabled(true);
            return rs;
        } else {
            return -1;
        }
    }

    public final InputStream getInputStream() {
        // Null when no socket connection exists. The special paths do not use these streams.
        if (connection == null) {
            return null;
        }
        return connection.getInputStream();
    }

    /**
     * 获取当前连接打印机的间隙纸
     *
     * @return 结果码
     */
    public int getLabelType2() {
        // -3 for special types and -1 without a live socket. The hardware version is cached before
        // the query.
        if (isSpecialPrinterType()) {
            return -3;
        }
        if (protocol != null && isConnected()) {
            //获取最低硬件版本号
            getHardwareVersion();
            BusyStateManager.getInstance().setHeartbeatEnabled(false);
            int result = protocol.getter().getLabelType(connection.getOutputStream(), connection.getInputStream(), callback);
            BusyStateManager.getInstance().setHeartbeatEnabled(true);
            return result;
        } else {
            BusyStateManager.getInstance().setHeartbeatEnabled(true);
            return -1;
        }
    }

    public float getPrintWidth() {
        // 8 for the listed codes and for family 768, e.g. 770 → (770 >> 8) << 8 = 768 → 8.
        if (printerType == 256
                || printerType == 260
                || printerType == 262
                || printerType == 257
                || printerType == 258
                || printerType == 512
                || printerType == 514
                || printerType == 513
                || printerType == 2560
                || printerType == 2304
                || printerType == 1536
                || (printerType >> 8) << 8 == 768) {
            printWidth = 8f;
        } else if (printerType == 1024
                || printerType == 1025
                || printerType == 2049
                || printerType == 2050
                || printerType == 2051
                || printerType == 2052
                || printerType == 4608) {
            // These series use 11.81.
            printWidth = 11.81F;
        } else {
            // Type 99 asks its print task. If the protocol is not a DeTongPrinterProtocol, the
            // previous static value is returned unchanged.
            if (printerType == 99) {
                if (protocol instanceof DeTongPrinterProtocol) {
                    printWidth = ((DeTongPrinterTask) protocol.getPrintTask()).getPrintWidth();
                }
            } else {
                printWidth = 8f;
            }
        }
        return printWidth;
    }

    /**
     * 查询打印机类型
     *
     * @return 打印机类型
     */
    public final int queryPrinterType() {
        OutputStream outputStream = connection.getOutputStream();
        InputStream inputStream = connection.getInputStream();
        byte[] command = PrinterCommands.printerTypeInstruction;
        // Sends the type instruction and keeps the part of the reply that follows the matching
        // header. A missing reply yields -1, which makes checkPrinterConnect disconnect.
        byte[] getCommand = DataCheck.parseContainHeadData(DataSend.printerTypeGetterInstructionSend(outputStream, inputStream, command, callback,
                false), command);
        if (getCommand == null) {
            return -1;
        }
        return DataCheck.checkPrinterType(getCommand);
    }

    /**
     * 获取通信输出流
     *
     * @return OutputStream
     */
    public final OutputStream getOutputStream() {
        if (connection == null) {
            return null;
        }
        return connection.getOutputStream();
    }

    /**
     * 获取打印机分区码
     *
     * @return 分区码
     */
    public int getAreaCode2() {
        // Unlike most getters, a missing link and any exception both return 0. The finally block
        // turns the heartbeat back on in every case.
        if (isSpecialPrinterType()) {
            return -3;
        }
        if (protocol != null && isConnected()) {
            BusyStateManager.getInstance().setHeartbeatEnabled(false);
            synchronized (DataSend.sendDataLock) {
                try {
                    return protocol.getter().getAreaCode(connection.getOutputStream(), connection.getInputStream(), callback);
                } catch (Exception e) {
                    return 0;
                } finally {
                    BusyStateManager.getInstance().setHeartbeatEnabled(true);
                }
            }
        } else {
            return 0;
        }
    }

    /**
     * 获取打印机蓝牙地址
     *
     * @return 打印机蓝牙地址
     */
    public String getBluetoothAddress() {
        // ZicoxPrinterProtocol printers get "-3". Unlike the serial number, "-2" is treated here
        // as a real value and returned from cache.
        if (printerType == 52993) {
            return "-3";
        }
        if (bluetoothAddress == null || bluetoothAddress.equals("-3")
                || bluetoothAddress.equals("-1")) {
            if (printerType == 99) {
                if (protocol == null) {
                    return "-1";
                }
                // The DeTongPrinterProtocol path reads the address from the protocol's printer
                // info without sending a command.
                bluetoothAddress = ((DeTongPrinterProtocol) protocol).getPrinter().getPrinterInfo().deviceAddress;
            } else {
                if (protocol == null || !isConnected()) {
                    return "-1";
                }
                //获取硬件版本号
                BusyStateManager.getInstance().setHeartbeatEnabled(false);
                // The hardware version is cached before the address query.
                getHardwareVersion();
                bluetoothAddress = protocol.getter().getPrinterBluetoothAddress(connection.getOutputStream(), connection.getInputStream(), callback);
                BusyStateManager.getInstance().setHeartbeatEnabled(true);
            }
        }
        return bluetoothAddress;
    }

    /***
     * 获取是否支持双色打印
     */
    public int getColorSupport() {
        // Value from the last handshake, or 0 after openPrinter or resetState.
        return colorSupport;
    }

    /**
     * 获取打印机浓度
     *
     * @return 打印浓度
     */
    public int getPrinterDensity2() {
        // -3 for special types and -1 without a live socket. Otherwise the protocol's density is
        // returned, with the heartbeat paused.
        SdkLogger.info(JCPrinter.class.getSimpleName(), "getPrinterDensity", "getPrinterDensity-打印机类型: " + printerType);
        if (isSpecialPrinterType()) {
            return -3;
        }
        SdkLogger.info(JCPrinter.class.getSimpleName(), "getPrinterDensity", "开始判断工厂类是否实例化以及蓝牙socket是否连接");

        if (protocol != null && isConnected()) {
            SdkLogger.info(JCPrinter.class.getSimpleName(), "getPrinterDensity", "工厂类已实例化以及蓝牙socket已连接-开始暂停心跳");
            BusyStateManager.getInstance().setHeartbeatEnabled(false);
            int rs = protocol.getter().getPrinterDensity(connection.getOutputStream(), connection.getInputStream(), callback);
            BusyStateManager.getInstance().setHeartbeatEnabled(true);
            SdkLogger.info(JCPrinter.class.getSimpleName(), "getPrinterDensity", "向接口调用方返回浓度-浓度为:" + rs);
            return rs;
        } else {
            BusyStateManager.getInstance().setHeartbeatEnabled(true);
            return -1;
        }

    }

    /**
     * 获取打印机当前电量
     *
     * @return 电量
     */
    public int getElectricity() {
        // -3 for special types and -1 without a live socket, otherwise the protocol's battery
        // reading with the heartbeat paused.
        if (isSpecialPrinterType()) {
            return -3;
        }
        if (protocol != null && isConnected()) {
            BusyStateManager.getInstance().setHeartbeatEnabled(false);
            int rs = protocol.getter().getPrinterElectricity(connection.getOutputStream(), connection.getInputStream(), callback);
            BusyStateManager.getInstance().setHeartbeatEnabled(true);
            return rs;
        } else {
            return -1;
        }
    }

    /**
     * 获取打印机硬件版本号
     *
     * @return 打印机硬件版本号
     */
    public String getHardwareVersion() {
        // Mirrors getSoftwareVersion. Refetched only while the cache holds "-1" or "-2", and
        // ZicoxPrinterProtocol printers get "-3".
        if (printerType == 52993) {
            return "-3";
        }
        if (printerInfo.getPrinterHardwareVersion().equals("-1")
                || printerInfo.getPrinterHardwareVersion().equals("-2")) {
            if (printerType == 99) {
                if (getConnectStatus() == 0) {
                    if (protocol == null) {
                        return "-1";
                    }
                    String hardVersion = ((DeTongPrinterProtocol) protocol).getPrinter().getPrinterInfo().deviceVersion;
                    if (!TextUtils.isEmpty(hardVersion)) {
                        printerInfo.setPrinterHardwareVersion(hardVersion);
                    } else {
                        printerInfo.setPrinterHardwareVersion("-1");
                    }
                } else {
                    printerInfo.setPrinterHardwareVersion("-1");
                }
            } else {
                if (protocol == null || !isConnected()) {
                    printerInfo.setPrinterHardwareVersion("-1");
                } else {
                    // 获取硬件版本号
                    BusyStateManager.getInstance().setHeartbeatEnabled(false);
                    // When the general info query is supported, setData copies the whole reply, so
                    // the software version is cached at the same time.
                    PrinterInfo queriedInfo = queryPrinterInfo();
                    if (queriedInfo.getIsSupportGetPrinterInfo() == -3) {
                        String hardWareVersion = protocol.getter().getPrinterHardWareVersion(connection.getOutputStream(), connection.getInputStream(), callback);
                        printerInfo.setPrinterHardwareVersion(hardWareVersion);
                    } else {
                        printerInfo.setData(queriedInfo);
                    }
                    BusyStateManager.getInstance().setHeartbeatEnabled(true);
                }
            }
        }
        return printerInfo.getPrinterHardwareVersion();
    }

    /**
     * 查询打印机信息
     */
    public final PrinterInfo queryPrinterInfo() {
        // Neither protocol nor connection is checked here, so callers must have confirmed both.
        return protocol.getter().getPrinterInformation(connection.getOutputStream(), connection.getInputStream(), callback);
    }

    /**
     * 获取打印机语言
     *
     * @return 打印机语言
     */
    public int getLanguage() {
        // -3 for special types and -1 without a live socket, otherwise the protocol's language
        // code with the heartbeat paused.
        if (isSpecialPrinterType()) {
            return -3;
        }
        if (protocol != null && isConnected()) {
            BusyStateManager.getInstance().setHeartbeatEnabled(false);
            int rs = protocol.getter().getPrinterLanguage(connection.getOutputStream(), connection.getInputStream(), callback);
            BusyStateManager.getInstance().setHeartbeatEnabled(true);
            return rs;
        } else {
            return -1;
        }
    }

    /**
     * 打印任务类
     */
    public class PrintTaskQueue {

        /**
         * Pages waiting to be sent, in commit order. Pages the printer did not finish are put back
         * at the front, so retries go out before newer pages.
         */
        public final LinkedBlockingDeque<PagePrintTask> pageTaskQueue = new LinkedBlockingDeque<>();
        /**
         * The polling loop waits on this monitor while paused. cancelPrint, waitDataCommit and
         * waitDataCommitNew notify it so the waiting thread wakes and rechecks printState.
         */
        public final Object queueLock = new Object();

        /**
         * Page sequence numbers, reset to 1 at each job start. getAndAdd gives the current value
         * to the page and then increments it, so the first two pages get 1 and 2.
         */
        public final AtomicInteger pageIndex = new AtomicInteger();

        /**
         * Handed to the print task. Error codes are shifted right by 8 to the caller's scale, and
         * the other events are forwarded unchanged to JCPrinter.printCallback.
         */
        public final PrintCallback printCallback = new PrintCallback() {

            // Shifted code with error type 3, the same shape handleErrorCode uses.
            private void dispatchError(int printCode) {
                JCPrinter.this.printCallback.onError(printCode >> 8, 3);
            }

            //包装为仅上层回调出错误码位数不一致，统一移位
            @Override
            public void onError(int printCode) {
                //发生异常，取消打印
                SdkLogger.warn(PrintTaskQueue.class.getSimpleName(), "onError", "error code " + Integer.toHexString(printCode));
                // State 4 first stops commitDataArrays. The job is cancelled unless the code is
                // one skipsCancel exempts, and then the printer is idle again. For example, 1543
                // reaches the caller on the main thread as onError(6, 3).
                printState = 4;
                if (!PrinterCommands.ErrorCodes.skipsCancel(printCode)) {
                    PrintTaskQueue.this.cancelPrint();
                }
                printState = 0;
                if (executor != null) {
                    executor.shutdownNow();
                }
                callbackHandler.post(() -> dispatchError(printCode));
            }

            // Two-argument errors from the print task are dropped here and do not reach the
            // caller.
            @Override
            public void onError(int printCode, int errorType) {
            }

            // Forwarded unchanged to the job's listener.
            @Override
            public void onCancelJob(boolean success) {
                JCPrinter.this.printCallback.onCancelJob(success);
            }

            // Forwarded unchanged to the job's listener.
            @Override
            public void onProgress(int curTotalQuantity, int allTotalQuantity, HashMap<String, Object> existParameter) {
                JCPrinter.this.printCallback.onProgress(curTotalQuantity, allTotalQuantity, existParameter);
            }

            // Forwarded unchanged to the job's listener.
            @Override
            public void onBufferFree(int seq, int freeSize) {
                JCPrinter.this.printCallback.onBufferFree(seq, freeSize);
            }

        };

        /**
         * 获得打印份数
         */
        public final int getPrintQuantity(String json) {
            // Reads printerImageProcessingInfo.printQuantity. Malformed JSON or a missing key
            // gives 0 copies.
            try {
                JSONObject jsonObject = new JSONObject(json);
                JSONObject printerImageProcessingInfo = jsonObject.getJSONObject("printerImageProcessingInfo");
                int printQuantity = printerImageProcessingInfo.getInt("printQuantity");
                return printQuantity;
            } catch (JSONException e) {
                e.printStackTrace();
                return 0;
            }
        }

        /**
         * 提交单页图片打印数据
         */
        public void commitBitmap(int bitmapWidth, Bitmap imageBitmap,
                                 int paperWidth, int paperHeight,
                                 int printCount,
                                 int offsetX, int offsetY,
                                 int hAngle, int vAngle, String epc) {
            // Page data is built on the caller's thread. The page height is taken from
            // paperHeight, not from the bitmap.
            if (imageBitmap == null) return;
            Object printObject = protocol.getPrintTask().generatePageData(bitmapWidth, imageBitmap, paperWidth, paperHeight, printCount, offsetX, offsetY, hAngle, vAngle);
            PagePrintTask printTask = new PagePrintTask(pageIndex.getAndAdd(1), printObject, printCount);
            printTask.height = paperHeight;
            // An EPC string is converted only when the printer supports writing RFID and the
            // string is non-empty. A bad string gives error 1543 (6 for the caller), and the page
            // is not queued.
            if (isSupportWriteRfid()) {
                if (epc != null && epc.length() != 0) {
                    try {
                        SdkLogger.debug(JCPrinter.class.getSimpleName(), "commitData", "epc: " + epc);
                        printTask.rfidData = ByteUtil.convertRFIDStringToBytes(epc);
                    } catch (NumberFormatException numberFormatException) {
                        printCallback.onError(1543);
                        return;
                    }
                }
            }

            try {
                SdkLogger.debug(JCPrinter.class.getSimpleName(), "commitData", "printTask is " + printTask);
                // The deque is unbounded, so add does not block.
                pageTaskQueue.add(printTask);
            } catch (Exception exception) {
                SdkLogger.debug(PrintTaskQueue.class.getSimpleName(), "commitData", exception);
            }

        }

        /**
         * 根据json数据生成打印任务
         *
         * @param content 打印GC-json字符串数组
         * @param json    打印IMG-json字符串数组
         * @param rfid    打印机-RFID字符串数组
         */
        public void commitDataArrays(String[] content, String[] json, String[] rfid) {

            // Pages are built synchronously, one per index. The loop stops early on error state 4,
            // completion state 3 or a missing protocol, and pages already queued stay queued.
            SdkLogger.debug(JCPrinter.class.getSimpleName(), "commitData", "进入commitData " + content);
            if (content.length != json.length) {
                return;
            }
            for (int i = 0; i < content.length; i++) {
                if (printState == 4) {
                    break;
                }
                if (printState == 3) {
                    break;
                }
                if (protocol == null) {
                    break;
                }
                // Page data is generated with the label type recorded by setLabelType2 or
                // startJob2.
                Object printObject = protocol.getPrintTask().generatePageData(content[i], json[i], labelType);

                //获取打印份数
                int printQuantity = getPrintQuantity(json[i]);
                // Copies come from each page's own json, 0 when that json lacks them.
                PagePrintTask printTask = new PagePrintTask(pageIndex.getAndAdd(1), printObject, printQuantity);
                // 获取纸张高度
                try {
                    JSONObject jsonObject = new JSONObject(json[i]);
                    JSONObject imgObject = jsonObject.getJSONObject("printerImageProcessingInfo");
                    // The width is read only so a missing width fails the page like a missing
                    // height. Either one gives error 1540, which the caller sees as 6, and the
                    // rest of the batch is dropped.
                    imgObject.getInt("width");
                    int mPrintImgHeight = imgObject.getInt("height");
                    printTask.height = mPrintImgHeight;
                } catch (JSONException | NullPointerException exception) {
                    printCallback.onError(1540);
                    return;
                }

                if (isSupportWriteRfid()) {
                    // An empty rfid array means no RFID for any page. Otherwise index i exists
                    // because commitDataLists required equal sizes.
                    if (rfid.length != 0) {
                        try {
                            SdkLogger.debug(JCPrinter.class.getSimpleName(), "commitData", "epc: " + rfid[i]);
                            printTask.rfidData = ByteUtil.convertRFIDStringToBytes(rfid[i]);
                        } catch (NumberFormatException numberFormatException) {
                            printCallback.onError(1543);
                            return;
                        }
                    }
                }

                try {
                    SdkLogger.debug(JCPrinter.class.getSimpleName(), "commitData", "printTask is " + printTask);
                    pageTaskQueue.add(printTask);
                } catch (Exception exception) {

                    SdkLogger.debug(PrintTaskQueue.class.getSimpleName(), "commitData", exception);
                }
            }

        }

        /**
         * 取消打印
         *
         * @return 取消结果true代表取消成功，false代表取消失败
         */
        public boolean cancelPrint() {
            // State 3 means the job already ended, so true is returned without sending a cancel.
            SdkLogger.debug(PrintTaskQueue.class.getSimpleName(), "cancelPrint", "begin");
            if (printState == 3) {
                SdkLogger.debug(PrintTaskQueue.class.getSimpleName(), "cancelPrint", "end");
                return true;
            }
            // Without a protocol the caller gets onError(23, 2) and a failed cancel.
            if (protocol == null) {
                if (JCPrinter.this.printCallback != null) {
                    JCPrinter.this.printCallback.onError(23, 2);
                }
                printCallback.onCancelJob(false);
                return false;
            }
            // State 3 is set before the cancel command so the commit and polling loops stop taking
            // pages.
            printState = 3;
            boolean result = false;
            try {
                result = protocol.getPrintTask().cancelJob(
                        getOutputStream(),
                        getInputStream(),
                        printCallback);
            } catch (PrinterException e) {
                SdkLogger.debug(JCPrinter.class.getSimpleName(), "cancelPrint", e);
            } finally {
                // Whatever cancelJob did, the printer is marked idle and the outcome is reported
                // once.
                printState = 0;
                printCallback.onCancelJob(result);
            }
            // Wakes a loop paused in state 2 so it sees the new state and exits.
            synchronized (queueLock) {
                queueLock.notify();
            }
            // The executor is shut down with interrupts, then the method busy-waits in 10 ms steps
            // until isShutdown reports true.
            if (executor != null) {
                executor.shutdownNow();

                while (!executor.isShutdown()) {
                    SystemClock.sleep(10L);
                }
            }
            executor = null;
            SdkLogger.debug(PrintTaskQueue.class.getSimpleName(), "cancelPrint", "end");
            return result;
        }


        /**
         * 结束打印
         *
         * @return 结束打印结果true代表结束打印成功，false代表结束打印失败
         */
        public boolean endPrint() {
            SdkLogger.debug(PrintTaskQueue.class.getSimpleName(), "endPrint", "begin");
            if (protocol == null) {
                if (JCPrinter.this.printCallback != null) {
                    JCPrinter.this.printCallback.onError(23, 2);
                }
                printCallback.onCancelJob(false);
                return false;
            }
            // The end-job exchange finishes before state 3 is set, so the polling loop keeps
            // running until the printer has answered.
            boolean result = protocol.getPrintTask().endJob(getOutputStream(), getInputStream(), printCallback);
            //执行结束，流程正常退出，状态
            printState = 3;
            // The job's executor is stopped the same way as in cancelPrint and then cleared.
            ExecutorService service = JCPrinter.this.executor;
            if (service != null) {
                service.shutdownNow();
                while (!service.isShutdown()) {
                    SystemClock.sleep(10L);
                }
            }
            executor = null;
            SdkLogger.debug(PrintTaskQueue.class.getSimpleName(), "endPrint", "end");
            return result;
        }

        /**
         * 开始打印
         */
        public void startPrintJob() {
            // Without a protocol only the caller's listener is told (23, 2). Otherwise the print
            // task sends the start command using this queue's wrapping callback.
            if (protocol == null) {
                if (JCPrinter.this.printCallback != null) {
                    JCPrinter.this.printCallback.onError(23, 2);
                }
                return;
            }
            protocol.getPrintTask().startJob(printCallback, getInputStream(), getOutputStream());
        }

        /**
         * 提交数据-固定时间发送数据
         */
        public void waitDataCommit() {
            SdkLogger.debug(PrintTaskQueue.class.getSimpleName(), "waitDataCommit", "start waitDataCommit");
            // Numbering restarts at 1 and pages queued before this point are discarded, so data
            // must be committed after startJob2 has called this.
            pageIndex.set(1);
            pageTaskQueue.clear();
            // A previous job's loop is woken, interrupted and awaited before the new pool is
            // created.
            if (executor != null) {
                synchronized (queueLock) {
                    queueLock.notifyAll();
                }
                executor.shutdownNow();

                while (!executor.isShutdown()) {
                    SystemClock.sleep(10L);
                }
            }
            // A fresh single-thread pool with a unique name per job.
            executor = ThreadUtil.getSingleThreadPool("PrintQueue-" + UUID.randomUUID());
            executor.execute(() -> {
                try {
                    while (!Thread.currentThread().isInterrupted()) {
                        // While paused, the loop blocks on queueLock until cancelPrint or a new
                        // job start notifies it.
                        if (printState == 2) {
                            synchronized (queueLock) {
                                queueLock.wait();
                            }
                        }
                        SdkLogger.info("JCPrinter", "startJob", "判断printState：" + printState);

                        // 0 (idle or error) and 3 (ended) both leave the loop.
                        if (printState == 0 || printState == 3) {
                            break;
                        }

                        synchronized (queueLock) {
                            // With 4 or fewer pages waiting, the caller is asked for more, e.g. 3
                            // queued pages → onBufferFree(nextIndex, 4).
                            if (pageTaskQueue.size() <= 4 && printState != 3) {
                                printCallback.onBufferFree(pageIndex.get(), 4);
                            }
                        }

                        // Waits up to 2 s for a page. A timeout goes back to the state checks.
                        PagePrintTask printTask = pageTaskQueue.poll(2L, TimeUnit.SECONDS);
                        if (printTask == null) {
                            continue;
                        }
                        // 跳过已完成的任务
                        while (printTask.isFinish()) {
                            // Pages already finished are discarded until an unfinished one is
                            // found.
                            printTask = pageTaskQueue.poll(2L, TimeUnit.SECONDS);
                        }
                        // The version arguments come from the caches, so the printer is queried
                        // only while a version is still unknown.
                        protocol.getPrintTask().commitData(printTask, getSoftwareVersion(), getHardwareVersion());
                        SdkLogger.debug(PrintTaskQueue.class.getSimpleName(),
                                "execute",
                                "commitData finish" +
                                        "    pagePrintTask.isFinish():" + printTask.isFinish() +
                                        "taskSize:" + pageTaskQueue.size());
                        // A page the task has not finished goes back to the front and is sent
                        // again next round.
                        if (!printTask.isFinish()) {
                            pageTaskQueue.addFirst(printTask);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception, including an interrupt from shutdownNow during wait or poll,
                    // ends the loop and clears the executor reference.
                    executor = null;
                }
                SdkLogger.debug(PrintTaskQueue.class.getSimpleName(),
                        "waitDataCommit#run", "exit print loop");
            });
        }

        /**
         * need-通知式提交数据
         */
        public void waitDataCommitNew() {
            SdkLogger.debug(PrintTaskQueue.class.getSimpleName(),
                    "waitDataCommitNew", "start waitDataCommitNew");
            // Numbering and queue are reset exactly as in waitDataCommit before the new executor
            // is made.
            pageIndex.set(1);
            pageTaskQueue.clear();
            if (executor != null) {
                synchronized (queueLock) {
                    queueLock.notifyAll();
                }
                executor.shutdownNow();

                while (!executor.isShutdown()) {
                    SystemClock.sleep(10L);
                }
            }
            executor = ThreadUtil.getSingleThreadPool("PrintQueue-" + UUID.randomUUID());
            final DataPrintTask dataTask;
            // A print task that is not a DataPrintTask ends the setup here, without sending start
            // or running a loop.
            try {
                dataTask = (DataPrintTask) protocol.getPrintTask();
            } catch (Exception e) {
                return;
            }
            dataTask.setNeedDataCallBack(new NeedDataCallBack() {

                @Override
                public void need() {
                    // Each request runs on the job executor. It may ask the caller for more pages,
                    // then hands the next page, or null after 2 s without one, to the task.
                    executor.execute(() -> {
                        if (pageTaskQueue.size() <= 4 && printState != 3) {
                            printCallback.onBufferFree(pageIndex.get(), 4);
                        }
                        try {
                            SdkLogger.debug(PrintTaskQueue.class.getSimpleName(),
                                    "need()", "pageTaskQueue.size:" + pageTaskQueue.size());
                            dataTask.putTask(pageTaskQueue.poll(2L, TimeUnit.SECONDS));
                        } catch (Exception e) {
                            e.printStackTrace();
                            SdkLogger.debug(PrintTaskQueue.class.getSimpleName(),
                                    "need()", "error:" + e.getMessage());
                        }
                    });
                }

                @Override
                public synchronized void onError(ArrayList<PagePrintTask> tasks) {
                    // Unsent pages return to the front in their original order by walking
                    // backwards with addFirst, e.g. [p5, p6, p7] leaves p5 at the head. Pages
                    // already queued are not added twice.
                    if (tasks != null && tasks.size() > 0) {
                        for (int index = tasks.size() - 1; index >= 0; index--) {
                            PagePrintTask pagePrintTask = tasks.get(index);
                            SdkLogger.debug(PrintTaskQueue.class.getSimpleName(),
                                    "onError",
                                    "PagePrintTask" +
                                            "    pagePrintTask.isFinish():" +
                                            (pagePrintTask == null ? "" : pagePrintTask.toString() +
                                            "    taskSize:" + pageTaskQueue.size()));
                            if (!pageTaskQueue.contains(pagePrintTask)) {
                                pageTaskQueue.addFirst(pagePrintTask);
                            }
                        }
                    }
                }
            });
            // The start-job command is sent after the callbacks are installed and before the
            // task's loop is submitted.
            startPrintJob();
            SdkLogger.info("JCPrinter", "waitDataCommitNew", "outputStrem:" + dataTask.outputStream + "    outputStrem2:" + ((BasePrintTask) protocol.getPrintTask()).outputStream);
            // The task's own loop runs on the job executor. An exception ends it and clears the
            // executor reference.
            executor.execute(() -> {
                try {
                    dataTask.runPrintLoop();
                } catch (Exception e) {
                    e.printStackTrace();
                    executor = null;
                    SdkLogger.debug(PrintTaskQueue.class.getSimpleName(),
                            "waitDataCommitNew#run", "Exception:" + e.getMessage());
                }
                SdkLogger.debug(PrintTaskQueue.class.getSimpleName(),
                        "waitDataCommitNew#run", "exit print loop");
            });

        }

    }

    /**
     * Unchecked error carrying a numeric code. checkPrinterConnect turns it into a disconnect, and
     * cancelPrint logs it and reports onCancelJob(false).
     */
    public static class PrinterException extends RuntimeException {
        public int errorCode;

        public PrinterException(int errorCode) {
            this.errorCode = errorCode;
        }
    }
}
